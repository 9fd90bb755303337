/*
 * Exercises the send-news form of MainActivity: filling the required fields, adding media through
 * the grid's add cell, sending, and the paths where a send is refused or fails. openSendNews must
 * run first, because it sets the activity field that every other helper reads and waits until both
 * the form fragment and the send action exist. choose opens the source menu and returns the intent
 * it started, and capture or pick answers that intent with a result. The tests that capture
 * register MediaScanner under the "media" authority, and uploads are read back from the server
 * field inherited from Harness.
 */
package com.evvavel.noimd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.evvavel.noimd.activities.MainActivity;

import newsapi.NewsApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sending news with photos and videos, and the required-field rule it rests on.
 */
public class SendNewsTest extends Harness {

    /**
     * The required fields in the order the notices name them, with their hints.
     */
    private static final int[][] REQUIRED = {
            {R.id.headline, R.string.headline_hint}, {R.id.text, R.string.text_hint},
            {R.id.user_name, R.string.name_hint}, {R.id.surname, R.string.surname_hint},
            {R.id.loginEditText, R.string.email_hint}, {R.id.phone, R.string.phone_hint}};

    /**
     * Stands in for the system's media scanner, which Android asks about a capture's file:// output.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Returning true marks the provider as started; it has no state to set up.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * The remaining operations return null or 0, so the provider stores nothing and reports
         * nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Set by openSendNews and replaced when the activity is recreated; form, send, grid, choose,
     * capture and pick all read it.
     */
    private MainActivity activity;

