/*
 * Binds a list of Category objects to list-view rows, each row showing the category title and an
 * icon picked from its identifier. refreshAdapter swaps in a new list and asks the view to redraw.
 * getView inflates a fresh row for every position and hides the divider under the last one. The
 * list is held by reference, so changes the caller makes to it show up on the next redraw.
 */
package com.evvavel.noimd.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvavel.noimd.R;
import com.evvavel.noimd.models.Category;

import java.util.List;

public class CategoriesAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; getCount and getItem read it directly, so it must not be
     * null.
     */
    private List<Category> categories;
    private LayoutInflater inflater;

    public CategoriesAdapter(List<Category> categories, Context context) {
        this.categories = categories;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Replaces the whole list rather than merging, then notifies so the list view calls getView
     * again for every visible position.
     */
    public void refreshAdapter(List<Category> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    /**
     * The row position doubles as the id, so ids do not stay the same across refreshAdapter calls
     * that reorder the list.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // convertView is not reused: each call inflates a new row, which is why the divider only
        // ever needs hiding and never restoring.
        View v = inflater.inflate(R.layout.categories_row, viewGroup, false);

        RowHolder holder = new RowHolder();

        holder.image = (ImageView) v.findViewById(R.id.icon_category);
        holder.categoryName = (TextView) v.findViewById(R.id.category_name);
        holder.divider = v.findViewById(R.id.divider);

        // With 5 categories, only position 4 hides its divider; INVISIBLE keeps that row the same
        // height as the others.
        if (position == getCount() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        }


        Category categoryRow = categories.get(position);
        holder.categoryName.setText(categoryRow.getTitle());
        holder.image.setImageResource(chooseIcon(categoryRow.getIdentifier()));
        return v;
    }

    /**
     * Maps a category identifier to an icon selector, and any id not listed gets the default one.
     * ANALYTICS_ID and VIDEOS_ID are the ids FeedEndlessAdapter sends to the analytics and video
     * endpoints.
     */
    int chooseIcon(int idCategory){
        int image = R.drawable.category_default_icon_selector;
        switch (idCategory) {
            case Category.MAIN_FEED:
                image = R.drawable.category_news_icon_selector;//News
                break;
            case Category.POLITICS_ID:
                image = R.drawable.category_politics_icon_selector;//Politics
                break;
            case Category.IN_WORLD_ID:
                image = R.drawable.category_world_icon_selector;//World
                break;
            case Category.ECONOMICS_ID:
                image = R.drawable.category_economics_icon_selector;//Economics
                break;
            case Category.SOCIETY_ID:
                image = R.drawable.category_society_icon_selector;//Society
                break;
            case Category.SPORT_ID:
                image = R.drawable.category_sport_icon_selector;//Sport
                break;
            case Category.MONDEN_ID:
                image = R.drawable.category_monden_icon_selector;//Monden
                break;
            case Category.SCIENCE_ID:
                image = R.drawable.category_science_icon_selector;//Science
                break;
            case Category.AUTO_ID:
                image = R.drawable.category_car_icon_selector;//Auto
                break;
            case Category.BUSINESS_ID:
                image = R.drawable.category_business_icon_selector;//Business
                break;
            case Category.CAPITAL_ID:
                image = R.drawable.category_capital_icon_selector;//Capital
                break;
            case Category.ANALYTICS_ID:
                image = R.drawable.category_analytics_icon_selector;//Analytics
                break;
            case Category.VIDEOS_ID:
                image = R.drawable.category_video_icon_selector;//Video
                break;
        }
        return image;
    }

    /**
     * Plain field bag for the row's child views; here it lives for one getView call only and is
     * not attached as a tag.
     */
    private static class RowHolder {
        public ImageView image;
        public TextView categoryName;
        public View divider;
    }

}
