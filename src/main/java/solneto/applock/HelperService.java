/*
 * Puts a running Service in the foreground with an ongoing, minimum-importance notification. On
 * API 26 and up it first creates the notification channel that the builder must name. Older
 * versions use the builder without a channel.
 */
package solneto.applock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;

import evsatec.gallery.vault.R;

/**
 * Puts the polling service in the foreground with an ongoing notification, so the system keeps it
 * running.
 */
public class HelperService {
    /**
     * Fixed ID, so a second call replaces the same ongoing notification instead of adding another.
     */
    static final int NOTIFICATION_ID = 4141;
    static final String CHANNEL_ID = "applock";

    public static void start(Service service) {
        Notification.Builder builder;
        // Notification channels exist only from API 26. Creating a channel whose ID already exists
        // does not add a second one, so calling start again is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Service.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.lock_channel_name), NotificationManager.IMPORTANCE_MIN));
            builder = new Notification.Builder(service, CHANNEL_ID);
        } else {
            // Before API 26 the builder takes no channel ID.
            builder = new Notification.Builder(service);
        }
        builder.setSmallIcon(R.drawable.app_lock)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.lock_service_running))
                .setOngoing(true);
        // setOngoing(true) keeps the user from swiping the notification away while the service
        // stays in the foreground.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }
}
