/*
 * Exercises the main screen end to end against the local backend and the geocoder shadow. setUp
 * signs a user in and seeds the records: a friend, one device for each of them, an accepted invite
 * with view sharing on, and a stale stored copy of the friend's device. The tests then check four
 * areas: the list order and distances, the selection and place lookup, location permission
 * handling, the FCM mode commands sent to shown devices, and how change notices update the list,
 * the stores and the sign-in state. Shared static state on MainActivity and BaseActivity carries
 * results between calls, so each test runs after TestSupport.reset().
 */
package com.renmevia.findfriends;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renmevia.findfriends.database.FriendsDatabase;
import com.renmevia.findfriends.invites.InviteActivity;
import com.renmevia.findfriends.objects.Friends;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import fcmserver.FcmServer;
import lambdabackend.LambdaBackend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PlaceGeocoder.class)
public class MainActivityTest {

    /**
     * The user id that signIn returns; it keys this user's DEVICES, FAVOURITES and preference
     * rows.
     */
    String me;

    @Before
    public void setUp() {
        TestSupport.reset();
        Address mitte = new Address(Locale.US);
        mitte.setSubLocality("Mitte");
        // Every geocoder lookup answers with this single address, so a place looked up for any
        // coordinates comes out as its sub-locality.
        TestSupport.PlaceGeocoder.addresses = Collections.singletonList(mitte);
        me = TestSupport.signIn("a1", "ann@example.com", "Ann");
        // The friend user; together with the accepted invite below, which has view sharing on, it
        // makes the friend's devices visible to the signed-in user.
        put(LambdaBackend.USERS, "{userId:'uid-b1',name:'Bob',email:'bob@example.com'}");
        // The user's own device already has a place name, so selecting it needs no lookup; its
        // longitude is offset so that its distance to a fix is non-zero.
        put(LambdaBackend.DEVICES, "{userId:'" + me + "',serialNo:'" + BaseActivity.serialNo + "',device:'Pixel',lat:'52.0',lng:'13.0005',location:'Home'}");
        // The friend's device deliberately has no location field, which forces a lookup when it is
        // selected.
        put(LambdaBackend.DEVICES, "{userId:'uid-b1',serialNo:'B1',device:'Moto',lat:'52.01',lng:'13.0'}");
        put(LambdaBackend.INVITES, "{from:'ann@example.com',to:'bob@example.com',senderId:'" + me
                + "',receiverId:'uid-b1',senderName:'Ann',receiverName:'Bob',status:'Accepted',f_view:true}");
        // Bob's device is already stored (under an old name) and comes before the user's own.
        Friends stored = new Friends("uid-b1", "Bobby", "bob@example.com", null, null, true);
        // The database id has the form userId-serialNo, the same key the FAVOURITES rows use.
        stored.setDbId("uid-b1-B1");
        stored.setSerialNo("B1");
        new FriendsDatabase(TestSupport.context(), me).addFriend(stored);
    }

