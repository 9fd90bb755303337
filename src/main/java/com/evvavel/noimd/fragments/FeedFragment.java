/*
 * Base list screen for news rows. When the activity is created it wraps its view in a
 * pull-to-refresh layout, opens the two database helpers, and finds or adds the shared
 * HeadlessFragment by tag before restoring from it. displayNews builds feedAdapter from the rows
 * and then asks the subclass's getAdapter for the adapter to attach. That order means feedAdapter
 * is always ready when getAdapter runs. While the fragment is detached from its activity,
 * displayNews only stops the refresh indicator and leaves the list untouched.
 */
package com.evvavel.noimd.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.evvavel.noimd.R;
import com.evvavel.noimd.adapters.FeedAdapter;
import com.evvavel.noimd.db.NewsEntryDBHelper;
import com.evvavel.noimd.db.NewsEntryRowDBHelper;
import com.evvavel.noimd.models.NewsEntryRow;
import com.evvavel.noimd.utils.Utils;

import java.util.List;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class FeedFragment extends ListFragment implements OnRefreshListener,
        AdapterView.OnItemClickListener {

    public static final String TAG = "feed_fragment";

    protected HeadlessFragment headlessFragment;

    protected FeedAdapter feedAdapter;

    protected PullToRefreshLayout mPullToRefreshLayout;

    protected NewsEntryRowDBHelper dbHelperNewsRow;

    protected NewsEntryDBHelper dbHelperNews;

    /**
     * Implemented by the host activity, which receives the row the user picked; subclasses cast
     * getActivity() to this type.
     */
    public interface Callback {
        void onNewsEntryClick(NewsEntryRow newsEntryRow);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu is called at all; this base version adds no items, and
        // subclasses inflate their own menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
        getListView().setBackgroundColor(getResources().getColor(R.color.white));

        //Set click handler
        getListView().setOnItemClickListener(this);

        // A zero hint turns off the list's solid-colour scrolling cache, so the white background
        // set above keeps showing while scrolling.
        getListView().setCacheColorHint(0);

        Utils.setInsetsForListFragment(getActivity(), getListView());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setUpPullToRefresh((ViewGroup) getView());

        dbHelperNewsRow = NewsEntryRowDBHelper.getHelper(getActivity());
        dbHelperNews = NewsEntryDBHelper.getHelper(getActivity());

        // The headless fragment keeps loaded lists while this fragment is recreated, so an
        // existing one is reused by tag and a new one is added only when none is found.
        headlessFragment = (HeadlessFragment) getFragmentManager().findFragmentByTag(HeadlessFragment.TAG);

        if (headlessFragment == null) {
            headlessFragment = new HeadlessFragment();
            getFragmentManager().beginTransaction().add(headlessFragment, HeadlessFragment.TAG).commit();
        }

        // Runs after headlessFragment is assigned because both this version and overriding
        // versions read cached lists from it.
        checkSavedInstanceState(savedInstanceState);

    }

    /**
     * By default only search results are restored, and only when the fragment is being recreated
     * and results are cached.
     */
    public void checkSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null && headlessFragment.getSearchNews() != null) {
            displayNews(headlessFragment.getSearchNews());
        }
    }

    protected void setUpPullToRefresh(ViewGroup viewGroup) {
        try {
            mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());

            ActionBarPullToRefresh.from(getActivity())
                    .insertLayoutInto(viewGroup)
                            // Mark the list and the empty view as pullable
                    .theseChildrenArePullable(android.R.id.list, android.R.id.empty)
                            // Set the OnRefreshListener
                    .listener(this)
                            // Finally commit the setup to our PullToRefreshLayout
                    .setup(mPullToRefreshLayout);

            // Pulling is off by default and the indicator starts spinning; subclasses that load on
            // pull re-enable it.
            mPullToRefreshLayout.setEnabled(false);

            if (mPullToRefreshLayout != null) {
                mPullToRefreshLayout.setRefreshing(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by displayNews just after feedAdapter is rebuilt, so an implementation may return
     * feedAdapter itself or an adapter that wraps it.
     */
    protected abstract BaseAdapter getAdapter();

    /**
     * Shows the given rows and stops the refresh spinner; with no activity attached, only the
     * spinner is changed.
     */
    protected void displayNews(List<NewsEntryRow> news) {
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshing(false);
        }

        if (getActivity() != null) {
            feedAdapter = new FeedAdapter(news, getActivity());

            setListAdapter(getAdapter());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

}
