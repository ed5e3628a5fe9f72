// Stand-in for Weex's background drawable (com.taobao.weex.ui.view.border.BorderDrawable): a plain color fill; getColor comes from ColorDrawable.
package com.taobao.weex.ui.view.border;

import android.graphics.drawable.ColorDrawable;

public class BorderDrawable extends ColorDrawable {
    public BorderDrawable(int color) {
        super(color);
    }
}
