/*
 * Lists subscription tags by title, inflating subscription_row and caching its views in a
 * RowHolder kept as the row's tag. Taps and long presses on a row go to an optional
 * OnClickListenerMultiRow with the row's position. Rows drawn before the listener is set gain
 * click handling only on their next getView.
 */
package com.evvavel.noimd.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavel.noimd.R;
import com.evvavel.noimd.models.NewsEntryRow;

import java.util.List;

public class TagsSubscriptionsAdapter extends BaseAdapter
{
    private Context context;
    private List<NewsEntryRow.SubscriptionsTags> tagsList;
    private LayoutInflater inflater;
    private OnClickListenerMultiRow onClickListenerMultiRow;

    /**
     * Receives the list index of the row tapped or long-pressed.
     */
    public interface OnClickListenerMultiRow
    {
        public void onClick(int index);
        public void onLongClick(int index);
    }


    public TagsSubscriptionsAdapter(List<NewsEntryRow.SubscriptionsTags> tagList, Context context) {
        this.tagsList = tagList;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return tagsList.size();
    }

    @Override
    public Object getItem(int position) {
        return tagsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.subscription_row, parent, false);

            holder = new RowHolder();
            holder.tagName = (TextView) convertView.findViewById(R.id.tag_name);
            holder.parent = (RelativeLayout)convertView.findViewById(R.id.wrapper_tags_subscriptions);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        holder.tagName.setText(tagsList.get(position).getTitle());

        if(onClickListenerMultiRow !=null)
        {
            // New listeners are made on every bind so a recycled row reports its current position,
            // not the one it first showed.
            holder.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListenerMultiRow.onClick(position);
                }
            });
            holder.parent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onClickListenerMultiRow.onLongClick(position);
                    // Returning false leaves the long press unconsumed, so on release the row's
                    // click listener can fire too and both callbacks may arrive.
                    return false;
                }
            });
        }
        return convertView;
    }

    public void setOnClickListenerMultiRow(OnClickListenerMultiRow onClickListenerMultiRow)
    {
        this.onClickListenerMultiRow = onClickListenerMultiRow;
    }

    /**
     * Holds the row's looked-up views so recycled rows skip findViewById.
     */
    private static class RowHolder {
        public TextView tagName;
        public RelativeLayout parent;
    }
}
