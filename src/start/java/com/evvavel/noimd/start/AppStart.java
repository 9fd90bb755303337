package com.evvavel.noimd.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import newsapi.NewsApiServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host here, Robolectric (run by `mvn -B test -Pstart`; not a test, it checks
 * nothing). It starts the stub news API of stubs/newsapi on 127.0.0.1, points the app at it with the
 * noimd.api.url setting, starts the launcher activity from the manifest as a launcher would, waits until
 * the feed has loaded, saves a screenshot to target/start/main-feed.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        NewsApiServer server = NewsApiServer.start(0, Paths.get("stubs/newsapi/news-data.json"));
        System.setProperty("noimd.api.url", server.baseUrl());
        System.out.println("Stub news API at " + server.baseUrl());

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        long end = System.currentTimeMillis() + 20000;
        while (!feedLoaded(activity) && System.currentTimeMillis() < end) {
            idle(20);
        }
        // Let the pictures arrive and fade in.
        long settle = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < settle) {
            idle(20);
        }

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/start/main-feed.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        System.out.println("Texts on screen:");
        printTexts(decor);
        server.stop();
    }

    private static boolean feedLoaded(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        return list != null && list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount();
    }

    private static void idle(long millis) throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        Thread.sleep(millis);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
