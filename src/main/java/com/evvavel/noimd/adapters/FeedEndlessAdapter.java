/*
 * Feeds further pages into a news list as the user scrolls: cacheInBackground fetches the next
 * page for the feed type, then appendCachedData hands the rows on. The main feed is tied to a
 * category and passes rows to a HeadlessFragment, which also keeps the page counter. Search and
 * tag feeds wrap a MultiItemRowListAdapter and append straight to its FeedAdapter. Each fetched
 * page is also written to the local database by a separate task, and loading stops for good once a
 * page comes back empty or null.
 */
package com.evvavel.noimd.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.evvavel.noimd.R;
import com.evvavel.noimd.db.NewsEntryRowDBHelper;
import com.evvavel.noimd.fragments.HeadlessFragment;
import com.evvavel.noimd.models.Category;
import com.evvavel.noimd.models.NewsEntryRow;
import com.evvavel.noimd.utils.ApiManager;
import com.evvavel.noimd.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FeedEndlessAdapter extends EndlessAdapter {
    /**
     * Feed type codes compared against type; DISABLE_ENDLESS_FEED makes the first fetch yield null
     * rows and so ends loading at once.
     */
    public static int MAIN_FEED = 1;
    public static int SEARCH_FEED = 2;
    public static int TAGS_FEED = 3;
    public static int DISABLE_ENDLESS_FEED = 4;

    private Context context;
    private RuntimeExceptionDao<NewsEntryRow, Integer> newsEntryRowDao;
    /**
     * Next page to fetch; it starts at 2 unless setHeadlessFragment restores a saved value.
     */
    private int page = 2;
    private Category category;
    private MultiItemRowListAdapter multiItemRowListAdapter;
    private View pendingView = null;
    private String searchQuery;

    /**
     * Once cleared it is never set again, so every later fetch returns false.
     */
    private boolean updateNews = true;
    private int type;
    private FeedAdapter adapter;
    /**
     * Holds the latest fetched page between cacheInBackground and appendCachedData.
     */
    private List<NewsEntryRow> newsEntryRows = new ArrayList<NewsEntryRow>();
    private HeadlessFragment headlessFragment;


    /**
     * Used for the main feed with a category; multiItemRowListAdapter stays null.
     */
    public FeedEndlessAdapter(Context context, FeedAdapter adapter, Category category, int pendingResource, int type) {
        super(context, adapter, pendingResource);
        newsEntryRowDao = NewsEntryRowDBHelper.getHelper(context).getRuntimeNewsEntryRowDao();
        this.context = context;
        this.adapter = adapter;
        this.category = category;
        this.type = type;
    }

    /**
     * Used for search and tag feeds with a query; adapter and category stay null.
     */
    public FeedEndlessAdapter(Context context, MultiItemRowListAdapter adapterMulti, int pendingResource,
                              String query, int typeSearchFeed) {
        super(context, adapterMulti, pendingResource);
        newsEntryRowDao = NewsEntryRowDBHelper.getHelper(context).getRuntimeNewsEntryRowDao();
        this.context = context;
        this.multiItemRowListAdapter = adapterMulti;
        this.searchQuery = query;
        this.type = typeSearchFeed;
    }

    public void setHeadlessFragment(HeadlessFragment headlessFragment) {
        this.headlessFragment = headlessFragment;
        page = headlessFragment.getEndlessPage();
    }

    @Override
    protected View getPendingView(ViewGroup parent) {

        // Inflated once and reused for every loading footer.
        if (pendingView == null) {
            pendingView = LayoutInflater.from(context).inflate(R.layout.main_feed_footer, parent,
                    false);
        }
        return pendingView;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        boolean result = false;

        final String language = Utils.getLanguage(context);

        newsEntryRows = new ArrayList<NewsEntryRow>();
        // A main feed without a category, or a type not listed here, leaves an empty list and
        // stops loading.
        if (type == MAIN_FEED && category != null) {
            if (category.getIdentifier() == Category.ANALYTICS_ID) {
                newsEntryRows = ApiManager.noi().videoAnalyticsWithPage(language, "analytics", page).getNewsEntryRows();
            } else if (category.getIdentifier() == Category.VIDEOS_ID) {
                newsEntryRows = ApiManager.noi().videoAnalyticsWithPage(language, "video", page).getNewsEntryRows();
            } else {
                newsEntryRows = ApiManager.noi().newsWithPage(language, String.valueOf(category.getIdentifier()), page).getNewsEntryRows();
            }
        } else if (type == SEARCH_FEED) {
            newsEntryRows = ApiManager.noi().searchWithPage(language, searchQuery, page).getNewsEntryRows();
        } else if (type == TAGS_FEED) {
            newsEntryRows = ApiManager.noi().tagsFeedWithPage(language, searchQuery, page).getNewsEntryRows();
        } else if (type == DISABLE_ENDLESS_FEED) {
            newsEntryRows = null;
        }

        // Advances even on an empty page. For example, fetching page 2 leaves 3, which
        // appendCachedData then stores in the headless fragment.
        page++;

        if (newsEntryRows == null || newsEntryRows.size() == 0) {
            updateNews = false;
        } else {
            // Before saving, each row is marked as not of the day and, when a category is set,
            // tagged with its id.
            for (NewsEntryRow newsEntryRow : newsEntryRows) {
                newsEntryRow.setIsNewsEntryOfTheDay(false);
                if (category != null) {
                    newsEntryRow.setCategoryId(category.getIdentifier());
                }
            }

            new AddToDBTask().execute(newsEntryRows);
            result = updateNews;
        }
        return result;

    }

    @Override
    protected void appendCachedData() {

        // The headless fragment keeps the page, and the main feed's rows, so they survive
        // recreation.
        if (headlessFragment != null) {
            headlessFragment.setEndlessPage(page);
        }

        // Search and tag feeds append to the wrapped FeedAdapter, MAIN_FEED rows go only to the
        // headless fragment.
        if (type == SEARCH_FEED || type == TAGS_FEED) {
            ((FeedAdapter) multiItemRowListAdapter.getWrappedAdapter()).addNews(newsEntryRows);
        } else if (headlessFragment != null) {
            headlessFragment.addNews(newsEntryRows);
        }
    }

    /**
     * Each row is created or updated by id; an exception stops the rest of the batch and is only
     * printed.
     */
    private class AddToDBTask extends AsyncTask<List<NewsEntryRow>, Void, Void> {
        @Override
        protected Void doInBackground(List<NewsEntryRow>... lists) {
            try {
                List<NewsEntryRow> newsEntryRows = lists[0];
                for (NewsEntryRow newsEntryRow : newsEntryRows) {
                    newsEntryRowDao.createOrUpdate(newsEntryRow);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Null when built with the search constructor; getMultiRowAdapter is null with the other
     * constructor.
     */
    public FeedAdapter getAdapter() {
        return adapter;
    }

    public MultiItemRowListAdapter getMultiRowAdapter() {
        return multiItemRowListAdapter;
    }



}
