/*
 * Shows either the main news feed or one category's feed, with a ViewPager of news of the day as a
 * list header. loadNews picks the request: the main feed, or the category feed plus an extra
 * videos or analytics request for those two categories. Each successful reply fills the list,
 * caches rows and news of the day in the HeadlessFragment, and stores them in the database through
 * AddToDBTask. When a request fails, rows for the category are read back from the database
 * instead. The current category and pager page are saved with the instance state; the category
 * drives getAdapter, refresh and the categories toggle.
 */
package com.evvavel.noimd.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvavel.noimd.R;
import com.evvavel.noimd.activities.MainActivity;
import com.evvavel.noimd.adapters.FeedEndlessAdapter;
import com.evvavel.noimd.adapters.MainFeedNewsOfDayAdapter;
import com.evvavel.noimd.models.Category;
import com.evvavel.noimd.models.CategoryNewsResponseWrapper;
import com.evvavel.noimd.models.FeedResponseWrapper;
import com.evvavel.noimd.models.NewsEntryRow;
import com.evvavel.noimd.utils.ApiManager;
import com.evvavel.noimd.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainNewsFeedFragment extends FeedFragment {

    public static final String TAG = "MAIN_NEWS_FEED_FRAGMENT";

    private static final String VIEW_PAGER_ACTIVE_POSITION = "view_pager_active_position";

    /**
     * Pager shown as the first list header; its adapter is replaced on each display of news of the
     * day.
     */
    private ViewPager header;

    /**
     * Page restored from saved state and reapplied after every new pager adapter; it stays 0 when
     * nothing was saved.
     */
    private int headerCurrentPosition;

    /**
     * Null stands for the main feed; set by loadNews and restored from saved state.
     */
    private Category category;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_news_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TextView newsFeedTv;

        if (header == null || header.getAdapter() != null) {

                newsFeedTv = (TextView) inflater.inflate(R.layout.news_feed_textview, getListView(), false);

                // If the layout has no pager of its own, one is inflated and added as a list
                // header. Otherwise the layout's pager is used, and only the label becomes a
                // header.
                if (view.findViewById(R.id.main_feed_view_pager) == null) {

                    header = (ViewPager) inflater.inflate(R.layout.main_feed_news_of_the_day, getListView(), false);
                    Utils.setInsetsForViewPager(getActivity(), header);

                    // Set null adapter
                    setListAdapter(null);

                    // The adapter was cleared just above because older ListView versions reject
                    // new header views once a plain adapter is attached.
                    getListView().setHeaderDividersEnabled(true);

                    getListView().addHeaderView(header);

                    // The label is added as not selectable; the pager sits at position 0 and this
                    // label at position 1, which onItemClick relies on.
                    getListView().addHeaderView(newsFeedTv, null, false);

                } else {
                    header = (ViewPager) view.findViewById(R.id.main_feed_view_pager);

                    // Set null adapter
                    setListAdapter(null);

                    getListView().addHeaderView(newsFeedTv, null, false);

                    Utils.setInsetsForViewPager(getActivity(), header);

                    header.setVisibility(View.VISIBLE);
                    getListView().setVisibility(View.VISIBLE);
                }
            }

        if (savedInstanceState != null) {
            // Only the page number is read here; it is applied in displayNewsOfTheDay once the
            // pager has an adapter.
            headerCurrentPosition = savedInstanceState.getInt(VIEW_PAGER_ACTIVE_POSITION, 0);
        }
    }

    /**
     * The category is restored before anything is displayed, because displayNews calls getAdapter,
     * which chooses between an endless or plain adapter from it. Cached rows are redrawn without a
     * request; otherwise the saved category, or the main feed when it is null, is loaded again.
     */
    @Override
    public void checkSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            category = (Category) savedInstanceState.getSerializable("category");

            if (headlessFragment.getNews() != null) {
                displayNews(headlessFragment.getNews());
                displayNewsOfTheDay();
            } else {
                loadNews(category);
            }
        } else {
            loadNews(null); //Load main feed
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Requires header to be set, which onViewCreated does before any state can be saved.
        outState.putInt(VIEW_PAGER_ACTIVE_POSITION, header.getCurrentItem());
        outState.putSerializable("category", category);
    }

    @Override
    protected void setUpPullToRefresh(ViewGroup viewGroup) {
        super.setUpPullToRefresh(viewGroup);

        //Allow pull down to refresh news
        mPullToRefreshLayout.setEnabled(true);

        // Reset refreshing indicator, the super class (FeedFragment) turns it on
        mPullToRefreshLayout.setRefreshing(false);
    }

    @Override
    protected BaseAdapter getAdapter() {
        // Category feeds wrap feedAdapter in FeedEndlessAdapter, which is handed the headless
        // fragment that holds the page counter and row list. The main feed uses feedAdapter
        // directly.
        BaseAdapter adapter;
        // A category feed uses endless loading
        if (category != null) {
            FeedEndlessAdapter endlessAdapter = new FeedEndlessAdapter(getActivity(),
                    feedAdapter, category,
                    R.layout.main_feed_footer,
                    FeedEndlessAdapter.MAIN_FEED);
            adapter = endlessAdapter;

            endlessAdapter.setHeadlessFragment(headlessFragment);
        } else {
            adapter = feedAdapter;
        }
        return adapter;
    }

    public void loadNews(final Category category) {
        // Clearing first drops cached lists and resets the page to 2 before new rows arrive.
        headlessFragment.clearNews();

        try {
            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setRefreshing(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (category != null) {
            // Stored before the requests start so getAdapter, refresh and failure see the category
            // being loaded.
            this.category = category;

            // These two categories make both the videos or analytics request and the category
            // request; each reply is displayed when it arrives.
            if (category.getIdentifier() == Category.ANALYTICS_ID || category.getIdentifier() == Category.VIDEOS_ID) {
                loadVideoAnalytics(category);
            }

            loadCategoryNews(category);
        } else {
            this.category = null;
            loadMainFeed();
        }
    }

    private void loadVideoAnalytics(final Category category) {
        String language = Utils.getLanguage(getActivity());

        String toLoad;
        // ANALYTICS_ID maps to "analytics" and VIDEOS_ID to "video".
        if (category.getIdentifier() == Category.ANALYTICS_ID) {
            toLoad = "analytics";
        } else {
            toLoad = "video";
        }

        ApiManager.noi().videoAnalytics(language, toLoad, new retrofit.Callback<CategoryNewsResponseWrapper>() {
            @Override
            public void success(CategoryNewsResponseWrapper categoryNewsResponseWrapper, Response response) {
                // Replies can come after the fragment has left its activity; then nothing is
                // displayed or saved.
                if (isAdded()) {
                    onSuccessCategoryLoad(categoryNewsResponseWrapper, category);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The qualified call reaches the fragment's failure method rather than this
                // callback's own.
                MainNewsFeedFragment.this.failure(error, category);
            }
        });
    }

    private void loadCategoryNews(final Category category) {
        String language = Utils.getLanguage(getActivity());

        // The category id is sent as text, for example 7 becomes "7".
        ApiManager.noi().categoryFeed(language, String.valueOf(category.getIdentifier()),
                new retrofit.Callback<CategoryNewsResponseWrapper>() {
                    @Override
                    public void success(CategoryNewsResponseWrapper categoryNewsResponseWrapper, Response response) {
                        if (isAdded()) {
                            onSuccessCategoryLoad(categoryNewsResponseWrapper, category);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        MainNewsFeedFragment.this.failure(error, category);
                    }
                });
    }

    /**
     * Displays and caches the reply, then tags the news of the day and every row with the category
     * id before passing copies to the database task. The news of the day in the reply must not be
     * null.
     */
    private void onSuccessCategoryLoad(CategoryNewsResponseWrapper categoryNewsResponseWrapper, Category category) {
        displayNews(categoryNewsResponseWrapper); // this will update the header too

        NewsEntryRow newsOfTheDayRow = categoryNewsResponseWrapper.getNewsOfTheDay();
        newsOfTheDayRow.setCategoryId(category.getIdentifier());

        ArrayList<NewsEntryRow> listNewsOfTheDay = new ArrayList<>();

        listNewsOfTheDay.add(newsOfTheDayRow);

        // A copy of the reply's list is tagged and handed to the task.
        ArrayList<NewsEntryRow> listNews = new ArrayList<>(categoryNewsResponseWrapper.getNewsEntryRows());

        for (NewsEntryRow newsEntryRow : listNews) {
            newsEntryRow.setCategoryId(category.getIdentifier());
        }

        // Pass news to the database, so they will be saved
        new NewsEntryRow.AddToDBTask(getActivity(), listNews,
                listNewsOfTheDay, dbHelperNewsRow.getRuntimeNewsEntryRowDao()).execute();
    }

    /**
     * Fallback when a request fails: the cached lists are replaced with rows read from the
     * database for the given category, then shown. If the helper or headless fragment is missing,
     * nothing changes.
     */
    private void failure(RetrofitError error, Category category) {
        error.printStackTrace();

        //Feed could not be loaded load news from database
        if (headlessFragment != null && dbHelperNewsRow != null) {
            headlessFragment.setNews(NewsEntryRow.getNewsFromDB(dbHelperNewsRow.getRuntimeNewsEntryRowDao(), category));
            headlessFragment.setNewsOfTheDay(NewsEntryRow.getNewsOfTheDayFromDB(dbHelperNewsRow.getRuntimeNewsEntryRowDao(), category));

            displayNews(headlessFragment.getNews());
            displayNewsOfTheDay();
        }
    }

    private void loadMainFeed() {
        String language = Utils.getLanguage(getActivity());

        ApiManager.noi().mainFeed(language, new retrofit.Callback<FeedResponseWrapper>() {
            @Override
            public void success(FeedResponseWrapper feedResponseWrapper, Response response) {
                if (isAdded()) {
                    displayNews(feedResponseWrapper);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // After loadNews(null) the category field is null, so the main feed falls back to
                // rows read for a null category.
                MainNewsFeedFragment.this.failure(error, category);
            }
        });
    }

    /**
     * The reply's single news of the day is wrapped in a one-item list, because the pager adapter
     * and cache take lists.
     */
    private void displayNews(CategoryNewsResponseWrapper categoryNewsResponseWrapper) {
        displayNews(categoryNewsResponseWrapper.getNewsEntryRows());

        // Cached so that a recreated fragment shows the same list.
        headlessFragment.setNews(categoryNewsResponseWrapper.getNewsEntryRows());

        ArrayList<NewsEntryRow> ofTheDay = new ArrayList<>();
        ofTheDay.add(categoryNewsResponseWrapper.getNewsOfTheDay());

        headlessFragment.setNewsOfTheDay(ofTheDay);
        displayNewsOfTheDay();

        // Scrolls back to the top so a newly loaded feed starts at its first row.
        if (getListView() != null) {
            getListView().setSelection(0);
        }
    }

    private void displayNews(FeedResponseWrapper feedResponseWrapper) {
        // A null reply changes nothing on screen or in the cache.
        if (feedResponseWrapper != null) {
            // Pass news to the database, so they will be saved
            if (dbHelperNewsRow != null && getActivity() != null) {
                new NewsEntryRow.AddToDBTask(getActivity(), feedResponseWrapper.getNewsEntryRows(),
                        feedResponseWrapper.getNewsOfTheDay(), dbHelperNewsRow.getRuntimeNewsEntryRowDao()).execute();
            }

            displayNews(feedResponseWrapper.getNewsEntryRows());
            headlessFragment.setNews(feedResponseWrapper.getNewsEntryRows());
            headlessFragment.setNewsOfTheDay(feedResponseWrapper.getNewsOfTheDay());
            displayNewsOfTheDay();

            if (getListView() != null) {
                getListView().setSelection(0);
            }
        }
    }

    /**
     * Builds a fresh pager adapter from the cached news of the day, ends the pull-to-refresh
     * indicator, and moves the pager to headerCurrentPosition. For example, with page 2 saved
     * before rotation, every later load ends on page 2.
     */
    private void displayNewsOfTheDay() {
        if (getActivity() != null) {
            MainFeedNewsOfDayAdapter newsOfTheDayAdapter = new MainFeedNewsOfDayAdapter(headlessFragment.getNewsOfTheDay(),
                    getActivity(), dbHelperNews.getRuntimeNewsEntryDao());

            header.setAdapter(newsOfTheDayAdapter);
            header.setCurrentItem(0, true);

            mPullToRefreshLayout.setRefreshComplete();

            header.setCurrentItem(headerCurrentPosition);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        // The categories action is shown only from this fragment's menu.
        menu.findItem(R.id.action_show_news_categories).setVisible(true);

        //Init search feature
        MenuItem searchItem = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Not focusable, so the search field does not take focus just because the menu was built.
        searchView.setFocusable(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((MainActivity) getActivity()).searchViewOnQueryTextSubmit(query, searchView);
                // Returning false leaves SearchView to carry out its default action as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.action_show_news_categories:
                openCategories();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void openCategories() {

        // The navigation drawer is closed first so it does not cover the categories panel.
        if (((MainActivity) getActivity()).getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
            ((MainActivity) getActivity()).getDrawerLayout().closeDrawer(GravityCompat.START);
        }

        CategoriesFragment categoriesFragment = (CategoriesFragment) getFragmentManager()
                .findFragmentByTag("categories_fragment");

        // Acts as a toggle: removes an open categories fragment, or adds one marked with the
        // current category id (MAIN_FEED for the main feed).
        if (categoriesFragment == null) {
            categoriesFragment = new CategoriesFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("category_id", category == null ? Category.MAIN_FEED : category
                    .getIdentifier());
            categoriesFragment.setArguments(bundle);
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right)
                    .replace(R.id.containerCategory, categoriesFragment, "categories_fragment")
                    .addToBackStack("categories_fragment")
                    .commit();
        } else {
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right)
                    .remove(categoriesFragment)
                    .commit();
            // Also pops the back stack entry added when the panel was opened.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Phone rows start at position 2 after the pager (0) and label (1), so a tap on position 1
        // is ignored there; in tablet landscape every position is passed on.
        if (position > 1 || getResources().getBoolean(R.bool.tablet_land)) {

            // The row is the one the list shows at that position, headers counted, also while a
            // reload has cleared the cached list.
            NewsEntryRow newsRow = (NewsEntryRow) parent.getItemAtPosition(position);

            // When offline, only news entries already stored on the phone can be opened
            if (!Utils.isOnline(getActivity()) && !dbHelperNews.getRuntimeNewsEntryDao().idExists((int) newsRow.getIdentifier())) {
                // Earlier alerts are cancelled so repeated taps show one alert instead of a queue.
                Crouton.cancelAllCroutons();
                Crouton.makeText(getActivity(), R.string.no_internet_connection, Style.ALERT).show();
            } else {
                ((Callback) getActivity()).onNewsEntryClick(newsRow);
            }
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull reloads whatever is shown now: the saved category, or the main feed when it is
        // null.
        loadNews(category);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the row helper is closed here, and the field is cleared after closing.
        if (dbHelperNewsRow != null) {
            dbHelperNewsRow.close();
            dbHelperNewsRow = null;
        }
    }

}
