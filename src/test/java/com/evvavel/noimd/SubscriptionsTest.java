/*
 * Checks the My subscriptions screen: a pager whose page 0 lists subscribed tags and whose page 1
 * lists comment subscriptions, both read from local databases the test fills before MainActivity
 * starts. page finds a pager page through the "android:switcher:" tag that FragmentPagerAdapter
 * gives its fragments, and list waits until that page's list has an adapter. rowView builds a
 * fresh row through the adapter, so clicks reach the listeners the adapter sets even though the
 * row is not on screen.
 */
package com.evvavel.noimd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.evvavel.noimd.activities.MainActivity;
import com.evvavel.noimd.activities.OpenedNewsEntryActivity;
import com.evvavel.noimd.adapters.FeedEndlessAdapter;
import com.evvavel.noimd.db.NewsEntryRowCommentsSubsDBHelper;
import com.evvavel.noimd.db.NewsEntryRowSubscriptionsDBHelper;
import com.evvavel.noimd.models.NewsEntryRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My subscriptions: the subscribed tags with their feeds and the comment subscriptions.
 */
public class SubscriptionsTest extends Harness {

    private static NewsEntryRow row(long id, String headline) {
        // Only the identifier and headline are set; the other fields keep their defaults.
        NewsEntryRow row = new NewsEntryRow();
        row.setIdentifier(id);
        row.setHeadline(headline);
        return row;
    }

    /**
     * The list of a page of My subscriptions, once it shows an adapter.
     */
    private static ListView page(MainActivity activity, int position) {
        Fragment subscriptions = activity.getSupportFragmentManager().findFragmentByTag("subscriptions_fragment");
        return list(subscriptions.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.subscription_pager + ":" + position).getView());
    }

    private static ListView list(View root) {
        ListView list = (ListView) root.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * The view of a row on which its adapter sets the click and long-press listeners.
     */
    private static View rowView(ListView list, int position, int clickableId) {
        // With a null convertView each call builds a new row, so the returned view is not one the
        // list shows.
        return list.getAdapter().getView(position, null, list).findViewById(clickableId);
    }

    @Test
    public void mySubscriptionsShowTagFeedsAndCommentSubscriptions() {
        // Stored as the bookmark action and the comment subscription store them.
        NewsEntryRow entry = row(134, "Парламент принял закон о местных выборах");
        // The tag points at entry 134, and both go into the subscriptions database. The two
        // comment subscriptions, 128 and 131, go into a separate database.
        NewsEntryRow.SubscriptionsTags tag = new NewsEntryRow.SubscriptionsTags();
        tag.setTagId(2);
        tag.setTitle("парламент");
        tag.setNewsEntryRow(entry);
        NewsEntryRowSubscriptionsDBHelper.getHelper(app).getRuntimeTagsDao().createOrUpdate(tag);
        NewsEntryRowSubscriptionsDBHelper.getHelper(app).getRuntimeNewsEntryRowDao().createOrUpdate(entry);
        NewsEntryRowCommentsSubsDBHelper.getHelper(app).getRuntimeCommentsSubscrDao()
                .createOrUpdate(row(128, "Местный клуб вышел в финал кубка по футболу"));
        NewsEntryRowCommentsSubsDBHelper.getHelper(app).getRuntimeCommentsSubscrDao()
                .createOrUpdate(row(131, "Депутаты приняли бюджет в первом чтении"));

        // Built after storing, so the screens find the rows when they open.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.my_subscriptions_relative).performClick();
        idleFor(100);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.subscription_pager);
        assertEquals("Теги", pager.getAdapter().getPageTitle(0));
        ListView tags = page(activity, 0);
        assertEquals("парламент", texts(tags.getAdapter().getView(0, null, tags)).get(0));

        // A tag opens its feed: GET /ru/tags/парламент has 10 entries, page 2 none.
        rowView(tags, 0, R.id.wrapper_tags_subscriptions).performClick();
        idleFor(100);
        View opened = activity.getSupportFragmentManager().findFragmentByTag("opened_subscription_fragment").getView();
        ListView feed = list(opened);
        assertFalse(activity.getDrawerToggle().isDrawerIndicatorEnabled());
        // The multi-row adapter counts only the 10 entries; the endless adapter around it adds the
        // pending row.
        assertEquals(10, ((FeedEndlessAdapter) feed.getAdapter()).getMultiRowAdapter().getCount());
        assertTrue(texts(feed.getAdapter().getView(0, null, feed)).get(0).startsWith(entry.getHeadline()));
        // Scrolling to the end shows the last row, the pending one, which asks for page 2.
        feed.getAdapter().getView(feed.getAdapter().getCount() - 1, null, feed);
        waitFor(() -> feed.getAdapter().getCount() == 10);

        // Up goes back to the subscriptions with the drawer icon.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idleFor(100);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("opened_subscription_fragment"));
        assertTrue(activity.getDrawerToggle().isDrawerIndicatorEnabled());

        // Comment subscriptions: a tap opens the entry, a long press offers deletion.
        pager.setCurrentItem(1);
        idleFor(100);
        ListView comments = page(activity, 1);
        // Row 0 is entry 128, the first one stored; tapping it starts OpenedNewsEntryActivity with
        // the row as a parcel.
        rowView(comments, 0, R.id.parent_feed_adapter).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenedNewsEntryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(128, ((NewsEntryRow) started.getParcelableExtra("news_entry_row")).getIdentifier());
        rowView(comments, 0, R.id.parent_feed_adapter).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the deletion removes 128 from the store, leaving one, and from the list, so
        // 131 moves up to position 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> NewsEntryRowCommentsSubsDBHelper.getHelper(app).getRuntimeCommentsSubscrDao().countOf() == 1);
        assertEquals(1, ((FeedEndlessAdapter) comments.getAdapter()).getMultiRowAdapter().getCount());
        // The row that moved up opens its own entry.
        rowView(comments, 0, R.id.parent_feed_adapter).performClick();
        assertEquals(131, ((NewsEntryRow) shadowOf(activity).getNextStartedActivity()
                .getParcelableExtra("news_entry_row")).getIdentifier());
    }
}
