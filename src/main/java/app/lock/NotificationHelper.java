/*
 * Posts and removes one persistent notification whose tap opens LockNowActivity. showNotification
 * makes sure the channel exists on Android O and later and builds the notification. It then
 * replaces any earlier copy posted under NOTIFICATION_ID and returns the new notification.
 * cancelNotification removes it by that same ID, so both methods rely on the field holding one
 * value.
 */
package app.lock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ralmenex.smartscreenoffon.R;
import com.ralmenex.smartscreenoffon.activity.LockNowActivity;

public class NotificationHelper {

    public static final String CHANNEL_ID = "MY_CH_SMT";
    /**
     * Used as the post ID, the cancel ID and the PendingIntent request code; the field is not
     * final, so a value changed between showNotification and cancelNotification leaves the posted
     * notification in place.
     */
    public static int NOTIFICATION_ID = 1;

    public static void cancelNotification (Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public static Notification showNotification(Context context) {
        // Create the notification channel on Android O and above
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Creating a channel whose ID already exists does not add a second one, so repeating
            // this on every post still leaves a single channel.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }

        // On versions before O the compat builder ignores the channel ID.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher);

        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.touchtoturnoff));

        Intent resultIntent = new Intent(context.getApplicationContext(), LockNowActivity.class);
        // NEW_TASK because the launch comes from outside any activity of this app; SINGLE_TOP
        // reuses an instance already on top instead of stacking another.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code NOTIFICATION_ID with FLAG_UPDATE_CURRENT keeps one PendingIntent slot and
        // updates it in place on each post rather than adding a new one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, resultIntent , PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping opens the activity but leaves the notification posted.
        builder.setAutoCancel(false);
        builder.setContentIntent(resultPendingIntent);

        Notification notification = builder.build();
        // Plain assignment replaces every flag the builder set with ONGOING_EVENT alone, which
        // keeps the notification from being swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.priority = Notification.PRIORITY_HIGH;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling before notify posts the notification fresh under the same ID instead of
        // updating the existing one.
        notificationManager.cancel(NOTIFICATION_ID);
        notificationManager.notify(NOTIFICATION_ID, notification);

        return notification;
    }
}
