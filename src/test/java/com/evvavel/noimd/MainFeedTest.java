/*
 * Drives the main feed screen through Robolectric against the harness's test server and its stored
 * news database. It checks what the list shows online and what it shows with the server down.
 * Tests that need stored rows first wait until the row table reaches twelve rows, and only then
 * tear down a screen and switch the server off, so the offline list can only come from what an
 * earlier load saved. The last test fills the row table directly and checks the three stored-row
 * queries without any screen.
 */
package com.evvavel.noimd;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.evvavel.noimd.activities.MainActivity;
import com.evvavel.noimd.db.NewsEntryRowDBHelper;
import com.evvavel.noimd.fragments.MainNewsFeedFragment;
import com.evvavel.noimd.models.Category;
import com.evvavel.noimd.models.NewsEntryRow;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main feed, and the rules it rests on.
 */
public class MainFeedTest extends Harness {



    @Test
    public void mainFeedShowsTheNewsOfTheDayAndTheNewsAndStoresThem() {
        MainActivity activity = startMain();

        assertNotNull(ACRA.getErrorReporter());
        assertTrue(activity.findViewById(R.id.news_relative).isSelected());
        ListView list = feed(activity);
        // Position 0 of the list adapter is the news-of-the-day pager, built here straight from
        // the adapter's getView.
        ViewPager newsOfTheDay = (ViewPager) list.getAdapter().getView(0, null, list);
        assertEquals(5, newsOfTheDay.getAdapter().getCount());
        // Online the list holds two leading items plus ten rows, while twelve rows end up stored,
        // as the wait below checks.
        assertEquals(2 + 10, list.getAdapter().getCount());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Парламент принял закон о местных выборах"));
        // Storing is not finished when the list shows, so the row count is awaited rather than
        // asserted at once.
        waitFor(() -> NewsEntryRowDBHelper.getHelper(app).getRuntimeNewsEntryRowDao().countOf() == 12);
    }

