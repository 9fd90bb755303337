package com.evvavel.noimd;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.evvavel.noimd.activities.MainActivity;
import com.evvavel.noimd.db.NewsEntryRowDBHelper;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J1, the main feed, and the rules it rests on.
 */
public class MainFeedTest extends Harness {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> feed(activity).getAdapter() != null);
        return activity;
    }

    private static ListView feed(MainActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    @Test
    public void mainFeedShowsTheNewsOfTheDayAndTheNewsAndStoresThem() {
        MainActivity activity = start();

        assertNotNull(ACRA.getErrorReporter());
        assertTrue(activity.findViewById(R.id.news_relative).isSelected());
        ListView list = feed(activity);
        ViewPager newsOfTheDay = (ViewPager) list.getAdapter().getView(0, null, list);
        assertEquals(5, newsOfTheDay.getAdapter().getCount());
        assertEquals(2 + 10, list.getAdapter().getCount());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Парламент принял закон о местных выборах"));
        waitFor(() -> NewsEntryRowDBHelper.getHelper(app).getRuntimeNewsEntryRowDao().countOf() == 12);
    }
}
