/*
 * Tests MyWearableListenerService by calling onMessageReceived directly with a fake MessageEvent
 * for each path, and reads the service's replies from sent. The replies are recorded by a shadow
 * of Wearable. Each test starts a local FCM server and passes its url through the "fcm.url" system
 * property, and seeds the in-memory backend with MessagingTest.put. The tests cover replies before
 * sign-in, friend lists drawn from the local store and invites, the wear app version with its
 * stored fallback, and restart commands that push FCM messages and reset device flags.
 */
package com.renmevia.findfriends;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.JsonObject;
import com.renmevia.findfriends.database.FriendsDatabase;
import com.renmevia.findfriends.objects.Friends;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import fcmserver.FcmServer;
import lambdabackend.LambdaBackend;

import static org.junit.Assert.*;

/**
 * Job 13: MyWearableListenerService. Wearable has no host here, so a shadow of Wearable hands out a
 * MessageClient that records each reply "node path data" (from any thread).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WearableTest.ShadowWearable.class, instrumentedPackages = "com.google.android.gms.wearable.Wearable")
public class WearableTest {

    /**
     * Synchronized because replies can be added from worker threads while the test thread reads
     * the list; it is cleared in setUp.
     */
    static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    @Implements(Wearable.class)
    public static class ShadowWearable {
        @Implementation
        protected static MessageClient getMessageClient(Context context) {
            // Only the three-argument sendMessage records; the other overrides return null, so a
            // service path that used them would get null back.
            return new MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
                public Task<Integer> sendMessage(String node, String path, byte[] data) {
                    // Each reply is recorded as "node path data", with the data decoded in the
                    // platform's default charset.
                    sent.add(node + " " + path + " " + new String(data));
                    // An already completed task, so any caller that waits on it proceeds at once.
                    return Tasks.forResult(0);
                }
                public Task<Integer> sendMessage(String node, String path, byte[] data, MessageOptions options) { return null; }
                public Task<Void> addListener(OnMessageReceivedListener listener) { return null; }
                public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filter) { return null; }
                public Task<Boolean> removeListener(OnMessageReceivedListener listener) { return null; }
            };
        }
    }

    FcmServer fcm = new FcmServer();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        sent.clear();
        fcm.start();
        // Set after start, because the url is known only once the server is running.
        System.setProperty("fcm.url", fcm.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("fcm.url");
        fcm.stop();
        // The service exists only if a test called ask; its mainActivity then gets
        // setUpdateLocationManager(false).
        if (service != null)
            service.mainActivity.setUpdateLocationManager(false);
    }

    MyWearableListenerService service;

    void ask(String path, String data) {
        // The service is built and created once per test, then reused for every later ask.
        if (service == null)
            service = Robolectric.buildService(MyWearableListenerService.class).create().get();
        // The fake event always has request id 1 and source node "node", and its data is the bytes
        // of the given string.
        service.onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return data.getBytes(); }
            public String getSourceNodeId() { return "node"; }
        });
    }

    @Test
    public void answersWithoutSignIn() {
        ask("/emailAndgoogleUid", "");
        ask("/version", "");
        ask("/wearAppVersion", "");
        ask("/login", "");
        ask("/friends", "");
        // Five asks produce four replies: /friends sends nothing before sign-in,
        // /emailAndgoogleUid answers "-" with nothing stored, and /login answers empty.
        assertEquals(Arrays.asList("node /emailAndgoogleUid -", "node /version 66", "node /wearAppVersion 10020", "node /login "), sent);
        TestSupport.context().getSharedPreferences("Find Friends", 0).edit().putString("email", "a@x.com").putString("google_uid", "7").commit();
        ask("/emailAndgoogleUid", "");
        assertEquals("node /emailAndgoogleUid a@x.com-7", sent.get(4));
    }

    /**
     * Builds a friend row with dbId "<id>-s" and serial number "s".
     */
    static Friends friend(String id, String email) {
        Friends friend = new Friends(id, id, email, null, null, true);
        friend.setDbId(id + "-s");
        friend.setSerialNo("s");
        return friend;
    }

    @Test
    public void answersSignedIn() throws Exception {
        String uid = TestSupport.signIn("7", "a@x.com", "Ann");
        FriendsDatabase friends = new FriendsDatabase(TestSupport.context(), uid);
        // The local store gets three rows, including the user's own; the invites make b viewable
        // (f_view true) and c not (f_view false).
        friends.addFriend(friend("u3", "c@x.com"));
        friends.addFriend(friend(uid, "a@x.com"));
        friends.addFriend(friend("u2", "b@x.com"));
        MessagingTest.put("invites", "{from:'a@x.com',to:'b@x.com',status:Accepted,f_view:true}");
        MessagingTest.put("invites", "{from:'a@x.com',to:'c@x.com',status:Accepted,f_view:false}");
        ask("/login", "");
        ask("/friends", "");
        assertEquals("node /login " + uid, sent.get(0));
        // The /friends reply still contains c, so it is not filtered by f_view.
        assertTrue(sent.get(1).startsWith("node /friends [{") && sent.get(1).contains("c@x.com") && sent.get(1).contains("\"dbId\":\"u2-s\""));
        ask("/getFriends", "");
        // /getFriends is answered asynchronously; its reply starts with the user's own row and
        // keeps b but drops c, whose invite has f_view false.
        TestSupport.waitFor(() -> sent.size() == 3);
        assertTrue(sent.get(2).startsWith("node /getFriends [{\"dbId\":\"" + uid + "-s\""));
        assertTrue(sent.get(2).contains("b@x.com") && !sent.get(2).contains("c@x.com"));
        ask("/wearAppVersion", "");
        // The version comes back asynchronously and is also kept in the "wearAppVersion"
        // preference.
        TestSupport.waitFor(() -> sent.contains("node /wearAppVersion 10021"));
        assertEquals(10021, TestSupport.context().getSharedPreferences("Find Friends", 0).getInt("wearAppVersion", 0));
        LambdaBackend.remove("apps", "Find Friends");
        sent.clear();
        // With the apps record removed, the lookup fails and the reply falls back to the stored
        // 10021.
        ask("/wearAppVersion", ""); // the lookup fails: the stored version after 3 s
        TestSupport.waitFor(() -> sent.size() == 1);
        assertEquals("node /wearAppVersion 10021", sent.get(0));
    }

    @Test
    public void friendsReplyCarriesTheLoadedTokens() throws Exception {
        TestSupport.signIn("7", "a@x.com", "Ann");
        MessagingTest.put("users", "{userId:u2,email:'b@x.com',name:Bob}");
        MessagingTest.put("invites", "{from:'a@x.com',to:'b@x.com',status:Accepted,f_view:true}");
        MessagingTest.put("devices", "{userId:u2,serialNo:s2,device:Pixel}");
        MessagingTest.put("fcm", "{userId:u2,serialNo:s2,token:tokB}");
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> MainActivity.friendsDatabase.getAllFriendsWithoutIcon().size() == 1);
        ask("/friends", "");
        // The token comes from the fcm table entry for u2/s2, which the main screen loaded along
        // with the friend.
        assertTrue(sent.get(0).contains("\"dbId\":\"u2-s2\"") && sent.get(0).contains("\"fcmToken\":\"tokB\""));
    }

    @Test
    public void restartPathsSendServiceCommands() throws Exception {
        TestSupport.signIn("7", "a@x.com", "Ann");
        MessagingTest.put("devices", "{userId:u2,serialNo:s2,appOpen:false,otherSaw:true}");
        MessagingTest.put("devices", "{userId:u3,serialNo:s3,appOpen:true,otherSaw:true}");
        // The data is a list string of user id, serial number and token; the reply is sent at
        // once, while the FCM push and the device flag update (appOpen true, otherSaw false)
        // follow asynchronously.
        ask("/restartServiceAppOpen", "['u2','s2','tokB']");
        assertEquals("node /restartServiceAppOpen App Open Service Send", sent.get(0));
        JsonObject request = fcm.awaitReceived(1, 10000).get(0);
        assertEquals(MessagingTest.j("{key:YOUR_FCM_SERVER_KEY,body:{registration_ids:[tokB],data:{message:'App Open Service'}}}"), request.toString());
        TestSupport.waitFor(() -> LambdaBackend.get("devices", "u2", "s2").toString().contains("\"appOpen\":true,\"otherSaw\":false"));
        // Each array element is one such list string; both tokens go into a single FCM request,
        // and both devices end with appOpen and otherSaw false.
        ask("/restartServicesUser", "[\"['u2','s2','tokB']\", \"['u3','s3','tokC']\"]");
        assertEquals("node /restartServicesUser User Services Send", sent.get(1));
        request = fcm.awaitReceived(2, 10000).get(1);
        assertEquals(MessagingTest.j("{registration_ids:[tokB,tokC],data:{message:'User Service'}}"), request.get("body").toString());
        // Replacing ", " with "," makes the backend's listing comparable with the compact form
        // from MessagingTest.j.
        TestSupport.waitFor(() -> LambdaBackend.all("devices").toString().replace(", ", ",").equals(MessagingTest.j(
                "[{userId:u2,serialNo:s2,appOpen:false,otherSaw:false},{userId:u3,serialNo:s3,appOpen:false,otherSaw:false}]")));
    }
}
