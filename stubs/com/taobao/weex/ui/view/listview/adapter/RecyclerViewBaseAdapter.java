// Stand-in for Weex's list adapter (com.taobao.weex.ui.view.listview.adapter.RecyclerViewBaseAdapter); the host subclasses it to supply the items.
package com.taobao.weex.ui.view.listview.adapter;

import android.view.ViewGroup;

import com.taobao.weex.ui.view.listview.WXRecyclerView;

public abstract class RecyclerViewBaseAdapter {
    private WXRecyclerView list;

    public abstract int getItemCount();

    public abstract ListBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(ListBaseViewHolder holder, int position);

    public int getItemViewType(int position) {
        return 0;
    }

    /** Called by WXRecyclerView.setAdapter. */
    public void onAttachedToRecyclerView(WXRecyclerView list) {
        this.list = list;
    }

    /** Rebuilds the items of the list this adapter is set on. */
    public void notifyDataSetChanged() {
        if (list != null && list.getAdapter() == this) {
            list.setAdapter(this);
        }
    }
}
