/*
 * Runs Receiver, KeepAliveService and NLService under Robolectric and checks which services each
 * one starts, and in what order. setUp clears shared state and resets LocationService's static
 * mode and interval to user mode with 15 minutes, because these statics outlive a single test.
 * assertStarted reads the shadow application's queue of started services, so each check also
 * proves nothing else was started.
 */
package com.renmevia.findfriends;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receiver, KeepAliveService and NLService as Android starts them. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private Application app;
    private ShadowApplication shadow;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        shadow = shadowOf(app);
        LocationService.service = "User Service";
        // 15 * 60 * 1000 = 900000 ms; the alarm checked below must fall at now plus this interval.
        LocationService.interval = 15 * 60 * 1000;
    }

    /** Asserts the next started services are these classes (with the given "service" extras), then none. */
    private void assertStarted(Object... classAndService) {
        for (int i = 0; i < classAndService.length; i += 2) {
            Intent started = shadow.getNextStartedService();
            assertEquals(((Class<?>) classAndService[i]).getName(), started.getComponent().getClassName());
            // A null expected extra means the intent carries no "service" string.
            assertEquals(classAndService[i + 1], started.getStringExtra("service"));
        }
        // Draining one more entry and expecting null proves no extra service started. Called with
        // no arguments, this checks that nothing started.
        assertNull(shadow.getNextStartedService());
    }

    private KeepAliveService keepAlive(Intent intent) {
        // create() then startCommand(0, 1) runs onStartCommand with flags 0 and startId 1, as the
        // system would after startService.
        return Robolectric.buildService(KeepAliveService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void receiverStartsKeepAliveForItsThreeActionsOnly() {
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, "ALARM_RECEIVER_INTENT_TRIGGER"}) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            // Broadcasts are delivered on the main looper, so it must be idled before the started
            // service can be seen.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertStarted(KeepAliveService.class, null);
        }
        // When onReceive is called directly, a time-change action and an intent with no action
        // both start nothing.
        new Receiver().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        new Receiver().onReceive(app, new Intent());
        assertStarted();
    }

    @Test
    public void keepAliveSetsAlarmAndStartsLocationServiceWhenMissingOrDue() {
        long now = System.currentTimeMillis();
        KeepAliveService k = keepAlive(new Intent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Allows 5000 ms of slack between the test's clock read and the service's.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 15 * 60 * 1000) < 5000);
        Intent wake = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("ALARM_RECEIVER_INTENT_TRIGGER", wake.getAction());
        assertEquals(Receiver.class.getName(), wake.getComponent().getClassName());
        assertNotNull(shadowOf(k).getLastForegroundNotification());
        assertTrue(shadowOf(k).isStoppedBySelf());
        // With no LocationService running, the first run starts it in the current mode, then
        // starts MyFirebaseInstanceIDService.
        assertStarted(LocationService.class, "User Service", MyFirebaseInstanceIDService.class, null);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        // Pretends LocationService is running. With the last saved time one minute old nothing
        // starts, but with it interval plus 61 s old (961000 ms ago) LocationService starts again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        app.getSharedPreferences("Find Friends", Context.MODE_PRIVATE).edit().putLong("time", now - 60 * 1000).commit();
        keepAlive(new Intent());
        assertStarted();
        app.getSharedPreferences("Find Friends", Context.MODE_PRIVATE).edit().putLong("time", now - LocationService.interval - 61 * 1000).commit();
        keepAlive(new Intent());
        assertStarted(LocationService.class, "User Service");

        // The mode from the FCM extra, "Friend Service", reaches LocationService instead of the
        // static "User Service".
        keepAlive(new Intent().putExtra("CallFromFcm", true).putExtra("service", "Friend Service"));
        assertStarted(LocationService.class, "Friend Service");
    }

    @Test
    public void listenerConnectedStartsTheThreeServices() {
        LocationService.service = "App Open Service";
        ServiceController<NLService> nl = Robolectric.buildService(NLService.class).create();
        nl.get().onListenerConnected();
        // onListenerConnected starts LocationService with the static mode, then KeepAliveService
        // and MyFirebaseInstanceIDService without a mode.
        assertStarted(LocationService.class, "App Open Service", KeepAliveService.class, null, MyFirebaseInstanceIDService.class, null);
    }
}