    @Test
    public void withTheServerDownTheStoredRowsShow() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> NewsEntryRowDBHelper.getHelper(app).getRuntimeNewsEntryRowDao().countOf() == 12);
        // The first screen is fully torn down before the server goes away, so the second start can
        // only show rows from the database.
        first.pause().stop().destroy();
        server.setAvailable(false);

        MainActivity activity = startMain();

        ListView list = feed(activity);
        ViewPager newsOfTheDay = (ViewPager) list.getAdapter().getView(0, null, list);
        assertEquals(5, newsOfTheDay.getAdapter().getCount());
        // Offline all twelve stored rows follow the same two leading items, two more rows than the
        // online list had.
        assertEquals(2 + 12, list.getAdapter().getCount());
        // Position 2 is the first row after the two leading items, and entry 134 is expected
        // there.
        assertEquals(134, ((NewsEntryRow) list.getItemAtPosition(2)).getIdentifier());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Парламент принял закон о местных выборах"));
    }

    @Test
    public void aFreshStartWithATabExtraShowsThatTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("category", MainActivity.NEWS)).setup().get();
        waitFor(() -> feed(activity) != null && feed(activity).getAdapter() != null);
        assertTrue(activity.findViewById(R.id.news_relative).isSelected());
    }

    @Test
    public void aRowTappedWhileTheFeedReloadsOpensThatRow() {
        MainActivity activity = startMain();
        ListView list = feed(activity);
        // The row is taken before the refresh starts, and the click at the same position must
        // still open that row while the reload is running.
        NewsEntryRow shown = (NewsEntryRow) list.getItemAtPosition(3);
        ((MainNewsFeedFragment) activity.getSupportFragmentManager().findFragmentByTag(MainNewsFeedFragment.TAG))
                .onRefreshStarted(list);

        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(shown.getIdentifier(), ((NewsEntryRow) started.getParcelableExtra("news_entry_row")).getIdentifier());
    }

    @Test
    public void rowsKeepTheImageSettingTheFeedWasBuiltWith() {
        MainActivity activity = startMain();
        // The preference is switched off only after the feed was built, and the row view at
        // position 4 must still carry its image view.
        app.getSharedPreferences("com.evvavel.noimd", 0).edit().putBoolean("show_images", false).commit();
        ListView list = feed(activity);
        assertNotNull(list.getAdapter().getView(4, null, list).findViewById(R.id.main_feed_news_entry_row_image));
    }

    /**
     * One feed screen closing its database leaves it open for another that still uses it.
     */
    @Test
    public void aFeedKeepsItsStoredRowsWhenAnotherFeedScreenCloses() {
        // The second screen is created before the first is destroyed, and its refresh with the
        // server off must still fill the list with 2 + 12 items from storage.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity second = startMain();
        waitFor(() -> NewsEntryRowDBHelper.getHelper(app).getRuntimeNewsEntryRowDao().countOf() == 12);
        first.pause().stop().destroy();
        server.setAvailable(false);

        ((MainNewsFeedFragment) second.getSupportFragmentManager().findFragmentByTag(MainNewsFeedFragment.TAG))
                .onRefreshStarted(feed(second));
        waitFor(() -> feed(second).getAdapter() != null && feed(second).getAdapter().getCount() == 2 + 12);
    }

    /**
     * The queries the offline fallbacks show: the main feed, a category's feed and their news of the day.
     */
    @Test
    public void storedRowsAreQueriedNewestFirstByCategoryAndNewsOfTheDay() {
        RuntimeExceptionDao<NewsEntryRow, Integer> dao = NewsEntryRowDBHelper.getHelper(app).getRuntimeNewsEntryRowDao();
        // Rows 1..60: every tenth in category 8, the others in 1; 60 (category 8) and 59 (category 1)
        // are news of the day.
        for (int id = 1; id <= 60; id++) {
            NewsEntryRow row = new NewsEntryRow();
            row.setIdentifier(id);
            // id % 10 == 0 puts 10, 20, …, 60 in category 8, which is six rows, and the other 54
            // rows in category 1.
            row.setCategoryId(id % 10 == 0 ? 8 : 1);
            row.setIsNewsEntryOfTheDay(id >= 59);
            dao.create(row);
        }
        Category politics = new Category();
        politics.setIdentifier(1);
        Category world = new Category();
        world.setIdentifier(8);

        List<NewsEntryRow> main = NewsEntryRow.getNewsFromDB(dao, null);
        // The main query takes the twenty newest rows whatever their flag: 60 down to 41, which
        // includes the news-of-the-day rows 60 and 59.
        assertEquals(20, main.size());
        assertEquals(60, main.get(0).getIdentifier());
        assertEquals(41, main.get(19).getIdentifier());

        List<NewsEntryRow> category = NewsEntryRow.getNewsFromDB(dao, politics);
        // Category 1 has 54 rows, or 53 once 59 is left out as news of the day, yet 50 are
        // expected, newest first from 58. So the category query is expected to stop at 50 rows.
        assertEquals(50, category.size());
        assertEquals(58, category.get(0).getIdentifier());
        for (NewsEntryRow row : category) {
            assertEquals(1, row.getCategoryId());
            assertFalse(row.getIsNewsEntryOfTheDay());
        }

        // Without a category both flagged rows come back, newest first. With a category, only the
        // flagged row of that category comes back.
        assertEquals(Arrays.asList(60L, 59L), ids(NewsEntryRow.getNewsOfTheDayFromDB(dao, null)));
        assertEquals(Arrays.asList(59L), ids(NewsEntryRow.getNewsOfTheDayFromDB(dao, politics)));
        assertEquals(Arrays.asList(60L), ids(NewsEntryRow.getNewsOfTheDayFromDB(dao, world)));
    }

    /**
     * Collects identifiers as Long so the list compares equal to Arrays.asList of long literals.
     */
    private static List<Long> ids(List<NewsEntryRow> rows) {
        List<Long> ids = new ArrayList<>();
        for (NewsEntryRow row : rows) {
            ids.add(row.getIdentifier());
        }
        return ids;
    }
}
