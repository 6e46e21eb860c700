package com.renmevia.findfriends.invites;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.renmevia.findfriends.BaseActivity;
import com.renmevia.findfriends.LoginActivity;
import com.renmevia.findfriends.MainActivity;
import com.renmevia.findfriends.MyFirebaseMessagingService;
import com.renmevia.findfriends.SettingsActivity;
import com.renmevia.findfriends.TestSupport;
import com.renmevia.findfriends.objects.Invite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import fcmserver.FcmServer;
import lambdabackend.LambdaBackend;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static com.renmevia.findfriends.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: the invite screen's four tabs, opened as the app opens them (main screen first). */
@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
    FcmServer fcm = new FcmServer();
    String me;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        fcm.start();
        System.setProperty("fcm.url", fcm.url());
        me = TestSupport.signIn("me", "me@x.com", "me");
        TestSupport.context().getSharedPreferences("Find Friends", 0).edit()
                .putString(me + "-countryCode", "US").putString(me + "-phoneNo", "16502530000").commit();
        put("users", "{userId:'uid-bob',email:'bob@x.com',name:'bob',google_uid:'bob'}");
        put("fcm", "{userId:'uid-bob',serialNo:'b1',token:'tok-bob'}");
    }

    @After
    public void tearDown() {
        fcm.stop();
        System.clearProperty("fcm.url");
    }

    public static void put(String table, String json) {
        LambdaBackend.put(table, JsonParser.parseString(json).getAsJsonObject());
    }

    static JsonObject invite(String from, String to) {
        return LambdaBackend.get("invites", from + "@x.com", to + "@x.com");
    }

    /** An invite between users named like their ids and emails. */
    static void invite(String from, String to, String status, boolean fView) {
        put("invites", String.format("{from:'%1$s@x.com',to:'%2$s@x.com',senderName:'%1$s',receiverName:'%2$s',"
                + "senderId:'uid-%1$s',receiverId:'uid-%2$s',status:'%3$s',f_view:%4$s,view:true}", from, to, status, fView));
    }

    /** The main screen, once it has loaded the invites, then the invite screen. */
    static ActivityController<InviteActivity> open(int invites) throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MainActivity.Invites.size() == invites);
        return Robolectric.buildActivity(InviteActivity.class).setup();
    }

    /** The positive button of the dialog shown last. */
    static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public static <T extends RecyclerView.ViewHolder> T row(RecyclerView list, int position) {
        list.measure(makeMeasureSpec(1000, EXACTLY), makeMeasureSpec(2000, EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return (T) list.findViewHolderForAdapterPosition(position);
    }

    /** Long press on a row, then "yes" in the dialog it opens. */
    static void removeRow(RecyclerView list, int position) {
        View view = row(list, position).itemView;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, view.getTop() + 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        clickYes();
    }

    /** A row with a number, then one with neither name nor number, both bound to one holder. */
    static <H extends RecyclerView.ViewHolder> H boundTwice(RecyclerView.Adapter<H> adapter, RecyclerView parent) {
        H holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        return holder;
    }

    static ArrayList<Invite> numberedThenBare(String category) {
        Invite numbered = new Invite();
        numbered.setName("bob");
        numbered.setEmail("bob@x.com");
        numbered.setReceiverNo("16502530000");
        numbered.setSenderNo("16502530000");
        numbered.setCategory(category);
        Invite bare = new Invite();
        bare.setEmail("eve@x.com");
        bare.setCategory(category);
        return new ArrayList<>(Arrays.asList(numbered, bare));
    }

    /** Waits for the FCM request with this message to this token, and returns its data. */
    static JsonObject fcmData(FcmServer fcm, String token, String message) throws Exception {
        JsonObject[] data = new JsonObject[1];
        waitFor(() -> {
            for (JsonObject request : fcm.received()) {
                JsonObject body = request.getAsJsonObject("body");
                if (body.getAsJsonArray("registration_ids").contains(new JsonPrimitive(token))
                        && body.getAsJsonObject("data").get("message").getAsString().equals(message))
                    data[0] = body.getAsJsonObject("data");
            }
            return data[0] != null;
        });
        return data[0];
    }

    @Test
    public void contactsFollowAndSmsInvite() throws Exception {
        put("phoneNos", "{id:'14155550123',userId:'uid-bob',email:'bob@x.com',name:'bob'}");
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
            public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(new Object[]{"1", "Ann", "(415) 555-0199"});
                cursor.addRow(new Object[]{"2", "Bobby", "+1 415-555-0123"});
                return cursor;
            }
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues v) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        ActivityController<InviteActivity> controller = open(0);
        InviteActivity activity = controller.get();
        assertEquals(View.VISIBLE, InviteContacts.message.getVisibility());
        assertEquals(View.VISIBLE, InviteContacts.giveAccess.getVisibility());

        // "give access" leads to the app's system settings; access granted there loads the contacts on return
        InviteContacts.giveAccess.performClick();
        clickYes();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.renmevia.findfriends", settings.getDataString());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        controller.pause().resume();
        assertEquals(View.GONE, InviteContacts.giveAccess.getVisibility());
        Callable<Boolean> checked = () -> InviteContacts.adapter.getItemCount() == 3
                && InviteContacts.adapter.modelsArrayList.get(1).getEmail() != null;
        waitFor(checked);

        // the contact with an account (sorted first) offers follow
        InviteContactsListAdapter.ViewHolder bob = row(InviteContacts.contactsView, 1);
        assertEquals(View.INVISIBLE, bob.invite.getVisibility());
        bob.follow.performClick();
        assertEquals("Request sent to bob", ShadowToast.getTextOfLatestToast());
        waitFor(() -> invite("me", "bob") != null);
        assertEquals("Pending", invite("me", "bob").get("status").getAsString());
        assertEquals("uid-bob", invite("me", "bob").get("receiverId").getAsString());
        assertEquals(1, MainActivity.Invites.size());
        assertEquals("bob@x.com", MainActivity.invitesDatabase.getAllInvites().get(0).getTo());
        fcmData(fcm, "tok-bob", "me (me@x.com) wants to follow you");

        // the one without an account offers an SMS invite (in the list read again after the follow)
        waitFor(checked);
        InviteContactsListAdapter.ViewHolder ann = row(InviteContacts.contactsView, 2);
        assertEquals(View.INVISIBLE, ann.follow.getVisibility());
        ann.invite.performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:14155550199", sms.getDataString());
    }

    @Test
    public void followingRemovedByLongPress() throws Exception {
        invite("me", "bob", "Accepted", true);
        ActivityController<InviteActivity> screen = open(1);
        assertEquals(1, InviteFollowings.adapter.getItemCount());
        screen.recreate(); // turned: the tabs come back through their empty constructors
        assertEquals(1, InviteFollowings.followingsView.getAdapter().getItemCount());
        InviteFollowingsListAdapter.ViewHolder recycled = boundTwice(new InviteFollowingsListAdapter(InviteActivity.inviteActivity,
                numberedThenBare("Followings")), InviteFollowings.followingsView);
        assertEquals("eve@x.com", recycled.nameView.getText().toString());
        assertEquals("", recycled.emailView.getText().toString());
        removeRow(InviteFollowings.followingsView, 0);
        waitFor(() -> invite("me", "bob") == null && InviteFollowings.adapter.getItemCount() == 0);
        assertTrue(MainActivity.Invites.isEmpty());
    }

    @Test
    public void followersSwitchesAndRemove() throws Exception {
        invite("bob", "me", "Accepted", false);
        invite("carol", "me", "Accepted", false);
        open(2).recreate();
        RecyclerView list = InviteFollowers.followersView;
        InviteFollowersListAdapter.ViewHolder bob = row(list, 1);
        assertFalse(bob.switchButton.isChecked());
        bob.switchButton.performClick();
        waitFor(() -> invite("bob", "me").get("f_view").getAsBoolean());
        assertFalse(invite("carol", "me").get("f_view").getAsBoolean());

        // header switch on: every follower
        InviteFollowersListAdapter.ViewHolder header = row(list, 0);
        assertEquals("Turn on Location Sharing", header.headerView.getText().toString());
        header.switchButton.performClick();
        waitFor(() -> invite("carol", "me").get("f_view").getAsBoolean());

        // bob off again; header off, then "No": nothing is sent, so bob stays off
        bob.switchButton.performClick();
        waitFor(() -> !invite("bob", "me").get("f_view").getAsBoolean());
        header.switchButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertFalse(invite("bob", "me").get("f_view").getAsBoolean());
        assertEquals("", boundTwice(new InviteFollowersListAdapter(InviteActivity.inviteActivity, numberedThenBare("Followers")), list)
                .emailView.getText().toString());

        removeRow(list, 2);
        waitFor(() -> invite("carol", "me") == null && InviteFollowers.adapter.getItemCount() == 2);
        assertNotNull(invite("bob", "me"));
        assertEquals(1, MainActivity.Invites.size());
    }

    @Test
    public void requestsAcceptRejectRemove() throws Exception {
        invite("bob", "me", "Pending", true);
        invite("carol", "me", "Pending", true);
        JsonObject unseen = invite("carol", "me");
        unseen.addProperty("view", false);
        LambdaBackend.put("invites", unseen);
        invite("me", "dave", "Pending", true);
        put("users", "{userId:'" + me + "',email:'me@x.com',name:'me'}");
        put("fcm", "{userId:'" + me + "',serialNo:'m1',token:'tok-me'}");
        open(3).recreate();
        // opening the screen marks the unseen received request as seen
        waitFor(() -> invite("carol", "me").get("view").getAsBoolean());
        RecyclerView list = InviteRequests.requestsView;
        // Received Request, bob, carol, Sent Request, dave
        assertEquals(5, InviteRequests.adapter.getItemCount());
        InviteRequestsListAdapter.ViewHolder dave = row(list, 4);
        assertEquals(View.GONE, dave.accept.getVisibility());
        assertEquals("", boundTwice(new InviteRequestsListAdapter(InviteActivity.inviteActivity, numberedThenBare("Sent Request")), list)
                .emailView.getText().toString());

        InviteRequestsListAdapter.ViewHolder bob = row(list, 1);
        bob.accept.performClick();
        waitFor(() -> invite("bob", "me").get("status").getAsString().equals("Accepted"));
        fcmData(fcm, "tok-bob", "me (me@x.com) accepted your friend request");
        for (JsonObject request : fcm.received()) // the accept notice carries the one server key the others do
            assertEquals("YOUR_FCM_SERVER_KEY", request.get("key").getAsString());
        // the backend's notice of the change (not the earlier one for carol's request seen), handed over as Google Play services would
        JsonObject[] accepted = new JsonObject[1];
        waitFor(() -> "bob@x.com".equals((accepted[0] = fcmData(fcm, "tok-me", "Invite MODIFY")).get("f").getAsString()));
        RemoteMessage.Builder notice = new RemoteMessage.Builder("backend");
        for (Map.Entry<String, JsonElement> e : accepted[0].entrySet())
            notice.addData(e.getKey(), e.getValue().getAsString());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(notice.build());
        // Received Request, carol, Sent Request, dave; bob is a follower now
        waitFor(() -> InviteRequests.adapter.getItemCount() == 4 && InviteFollowers.adapter.getItemCount() == 2
                && InviteActivity.spinner.getVisibility() == View.GONE);
        assertEquals("bob", InviteFollowers.adapter.modelsArrayList.get(1).getName());

        InviteRequestsListAdapter.ViewHolder carol = row(list, 1);
        carol.reject.performClick();
        waitFor(() -> invite("carol", "me") == null);

        // a sent request removed by long press
        removeRow(list, 3);
        waitFor(() -> invite("me", "dave") == null && InviteRequests.adapter.getItemCount() == 2);
        assertEquals(2, MainActivity.invitesDatabase.getAllInvites().size());
    }

    @Test
    public void gateOfflineOrWithoutNumberAndSignedOut() throws Exception {
        invite("bob", "me", "Accepted", false);
        InviteActivity activity = open(1).get();
        InviteFollowersListAdapter.ViewHolder bob = row(InviteFollowers.followersView, 1);

        BaseActivity.networkConnected = false;
        bob.switchButton.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(bob.switchButton.isChecked());

        BaseActivity.networkConnected = true;
        BaseActivity.editor.remove(me + "-phoneNo").commit();
        bob.switchButton.performClick();
        assertFalse(bob.switchButton.isChecked());
        clickYes();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(invite("bob", "me").get("f_view").getAsBoolean());

        // without the main screen the invite screen closes; signed out it opens the login screen
        MainActivity.mainCreate = 0;
        activity = Robolectric.buildActivity(InviteActivity.class).create().get();
        assertTrue(activity.isFinishing());
        FirebaseAuth.getInstance().signOut();
        activity = Robolectric.buildActivity(InviteActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
