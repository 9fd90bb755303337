/*
 * Opens the entry screen in each way the app can start it: from a feed row, a bare row intent, a
 * Beam message or a shared link. It checks the screen's content, navigation, gallery and video
 * intents, sharing and tag subscriptions against the harness's server and databases. Private
 * helpers build the start intents, wait for the entry to finish loading, and read back what the
 * screen starts or stores. Started activities are caught through the shadow's next-started intent
 * rather than run, except where a test builds the started screen itself from that intent.
 */
package com.evvavel.noimd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcel;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvavel.noimd.activities.ImagePagerActivity;
import com.evvavel.noimd.activities.MainActivity;
import com.evvavel.noimd.activities.OpenedNewsEntryActivity;
import com.evvavel.noimd.db.NewsEntryDBHelper;
import com.evvavel.noimd.db.NewsEntryRowSubscriptionsDBHelper;
import com.evvavel.noimd.models.NewsEntry;
import com.evvavel.noimd.models.NewsEntryRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static android.content.Context.CONNECTIVITY_SERVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reading an entry, its similar news, gallery and video, sharing, subscribing to its
 * tags, Beam and shared links, and the rules they rest on.
 */
public class NewsEntryTest extends Harness {

    /**
     * Headlines expected for entries 134, 131 and 128; shows waits until the loaded screen
     * displays them.
     */
    private static final String H134 = "Парламент принял закон о местных выборах";
    private static final String H131 = "Депутаты приняли бюджет в первом чтении";
    private static final String H128 = "Местный клуб вышел в финал кубка по футболу";
    /**
     * MIME type of Beam records. ndefIntent types the discovered intent with it, and beam wraps an
     * id under it.
     */
    private static final String MIME = "application/com.evvavel.noimd";

    /**
     * NavUtils.navigateUpTo as the system runs it for a parent in the same task: keeps the up intent and
     * finishes the activity (Robolectric hands Activity.navigateUpTo to a system service that does nothing).
     */
    @Implements(NavUtils.class)
    public static class UpShadow {
        /**
         * Static so a test can read it after the home click; nothing here resets it between tests.
         */
        static Intent upIntent;

        @Implementation
        protected static void navigateUpTo(Activity activity, Intent intent) {
            upIntent = intent;
            activity.finish();
        }
    }

