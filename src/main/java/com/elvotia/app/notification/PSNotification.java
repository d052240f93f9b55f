/*
 * Posts a low-importance notification telling the user that a cloud sync finished. One shared
 * instance holds the context and a NotificationManagerCompat. init must run first: it stores both
 * and, on Android O and later, creates the channel the builder refers to. notifySyncSuccess then
 * builds the notification on that channel and posts it under a fixed id.
 */
package com.elvotia.app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elvotia.app.R;

public class PSNotification {
    private static final String SYNC_TO_CLOUD_CHANNEL_ID = "SYNC_TO_CLOUD";
    private static final int SYNC_SUCCESS_ID = 1;

    /**
     * Volatile so the double-checked locking in sharedInstance hands other threads a fully built
     * object.
     */
    private volatile static PSNotification sharedInstance = null;
    private NotificationManagerCompat notificationManager;
    /**
     * Null until init runs, so createBuilderSync returns null and a call made before init posts
     * nothing.
     */
    private Context context;

    public static PSNotification sharedInstance() {
        if (sharedInstance == null) {
            synchronized (PSNotification.class) {
                if (sharedInstance == null) {
                    sharedInstance = new PSNotification();
                }
            }
        }

        return sharedInstance;
    }

    public void init(Context context) {
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(context);
        // Must follow the manager assignment, because initChannel does nothing while
        // notificationManager is null.
        initChannel();
    }

    private void initChannel() {
        if(notificationManager != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = notificationManager.getNotificationChannel(SYNC_TO_CLOUD_CHANNEL_ID);
                // The channel is created only when it is missing, so repeated init calls keep the
                // existing channel and any settings the user changed on it.
                if(channel == null) {
                    channel = new NotificationChannel(SYNC_TO_CLOUD_CHANNEL_ID, context.getString(R.string.menu_cloud_sync), NotificationManager.IMPORTANCE_LOW);
                    channel.setDescription(context.getString(R.string.label_autosync_title));
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
    }

    private NotificationCompat.Builder createBuilderSync() {
        if(context == null)
            return null;

        return new NotificationCompat.Builder(context, SYNC_TO_CLOUD_CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVibrate(new long[]{0L});
    }

    public void notifySyncSuccess() {
        NotificationCompat.Builder builder = createBuilderSync();
        if(builder != null) {
            String contentText = context.getString(R.string.label_sync_complete);
            // Lollipop and later get the baseline icon and the cloud-sync title. Older versions
            // get the other icon and the app name as title. The text is the same in both.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.baseline_sync_24)
                        .setContentTitle(context.getString(R.string.menu_cloud_sync))
                        .setContentText(contentText);
            } else {
                builder.setSmallIcon(R.drawable.ic_sync_24)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(contentText);
            }

            PendingIntent pendingIntent = null;
            // FLAG_IMMUTABLE exists only from Android M, so older versions get FLAG_UPDATE_CURRENT
            // alone.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setAutoCancel(true)
                    .setOngoing(false)
                    .setContentIntent(pendingIntent);

            // The fixed id means each success replaces the earlier notification instead of adding
            // a second one.
            notificationManager.notify(SYNC_SUCCESS_ID, builder.build());
        }
    }


}
