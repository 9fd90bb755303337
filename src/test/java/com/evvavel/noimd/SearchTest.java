/*
 * Drives the main screen's action-bar search under Robolectric and checks the list it fills.
 * search reuses a SearchView already in the window or clicks the action item to open one, then
 * submits the query and idles for 50. find walks the view tree depth-first to locate the
 * SearchView, and results reads the list of the fragment tagged "search_fragment". The single test
 * runs every search on one activity, so each step depends on the state the one before left: the
 * feed row count taken at the start, the open SearchView, and the drawer toggle that stays off
 * until Up.
 */
package com.evvavel.noimd;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evvavel.noimd.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search from the action bar.
 */
public class SearchTest extends Harness {

    /**
     * Taps the search item of the action bar, unless its SearchView is open, and submits the query.
     */
    static void search(MainActivity activity, String query) {
        View decor = activity.getWindow().getDecorView();
        // Only when no SearchView is found is the action item clicked; a second search types into
        // the view that is already in the window.
        if (find(decor, SearchView.class) == null) {
            activity.findViewById(R.id.action_search).performClick();
        }
        // Passing true submits the query rather than only setting the text, so the search actually
        // runs.
        find(decor, SearchView.class).setQuery(query, true);
        idleFor(50);
    }

    /**
     * Depth-first and pre-order: the view itself is tested first, then each child in index order,
     * and the first match wins. A view that is not a ViewGroup fails the loop condition at once,
     * so a subtree with no match yields null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static ListView results(MainActivity activity) {
        // Throws NullPointerException when no fragment has that tag, so it is called only after a
        // search has been submitted.
        return (ListView) activity.getSupportFragmentManager().findFragmentByTag("search_fragment").getView()
                .findViewById(android.R.id.list);
    }

    @Test
    public void searchShowsResultsPagesOnScrollSaysNothingFoundAndUpBringsTheDrawerIconBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((ListView) activity.findViewById(android.R.id.list)).getAdapter() != null);
        // Counted before any search so the last assertion can show that the search pages were not
        // added to the main feed.
        int mainFeedRows = feed(activity).getCount();

        search(activity, "на");
        ListView results = results(activity);
        // 28 results: page 1 and the pending row, then page 2 once the list is scrolled to its end.
        waitFor(() -> results.getCount() == 10 + 1);
        assertTrue(texts(results).contains("Парламент принял закон о местных выборах"));
        assertFalse(activity.getDrawerToggle().isDrawerIndicatorEnabled());
        // Scrolls half a list height at a time until the last row, the pending one, is visible,
        // which asks for the next page.
        while (results.getLastVisiblePosition() < results.getCount() - 1) {
            results.scrollListBy(results.getHeight() / 2);
        }
        waitFor(() -> results.getCount() == 20 + 1);

        // The same query again pages from page 2, not from where the last list stopped (page 3 has 8 rows).
        search(activity, "на");
        ListView again = results(activity);
        waitFor(() -> again.getCount() == 10 + 1);
        while (again.getLastVisiblePosition() < again.getCount() - 1) {
            again.scrollListBy(again.getHeight() / 2);
        }
        waitFor(() -> again.getCount() == 20 + 1);

        search(activity, "землетрясение");
        View page = activity.getSupportFragmentManager().findFragmentByTag("search_fragment").getView();
        waitFor(() -> texts(page).contains(activity.getString(R.string.nothing_found)));
        assertFalse(texts(page).contains("Парламент принял закон о местных выборах"));

        // Simulates the Up button, which should close the search fragment and turn the drawer
        // indicator back on.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idleFor(50);
        assertTrue(activity.getDrawerToggle().isDrawerIndicatorEnabled());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("search_fragment"));
        // The search's pages stay out of the main feed.
        assertEquals(mainFeedRows, feed(activity).getCount());
    }
}
