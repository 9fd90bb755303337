package com.evvavel.noimd.fragments;

import android.support.v4.app.ListFragment;

import com.evvavel.noimd.R;
import com.evvavel.noimd.adapters.TagsSubscriptionsAdapter;
import com.evvavel.noimd.db.NewsEntryRowSubscriptionsDBHelper;
import com.evvavel.noimd.models.NewsEntryRow;

import java.util.List;

/**
 * Lists the subscribed tags. A tap hands the tag to the host activity, which must implement
 * NewsSubscriptionCallback, and it shows that tag's feed.
 */
public class NewsSubscriptionFragment extends ListFragment implements TagsSubscriptionsAdapter.OnClickListenerMultiRow {

    public static final String TAG = "news_subscription_fragment";

    private List<NewsEntryRow.SubscriptionsTags> tags;

    public interface NewsSubscriptionCallback {
        void onNewsSubscriptionClick(String tag);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requeried on every resume, so tags subscribed from an entry appear on return.
        tags = NewsEntryRowSubscriptionsDBHelper.getHelper(getActivity()).getRuntimeTagsDao().queryForAll();
        TagsSubscriptionsAdapter adapter = new TagsSubscriptionsAdapter(tags, getActivity());
        adapter.setOnClickListenerMultiRow(this);
        setListAdapter(adapter);
        setEmptyText(getString(R.string.you_dont_have_subscriptions));
    }

    /**
     * The tag's title is what the tag feed is asked for.
     */
    @Override
    public void onClick(int index) {
        ((NewsSubscriptionCallback) getActivity()).onNewsSubscriptionClick(tags.get(index).getTitle());
    }

    @Override
    public void onLongClick(int index) {}
}
