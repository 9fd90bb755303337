/*
 * Covers the Settings fragment of MainActivity: the sign-in and exit row, the image and font-size
 * options, cache clearing, and the language toggle. openSettings taps the drawer entry and waits
 * for the fragment tagged "settings_fragment"; prefs opens a preferences file by name. The results
 * are checked in two files, "com.evvavel.noimd.authorization" for the profile and
 * "com.evvavel.noimd" for the settings. Sign-in runs an AuthorizationActivity built from the
 * intent Settings started, against the test server.
 */
package com.evvavel.noimd;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.evvavel.noimd.activities.AuthorizationActivity;
import com.evvavel.noimd.activities.MainActivity;
import com.evvavel.noimd.db.NewsEntryRowDBHelper;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.security.Permission;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in and out, and the settings.
 */
public class SettingsTest extends Harness {

    private static MainActivity openSettings(MainActivity activity) {
        activity.findViewById(R.id.settings_relative).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("settings_fragment") != null);
        return activity;
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences(name, 0);
    }

    @Test
    public void signInKeepsTheProfileAndExitForgetsIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = openSettings(controller.setup().get());
        // One row serves both actions: it reads "Авторизация" and starts sign-in when no profile
        // is stored, and "Выход" and forgets the profile once one is.
        TextView row = (TextView) activity.findViewById(R.id.exit);
        assertEquals("Авторизация", row.getText().toString());
        row.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), intent.getComponent().getClassName());

        // A refused login says so and keeps the form.
        AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class, intent).setup().get();
        EditText login = (EditText) auth.findViewById(R.id.login);
        login.setText("reader");
        ((EditText) auth.findViewById(R.id.password)).setText("reader321");
        // The first attempt uses a wrong password: the refusal is shown, the activity stays open,
        // and the login text is kept.
        auth.findViewById(R.id.sign_in).performClick();
        String refused = app.getString(R.string.wrong_login_or_password);
        waitFor(() -> texts(auth.getWindow().getDecorView()).contains(refused));
        assertFalse(auth.isFinishing());
        assertEquals("reader", login.getText().toString());

        ((EditText) auth.findViewById(R.id.password)).setText("reader123");
        auth.findViewById(R.id.sign_in).performClick();
        // The correct password finishes the activity and stores the token, the user name and an
        // avatar URL built on the server's base URL.
        waitFor(auth::isFinishing);
        SharedPreferences profile = prefs("com.evvavel.noimd.authorization");
        assertNotNull(profile.getString("token", null));
        assertEquals("Иван Читатель", profile.getString("user_name", null));
        assertEquals(server.baseUrl() + "img/avatar.png", profile.getString("user_avatar_url", null));

        // Back in Settings the row offers "exit", which forgets the profile.
        controller.pause().resume();
        assertEquals("Выход", row.getText().toString());
        row.performClick();
        // Exit removes every key from the profile file, not only the token.
        assertTrue(profile.getAll().isEmpty());
        assertEquals("Авторизация", row.getText().toString());
    }

    @Test
    public void settingsSwitchImagesSetTheFontSizeAndClearTheCache() throws Exception {
        // The main feed is stored first.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twelve stored feed rows give the cache clearing something to remove from the database.
        waitFor(() -> NewsEntryRowDBHelper.getHelper(app).getRuntimeNewsEntryRowDao().countOf() == 12);
        openSettings(activity);
        DiskCache images = ImageLoader.getInstance().getDiskCache();
        String image = server.baseUrl() + "img/a.png";
        // One image saved in the disk cache under a server URL, checked again after clearing.
        images.save(image, new ByteArrayInputStream(new byte[]{1}), null);
        SharedPreferences settings = prefs("com.evvavel.noimd");

        CheckedTextView showImages = (CheckedTextView) activity.findViewById(R.id.without_images);
        assertTrue(showImages.isChecked());
        showImages.performClick();
        assertFalse(showImages.isChecked());
        // The default of true in getBoolean means this passes only if false was actually stored.
        assertFalse(settings.getBoolean("show_images", true));

        TextView size = (TextView) activity.findViewById(R.id.text_size);
        assertEquals("14", size.getText().toString());
        activity.findViewById(R.id.font_size).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // At size 14 the dialog checks position 1; picking position 2 stores 16 and updates the
        // label.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(2);
        assertEquals(16, settings.getInt("font_size", 0));
        assertEquals("16", size.getText().toString());

        // Clearing empties the feed table and the image disk cache, and shows the cash_empty text.
        activity.findViewById(R.id.clear_cache).performClick();
        String cleared = app.getString(R.string.cash_empty);
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains(cleared));
        assertEquals(0, NewsEntryRowDBHelper.getHelper(app).getRuntimeNewsEntryRowDao().countOf());
        assertNull(images.get(image));
    }

    @Test
    public void theLanguageToggleIsStoredAndTheAppRestartsOnSettings() {
        MainActivity activity = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Kept so the finally block can restore it even when an assertion fails.
        SecurityManager before = System.getSecurityManager();
        // ProcessPhoenix ends the process with Runtime.exit, which must not end the test's JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.findViewById(R.id.change_language).performClick();
            // Reached only if the click returned without an attempt to exit.
            fail("the process was not restarted");
        } catch (SecurityException restarted) {
            assertEquals("exit 0", restarted.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The language is stored before the exit attempt.
        assertEquals("md", prefs("com.evvavel.noimd").getString("language", null));

        Intent phoenix = shadowOf(activity).getNextStartedActivity();
        // The first restart intent targets MainActivity with a category extra of 4.
        List<Intent> restart = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(MainActivity.class.getName(), restart.get(0).getComponent().getClassName());
        assertEquals(4, restart.get(0).getIntExtra("category", -1));

        // The restarted app opens on the Settings tab, in Romanian.
        MainActivity reborn = Robolectric.buildActivity(MainActivity.class, restart.get(0)).setup().get();
        idleFor(100);
        assertTrue(reborn.findViewById(R.id.settings_relative).isSelected());
        assertEquals("Autentificare", ((TextView) reborn.findViewById(R.id.exit)).getText().toString());
    }
}
