// Stand-in for Weex's list item holder (com.taobao.weex.ui.view.listview.adapter.ListBaseViewHolder).
package com.taobao.weex.ui.view.listview.adapter;

import android.view.View;

public class ListBaseViewHolder {
    private final View view;
    private boolean componentUsing;

    public ListBaseViewHolder(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /** True while the holder's view is shown in a list. */
    public void setComponentUsing(boolean using) {
        componentUsing = using;
    }

    public boolean isComponentUsing() {
        return componentUsing;
    }
}
