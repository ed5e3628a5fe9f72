// Stand-in for Weex's list-view wrapper (com.taobao.weex.ui.view.refresh.wrapper.BounceRecyclerView).
package com.taobao.weex.ui.view.refresh.wrapper;

import android.content.Context;
import android.widget.FrameLayout;

import com.taobao.weex.ui.view.listview.WXRecyclerView;

public class BounceRecyclerView extends FrameLayout {
    private final WXRecyclerView inner;

    public BounceRecyclerView(Context context) {
        super(context);
        inner = new WXRecyclerView(context);
        addView(inner);
    }

    /** The list that holds the items. */
    public WXRecyclerView getInnerView() {
        return inner;
    }
}
