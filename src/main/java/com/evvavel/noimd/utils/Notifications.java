/*
 * Posts notifications that open a news entry when tapped. The NotificationManager is looked up
 * once and cached. A static counter gives each notification its own id, starting from 0 in each
 * process.
 */
package com.evvavel.noimd.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.evvavel.noimd.R;
import com.evvavel.noimd.activities.OpenedNewsEntryActivity;
import com.evvavel.noimd.models.NewsEntryRow;

public class Notifications {

    private static NotificationManager manager;
    private static int lastId = 0;

    private static NotificationManager getNotificationManager(Context context) {
        return manager == null
                ? (manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                : manager;
    }

    /**
     * Big-text style shows the whole body when expanded, and auto-cancel removes the notification
     * once it is tapped; the only default used is vibration.
     */
    private static NotificationCompat.Builder createNotification(Context context, String title, String body) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body);
    }

    /**
     * Builds a NewsEntryRow carrying just a headline and an identifier and parcels it into the
     * intent as "news_entry_row". For example, the message Reply on "Title" gives the headline
     * "Title" with the opening quote kept.
     */
    public static void newCommentNotification(Context context, String id, String message) {
        NotificationCompat.Builder builder = createNotification(context, "NewsPortal", message);

        NewsEntryRow row = new NewsEntryRow();
        // The headline is taken from the first quote in the message onwards.
        int quoteIndex = message.indexOf("\"");
        row.setHeadline(quoteIndex >= 0 ? message.substring(quoteIndex) : message);
        // Integer.decode also reads "0x" hex and leading-zero octal, so "010" becomes 8.
        row.setIdentifier(Integer.decode(id));

        Intent resultIntent = new Intent(context, OpenedNewsEntryActivity.class);
        resultIntent.putExtra("news_entry_row", row);

        // The notification id as request code gives each notification a PendingIntent of its own,
        // so a newer row does not replace the extras of an earlier one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                context, lastId,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        builder.setContentIntent(resultPendingIntent);

        // The post-increment uses the same lastId that served as the request code above, then
        // advances it for the next notification.
        getNotificationManager(context).notify(lastId++, builder.build());
    }
}
