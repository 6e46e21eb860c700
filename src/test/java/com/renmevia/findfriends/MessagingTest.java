/*
 * Feeds push messages straight into the messaging service and checks where each one goes. Service
 * commands start the keep-alive service. Change notices are looked up in the backend and reach
 * MainActivity.changeListener, or the location service when no listener is set. Any other text
 * becomes a notification that opens the matching invite tab. A last test checks that the push
 * token is stored in the preferences and in the fcm table. A recording listener collects the
 * callbacks, and asynchronous results are awaited with TestSupport.waitFor.
 */
package com.renmevia.findfriends;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renmevia.findfriends.interfaces.ChangeListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lambdabackend.LambdaBackend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 12: push messages (MyFirebaseMessagingService, AllListeners) and the push token. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * The list is synchronized because callbacks can add to it while the test polls its size
     * through waitFor.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Records each callback as one line, action first, so tests can compare plain strings; the two
     * callbacks that have empty bodies are never recorded.
     */
    final ChangeListener recorder = new ChangeListener() {
        public void callDevice(JSONObject items, String action) { calls.add(action + " " + items); }
        public void callInvite(String from, String to, String status, String action) { calls.add(action + " " + from + " " + to + " " + status); }
        public void interNetConnectionChanged(boolean hasInternet) { }
        public void callUser(String id, String result, String event) { calls.add(event + " " + id + " " + result); }
        public void phoneNoChanged() { }
    };
    MyFirebaseMessagingService service;
    ShadowApplication app;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Clears the invite-screen flag, since a running invite screen clears notifications
        // instead of posting them.
        App.InviteActivityStopped();
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Takes key/value pairs, so an odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x");
        for (int i = 0; i < data.length; i += 2)
            message.addData(data[i], data[i + 1]);
        service.onMessageReceived(message.build());
    }

    public static void put(String table, String json) {
        LambdaBackend.put(table, JsonParser.parseString(json).getAsJsonObject());
    }

    public static String j(String json) {
        // Normalises lenient fixture JSON to compact quoted form, so it matches the toString
        // output of the JSON the listener receives.
        return JsonParser.parseString(json).toString();
    }

    @Test
    public void serviceCommandStartsKeepAlive() {
        // No listener is set yet, so this command only starts the keep-alive service.
        receive("message", "Friend Service");
        Intent started = app.getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("CallFromFcm", false));
        assertEquals("Friend Service", started.getStringExtra("service"));
        MainActivity.changeListener = recorder;
        // A Delete Device command both starts the service and calls callDevice with null items,
        // which produces the one recorded line "Delete Device null".
        receive("message", "Delete Device");
        assertEquals("Delete Device", app.getNextStartedService().getStringExtra("service"));
        assertEquals(Collections.singletonList("Delete Device null"), calls);
    }

    @Test
    public void noticesReachTheListener() throws Exception {
        put("invites", "{from:'a@x.com',to:'b@x.com',status:Accepted}");
        put("devices", "{userId:u2,serialNo:s2,device:Pixel}");
        put("users", "{userId:u2,name:Bob}");
        MainActivity.changeListener = recorder;
        // Each notice names its row with its own keys: f and t for an invite, userId and serialNo
        // for a device, id for a user.
        receive("message", "Invite MODIFY", "f", "a@x.com", "t", "b@x.com");
        receive("message", "Device INSERT", "userId", "u2", "serialNo", "s2");
        receive("message", "User MODIFY", "id", "u2");
        // The lookups finish in no fixed order, which is why the checks use contains.
        TestSupport.waitFor(() -> calls.size() == 3);
        // Invite and user results arrive wrapped in an Item object, while the device row arrives
        // bare.
        assertTrue(calls.contains("Invite MODIFY a@x.com b@x.com " + j("{Item:{from:'a@x.com',to:'b@x.com',status:Accepted}}")));
        assertTrue(calls.contains("Device INSERT " + j("{userId:u2,serialNo:s2,device:Pixel}")));
        assertTrue(calls.contains("User MODIFY u2 " + j("{Item:{userId:u2,name:Bob}}")));
        MainActivity.changeListener = null;
        // With no listener, the user notice goes to the location service, with the looked-up JSON
        // in its result extra.
        receive("message", "User MODIFY", "id", "u2");
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = app.getNextStartedService()) != null);
        assertEquals(LocationService.class.getName(), started[0].getComponent().getClassName());
        assertEquals(j("{Item:{userId:u2,name:Bob}}"), started[0].getStringExtra("result"));
    }

    @Test
    public void otherTextPostsNotification() throws Exception {
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager manager = shadowOf(notificationManager);
        BaseActivity.getNotification(service); // the background services' notification came first
        // Each case pairs a message text with the boolean extra naming the tab that its
        // notification should open.
        String[][] cases = {{"Bob wants to follow you", "Request"}, {"Ann accepted your friend request", "Followings"}, {"Hello", "Invite"}};
        for (int n = 0; n < cases.length; n++) {
            receive("message", cases[n][0]);
            // Every posted notification adds its id to the list stored under "Notification_Id", so
            // the count grows by one each time.
            assertEquals(n + 1, BaseActivity.getNotificationIds("Notification_Id").size());
        }
        // each notification, the older ones too, opens the tab of its own text
        ArrayList<Integer> ids = BaseActivity.getNotificationIds("Notification_Id");
        for (int n = 0; n < cases.length; n++) {
            Notification notification = manager.getNotification(ids.get(n));
            assertEquals(cases[n][0], notification.extras.getString(Notification.EXTRA_TEXT));
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            // Each intent carries Invite plus only its own tab flag, so older notifications keep
            // their own targets.
            assertTrue(intent.getBooleanExtra("Invite", false) && intent.getBooleanExtra(cases[n][1], false));
            assertEquals(n == 0, intent.hasExtra("Request"));
            assertEquals(n == 1, intent.hasExtra("Followings"));
        }
        // Three notifications are posted, one for each message text.
        assertEquals(3, manager.size());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notificationManager.getNotificationChannel("find_friends").getImportance());
        // While the invite screen runs, an incoming text posts nothing; it cancels the shown
        // notifications and empties the stored id list.
        App.InviteActivityRunning();
        receive("message", "Hi");
        assertEquals(0, manager.size());
        assertTrue(BaseActivity.getNotificationIds("Notification_Id").isEmpty());
        // Resets the flag so that later tests post notifications again.
        App.InviteActivityStopped();
    }

    @Test
    public void tokenGoesToBackend() throws Exception {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create(); // no user: no row (count below)
        // After this sign-in, the next service start finds a user and writes a row under this
        // phone's serial number.
        String uid = TestSupport.signIn("7", "a@x.com", "Ann");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create();
        // Play services is absent, so FirebaseInstanceId has no token; SNS is unreachable (about 1 s)
        TestSupport.waitFor(() -> LambdaBackend.get("fcm", uid, BaseActivity.serialNo) != null);
        assertEquals("a@x.com", LambdaBackend.get("fcm", uid, BaseActivity.serialNo).get("email").getAsString());
        // This registers an explicit token for a second serial number, s1.
        new SNSRegistration().registerWithSNS("tok1", uid, "a@x.com", "s1", service);
        SharedPreferences prefs = service.getSharedPreferences("Find Friends", 0);
        // The token is stored under the key user id, serial number, "-fcm_token".
        assertEquals("tok1", prefs.getString(uid + "-s1-fcm_token", null));
        assertFalse(prefs.contains(uid + "-s1-endpointArn"));
        TestSupport.waitFor(() -> LambdaBackend.get("fcm", uid, "s1") != null);
        JsonObject row = LambdaBackend.get("fcm", uid, "s1");
        assertEquals("tok1", row.get("token").getAsString());
        assertEquals("a@x.com", row.get("email").getAsString());
        // There are exactly two rows, one for this phone and one for s1, which shows that the
        // start without a user wrote nothing.
        assertEquals(2, LambdaBackend.all("fcm").size());
    }
}
