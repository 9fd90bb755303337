/*
 * Drives MainActivity against the stub news API of Harness to exercise the categories panel, the
 * category and video feeds, their paging, pull to refresh and the offline case. Before each test a
 * default ProxySelector is installed that records the path and query of every URI a connection
 * asks it about, and after each test the earlier selector is put back. Tests act through the views
 * (panel taps, scrolling, a simulated drag), let Harness's waitFor and idleFor run the main looper
 * until the app's callbacks land, then compare the screen with the recorded requests. Some tests
 * seed the category and row databases, or stop or replace the stub server, before acting.
 */
package com.evvavel.noimd;

import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvavel.noimd.activities.MainActivity;
import com.evvavel.noimd.db.CategoriesDBHelper;
import com.evvavel.noimd.db.NewsEntryRowDBHelper;
import com.evvavel.noimd.models.Category;
import com.evvavel.noimd.models.NewsEntryRow;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import static android.content.Context.CONNECTIVITY_SERVICE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The categories panel and category feeds, pull to refresh, and the rules they rest on.
 */
public class CategoriesTest extends Harness {

    /**
     * The path and query of every request the app sent, seen as its connections ask for a proxy.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * The selector that was the default before this test, kept so stopRecording can restore it;
     * otherwise later tests in the same JVM would keep appending to this instance's list.
     */
    private ProxySelector proxySelector;

