/*
 * Shows search results for a free-text query. loadNews calls ApiManager's search endpoint,
 * replaces the headless fragment's rows and query, and displays them. It then copies the query
 * into the action-bar SearchView captured in onPrepareOptionsMenu and switches to a white empty
 * state when no rows came back. When saved state exists, checkSavedInstanceState redraws the rows
 * kept in headlessFragment instead of searching again. Taps open an entry through the host's
 * FeedFragment.Callback, and Home and onDestroy restore the drawer indicator.
 */
package com.evvavel.noimd.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.evvavel.noimd.R;
import com.evvavel.noimd.activities.MainActivity;
import com.evvavel.noimd.adapters.FeedAdapter;
import com.evvavel.noimd.adapters.FeedEndlessAdapter;
import com.evvavel.noimd.adapters.MultiItemRowListAdapter;
import com.evvavel.noimd.models.FeedResponseWrapper;
import com.evvavel.noimd.models.NewsEntryRow;
import com.evvavel.noimd.utils.ApiManager;
import com.evvavel.noimd.utils.Utils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchFragment extends FeedFragment implements
        FeedAdapter.OnClickListenerMultiRow {

    public static final String TAG = "search_fragment";

    /**
     * Set each time the options menu is prepared and null until then, which is why loadNews checks
     * it before writing the query.
     */
    private SearchView searchView;

    @Override
    protected BaseAdapter getAdapter() {
        feedAdapter.setOnClickListenerMultiRow(this);

        MultiItemRowListAdapter baseAdapter;
        //depending on if we are using a tablet or not
        if (getResources().getBoolean(R.bool.tablet_land)) {
            baseAdapter = new MultiItemRowListAdapter(getActivity(), feedAdapter, 2, 0);
        } else {
            baseAdapter = new MultiItemRowListAdapter(getActivity(), feedAdapter, 1, 0);
        }

        // SEARCH_FEED is passed where the tag screen passes TAGS_FEED; the query is whatever
        // headlessFragment holds when getAdapter runs.
        FeedEndlessAdapter listViewAdapter = new FeedEndlessAdapter(getActivity(), baseAdapter, R.layout.main_feed_footer, headlessFragment.getSearchQuery(), FeedEndlessAdapter.SEARCH_FEED);
        listViewAdapter.setHeadlessFragment(headlessFragment);

        return listViewAdapter;
    }

    public void loadNews(final String query, Context activity) {
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshing(true);
        }

        String language = Utils.getLanguage(activity);
        ApiManager.noi().search(language, query, new retrofit.Callback<FeedResponseWrapper>() {
            @Override
            public void success(FeedResponseWrapper feedResponseWrapper, Response response) {
                // Reading resources or the view of a detached fragment fails, so a response that
                // arrives after the fragment is gone is dropped here.
                if (!isAdded() || headlessFragment == null) return;
                // A new query pages from the start again, not from where the last list stopped.
                headlessFragment.clearSearchNews();
                headlessFragment.setSearchNews(feedResponseWrapper.getNewsEntryRows());
                headlessFragment.setSearchQuery(query);

                displayNews(feedResponseWrapper.getNewsEntryRows());
                if (searchView != null) {
                    // Passing false fills the box without submitting it, so setting the text does
                    // not start another search.
                    searchView.setQuery(query, false);
                }

                // With zero rows the adapter is removed, so the list shows the empty text set in
                // onResume over a white background; with rows the background drawable is cleared
                // instead.
                if (headlessFragment.getSearchNews().size() == 0) {
                    getView().setBackgroundColor(getResources().getColor(R.color.white));
                    setListAdapter(null);
                } else {
                    getView().setBackgroundDrawable(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed search only stops the refresh indicator; the earlier results and query
                // are kept.
                if (mPullToRefreshLayout != null) {
                    mPullToRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        enableDrawerMenuButtonInActionBar();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);

        // The reference is refreshed on every menu preparation, and clearFocus keeps the search
        // box from holding input focus while results are shown.
        searchView.clearFocus();

        //hiding news categories item
        menu.findItem(R.id.action_show_news_categories).setVisible(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
    @Override
    public void onRefreshStarted(View view) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home/Up button: restore the drawer indicator and go back
                enableDrawerMenuButtonInActionBar();
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLongClick(int index) {}

    /**
     * This variant only restores the drawer indicator; it leaves the action bar's Up and home
     * button settings alone.
     */
    private void enableDrawerMenuButtonInActionBar() {
        if (((MainActivity) getActivity()).getDrawerToggle() != null) {
            ((MainActivity) getActivity())
                    .getDrawerToggle()
                    .setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public void onClick(final int index) {
        NewsEntryRow news = headlessFragment.getSearchNews().get(index);
        // As on the tag screen, a tap is dropped only when the device is offline and the
        // identifier, narrowed to int, is missing from the runtime news table.
        if (!Utils.isOnline(getActivity()) && !dbHelperNews.getRuntimeNewsEntryDao().idExists(
                (int) news.getIdentifier())) {
            return;
        }

        if (getActivity() instanceof FeedFragment.Callback) {
            ((FeedFragment.Callback) getActivity()).onNewsEntryClick(news);
        }
    }

    @Override
    public void checkSavedInstanceState(Bundle savedInstanceState) {
        // This runs only when restoring: the kept rows are redrawn without a network call, and an
        // empty result list gets the white background again.
        if (null != savedInstanceState) {
            if (null != headlessFragment.getSearchNews()) {
                displayNews(headlessFragment.getSearchNews());
            }

            if (null != headlessFragment.getSearchNews() && headlessFragment.getSearchNews().size() == 0) {
                getView().setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The nothing-found string is wrapped in an HTML font tag so the empty text shows in grey,
        // and it is set again on every resume.
        setEmptyText(Html.fromHtml("<font size=\"16pt\" color=\"#929292\">"+getString(R.string.nothing_found)+"</font>"));
    }
}