    /**
     * Returns the controller so a test can later recreate or destroy the activity it built.
     */
    private ActivityController<MainActivity> openSendNews() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.send_news_relative).performClick();
        // Both conditions are waited on because send() dereferences the send item without a null
        // check.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("send_news_fragment") != null
                && sendItem(activity.getWindow().getDecorView()) != null);
        return controller;
    }

    private View form(int id) {
        return activity.getSupportFragmentManager().findFragmentByTag("send_news_fragment").getView().findViewById(id);
    }

    /**
     * Fills the REQUIRED fields in order, one per value given, and leaves the rest untouched;
     * fill("a", "b") sets only the headline and the text. More than six values would index past
     * REQUIRED and throw.
     */
    private void fill(String... values) {
        for (int i = 0; i < values.length; i++) {
            ((EditText) form(REQUIRED[i][0])).setText(values[i]);
        }
    }

    private String text(int id) {
        return ((EditText) form(id)).getText().toString();
    }

    /**
     * The send action as the action bar shows it.
     */
    private static ActionMenuItemView sendItem(View view) {
        // Matches on the id of the menu item the view renders, since that is where the action id
        // is held.
        if (view instanceof ActionMenuItemView
                && ((ActionMenuItemView) view).getItemData().getItemId() == R.id.action_send_news) {
            return (ActionMenuItemView) view;
        }
        // The same depth-first walk as SearchTest.find, returning the first match or null.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuItemView item = sendItem(((ViewGroup) view).getChildAt(i));
                if (item != null) {
                    return item;
                }
            }
        }
        return null;
    }

    private void send() {
        sendItem(activity.getWindow().getDecorView()).performClick();
    }

    private GridView grid() {
        return (GridView) form(R.id.gallery_grid_view);
    }

    /**
     * Taps the add cell, picks entry which of the source menu and returns the intent it starts.
     */
    private Intent choose(int which) {
        GridView grid = grid();
        // The last position is the add cell; the test's grid-order checks rely on it staying last.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The tapped label is compared with entry which of upload_video_photo, so a change of
        // order in that array fails here before the wrong source is started.
        assertEquals(activity.getResources().getStringArray(R.array.upload_video_photo)[which],
                shadowOf(menu).getItems()[which].toString());
        shadowOf(menu).clickOnItem(which);
        // Taking the next started intent consumes it, so each choose gets the intent its own tap
        // started.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Answers a capture with content written to its output file.
     */
    private void capture(Intent started, byte[] content) throws IOException {
        // A capture's result carries no data intent, so its content exists only in the file named
        // by EXTRA_OUTPUT, which is written before the result is delivered.
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), content);
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
    }

    private void pick(Intent started, File file) {
        // A pick answers with a data intent whose Uri points at the chosen file.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x8 bitmap compressed to PNG gives real image bytes; their length is later compared
        // with the size of the uploaded jpg.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private File file(String name, byte[] content) throws IOException {
        // Written to the app's cache directory, overwriting any file with the same name.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    @Test
    public void sendingNewsWithPhotosAndVideosPostsThemAndEmptiesTheForm() throws Exception {
        // Registered before the activity starts, so the captures below find the provider.
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        openSendNews();
        // The form shows: its fields and grid are laid out with a height.
        assertTrue(form(R.id.headline).getHeight() > 0 && form(R.id.gallery_grid_view).getHeight() > 0);
        fill("Пожар на складе", "Сегодня утром загорелся склад.", "Пётр", "Иванов", "p@example.md", "060000000");
        ((EditText) form(R.id.tags_et)).setText("пожар");

        // The 300-byte and 500-byte videos and the PNG length let the uploaded files be told apart
        // below.
        capture(choose(0), png());
        capture(choose(1), new byte[300]);
        pick(choose(2), file("chosen.png", png()));
        pick(choose(3), file("picked.mp4", new byte[500]));
        // Four items plus the add cell make five.
        waitFor(() -> grid().getAdapter().getCount() == 5);
        // Newest first, the add cell last: picked video, chosen image, recorded video, taken picture.
        GridView grid = grid();
        // Positions 1 and 3, the chosen image and the taken picture, each get a thumbnail
        // background.
        assertNotNull(grid.getAdapter().getView(1, null, grid).getBackground());
        assertNotNull(grid.getAdapter().getView(3, null, grid).getBackground());
        // A recycled cell shows its new item: the add cell has no thumbnail behind it.
        assertNull(grid.getAdapter().getView(4, grid.getAdapter().getView(1, null, grid), grid).getBackground());
        // Tapping position 1 removes the chosen image, leaving three items and the add cell.
        grid.performItemClick(null, 1, 0);
        assertEquals(4, grid().getAdapter().getCount());

        send();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor(() -> !progress.isShowing());

        // The first upload carries the form's values under the field names checked below, and its
        // files come newest first: the picked 500-byte video, the recorded .mp4 of 300 bytes, then
        // the taken picture as .jpg. The removed image is not sent.
        NewsApiServer.Upload upload = server.uploads().get(0);
        assertEquals("Пожар на складе", upload.fields().get("title"));
        assertEquals("Сегодня утром загорелся склад.", upload.fields().get("text"));
        assertEquals("пожар", upload.fields().get("tags"));
        assertEquals("Пётр", upload.fields().get("firstname"));
        assertEquals("Иванов", upload.fields().get("lastname"));
        assertEquals("p@example.md", upload.fields().get("email"));
        assertEquals("060000000", upload.fields().get("phone"));
        List<NewsApiServer.UploadedFile> files = upload.files();
        assertEquals(3, files.size());
        assertEquals(500, files.get(0).size());
        assertTrue(files.get(1).fileName().endsWith(".mp4") && files.get(1).size() == 300);
        assertTrue(files.get(2).fileName().endsWith(".jpg") && files.get(2).size() == png().length);
        // After the success message the form is emptied: every required field and the tags are
        // blank, and the grid holds only the add cell.
        assertEquals(app.getString(R.string.news_sent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        for (int[] field : REQUIRED) {
            assertEquals("", text(field[0]));
        }
        assertEquals("", text(R.id.tags_et));
        assertEquals(1, grid().getAdapter().getCount());
    }

    @Test
    public void aPictureTakenWhileTheScreenWasRecreatedIsAdded() throws Exception {
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        ActivityController<MainActivity> controller = openSendNews();
        // With the grid empty, position 0 is the add cell, and item 0 of its menu starts the
        // capture.
        grid().performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), png());

        // recreate builds a new activity, so the field is reassigned. The result is then delivered
        // to it with the request code the old instance used, and the picture must still reach the
        // grid, which then holds two cells.
        activity = controller.recreate().get();
        shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        waitFor(() -> grid().getAdapter().getCount() == 2);
    }

    @Test
    public void leavingWhileSendingClosesTheProgressDialog() {
        ActivityController<MainActivity> controller = openSendNews();
        fill("Заголовок", "Текст", "Имя", "Фамилия", "a@b.md", "069");
        send();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Destroying the activity mid-send must dismiss the progress dialog. The test then waits
        // for the upload to reach the server and idles for 100, so the send's completion also runs
        // within this test.
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        waitFor(() -> !server.uploads().isEmpty());
        idleFor(100);
    }

    @Test
    public void eachEmptyRequiredFieldIsNamedAndAFailedSendKeepsTheForm() {
        openSendNews();
        String[] values = {"Заголовок", "Текст", "Имя", "Фамилия", "a@b.md", "069"};
        // Pass i sends with only the first i fields filled. The notice must be fill_this_field
        // followed by the hint of field i, and no dialog may open. For i = 2, with headline and
        // text filled, the notice names the name hint; then fill adds field i.
        for (int i = 0; i < REQUIRED.length; i++) {
            send();
            idleFor(50);
            assertTrue(texts(activity.getWindow().getDecorView()).contains(
                    app.getString(R.string.fill_this_field) + app.getString(REQUIRED[i][1])));
            assertNull(ShadowDialog.getLatestDialog());
            // Cleared so the next pass cannot find the previous pass's notice.
            Crouton.cancelAllCroutons();
            fill(Arrays.copyOf(values, i + 1));
        }

        // Tags are optional: with the six filled in it is sent. A stopped server refuses the connection, as one
        // that is down does, so the send fails and the form stays.
        server.stop();
        send();
        waitFor(() -> app.getString(R.string.no_internet_connection).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the progress dialog is closed, and the fields keep their values.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Заголовок", text(R.id.headline));
        assertEquals("069", text(R.id.phone));
    }
}
