/*
 * Checks push registration when the main screen starts, and the comment notifications raised for
 * pushed messages. It writes sign-in state into preferences and sends the push broadcast that the
 * manifest receiver listens for. The harness server records registrations, and the shadow
 * notification manager lists the notifications posted. A notification is expected only when a user
 * is signed in and the comment id has not been notified before.
 */
package com.evvavel.noimd;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evvavel.noimd.activities.MainActivity;
import com.evvavel.noimd.activities.OpenedNewsEntryActivity;
import com.evvavel.noimd.models.NewsEntryRow;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push: the device's registration at start and the comment notifications of GcmBroadcastReceiver.
 */
public class PushTest extends Harness {

    /**
     * The row headline in a notification is expected to be the quoted part of this message, quotes
     * included.
     */
    private static final String MESSAGE = "Новый комментарий к \"Парламент принял закон о местных выборах\"";

    /**
     * Signed in means a token and a user name in the authorization preferences, and signing out
     * clears that whole file.
     */
    private void signIn(boolean signedIn) {
        if (signedIn) {
            app.getSharedPreferences("com.evvavel.noimd.authorization", Context.MODE_PRIVATE).edit()
                    .putString("token", "t").putString("user_name", "Иван Читатель").commit();
        } else {
            app.getSharedPreferences("com.evvavel.noimd.authorization", Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Sends a comment push as the push service does, to the receiver of the manifest.
     */
    private void push(String idNews, String idComment) {
        // The action and the package category match what the push service delivers, so the
        // receiver declared for them gets the broadcast.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.evvavel.noimd")
                .putExtra("id_news", idNews)
                .putExtra("message", MESSAGE)
                .putExtra("id_comment", idComment)
                .putExtra("type", "comment");
        app.sendBroadcast(intent);
        // A short idle lets the receiver post its notification before the test counts
        // notifications.
        idleFor(50);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void startRegistersThePushTokenAndANewCommentPushOpensItsEntry() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        // Registration happens in the background after start, so exactly one recorded registration
        // is awaited.
        waitFor(() -> server.pushRegistrations().size() == 1);
        Map<String, String> registration = server.pushRegistrations().get(0);
        assertEquals("android", registration.get("device_type"));
        // register() can throw a checked exception, which is why the test declares throws
        // Exception.
        assertEquals(GoogleCloudMessaging.getInstance(app).register(), registration.get("device_token"));
        assertEquals("ru", registration.get("language"));
        assertEquals("0", registration.get("news_id"));

        signIn(true);
        push("134", "11");

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(MESSAGE, shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OpenedNewsEntryActivity.class.getName(), opens.getComponent().getClassName());
        NewsEntryRow row = opens.getParcelableExtra("news_entry_row");
        assertEquals(134, row.getIdentifier());
        // The headline is cut from the message text, so it keeps the quotes around it.
        assertEquals("\"Парламент принял закон о местных выборах\"", row.getHeadline());

        // A second entry's notification opens that entry, and the first one still its own.
        push("131", "12");
        row = shadowOf(notifications().get(1).contentIntent).getSavedIntent().getParcelableExtra("news_entry_row");
        assertEquals(131, row.getIdentifier());
        // Each notification's intent keeps its own row, so the second push does not overwrite the
        // first one's extras.
        row = shadowOf(notifications().get(0).contentIntent).getSavedIntent().getParcelableExtra("news_entry_row");
        assertEquals(134, row.getIdentifier());
    }

    @Test
    public void aRepeatedCommentIdOrASignedOutUserRaisesNoNotification() {
        signIn(true);
        push("134", "11");
        // The same comment id pushed twice yields one notification.
        push("134", "11");
        assertEquals(1, notifications().size());

        // Signed out: nothing, and the id is not remembered, so it still counts as new once signed in again.
        signIn(false);
        push("134", "12");
        assertEquals(1, notifications().size());
        signIn(true);
        // The same id 12 now notifies, because the signed-out push left it unrecorded.
        push("134", "12");
        assertEquals(2, notifications().size());
    }
}