    static void put(String table, String json) {
        // The JSON parser is lenient, so fixtures may use single quotes and unquoted keys.
        LambdaBackend.put(table, JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Joins the names in list order with a trailing separator. "Ann;Bob;" therefore means the own
     * device comes first, even though the stored friend row was added earlier.
     */
    static String names(MainActivity main) {
        StringBuilder names = new StringBuilder();
        for (Friends friend : main.friends)
            names.append(friend.getName()).append(";");
        return names.toString();
    }

    /**
     * The RecyclerView has no child views until it is measured and laid out, so tests call this
     * before clicking rows. They call it again after a change so that the rows rebind to the new
     * selection.
     */
    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void mainScreenShowsSelectsAndOpensScreens() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        TestSupport.waitFor(() -> names(main).equals("Ann;Bob;"));
        // Bob's device gets a favourite that shows it; while the screen is open his user_time is kept fresh.
        TestSupport.waitFor(() -> LambdaBackend.get(LambdaBackend.FAVOURITES, me, "uid-b1-B1") != null
                && LambdaBackend.get(LambdaBackend.DEVICES, "uid-b1", "B1").has("user_time"));
        // The favourite created for the friend's device has view switched on.
        assertTrue(LambdaBackend.get(LambdaBackend.FAVOURITES, me, "uid-b1-B1").get("view").getAsBoolean());

        Location fix = new Location("gps");
        fix.setLatitude(52.0);
        fix.setLongitude(13.0);
        // The fix is at 52.0, 13.0. The own device is 0.0005° of longitude away, about 0.0005 ×
        // 111 320 m × cos 52° ≈ 34 m. The friend's device is 0.01° of latitude away, about 1 113
        // m, shown as "1.1 km".
        main.onReceiveLocation(fix);
        assertEquals("34 m", main.friends.get(0).getDistance());
        assertEquals("1.1 km", main.friends.get(1).getDistance());

        RecyclerView list = main.findViewById(R.id.friendListView);
        layout(list);
        // Clicking the second row selects the friend's device at list index 1.
        list.getChildAt(1).performClick();
        assertEquals(1, MainActivity.currentIndex);
        final android.widget.TextView place = main.findViewById(R.id.main_location);
        // Bob's place name is missing: looked up, shown and stored.
        TestSupport.waitFor(() -> place.getText().toString().equals("Bob: Mitte")
                && LambdaBackend.get(LambdaBackend.DEVICES, "uid-b1", "B1").has("location"));
        // The sub-locality from the geocoder shadow is what gets written back to the friend's
        // device row.
        assertEquals("Mitte", LambdaBackend.get(LambdaBackend.DEVICES, "uid-b1", "B1").get("location").getAsString());
        layout(list);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.iconImageSelected).getVisibility());
        // Only the selected row shows the selection icon.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iconImageSelected).getVisibility());
        assertEquals("1.1 km", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.item_distance)).getText().toString());
        list.getChildAt(0).performClick();
        // The own device already has a stored place, so the label changes at once without a wait.
        assertEquals("Ann: Home", place.getText().toString());

        shadowOf(main).clickMenuItem(R.id.action_invite);
        assertEquals(InviteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A new intent carrying Invite and Request is forwarded to the invite screen. Note that
        // the forwarded flag is named "invite" in lower case, while the incoming one is "Invite".
        controller.newIntent(new Intent().putExtra("Invite", true).putExtra("Request", true));
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
        assertTrue(invite.getBooleanExtra("invite", false));
        assertTrue(invite.getBooleanExtra("Request", false));
    }

    @Test
    public void locationPermissionAskedAndGrantStartsProvider() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> names(main).equals("Ann;Bob;"));
        // The location permission is requested with request code 1, and the grant below is
        // reported with that same code.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.0);
        fix.setLongitude(13.0);
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Without the permission, a simulated fix never reaches the activity, so the friend's
        // distance stays null even after the main looper runs its queued work.
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.friends.get(1).getDistance());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant has to be applied to the application and then reported through the callback;
        // only after both does the next fix give the 1.1 km distance.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.1 km", main.friends.get(1).getDistance());
    }

    /** The service commands that the FCM endpoint got, each "command [tokens]", in order. */
    static List<String> commands(FcmServer fcm) {
        List<String> commands = new ArrayList<>();
        for (JsonObject request : fcm.received()) {
            String message = request.getAsJsonObject("body").getAsJsonObject("data").get("message").getAsString();
            if (message.endsWith(" Service"))
                commands.add(message + " " + request.getAsJsonObject("body").get("registration_ids"));
        }
        return commands;
    }

    /**
     * Returns the raw JSON values, so a missing field prints as "null" and can be told apart from
     * false.
     */
    static String modes(String serialNo) {
        JsonObject device = LambdaBackend.get(LambdaBackend.DEVICES, "uid-b1", serialNo);
        return device.get("appOpen") + "/" + device.get("otherSaw");
    }

    @Test
    public void shownDevicesRunInTheirModes() throws Exception {
        FcmServer fcm = new FcmServer();
        fcm.start();
        // The app reads this property to find the FCM endpoint. It is cleared and the server
        // stopped in the finally block, so later tests never reach a stopped server.
        System.setProperty("fcm.url", fcm.url());
        try {
            // The second device needs no invite change of its own, because the accepted invite
            // covers every device of the friend.
            put(LambdaBackend.DEVICES, "{userId:'uid-b1',serialNo:'B2',device:'Tab'}");
            put(LambdaBackend.FCM, "{userId:'uid-b1',serialNo:'B1',token:'tok-b1'}");
            put(LambdaBackend.FCM, "{userId:'uid-b1',serialNo:'B2',token:'tok-b2'}");
            put(LambdaBackend.FCM, "{userId:'" + me + "',serialNo:'" + BaseActivity.serialNo + "',token:'tok-me'}");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            final MainActivity main = controller.get();
            // open: the friend's devices, not this phone, once their tokens are loaded
            TestSupport.waitFor(() -> commands(fcm).size() == 1 && modes("B2").equals("true/false"));
            // The own token is not in the list, because only the friend's devices are told that
            // the app is open.
            assertEquals("App Open Service [\"tok-b1\",\"tok-b2\"]", commands(fcm).get(0));
            assertEquals("true/false", modes("B1"));
            // The list runs own device, B1, B2, so index 2 is the new tablet and now carries its
            // token.
            assertEquals("tok-b2", main.friends.get(2).getFcmToken());

            RecyclerView list = main.findViewById(R.id.friendListView);
            layout(list);
            // Selecting B1 sends it a Friend command and flips its modes to false/true; B2 keeps
            // the app-open mode.
            list.getChildAt(1).performClick();
            TestSupport.waitFor(() -> commands(fcm).size() == 2 && modes("B1").equals("false/true"));
            assertEquals("Friend Service [\"tok-b1\"]", commands(fcm).get(1));
            // Moving the selection to B2 sends two commands at once: App Open back to B1 and
            // Friend to B2. Their order is not fixed, hence containsAll.
            list.getChildAt(2).performClick();
            TestSupport.waitFor(() -> commands(fcm).size() == 4 && modes("B1").equals("true/false") && modes("B2").equals("false/true"));
            assertTrue(commands(fcm).containsAll(Arrays.asList("App Open Service [\"tok-b1\"]", "Friend Service [\"tok-b2\"]")));

            // Pausing the screen sends one User command to both friend devices and clears both
            // modes.
            controller.pause();
            TestSupport.waitFor(() -> commands(fcm).size() == 5 && modes("B1").equals("false/false") && modes("B2").equals("false/false"));
            assertEquals("User Service [\"tok-b1\",\"tok-b2\"]", commands(fcm).get(4));
        } finally {
            System.clearProperty("fcm.url");
            fcm.stop();
        }
    }

    @Test
    public void changeNoticesUpdateStoresAndList() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> names(main).equals("Ann;Bob;"));

        // A new device of Bob, and one of a user who does not share with Ann.
        put(LambdaBackend.DEVICES, "{userId:'uid-b1',serialNo:'B2',device:'Tab'}");
        // The user uid-c1 has no invite with the signed-in user, so this notice must leave the
        // list unchanged; the wait below expects only the friend's B2 to be added.
        MainActivity.changeListener.callDevice(new JSONObject("{userId:'uid-c1',serialNo:'C1',device:'Nokia'}"), "Device INSERT");
        // Reads the row from the backend and passes it to the change listener under the given
        // action.
        AllListeners.getDevice("uid-b1", "B2", "Device INSERT", BaseActivity.lambdaInterface);
        TestSupport.waitFor(() -> names(main).equals("Ann;Bob;Bob;"));
        // A device row marked unavailable removes that device from the list again.
        put(LambdaBackend.DEVICES, "{userId:'uid-b1',serialNo:'B2',device:'Tab',deviceAvailable:false}");
        AllListeners.getDevice("uid-b1", "B2", "Device MODIFY", BaseActivity.lambdaInterface);
        TestSupport.waitFor(() -> names(main).equals("Ann;Bob;"));

        // Bob renamed, with a number.
        put(LambdaBackend.USERS, "{userId:'uid-b1',name:'Robert',email:'bob@example.com',phoneNo:'4915112345678'}");
        AllListeners.getUserByUserId("uid-b1", "User MODIFY", BaseActivity.lambdaInterface);
        TestSupport.waitFor(() -> names(main).equals("Ann;Robert;"));
        // The renamed friend's stored row takes the new phone number as well.
        assertEquals("4915112345678", MainActivity.friendsDatabase.getAllFriends().get(0).getPhoneNo());

        // Bob stops sharing: the invite changes, his devices and their favourites go.
        put(LambdaBackend.INVITES, "{from:'ann@example.com',to:'bob@example.com',receiverId:'uid-b1',status:'Accepted',f_view:false}");
        // With view sharing off, the friend's devices leave the list and every favourite row is
        // deleted.
        AllListeners.getInvite("ann@example.com", "bob@example.com", "Invite MODIFY", BaseActivity.lambdaInterface);
        TestSupport.waitFor(() -> names(main).equals("Ann;") && LambdaBackend.all(LambdaBackend.FAVOURITES).isEmpty());
        assertFalse(MainActivity.Invites.get(0).isF_view());
        assertFalse(MainActivity.invitesDatabase.getAllInvites().get(0).isF_view());
        assertTrue(MainActivity.currentInvites.isEmpty());

        // The country code is read from the preference keyed by user id plus "-countryCode"
        // whenever the phone-number notice fires.
        main.getSharedPreferences("Find Friends", 0).edit().putString(me + "-countryCode", "DE").commit();
        MainActivity.changeListener.phoneNoChanged();
        assertEquals("DE", BaseActivity.countryCode);

        // With no active network, the connectivity broadcast sets the shared flag to false.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor(() -> !BaseActivity.networkConnected);

        // The device was deleted: signed out, and the next start opens the sign-in screen.
        AllListeners.getDevice(me, BaseActivity.serialNo, "Delete Device", BaseActivity.lambdaInterface);
        TestSupport.waitFor(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // With the sign-in gone, a fresh start finishes immediately and opens the sign-in screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // The user's own number was removed: signed out.
        me = TestSupport.signIn("a1", "ann@example.com", "Ann");
        final MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The rewritten own row has no phoneNo, so the user notice that follows signs the user
        // out.
        put(LambdaBackend.USERS, "{userId:'" + me + "',name:'Ann',email:'ann@example.com'}");
        AllListeners.getUserByUserId(me, "User MODIFY", BaseActivity.lambdaInterface);
        TestSupport.waitFor(third::isFinishing);
        assertNull(com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }
}
