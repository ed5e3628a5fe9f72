// Stand-in for Weex's frame layout host view (com.taobao.weex.ui.view.WXFrameLayout).
package com.taobao.weex.ui.view;

import android.content.Context;
import android.widget.FrameLayout;

public class WXFrameLayout extends FrameLayout {
    public WXFrameLayout(Context context) {
        super(context);
    }
}
