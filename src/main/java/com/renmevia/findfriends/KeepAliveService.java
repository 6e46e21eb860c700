/*
 * Short-lived service that re-arms its own wake-up alarm and decides whether to start
 * LocationService, then stops itself. An FCM-triggered start forwards the "service" extra to
 * LocationService. If LocationService is not running, it starts it with "User Service" and also
 * starts MyFirebaseInstanceIDService. If LocationService is running, it restarts it only when the
 * stored last tick is overdue. It returns START_NOT_STICKY, so the system does not recreate it
 * after a kill.
 */
package com.renmevia.findfriends;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.Calendar;

public class KeepAliveService extends Service {

    /**
     * Opened in onCreate. Its "time" entry holds the last tick written by other code.
     */
    SharedPreferences sharedPreferences;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        //Nothing to bind
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = getSharedPreferences("Find Friends", Context.MODE_PRIVATE);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, the service enters the foreground with BaseActivity's
            // notification under id 1 before doing any work.
            startForeground(1, BaseActivity.getNotification(this));
        }

        // schedule the next wake-up in 15 minutes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent i = new Intent("ALARM_RECEIVER_INTENT_TRIGGER");
            i.setClass(this, Receiver.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so each new
            // alarm replaces the pending one instead of stacking.
            PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            // 15 * 60 * 1000 = 900000 ms from now. Below Android M no alarm is re-armed here.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTime().getTime() + 15 * 60 * 1000, pending);
        }

        if (intent.getBooleanExtra("CallFromFcm", false)) {
            Intent intent2 = new Intent(this.getApplicationContext(), LocationService.class);
            intent2.putExtra("service", intent.getStringExtra("service"));
            startService(intent2);
        } else if (!isMyServiceRunning("com.renmevia.findfriends.LocationService")) {
            Intent intent2 = new Intent(this.getApplicationContext(), LocationService.class);
            intent2.putExtra("service", "User Service");
            startService(intent2);
            startService(new Intent(this.getApplicationContext(), MyFirebaseInstanceIDService.class));
        } else {
            // Defaults to 300000 ms when no tick has been stored. That is only five minutes past
            // the epoch, so the check below passes and the service is started.
            Long lastTickTime = sharedPreferences.getLong("time", 5 * 60 * 1000);
            // Restarts only when the last tick is at least one minute overdue, that is, when now
            // minus 60000 ms has reached the last tick plus LocationService.interval.
            if ((System.currentTimeMillis() - 60 * 1000) >= (lastTickTime + LocationService.interval)) {
                Intent intent2 = new Intent(this.getApplicationContext(), LocationService.class);
                intent2.putExtra("service", "User Service");
                startService(intent2);

            }
        }
        // Stops right after dispatching; the alarm set above brings the service back.
        stopSelf();
        return Service.START_NOT_STICKY;
    }


    private boolean isMyServiceRunning(String serviceClassName) {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        boolean getTaskRunning = false;
        // Loop through the running services
        if (activityManager != null) {
            // Integer.MAX_VALUE as the limit keeps any running service from being cut off the
            // list. The match is on the fully qualified class name.
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClassName.equals(service.service.getClassName())) {
                    // If the service is running then return true
                    getTaskRunning = true;
                }
            }
        }
        return getTaskRunning;
    }


}
