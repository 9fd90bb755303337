/*
 * Binds news rows to a list, with or without a thumbnail depending on the image setting read at
 * construction, and reports taps and long presses by position to an optional
 * OnClickListenerMultiRow. Row views are recycled through a holder kept as the tag. Headline size
 * follows the app font setting on each bind, and on tablets the date line follows it too. addNews
 * grows the same list the adapter reads, so FeedEndlessAdapter can append further pages.
 */
package com.evvavel.noimd.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evvavel.noimd.R;
import com.evvavel.noimd.models.NewsEntryRow;
import com.evvavel.noimd.utils.Utils;

import java.util.List;

public class FeedAdapter extends BaseAdapter {

    private List<NewsEntryRow> newsEntryRows;
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private ImageLoadingListener animateFirstListener;
    private Context context;
    private OnClickListenerMultiRow onClickListenerMultiRow;
    private boolean imageShown;
    private boolean tablet;

    public FeedAdapter(List<NewsEntryRow> newsEntryRows, Context context) {
        this.newsEntryRows = newsEntryRows;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Thumbnails are cached in memory and on disk, with a placeholder while loading and no
        // failure image set.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder_thumbnail)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        animateFirstListener = new Utils.AnimateDisplayListener();
        imageShown = Utils.imageShown(context);
        // Read from a resource boolean, so the value can differ by device configuration; it only
        // decides whether the date line also gets the font size.
        tablet = context.getResources().getBoolean(R.bool.tablet);

    }

    public void setOnClickListenerMultiRow(OnClickListenerMultiRow onClickListenerMultiRow) {
        this.onClickListenerMultiRow = onClickListenerMultiRow;
    }

    @Override
    public int getCount() {
        return newsEntryRows.size();
    }

    @Override
    public Object getItem(int i) {
        return newsEntryRows.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View v = convertView;
        RowHolder holder;
        if (v == null) {
            // The layout is chosen from the value captured in the constructor, as binding below
            // is. The no-image layout may lack the image view, hence the null check.
            if (imageShown) {
                v = inflater.inflate(R.layout.main_feed_news_entry_row, viewGroup, false);
            } else {
                v = inflater.inflate(R.layout.main_feed_news_entry_without_image_row, viewGroup, false);
            }
            holder = new RowHolder();

            holder.image = (ImageView) v.findViewById(R.id.main_feed_news_entry_row_image);
            holder.headline = (TextView) v.findViewById(R.id.main_feed_news_entry_row_headline);
            holder.date = (TextView) v.findViewById(R.id.main_feed_news_entry_row_date_and_category);
            holder.parent = (RelativeLayout) v.findViewById(R.id.parent_feed_adapter);
            v.setTag(holder);
        } else {
            holder = (RowHolder) v.getTag();
        }

        // Lazy init of the shared loader, done on bind in case nothing initialised it earlier.
        if (!imageLoader.isInited()) {
            imageLoader.init(Utils.initImageLoader(context));
        }
        NewsEntryRow row = newsEntryRows.get(position);

        if (imageShown) {
            imageLoader.displayImage(row.getImageUrl(), holder.image, options, animateFirstListener);
        } else {
            if (holder.image != null) {
                holder.image.setVisibility(View.GONE);
            }
        }
        // Applied on every bind so recycled rows pick up a changed font setting.
        holder.headline.setTextSize(Utils.getFontSize(context));
        holder.headline.setText(row.getHeadline());
        if (tablet) {
            holder.date.setTextSize(Utils.getFontSize(context));
        }
        String templateDate = "%s | %s";
        // With a category title the line reads "<date> | <title>"; without one it shows only the
        // date.
        if (row.getCategoryTitle() != null) {
            holder.date.setText(String.format(templateDate, row.getDate(), row.getCategoryTitle()));
        } else {
            holder.date.setText(row.getDate());

        }

        // With no listener, no click handlers are set; a listener set later only reaches rows
        // bound after that.
        if (onClickListenerMultiRow != null) {

            holder.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured per bind, and rebinding a recycled row replaces the
                    // listener, so the reported index matches the row's current content.
                    onClickListenerMultiRow.onClick(position);
                }
            });

            holder.parent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onClickListenerMultiRow.onLongClick(position);

                    // Returning false reports the long press as not handled.
                    return false;
                }
            });

        }

        return v;
    }


    private static class RowHolder {
        public ImageView image;
        public TextView headline;
        public TextView date;
        public RelativeLayout parent;

    }

    /**
     * Both callbacks receive the row position in this adapter's list.
     */
    public interface OnClickListenerMultiRow {
        public void onClick(int position);

        public void onLongClick(int position);

    }

    /**
     * Appends to the held list only; no notifyDataSetChanged is called here.
     */
    public void addNews(List<NewsEntryRow> toAdd) {
        newsEntryRows.addAll(toAdd);
    }
}
