/*
 * Shows the news list for one tag query. loadNews fetches the tag feed through ApiManager, stores
 * the rows and the query in the inherited headlessFragment, then calls displayNews. getAdapter
 * stacks the shared feedAdapter inside a MultiItemRowListAdapter and a FeedEndlessAdapter that is
 * given the same headlessFragment. Taps index into the headless fragment's search list, so that
 * list and the rows on screen must stay in step. The drawer indicator is turned off once the
 * activity is created and turned back on from Home and from onDestroy.
 */
package com.evvavel.noimd.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class OpenedSubscriptionFragment extends FeedFragment implements
        FeedAdapter.OnClickListenerMultiRow {

    public static final String TAG = "opened_subscription_fragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host is cast to MainActivity here and in the drawer helper, so any other host
        // activity throws ClassCastException; the toggle itself may be null, hence the check.
        if (((MainActivity) getActivity()).getDrawerToggle() != null) {
            ((MainActivity) getActivity())
            .getDrawerToggle()
            .setDrawerIndicatorEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_list_by_tag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Utils.setInsetsForListFragment(getActivity(), getListView());
    }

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

        // The query passed in is the one headlessFragment holds when getAdapter runs, and
        // TAGS_FEED is passed where the search screen passes SEARCH_FEED.
        FeedEndlessAdapter listViewAdapter = new FeedEndlessAdapter(getActivity(), baseAdapter, R.layout.main_feed_footer, headlessFragment.getSearchQuery(), FeedEndlessAdapter.TAGS_FEED);
        listViewAdapter.setHeadlessFragment(headlessFragment);

        return listViewAdapter;
    }

    public void loadNews(final String query, Context activity) {
        if (mPullToRefreshLayout != null) {
            // Refreshing is switched on before the request, but only the failure path below
            // switches it off in this class.
            mPullToRefreshLayout.setRefreshing(true);
        }
        String language = Utils.getLanguage(activity);
        ApiManager.noi().tagsFeed(language, query, new retrofit.Callback<FeedResponseWrapper>() {
            @Override
            public void success(FeedResponseWrapper feedResponseWrapper, Response response) {
                // A response that arrives after headlessFragment is gone is dropped without
                // touching the list.
                if (headlessFragment != null) {
                    // A new query pages from the start again, not from where the last list stopped.
                    headlessFragment.clearSearchNews();
                    headlessFragment.setSearchNews(feedResponseWrapper.getNewsEntryRows());
                    headlessFragment.setSearchQuery(query);

                    displayNews(feedResponseWrapper.getNewsEntryRows());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request only stops the refresh indicator; the previous rows and query
                // in the headless fragment stay as they were.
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}
    @Override
    public void onRefreshStarted(View view) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home/Up button: restore the drawer indicator and go back
                enableDrawerMenuButtonInActionBar();
                // Returning true marks the event as handled, so the superclass never sees the Home
                // item.
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //empty method
    @Override
    public void onLongClick(int index) {}

    /**
     * Besides the drawer indicator, this also turns the action bar's Up arrow and home button on,
     * and it does so even when the drawer toggle is null.
     */
    private void enableDrawerMenuButtonInActionBar() {
        if (((MainActivity) getActivity()).getDrawerToggle() != null) {
            ((MainActivity) getActivity())
                    .getDrawerToggle()
                    .setDrawerIndicatorEnabled(true);
        }

        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onClick(final int index) {
        NewsEntryRow news = headlessFragment.getSearchNews().get(index);
        // A tap is ignored only when the device is offline and the entry's identifier, narrowed
        // from long to int, is not in the runtime news table; offline with a stored id still
        // opens, and online always opens.
        if (!Utils.isOnline(getActivity()) && !dbHelperNews.getRuntimeNewsEntryDao().idExists(
                (int) news.getIdentifier())) {
            return;
        }

        // If the host does not implement FeedFragment.Callback, the tap does nothing.
        if (getActivity() instanceof FeedFragment.Callback) {
            ((FeedFragment.Callback) getActivity()).onNewsEntryClick(news);
        }
    }
}