    @Before
    public void recordRequests() {
        proxySelector = ProxySelector.getDefault();
        // Connections opened through java.net consult the default selector for each URI they
        // connect to, so every request the app sends to the stub passes through here.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Host and port are dropped and the query is added only when present, e.g.
                // "/ru/category/1" and "/ru/category/1?page=2", so the strings match whatever port
                // the stub took.
                requests.add(uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery()));
                // Returning NO_PROXY lets the connection go straight to the stub server.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            // No proxy is ever handed out, so a failed connection leaves nothing to mark.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void stopRecording() {
        ProxySelector.setDefault(proxySelector);
    }

    /**
     * Streaming a synchronized list is not itself synchronized, and background threads may append
     * while the filter runs, so the lock is held for the copy. The prefix "/ru/category/" keeps
     * "/ru/category/1" but not "/ru/categories", whose next character is "i" rather than "/".
     */
    private List<String> requests(String prefix) {
        synchronized (requests) {
            return requests.stream().filter(r -> r.startsWith(prefix)).collect(Collectors.toList());
        }
    }



    /**
     * Taps the action item "categories" and returns the panel's list once its rows are in.
     */
    private static ListView openCategories(MainActivity activity) {
        activity.findViewById(R.id.action_show_news_categories).performClick();
        View panel = activity.findViewById(R.id.containerCategory);
        // The panel's fragment builds its list and adapter asynchronously, so both must exist
        // before any row can be read or tapped.
        waitFor(() -> panel.findViewById(android.R.id.list) != null
                && ((ListView) panel.findViewById(android.R.id.list)).getAdapter() != null);
        // Short extra idle so the rows are laid out as children before they are clicked.
        idleFor(50);
        return (ListView) panel.findViewById(android.R.id.list);
    }

    private static void click(ListView list, int position) {
        // getChildAt counts only laid-out rows from the first visible one, so with first visible
        // 0, position 7 is child 7; the position must be on screen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        // Lets the click's handlers and any fragment change run on the main looper.
        idleFor(50);
    }

    /**
     * Scrolls the list down to the last of the rows it holds.
     */
    private static void scrollToEnd(ListView list) {
        // Half a height per step until the last held row is visible; each call reaches the bottom
        // of what is loaded so far, which is where the next page is asked for.
        while (list.getLastVisiblePosition() < list.getCount() - 1) {
            list.scrollListBy(list.getHeight() / 2);
        }
    }

    @Test
    public void categoriesPanelOpensACategoryFeedThatPagesUntilAnEmptyPage() {
        MainActivity activity = startMain();

        ListView panel = openCategories(activity);
        assertEquals(Arrays.asList("Главная лента", "Политика", "В мире", "Экономика", "Общество", "Спорт",
                "Аналитика", "Видео"), texts(panel));
        // Position 0, the main feed, is checked before any choice is made.
        assertEquals(0, panel.getCheckedItemPosition());
        // The panel shows eight rows but only seven categories are stored, one more row than the
        // stored count.
        assertEquals(7, CategoriesDBHelper.getHelper(app).getRuntimeCategoryDao().countOf());

        click(panel, 1);
        ListView feed = feed(activity);
        waitFor(() -> texts(feed).contains("В столице прошли дебаты кандидатов в мэры"));
        // Choosing a category removes the panel fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("categories_fragment"));
        // A headline from another category must not leak into this feed.
        assertFalse(texts(feed).contains("Лидеры региона встретились на саммите"));

        // Two headers, 10 rows of page 1 and the pending row; page 2 adds 10, page 3 is empty.
        waitFor(() -> feed.getCount() == 2 + 10 + 1);
        scrollToEnd(feed);
        waitFor(() -> feed.getCount() == 2 + 20 + 1);
        scrollToEnd(feed);
        waitFor(() -> feed.getCount() == 2 + 20);
        scrollToEnd(feed);
        assertTrue(texts(feed).contains("Парламент обсудил новый регламент заседаний"));
        // Gives any further page request time to go out, so a fourth request after the empty page
        // would show in the list below.
        idleFor(100);
        assertEquals(Arrays.asList("/ru/category/1", "/ru/category/1?page=2", "/ru/category/1?page=3"),
                requests("/ru/category/"));

        // Reopening the panel checks the category now shown.
        assertEquals(1, openCategories(activity).getCheckedItemPosition());
    }

    @Test
    public void theVideoCategoryAlsoLoadsAndPagesTheVideoFeed() {
        MainActivity activity = startMain();
        // Position 7 is "Видео".
        click(openCategories(activity), 7);
        ListView feed = feed(activity);
        waitFor(() -> requests("/ru/video").contains("/ru/video?page=2"));
        assertTrue(requests("/ru/video").contains("/ru/video"));
        // The video category makes one category request while the video feed itself is requested
        // too, including its second page.
        assertEquals(Arrays.asList("/ru/category/10001"), requests("/ru/category/"));
        waitFor(() -> texts(feed).contains("Видео: репортаж с ярмарки местных производителей"));
    }

    @Test
    public void aVideoFeedAnsweredAfterTheFeedWasLeftIsDropped() {
        MainActivity activity = startMain();
        ListView panel = openCategories(activity);
        // Clicked without click()'s idle, and settings is tapped right after, so the video feed's
        // answer arrives once its feed has been left.
        panel.performItemClick(panel.getChildAt(7), 7, panel.getItemIdAtPosition(7));
        activity.findViewById(R.id.settings_relative).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> requests("/ru/video").contains("/ru/video"));
        // The late reply is handled here; settings must still be the shown fragment afterwards.
        idleFor(200);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("settings_fragment"));
    }

    @Test
    public void aCategoriesReplyWithoutItsListKeepsTheStoredCategories() throws Exception {
        // One stored category, which must survive a reply that carries no list.
        CategoriesDBHelper.getHelper(app).getRuntimeCategoryDao().create(category(1, "Политика"));
        MainActivity activity = startMain();
        // The app reads its API address once, so a replacement server must bind the same port the
        // stub used.
        server.stop();
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(server.baseUrl()).getPort()), 0);
        bare.createContext("/", exchange -> {
            // Every path answers the two bytes "{}" with status 200.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.US_ASCII));
            exchange.close();
        });
        bare.start();
        try {
            ListView panel = openCategories(activity);
            // Exactly one categories request, so the panel has seen the bare reply before the
            // check.
            waitFor(() -> requests("/ru/categories").size() == 1);
            idleFor(200);
            // The stored category stays in the panel after the empty reply.
            assertEquals(Arrays.asList("Главная лента", "Политика"), texts(panel));
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void pullingTheFeedDownReloadsTheCurrentCategory() throws Exception {
        MainActivity activity = startMain();
        click(openCategories(activity), 2);
        ListView feed = feed(activity);
        // Position 2 leads to category 8, as the request count below shows.
        waitFor(() -> texts(feed).contains("Соседние страны договорились о новом пограничном переходе"));

        // The feed list sits directly inside the refresh layout.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) feed.getParent();
        assertFalse(refresh.isRefreshing());
        pullDown(refresh);
        assertTrue(refresh.isRefreshing());

        // Two requests for category 8: the first load and the reload the pull started.
        waitFor(() -> Collections.frequency(requests("/ru/category/8"), "/ru/category/8") == 2);
        waitFor(() -> !refresh.isRefreshing());
        // The main feed was requested once at start; the refresh did not reload it.
        assertEquals(Arrays.asList("/ru/home"), requests("/ru/home"));
    }

    /**
     * Drags a finger down the refresh layout, far enough to start a refresh, and runs the spinner's
     * animation. Robolectric does not draw, so the end of that animation, which a draw pass reports
     * to the spinner view and which tells the listener, is reported here.
     */
    private static void pullDown(ViewGroup layout) throws Exception {
        long time = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The drag starts a quarter of the way down and at mid width.
        float y = layout.getHeight() / 4f;
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 60 px apart and 10 ms apart carry the finger 600 px down before it lifts.
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 60, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x, y + 600, 0));
        // Advancing the looper clock by a second lets the spinner's animation run to its end.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // View.onAnimationEnd is protected, so it is reached by reflection.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // The spinner is the layout's ImageView child; the list is not touched.
            if (layout.getChildAt(i) instanceof ImageView) {
                animationEnd.invoke(layout.getChildAt(i));
            }
        }
    }

    @Test
    public void offlineACategoryOpensOnlyWithStoredRows() {
        // Two stored categories, of which only the first gets a stored row.
        CategoriesDBHelper.getHelper(app).getRuntimeCategoryDao().create(category(1, "Политика"));
        CategoriesDBHelper.getHelper(app).getRuntimeCategoryDao().create(category(30, "Спорт"));
        NewsEntryRowDBHelper.getHelper(app).getRuntimeNewsEntryRowDao().create(row(133, 1, "В столице прошли дебаты кандидатов в мэры"));
        NewsEntryRowDBHelper.getHelper(app).getRuntimeNewsEntryRowDao().create(row(132, 8, "Лидеры региона встретились на саммите"));
        server.setAvailable(false);
        // With the server down and no active network, the app is offline from the start.
        shadowOf((ConnectivityManager) app.getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = startMain();
        View decor = activity.getWindow().getDecorView();
        String noConnection = app.getString(R.string.no_internet_connection);

        ListView panel = openCategories(activity);
        // Opening the panel offline shows the no-connection notice; cancelling it lets the next
        // appearance be seen fresh.
        waitFor(() -> texts(decor).contains(noConnection));
        Crouton.cancelAllCroutons();
        assertFalse(texts(decor).contains(noConnection));

        // Спорт (id 30) has no stored rows, so the notice returns and the panel stays open.
        click(panel, 2); // Спорт
        assertTrue(texts(decor).contains(noConnection));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("categories_fragment"));

        click(panel, 1); // Политика
        ListView feed = feed(activity);
        // Two headers plus the single row stored for category 1.
        waitFor(() -> feed.getCount() == 2 + 1);
        assertTrue(texts(feed).contains("В столице прошли дебаты кандидатов в мэры"));
        // The row stored under category 8 stays out of category 1's feed.
        assertFalse(texts(feed).contains("Лидеры региона встретились на саммите"));
    }

    /**
     * Only the id and title are set; other fields keep their defaults.
     */
    private static Category category(int id, String title) {
        Category category = new Category();
        category.setIdentifier(id);
        category.setTitle(title);
        return category;
    }

    /**
     * Only id, category and headline are set, enough to place the row in a feed.
     */
    private static NewsEntryRow row(long id, int categoryId, String headline) {
        NewsEntryRow row = new NewsEntryRow();
        row.setIdentifier(id);
        row.setCategoryId(categoryId);
        row.setHeadline(headline);
        return row;
    }
}
