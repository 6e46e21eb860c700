/*
 * Listens for notifications only so it can use the system binding the listener as a trigger.
 * Posted and removed notifications are ignored. Each time the listener connects, it starts
 * LocationService (passing the current LocationService.service as the "service" extra),
 * KeepAliveService and MyFirebaseInstanceIDService.
 */
package com.renmevia.findfriends;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NLService extends NotificationListenerService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system will not recreate the service from this start path
        // after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onListenerConnected() {
        Intent intent = new Intent(this.getApplicationContext(), LocationService.class);
        intent.putExtra("service", LocationService.service);
        startService(intent);
        startService(new Intent(getApplicationContext(), KeepAliveService.class));
        startService(new Intent(getApplicationContext(), MyFirebaseInstanceIDService.class));
    }
}
