// Stand-in for uni-app's scroll-view wrapper (io.dcloud.feature.weex_scroller.view.DCBounceScrollerView).
package io.dcloud.feature.weex_scroller.view;

import android.content.Context;
import android.widget.FrameLayout;

public class DCBounceScrollerView extends FrameLayout {
    private final DCWXScrollView inner;

    public DCBounceScrollerView(Context context) {
        super(context);
        inner = new DCWXScrollView(context);
        addView(inner);
    }

    /** The scroll view that holds the content. */
    public DCWXScrollView getInnerView() {
        return inner;
    }
}
