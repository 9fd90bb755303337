package com.evvavel.noimd.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Shows itemsPerRow items of the wrapped adapter side by side in each row, spacing pixels apart. The row
 * count follows the wrapped adapter's data, and its changes are passed on.
 */
public class MultiItemRowListAdapter extends BaseAdapter implements WrapperListAdapter {

    private final Context context;
    private final ListAdapter adapter;
    private final int itemsPerRow;
    private final int spacing;

    public MultiItemRowListAdapter(Context context, ListAdapter adapter, int itemsPerRow, int spacing) {
        this.context = context;
        this.adapter = adapter;
        this.itemsPerRow = itemsPerRow;
        this.spacing = spacing;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    /**
     * Rows needed for all items: 5 items at 2 per row give 3 rows.
     */
    @Override
    public int getCount() {
        return (adapter.getCount() + itemsPerRow - 1) / itemsPerRow;
    }

    /**
     * The first item of the row.
     */
    @Override
    public Object getItem(int position) {
        return adapter.getItem(position * itemsPerRow);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds the row afresh each time, since its cells may hold views of the wrapped adapter's different
     * layouts. A short last row is filled up with empty cells so its items keep their width.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < itemsPerRow; i++) {
            int index = position * itemsPerRow + i;
            View cell = index < adapter.getCount() ? adapter.getView(index, null, row) : new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) {
                params.leftMargin = spacing;
            }
            row.addView(cell, params);
        }
        return row;
    }
}
