/*
 * Builds the swipeable "topic of the day" pager, one inflated page per NewsEntryRow. Each page
 * shows the image, label and headline and turns on the arrow buttons that point to neighbouring
 * pages. A tap is passed to the hosting activity through FeedFragment.Callback, unless the device
 * is offline and the entry isn't stored in newsEntryDao. setNewsEntryRows swaps the list, and
 * getItemPosition makes the pager rebuild every page.
 */
package com.evvavel.noimd.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evvavel.noimd.R;
import com.evvavel.noimd.fragments.FeedFragment;
import com.evvavel.noimd.models.NewsEntry;
import com.evvavel.noimd.models.NewsEntryRow;
import com.evvavel.noimd.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class MainFeedNewsOfDayAdapter extends PagerAdapter {
    private Activity activity;
    private List<NewsEntryRow> newsEntryRows;
    private LayoutInflater inflater;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    private ImageLoadingListener animateFirstListener;
    /**
     * Used only to test whether a tapped entry is already stored locally and can open without a
     * connection.
     */
    private RuntimeExceptionDao<NewsEntry, Integer> newsEntryDao;

    public MainFeedNewsOfDayAdapter(List<NewsEntryRow> newsEntryRows, Activity activity,
                                    RuntimeExceptionDao<NewsEntry, Integer> newsEntryDao)
    {
        this.newsEntryDao = newsEntryDao;
        this.newsEntryRows = newsEntryRows;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.placeholder)
                .showImageOnLoading(R.drawable.placeholder)
                .build();
        imageLoader = ImageLoader.getInstance();
        animateFirstListener = new Utils.AnimateDisplayListener();
    }

    @Override
    public int getCount() {
        return newsEntryRows.size();
    }

    /**
     * instantiateItem returns the page view itself as its key, so the key and the view are
     * compared directly.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes notifyDataSetChanged rebuild all pages, so
        // setNewsEntryRows shows new rows at once.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View view = inflater.inflate(R.layout.main_feed_news_of_the_day_row, container, false);

        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The identifier is narrowed to int to match the Integer key type of the dao.
                if (!Utils.isOnline(activity)
                        && !newsEntryDao.idExists((int) newsEntryRows.get(position).getIdentifier()))
                {
                    // Earlier alerts are cancelled first, so repeated taps show one message
                    // instead of a queue.
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, R.string.no_internet_connection, Style.ALERT).show();
                } else
                {
                    // An activity that doesn't implement the callback gets no signal, and the tap
                    // does nothing.
                    if (activity instanceof FeedFragment.Callback)
                    {
                        ((FeedFragment.Callback) activity).onNewsEntryClick(newsEntryRows.get(position));
                    }
                }
            }
        });


        ImageView image = (ImageView) view.findViewById(R.id.news_of_the_day_image);
        TextView topicOfTheDay = (TextView) view.findViewById(R.id.topic_of_the_day);
        TextView headline = (TextView) view.findViewById(R.id.topic);
        ImageButton leftBtn = (ImageButton) view.findViewById(R.id.left_viewpager_btn);
        ImageButton rightBtn = (ImageButton) view.findViewById(R.id.right_viewpager_btn);
        NewsEntryRow newsEntryRow = newsEntryRows.get(position);

        //check if view pager has more than 1 element ,
        // if true adjust visibility of viewpager control buttons
        if (newsEntryRows.size() > 1) {
            if (position == 0) {
                rightBtn.setVisibility(View.VISIBLE);
            } else if (position == newsEntryRows.size() - 1) {
                leftBtn.setVisibility(View.VISIBLE);
            } else {
                rightBtn.setVisibility(View.VISIBLE);
                leftBtn.setVisibility(View.VISIBLE);
            }
        }

        // When Utils.imageShown is false, no download starts at all.
        if (Utils.imageShown(activity)) {
            imageLoader.displayImage(newsEntryRow.getImageUrl(), image, options, animateFirstListener);
        } else {
            image.setImageResource(R.drawable.placeholder);
        }
        if (newsEntryRow.getCategoryTitle() != null) {
            // The label is bold through Html, and a category, if present, follows after " | ".
            topicOfTheDay.setText(Html.fromHtml("<b>" +
                    activity.getString(R.string.topic_of_the_day) + "</b> | "
                    + newsEntryRow.getCategoryTitle()));
        } else {
            topicOfTheDay.setText(Html.fromHtml("<b>" +
                    activity.getString(R.string.topic_of_the_day) + "</b>"));
        }

        headline.setText(newsEntryRow.getHeadline());
        // The page must be added to the container here, since the pager expects instantiateItem to
        // attach it.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view)
    {
        container.removeView((View) view);
    }

    public void setNewsEntryRows(List<NewsEntryRow> newsEntryRows) {
        this.newsEntryRows = newsEntryRows;
        notifyDataSetChanged();
    }
}
