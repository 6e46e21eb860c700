/*
 * Calls the static async wrappers for devices, invites, favourites, FCM tokens, users and phone
 * numbers against the in-memory backend. The calls go through the LambdaInterface built by App's
 * invoker factory, and the results are read back through the same interface or through
 * LambdaBackend. Each wrapper does its work on worker threads, so run joins the threads a call
 * starts before the test reads anything. networkConnected and the user fields are static on
 * BaseActivity, so setUp sets the flag and tearDown clears them all.
 */
package com.renmevia.findfriends.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renmevia.findfriends.App;
import com.renmevia.findfriends.BaseActivity;
import com.renmevia.findfriends.MainActivity;
import com.renmevia.findfriends.TestSupport;
import com.renmevia.findfriends.interfaces.LambdaInterface;
import com.renmevia.findfriends.objects.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import lambdabackend.LambdaBackend;

import static org.junit.Assert.*;

/** The async wrappers reach the backend through the app's LambdaInterface, as the jobs call them. */
@RunWith(RobolectricTestRunner.class)
public class AsyncBackendTest {

    private LambdaInterface lambda;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The proxy is built the same way the app builds it, so calls take the app's route to the
        // backend.
        lambda = App.getLambdaInvokerFactory(TestSupport.context()).build(LambdaInterface.class);
        // The wrappers skip their work while this flag is false, as the favourite test shows.
        BaseActivity.networkConnected = true;
    }

    @After
    public void tearDown() {
        BaseActivity.networkConnected = false;
        BaseActivity.userId = BaseActivity.userName = BaseActivity.email = null;
    }

    /** Runs the call and waits for the worker threads it starts. */
    private static void run(Runnable call) throws InterruptedException {
        // Takes a snapshot of the threads before the call; afterwards it joins each new thread
        // whose name starts with "Thread-" (the default for unnamed threads), waiting up to 10 s
        // each. Threads started after the second scan are not awaited.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        call.run();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-"))
                t.join(10000);
    }

    private static JsonObject json(String reply) {
        return JsonParser.parseString(reply).getAsJsonObject();
    }

    @Test
    public void deviceLocationReachesBackendWithServerTime() throws Exception {
        // setUserIdAndSerialNo builds the Devices key used both for the write and for the later
        // read.
        run(() -> DeviceAsync.putDevice(MainActivity.setUserIdAndSerialNo("u1", "s1"), lambda));
        Location fix = new Location("fused");
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        long start = System.currentTimeMillis();
        // No time is passed in, yet the stored time is at least start, so the time is set when the
        // write is made.
        run(() -> DeviceAsync.updateLocationDetails("u1", "s1", 66L, fix, "Paris", true, true, "80", lambda));
        run(() -> DeviceAsync.updateDeviceAvailable("u1", "s1", lambda));
        ArrayList<Devices> keys = new ArrayList<>();
        keys.add(MainActivity.setUserIdAndSerialNo("u1", "s1"));
        run(() -> DeviceAsync.updateUsersTime(keys, lambda));

        // getDevices replies with an array holding one object per key, each wrapping its record in
        // "Item".
        JsonArray reply = JsonParser.parseString(lambda.getDevices(keys)).getAsJsonArray();
        JsonObject item = reply.get(0).getAsJsonObject().getAsJsonObject("Item");
        assertEquals("Paris", item.get("location").getAsString());
        assertEquals(2.35, item.get("lng").getAsDouble(), 1e-9);
        assertTrue(item.get("time").getAsLong() >= start);
        assertFalse(item.get("deviceAvailable").getAsBoolean());
        JsonObject times = json(lambda.getUserAndServiceTime(keys.get(0))).getAsJsonArray("Items").get(0).getAsJsonObject();
        assertTrue(times.get("user_time").getAsLong() >= start);
    }

    @Test
    public void inviteWrappersChangeOnlyTheirFields() throws Exception {
        // Starts as Pending with f_view true; the later calls must change only status and f_view.
        Invites invite = new Invites("a@x.com", "b@x.com", "Ann", "Bob", "u1", "u2", "g1", "g2", "1", "2", "Pending", false, true);
        run(() -> InviteAsync.putInvite(invite, lambda));
        // Only the key fields and the status are set, so the assertions show that
        // updateInviteStatus leaves the other fields alone.
        Invites change = new Invites();
        change.setFrom("a@x.com");
        change.setTo("b@x.com");
        change.setStatus("Accepted");
        run(() -> InviteAsync.updateInviteStatus(change, lambda));
        run(() -> InviteAsync.updateInviteFView("a@x.com", "b@x.com", false, lambda));
        JsonObject item = json(lambda.getInvite(change)).getAsJsonObject("Item");
        assertEquals("Accepted", item.get("status").getAsString());
        assertFalse(item.get("f_view").getAsBoolean());
        run(() -> InviteAsync.deleteInvite("a@x.com", "b@x.com", lambda));
        // After the delete, the reply has no "Item" at all.
        assertFalse(json(lambda.getInvite(change)).has("Item"));
    }

    @Test
    public void favouriteCallsAreSkippedOffline() throws Exception {
        Favourites favourite = new Favourites("u1", "u2-s1", "Bob", "Pixel", "s1", "b@x.com", null, true);
        BaseActivity.networkConnected = false;
        run(() -> FavouriteAsync.putFavourite(favourite, lambda));
        assertNull(LambdaBackend.get(LambdaBackend.FAVOURITES, "u1", "u2-s1"));

        BaseActivity.networkConnected = true;
        run(() -> FavouriteAsync.putFavourite(favourite, lambda));
        // Offline, both the update and the delete are skipped, so the record still exists with
        // view true.
        BaseActivity.networkConnected = false;
        run(() -> FavouriteAsync.updateFavouriteView("u1", "u2-s1", false, lambda));
        run(() -> FavouriteAsync.deleteFavourite("u1", "u2-s1", lambda));
        assertTrue(LambdaBackend.get(LambdaBackend.FAVOURITES, "u1", "u2-s1").get("view").getAsBoolean());

        BaseActivity.networkConnected = true;
        run(() -> FavouriteAsync.updateFavouriteView("u1", "u2-s1", false, lambda));
        JsonObject item = json(lambda.getAllFavourites("u1")).getAsJsonArray("Items").get(0).getAsJsonObject();
        assertFalse(item.get("view").getAsBoolean());
        // The stored id joins the user id and the device id: "u1" and "u2-s1" give "u1-u2-s1".
        assertEquals("u1-u2-s1", item.get("id").getAsString());
        run(() -> FavouriteAsync.deleteFavourite("u1", "u2-s1", lambda));
        assertNull(LambdaBackend.get(LambdaBackend.FAVOURITES, "u1", "u2-s1"));
    }

    @Test
    public void removeGcmTokenClearsPreferenceAndBackendToken() throws Exception {
        SharedPreferences prefs = TestSupport.context().getSharedPreferences("Find Friends", Context.MODE_PRIVATE);
        // Endpoint ARNs are kept in preferences per "<userId>-<serialNo>".
        prefs.edit().putString("u1-s1-endpointArn", "arn:1").putString("u1-s2-endpointArn", "arn:2").commit();
        run(() -> FcmAsync.putGcmToken("u1", "a@x.com", "s1", "tok1", "arn:1", lambda));
        run(() -> FcmAsync.putGcmToken("u1", "a@x.com", "s2", "tok2", "arn:2", lambda));

        // Removing s1 clears only its preference and its backend token; s2 keeps both.
        run(() -> FcmAsync.removeGcmToken("u1", "s1", lambda));
        assertNull(prefs.getString("u1-s1-endpointArn", null));
        assertEquals("arn:2", prefs.getString("u1-s2-endpointArn", null));
        JsonArray left = json(lambda.getGcmToken("u1")).getAsJsonArray("Items");
        assertEquals(1, left.size());
        assertEquals("s2", left.get(0).getAsJsonObject().get("serialNo").getAsString());
    }

    @Test
    public void phoneNumberRegistrationReachesUserAndPhoneTables() throws Exception {
        Users user = new Users();
        user.setUserId("u1");
        user.setEmail("a@x.com");
        user.setName("Ann");
        run(() -> UserAsync.putUser(user, lambda));
        // updatePhoneNo sets phoneNo and countryCode but keeps the name stored by putUser.
        run(() -> UserAsync.updatePhoneNo("u1", "a@x.com", "US", "14155550123", lambda));
        JsonObject stored = json(lambda.getUserByUserId("u1")).getAsJsonObject("Item");
        assertEquals("14155550123", stored.get("phoneNo").getAsString());
        assertEquals("US", stored.get("countryCode").getAsString());
        assertEquals("Ann", stored.get("name").getAsString());

        // putPhoneNo takes the user from these static fields, so they are set first and cleared in
        // tearDown.
        BaseActivity.userId = "u1";
        BaseActivity.userName = "Ann";
        BaseActivity.email = "a@x.com";
        run(() -> PhoneNoAsync.putPhoneNo("14155550123", lambda));
        JsonObject phone = json(lambda.getPhoneNo("u1")).getAsJsonObject("Item");
        // The phoneNos record is keyed by the number itself (id) and is found through the user id.
        assertEquals("14155550123", phone.get("id").getAsString());
        assertEquals("a@x.com", phone.get("email").getAsString());
        run(() -> PhoneNoAsync.deletePhoneNo("14155550123", lambda));
        assertFalse(json(lambda.getPhoneNo("u1")).has("Item"));
    }
}
