/*
 * Receives Google Cloud Messaging pushes. Send errors and deleted-message notices are only logged,
 * and any other message goes to handleIntent, which may show a new-comment notification. A
 * SharedPreferences file named "notification" keeps the last notified comment id between
 * broadcasts.
 */
package com.evvavel.noimd.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            if (intent.getExtras() != null) {
                Log.e("notificationpush", intent.getExtras().toString());
                Log.e("notificationpush", intent.getExtras().toString());
            }
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            if (intent.getExtras() != null)
                Log.e("notificationpush", intent.getExtras().toString());
        } else {
            handleIntent(context, intent);
        }
        // Reports success for the broadcast in every branch.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * The type is only logged; the notification itself uses id_news and message.
     * checkRepeatNotification runs only when the user is authorized, because && stops at the first
     * false, so messages for a signed-out user leave the stored id unchanged.
     */
    private void handleIntent(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            Bundle extras = intent.getExtras();

            Log.d("Notification extras", extras.toString());

            String id = extras.getString("id_news");
            String message = extras.getString("message");
            String type = extras.getString("type");

            Log.d("Notification", "type: " + type);

            if (Utils.isAuthorized(context) && checkRepeatNotification(context, extras.getString("id_comment"))){
                Notifications.newCommentNotification(context, id, message);
            }
        }
    }

    // Returns true only if this comment id differs from the last one notified, and remembers it.
    private boolean checkRepeatNotification(Context context, String notificationId) {
        SharedPreferences prefs = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
        // Only the last id is kept: ids A, B, A give three notifications, while A, A gives one. A
        // missing id_comment (null) never equals the stored string, so it is always treated as
        // new.
        if (!prefs.getString("last_notification", "-1").equals(notificationId)) {
            prefs.edit().putString("last_notification", notificationId).apply();
            return true;
        }
        return false;
    }
}
