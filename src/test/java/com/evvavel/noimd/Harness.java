package com.evvavel.noimd;

import android.app.Application;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvavel.noimd.activities.MainActivity;

import com.evvavel.noimd.db.CategoriesDBHelper;
import com.evvavel.noimd.db.NewsEntryDBHelper;
import com.evvavel.noimd.db.NewsEntryRowCommentsSubsDBHelper;
import com.evvavel.noimd.db.NewsEntryRowDBHelper;
import com.evvavel.noimd.db.NewsEntryRowSubscriptionsDBHelper;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import newsapi.NewsApiServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: a fresh stub news API (stubs/newsapi) for every test on one port of 127.0.0.1, which the
 * app's noimd.api.url setting points at, and the app's process-wide state reset after every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class Harness {

    private static int port;
    protected NewsApiServer server;
    protected Application app;
    private final List<Throwable> backgroundFailures = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = NewsApiServer.start(port, Paths.get("stubs/newsapi/news-data.json"));
        if (port == 0) {
            // ApiManager reads the setting once, so every later test of this run reuses the port.
            port = URI.create(server.baseUrl()).getPort();
            System.setProperty("noimd.api.url", server.baseUrl());
        }
        app = RuntimeEnvironment.getApplication();
        // Instead of ACRA's handler, which would end the test JVM: a failure off the main thread fails the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> backgroundFailures.add(failure));
    }

    @After
    public void resetApp() throws Exception {
        // The app's background writes end before their databases are closed.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        server.stop();
        Crouton.cancelAllCroutons();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // The helpers keep a connection to this test's files; closing them for every user clears their instances.
        closeForAll(NewsEntryRowDBHelper.getHelper(app));
        closeForAll(NewsEntryDBHelper.getHelper(app));
        closeForAll(NewsEntryRowSubscriptionsDBHelper.getHelper(app));
        closeForAll(NewsEntryRowCommentsSubsDBHelper.getHelper(app));
        closeForAll(CategoriesDBHelper.getHelper(app));
        Field manager = Class.forName("com.evvavel.noimd.utils.Notifications").getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, null);
        if (!backgroundFailures.isEmpty()) {
            throw new AssertionError("failed off the main thread", backgroundFailures.get(0));
        }
    }

    private static void closeForAll(OrmLiteSqliteOpenHelper helper) {
        while (helper.isOpen()) {
            helper.close();
        }
    }

    /**
     * Starts MainActivity and waits until its feed list has an adapter.
     */
    protected static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> feed(activity).getAdapter() != null);
        return activity;
    }

    /**
     * The list of the fragment in MainActivity's container.
     */
    protected static ListView feed(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
    }

    /**
     * Runs the main looper, where the app's callbacks arrive, until the condition holds (10 s at most).
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            idle(10);
        }
    }

    /**
     * Runs the main looper for a while, for work that leaves nothing to wait for.
     */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle(10);
        }
    }

    private static void idle(long millis) {
        shadowOf(getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The texts of the visible TextViews under view, in layout order.
     */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