    /**
     * Taps the feed row of the entry id; returns the intent it started, or null.
     */
    private static Intent tapRow(MainActivity main, long id) {
        ListView list = feed(main);
        // Scans every adapter position, skipping items that are not rows, such as the leading feed
        // items, and clicks the first row whose identifier matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof NewsEntryRow && ((NewsEntryRow) row).getIdentifier() == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Null here means the click started nothing, which the offline test expects for an
                // unstored row.
                return shadowOf(main).getNextStartedActivity();
            }
        }
        // A missing row fails the test instead of returning null, so null only ever means the
        // click was refused.
        throw new AssertionError("no row " + id);
    }

    private static OpenedNewsEntryActivity open(Intent intent) {
        // setup runs the screen through create, start and resume with the given intent.
        return Robolectric.buildActivity(OpenedNewsEntryActivity.class, intent).setup().get();
    }

    /**
     * The entry screen as MainActivity starts it for a row.
     */
    private OpenedNewsEntryActivity open(long id, String headline) {
        // Only the identifier and headline are set, so everything else on screen has to come from
        // loading the entry.
        NewsEntryRow row = new NewsEntryRow();
        row.setIdentifier(id);
        row.setHeadline(headline);
        return open(new Intent(app, OpenedNewsEntryActivity.class).putExtra("news_entry_row", row));
    }

    /**
     * Waits until the entry on screen has loaded and shows the headline.
     */
    private static void shows(Activity entry, String headline) {
        // Both conditions are needed, because the headline can be on screen from the start row
        // before loading ends, as the offline unstored case shows.
        waitFor(() -> entry.findViewById(R.id.textProgressBar).getVisibility() == View.GONE
                && headline.equals(text(entry, R.id.opened_news_entry_headline)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String beamedId(Activity activity) {
        // Calls the screen's push callback directly with a null event and decodes the first
        // record's payload as ASCII, giving the entry id the screen would send.
        NdefMessage message = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getNdefPushMessageCallback()
                .createNdefMessage(null);
        return new String(message.getRecords()[0].getPayload(), StandardCharsets.US_ASCII);
    }

    private static Intent ndefIntent(NdefMessage message) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(MIME)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }

    private static NdefMessage beam(String id) {
        // Encodes the id as ASCII bytes in a single MIME record, the same form beamedId decodes.
        return new NdefMessage(NdefRecord.createMime(MIME, id.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * The activities of this app that the intent resolves to, as the system would offer them.
     */
    private String resolve(Intent intent) {
        List<String> names = new ArrayList<>();
        // Flag 0 lists every matching activity. When none match the result is an empty string, as
        // for a category page.
        app.getPackageManager().queryIntentActivities(intent, 0).forEach(r -> names.add(r.activityInfo.name));
        return String.join(",", names);
    }

    private void enableNfc() {
        // Tests that use Beam call this before creating the screen whose push callback they read.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private static AlertDialog pressSubscribe(Activity entry) {
        // On an entry that is already subscribed, the press unsubscribes, and callers then ignore
        // the returned dialog.
        entry.findViewById(R.id.subscribe).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static MenuItem subscribeItem(Activity entry) {
        // The action bar button's menu item holds the title that flips between subscribe and
        // unsubscribe.
        return ((ActionMenuItemView) entry.findViewById(R.id.subscribe)).getItemData();
    }

    private static void check(AlertDialog dialog, int... positions) {
        for (int p : positions) {
            // Each click toggles the check at that position, so a repeated position unchecks it
            // again.
            dialog.getListView().performItemClick(dialog.getListView().getChildAt(p), p, p);
        }
    }

    private NewsEntryRow subscription(long id) {
        // The subscription table is keyed by Integer, hence the narrowing of the long id.
        return NewsEntryRowSubscriptionsDBHelper.getHelper(app).getRuntimeNewsEntryRowDao().queryForId((int) id);
    }

    @Test
    @Config(shadows = UpShadow.class)
    public void tappingAFeedRowShowsTheEntryStoresItAndUpReturnsToTheFeed() {
        MainActivity main = startMain();
        // Entry 134 is found in the loaded feed, and the intent its click starts is used to build
        // the entry screen.
        Intent started = tapRow(main, 134);
        assertEquals(OpenedNewsEntryActivity.class.getName(), started.getComponent().getClassName());
        OpenedNewsEntryActivity entry = open(started);
        shows(entry, H134);

        // Date and category are joined by a bar padded with three non-breaking spaces on each
        // side.
        assertEquals("10.12.2026 23:00\u00a0\u00a0\u00a0|\u00a0\u00a0\u00a0ПОЛИТИКА", text(entry, R.id.opened_news_entry_category_and_date));
        assertTrue(text(entry, R.id.opened_news_entry_body).endsWith("Оппозиция обещает обжаловать закон."));
        assertEquals("Источник: Пресс-служба парламента", text(entry, R.id.opened_news_entry_source));
        assertEquals("Просмотров: 62", text(entry, R.id.opened_news_entry_count_views));
        assertTrue(text(entry, R.id.photo_source).endsWith("Елена Чобану"));
        assertEquals(3, ((GridView) entry.findViewById(R.id.gallery_grid_view)).getAdapter().getCount());
        List<String> similar = texts(entry.findViewById(R.id.similarNewsLinearLayout));
        assertTrue(similar.contains(H131) && similar.contains("В столице прошли дебаты кандидатов в мэры"));
        // The entry is stored after it shows, so the database check is awaited.
        waitFor(() -> NewsEntryDBHelper.getHelper(app).getRuntimeNewsEntryDao().idExists(134));

        shadowOf(entry).clickMenuItem(android.R.id.home);
        // upIntent is set only by UpShadow, so this shows the home item asked to navigate up to
        // the feed.
        assertEquals(MainActivity.class.getName(), UpShadow.upIntent.getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void offlineAStoredEntryOpensAndAnUnstoredOneShowsTheNoConnectionNotice() {
        MainActivity main = startMain();
        shows(open(tapRow(main, 134)), H134);
        // Waiting for storage before cutting the network makes sure 134 is in the database for the
        // offline steps.
        waitFor(() -> NewsEntryDBHelper.getHelper(app).getRuntimeNewsEntryDao().idExists(134));
        // Both the connectivity state and the server are switched off.
        shadowOf((ConnectivityManager) app.getSystemService(CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.setAvailable(false);

        // Stored: the feed opens it and the entry screen shows the stored copy.
        OpenedNewsEntryActivity stored = open(tapRow(main, 134));
        shows(stored, H134);
        // The stored copy includes the gallery, so the grid still has three pictures offline.
        assertEquals(3, ((GridView) stored.findViewById(R.id.gallery_grid_view)).getAdapter().getCount());

        // Not stored and started anyway: the row's headline at once, then the notice.
        OpenedNewsEntryActivity unstored = open(131, H131);
        // Checked without waiting, because the headline comes from the row in the start intent.
        assertEquals(H131, text(unstored, R.id.opened_news_entry_headline));
        waitFor(() -> texts(unstored.getWindow().getDecorView()).contains(app.getString(R.string.no_internet_connection)));

        // Not stored: the feed refuses with the notice.
        assertNull(tapRow(main, 133));
        // The notice is checked after a short idle rather than awaited.
        idleFor(100);
        assertTrue(texts(main.getWindow().getDecorView()).contains(app.getString(R.string.no_internet_connection)));
    }

    @Test
    public void aSimilarItemOpensInPlaceAndBackReturnsToThePreviousEntry() {
        OpenedNewsEntryActivity entry = open(134, H134);
        shows(entry, H134);

        // Child 0 of the similar list is its title; 131 comes first.
        ((ViewGroup) entry.findViewById(R.id.similarNewsLinearLayout)).getChildAt(1).performClick();
        shows(entry, H131);
        assertEquals("10.12.2026 02:00\u00a0\u00a0\u00a0|\u00a0\u00a0\u00a0ПОЛИТИКА", text(entry, R.id.opened_news_entry_category_and_date));
        // No activity was started, because the similar entry replaced the content of the same
        // screen.
        assertNull(shadowOf(entry).getNextStartedActivity());

        // Back returns to 134 instead of finishing the screen.
        entry.onBackPressed();
        shows(entry, H134);
        assertFalse(entry.isFinishing());
    }

    @Test
    public void theImageAndTheGridOpenTheGalleryOnThatPictureAndTheVideoCellPlaysTheVideo() {
        OpenedNewsEntryActivity entry = open(130, "Видео: открытие моста через реку");
        shows(entry, "Видео: открытие моста через реку");
        // Picture URLs are the server's base URL plus img/ and a file name per entry.
        String img = server.baseUrl() + "img/";

        entry.findViewById(R.id.opened_news_entry_image).performClick();
        Intent image = shadowOf(entry).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), image.getComponent().getClassName());
        // The main image opens the pager with just that picture, at position 0.
        assertArrayEquals(new String[]{img + "n130.png"}, image.getStringArrayExtra("gallery"));
        assertEquals(0, image.getIntExtra("position", -1));

        // Cell 0 is the video, cells 1–3 the gallery pictures.
        GridView grid = (GridView) entry.findViewById(R.id.gallery_grid_view);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent video = shadowOf(entry).getNextStartedActivity();
        // The video cell starts a plain view intent typed video/mp4 instead of the pager.
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());
        assertEquals(server.baseUrl() + "video/v130.mp4", video.getDataString());

        // A recycled cell shows its new position's picture, not the play icon it had.
        ImageView recycled = (ImageView) grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
        assertEquals(R.drawable.placeholder, shadowOf(recycled.getDrawable()).getCreatedFromResId());

        // Grid cell 2 is gallery picture 1, because cell 0 holds the video. The pager gets the
        // three gallery URLs and starts at 1.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent gallery = shadowOf(entry).getNextStartedActivity();
        assertArrayEquals(new String[]{img + "g130_1.png", img + "g130_2.png", img + "g130_3.png"},
                gallery.getStringArrayExtra("gallery"));
        assertEquals(1, gallery.getIntExtra("position", -1));
        // The pager is built from the captured intent to check that it honours the position extra.
        ImagePagerActivity pager = Robolectric.buildActivity(ImagePagerActivity.class, gallery).setup().get();
        ViewPager pages = (ViewPager) pager.findViewById(R.id.pager);
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(1, pages.getCurrentItem());

        // The entry, with its video, gallery and similar news, reads back from a parcel, as a saved
        // screen's arguments do.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(entry.getCurrentFragment().getNewsEntry(), 0);
        // The read position is rewound to 0 so the parcel reads back what was just written.
        parcel.setDataPosition(0);
        NewsEntry copy = parcel.readParcelable(NewsEntry.class.getClassLoader());
        assertEquals(server.baseUrl() + "video/v130.mp4", copy.getVideoEntry().getVideoUrl());
        assertEquals(img + "g130_3.png", new ArrayList<>(copy.getGallery()).get(2).getGalleryUrl());
        // The first similar news item is expected to have id 116 after the round trip.
        assertEquals(116, copy.getSimilarNews().iterator().next().getId());
    }

    @Test
    public void theShareActionOffersTheHeadlineAndTheEntryLink() {
        OpenedNewsEntryActivity entry = open(134, H134);
        shows(entry, H134);

        entry.findViewById(R.id.menu_item_share).performClick();
        // The share action wraps its send intent in a chooser, and the send intent sits under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(entry).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text is the headline, a space and an http link ending in the entry's path. The
        // message argument prints the text when the check fails.
        assertTrue(text, text.startsWith(H134 + " http") && text.endsWith("/ru/news_id/134"));
    }

    @Test
    public void subscribingStoresTheChosenTagsAndPressingAgainUnsubscribes() {
        OpenedNewsEntryActivity entry = open(134, H134);
        shows(entry, H134);

        AlertDialog dialog = pressSubscribe(entry);
        // The dialog lists the entry's tags in a fixed order, and only position 1 is checked
        // below.
        assertEquals("выборы", dialog.getListView().getAdapter().getItem(0).toString());
        assertEquals("парламент", dialog.getListView().getAdapter().getItem(1).toString());
        check(dialog, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Confirming flips the menu title to unsubscribe at once, while the stored subscription is
        // awaited.
        assertEquals(app.getString(R.string.unsubscribe), subscribeItem(entry).getTitle());
        waitFor(() -> subscription(134) != null);
        List<String> tags = new ArrayList<>();
        subscription(134).getTags().forEach(t -> tags.add(t.getTitle()));
        assertEquals(List.of("парламент"), tags);

        // A second press unsubscribes: the title flips back, and the row and every stored tag are
        // gone at once, without waiting.
        pressSubscribe(entry);
        assertEquals(app.getString(R.string.subscribe), subscribeItem(entry).getTitle());
        assertNull(subscription(134));
        assertEquals(0, NewsEntryRowSubscriptionsDBHelper.getHelper(app).getRuntimeTagsDao().countOf());
    }

    @Test
    public void theTagChoiceRefusesNoneAndMoreThanThreeAndTheDialogStays() {
        OpenedNewsEntryActivity entry = open(134, H134);
        shows(entry, H134);
        AlertDialog dialog = pressSubscribe(entry);

        // None: also after checking one and unchecking it again.
        check(dialog, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A refused choice shows a toast and leaves the dialog open with its checks kept, so the
        // next steps build on them.
        assertEquals(app.getString(R.string.more_than_1_tag), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // With 0 unchecked again, checking 0 to 3 gives four checked tags.
        check(dialog, 0, 1, 2, 3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.no_more_than_3_tags), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(subscription(134));

        // Unchecking 3 leaves 0, 1 and 2, three tags, which is the most that is accepted.
        check(dialog, 3);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> subscription(134) != null);
        assertEquals(3, subscription(134).getTags().size());
    }

    @Test
    public void beamSendsTheEntryIdAndTheDiscoveredMessageOpensThatEntry() {
        // NFC is turned on before the screen starts, so the shadow adapter has a push callback to
        // read below.
        enableNfc();
        OpenedNewsEntryActivity sender = open(134, H134);
        shows(sender, H134);
        NdefMessage message = shadowOf(NfcAdapter.getDefaultAdapter(sender)).getNdefPushMessageCallback()
                .createNdefMessage(null);
        assertEquals("134", new String(message.getRecords()[0].getPayload(), StandardCharsets.US_ASCII));

        Intent discovered = ndefIntent(message);
        // The discovered intent resolves to the entry screen and to no other activity of the app.
        assertEquals(OpenedNewsEntryActivity.class.getName(), resolve(discovered));
        OpenedNewsEntryActivity received = open(discovered);
        shows(received, H134);
        // Once loaded, the share text has the entry's headline, which Beam does not carry.
        received.findViewById(R.id.menu_item_share).performClick();
        Intent share = shadowOf(received).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(H134 + " http"));
    }

    @Test
    public void theBeamMessageCarriesTheEntryOnScreen() {
        enableNfc();
        ActivityController<OpenedNewsEntryActivity> controller = Robolectric.buildActivity(
                OpenedNewsEntryActivity.class, ndefIntent(beam("134"))).setup();
        OpenedNewsEntryActivity entry = controller.get();
        shows(entry, H134);
        // The Beam id comes from the entry on screen, and it follows the screen as the later steps
        // change the entry.
        assertEquals("134", beamedId(entry));
        // Recreated (a rotation): the handled Beam is not added again.
        entry = controller.recreate().get();
        // A short idle lets any repeated handling of the start intent run before the back stack is
        // counted.
        idleFor(50);
        assertEquals(0, entry.getSupportFragmentManager().getBackStackEntryCount());

        ((ViewGroup) entry.findViewById(R.id.similarNewsLinearLayout)).getChildAt(1).performClick();
        shows(entry, H131);
        // After a similar entry opens in place, Beam sends that entry's id.
        assertEquals("131", beamedId(entry));

        // A second Beam while the screen runs opens in place.
        controller.newIntent(ndefIntent(beam("128")));
        shows(entry, H128);
        assertEquals("128", beamedId(entry));
    }

    @Test
    public void aSharedLinkOpensThatEntry() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "ru/news_id/128"));
        // A single name in the result means only the entry screen accepts the link.
        assertEquals(OpenedNewsEntryActivity.class.getName(), resolve(link));
        // Any site and language over https too, but no other page of the site.
        assertEquals(OpenedNewsEntryActivity.class.getName(),
                resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/md/news_id/128"))));
        // No activity of the app accepts a category page.
        assertEquals("", resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/ru/category/1"))));

        OpenedNewsEntryActivity entry = open(link);
        shows(entry, H128);
        // The view count comes only from the loaded entry, which shows the link led to a full load
        // of 128.
        assertEquals("Просмотров: 240", text(entry, R.id.opened_news_entry_count_views));
        // Once loaded, the share text has the entry's headline, which the link does not carry.
        entry.findViewById(R.id.menu_item_share).performClick();
        Intent share = shadowOf(entry).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(H128 + " http"));
    }
}
