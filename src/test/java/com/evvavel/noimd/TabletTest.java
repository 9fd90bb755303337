/*
 * Runs the main screens in a landscape tablet configuration of 1024 by 768 dp and checks the
 * layout: panels side by side, and list rows holding two entries each. beside compares the window
 * positions of two views, twoInFirstRow waits for the first list row and checks its two cells, and
 * page finds a child fragment of the subscriptions screen by class. Both tests start through
 * startMain from Harness; the second stores a tag and three comment subscriptions before starting.
 */
package com.evvavel.noimd;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evvavel.noimd.activities.MainActivity;
import com.evvavel.noimd.activities.OpenedNewsEntryActivity;
import com.evvavel.noimd.db.NewsEntryRowCommentsSubsDBHelper;
import com.evvavel.noimd.db.NewsEntryRowSubscriptionsDBHelper;
import com.evvavel.noimd.fragments.CommentsFragment;
import com.evvavel.noimd.fragments.NewsSubscriptionFragment;
import com.evvavel.noimd.fragments.SubscriptionCommentsFragment;
import com.evvavel.noimd.models.NewsEntryRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The same starts on a tablet in landscape.
 */
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class TabletTest extends Harness {



    /**
     * Asserts that both views show, with a width, and left ends before right starts.
     */
    private static void beside(View left, View right) {
        // getLocationInWindow fills x at index 0 and y at index 1, and only x is compared. A left
        // view at x 0 with width 300 and a right view at x 300 pass; any overlap fails.
        int[] l = new int[2];
        int[] r = new int[2];
        left.getLocationInWindow(l);
        right.getLocationInWindow(r);
        assertTrue(left.isShown() && right.isShown() && left.getWidth() > 0 && right.getWidth() > 0);
        assertTrue(l[0] + left.getWidth() <= r[0]);
    }

    /**
     * Waits until the list's first row shows the two headlines, one in each of its two cells.
     */
    private static ViewGroup twoInFirstRow(ListView list, String first, String second) {
        // Waiting for the second headline means the row already holds both cells before they are
        // counted.
        waitFor(() -> list.getChildCount() > 0 && texts(list.getChildAt(0)).contains(second));
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertEquals(2, row.getChildCount());
        assertTrue(texts(row.getChildAt(0)).contains(first));
        return row;
    }

    @Test
    public void feedPanelsShowSideBySideAndSearchResultsTwoARow() {
        MainActivity activity = startMain();
        // The tablet_land resource is true only when the configuration picked the tablet layout.
        assertTrue(activity.getResources().getBoolean(R.bool.tablet_land));
        ListView feed = feed(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_feed_view_pager);
        // Five pages, shown beside the feed.
        assertEquals(5, pager.getAdapter().getCount());
        beside(pager, feed);

        activity.findViewById(R.id.action_show_news_categories).performClick();
        View panel = activity.findViewById(R.id.containerCategory);
        waitFor(() -> texts(panel).contains("Политика"));
        beside(panel, feed);

        // Reuses the search helpers from SearchTest; the first result row must hold two results.
        SearchTest.search(activity, "бюджет");
        ViewGroup row = twoInFirstRow(SearchTest.results(activity), "Депутаты приняли бюджет в первом чтении",
                "Аналитика: чего ждать от бюджета в новом году");

        // The second result opens with its comments beside it.
        row.getChildAt(1).findViewById(R.id.parent_feed_adapter).performClick();
        OpenedNewsEntryActivity entry = Robolectric.buildActivity(OpenedNewsEntryActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        View comments = entry.findViewById(R.id.containerComments);
        // Joined into one string so the sentence is found as a substring of whichever text view
        // holds it.
        waitFor(() -> String.join("\n", texts(comments)).contains("Дефицит пугает больше всего."));
        assertTrue(entry.getSupportFragmentManager().findFragmentById(R.id.containerComments) instanceof CommentsFragment);
        beside(entry.findViewById(R.id.container), comments);
    }

    @Test
    public void tagNewsAndCommentSubscriptionsShowTwoARow() {
        NewsEntryRow.SubscriptionsTags tag = new NewsEntryRow.SubscriptionsTags();
        tag.setTagId(3);
        tag.setTitle("бюджет");
        // Tag 3 and the comment subscriptions 134, 128 and 121; the comments page must show 134
        // and 128 side by side in its first row.
        NewsEntryRowSubscriptionsDBHelper.getHelper(app).getRuntimeTagsDao().create(tag);
        for (int id : new int[] {134, 128, 121}) {
            NewsEntryRow row = new NewsEntryRow();
            row.setIdentifier(id);
            row.setHeadline("entry " + id);
            NewsEntryRowCommentsSubsDBHelper.getHelper(app).getRuntimeCommentsSubscrDao().create(row);
        }
        MainActivity activity = startMain();

        activity.findViewById(R.id.my_subscriptions_relative).performClick();
        idleFor(100);
        Fragment pages = activity.getSupportFragmentManager().findFragmentByTag("subscriptions_fragment");
        twoInFirstRow(((SubscriptionCommentsFragment) page(pages, SubscriptionCommentsFragment.class)).getListView(),
                "entry 134", "entry 128");

        ListView tags = ((NewsSubscriptionFragment) page(pages, NewsSubscriptionFragment.class)).getListView();
        // Child 0 of the tags list is the tag row, and its wrapper opens the tag's feed, whose
        // first row must hold two entries.
        tags.getChildAt(0).findViewById(R.id.wrapper_tags_subscriptions).performClick();
        idleFor(100);
        ListView tagNews = (ListView) activity.getSupportFragmentManager().findFragmentByTag("opened_subscription_fragment")
                .getView().findViewById(android.R.id.list);
        twoInFirstRow(tagNews, "Депутаты приняли бюджет в первом чтении", "Аналитика: чего ждать от бюджета в новом году");
    }

    private static Fragment page(Fragment pages, Class<? extends Fragment> type) {
        // Throws an AssertionError naming the class when no child fragment of that type is
        // attached.
        for (Fragment fragment : pages.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
