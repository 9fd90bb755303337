/*
 * Lists the news entries the user follows for comments, read in full from a local subscriptions
 * table, inside the feed screen inherited from FeedFragment. Each resume queries the table again,
 * stores the result as the headless fragment's search list and displays it, so row positions index
 * that list. A tap opens an entry when the device is online or the entry is cached. A long press
 * asks whether to delete the subscription and then reloads.
 */
package com.evvavel.noimd.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.evvavel.noimd.R;
import com.evvavel.noimd.adapters.FeedAdapter;
import com.evvavel.noimd.adapters.FeedEndlessAdapter;
import com.evvavel.noimd.adapters.MultiItemRowListAdapter;
import com.evvavel.noimd.db.NewsEntryRowCommentsSubsDBHelper;
import com.evvavel.noimd.models.NewsEntryRow;
import com.evvavel.noimd.utils.Utils;

import java.util.List;

public class SubscriptionCommentsFragment extends FeedFragment implements FeedAdapter.OnClickListenerMultiRow {
    public static final String TAG = "comments_subscription_fragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListShown(true);
    }

    @Override
    protected BaseAdapter getAdapter() {
        // Routes row taps and long presses to onClick and onLongClick in this class; rows are
        // grouped two per line in tablet landscape and one otherwise, before the endless adapter
        // adds its footer.
        feedAdapter.setOnClickListenerMultiRow(this);
        MultiItemRowListAdapter multiItemRowListAdapter = new MultiItemRowListAdapter(getActivity(), feedAdapter, getResources().getBoolean(R.bool.tablet_land) ? 2 : 1, 0);
        FeedEndlessAdapter feedEndlessAdapter = new FeedEndlessAdapter(getActivity(), multiItemRowListAdapter, R.layout.main_feed_footer, headlessFragment.getSearchQuery(), FeedEndlessAdapter.TAGS_FEED);
        feedEndlessAdapter.setHeadlessFragment(headlessFragment);

        return feedEndlessAdapter;
    }

    public void loadNews() {
        List<NewsEntryRow> newsList = getSubscriptions();

        // Without the headless fragment nothing is stored or shown.
        if (headlessFragment != null) {
            headlessFragment.setSearchNews(newsList);
            displayNews(newsList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadNews();
        // The grey empty text is set after loading and is what shows when the table has no rows.
        setEmptyText(Html.fromHtml("<font size=\"16pt\" color=\"#929292\">" + getString(R.string.you_dont_have_subscriptions) + "</font>"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onRefreshStarted(View view) {

    }

    @Override
    public void onClick(final int position) {
        final NewsEntryRow newsEntryRow = headlessFragment.getSearchNews().get(position);
        // Opens the entry only if it can be shown, either online or with its id already in the
        // cached news table; otherwise the tap does nothing, and the activity must implement
        // FeedFragment.Callback to receive it.
        if (Utils.isOnline(getActivity()) || dbHelperNews.getRuntimeNewsEntryDao().idExists((int) newsEntryRow.getIdentifier())) {
            if (getActivity() instanceof FeedFragment.Callback) {
                ((FeedFragment.Callback) getActivity()).onNewsEntryClick(newsEntryRow);
            }
        }
    }

    @Override
    public void onLongClick(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.do_you_want_to_delete_subscriptions))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NewsEntryRowCommentsSubsDBHelper newsEntryRowCommentsSubsDBHelper = NewsEntryRowCommentsSubsDBHelper.getHelper(getActivity());
                        // The position is looked up in a fresh query, which matches the displayed
                        // list as long as the table has not changed since the last load.
                        newsEntryRowCommentsSubsDBHelper.getRuntimeCommentsSubscrDao().deleteById((int) getSubscriptions().get(position).getIdentifier());
                        // Also renews the list that onClick indexes.
                        loadNews();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.show();
    }

    /**
     * Returns every row of the comments subscription table, unfiltered, in the order the DAO
     * yields them.
     */
    public List<NewsEntryRow> getSubscriptions() {
        return NewsEntryRowCommentsSubsDBHelper.getHelper(getActivity()).getRuntimeCommentsSubscrDao().queryForAll();
    }
}
