// Stand-in for Weex's list view (com.taobao.weex.ui.view.listview.WXRecyclerView): a vertical LinearLayout with one child per adapter item.
package com.taobao.weex.ui.view.listview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.taobao.weex.ui.view.listview.adapter.ListBaseViewHolder;
import com.taobao.weex.ui.view.listview.adapter.RecyclerViewBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class WXRecyclerView extends LinearLayout {
    private RecyclerViewBaseAdapter adapter;
    private final List<ListBaseViewHolder> holders = new ArrayList<>();

    public WXRecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RecyclerViewBaseAdapter getAdapter() {
        return adapter;
    }

    /** Creates and binds a holder for every item and adds their views top to bottom. */
    public void setAdapter(RecyclerViewBaseAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        holders.clear();
        if (adapter == null) {
            return;
        }
        adapter.onAttachedToRecyclerView(this);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ListBaseViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            holder.setComponentUsing(true);
            holders.add(holder);
            addView(holder.getView());
        }
    }

    /** The holder of a child of this list, or null for any other view. */
    public ListBaseViewHolder getChildViewHolder(View child) {
        int i = indexOfChild(child);
        return i < 0 ? null : holders.get(i);
    }
}
