/*
 * Main screen, which needs a signed-in user. It opens the per-user friends, invites and favourites
 * stores and shows the stored devices at once; when online, loadMyData then replaces the stores
 * with the backend's data on a worker thread. Change notices arrive through the ChangeListener
 * callbacks, update the stores and show the list again on the UI thread. While the screen is
 * shown, it tells friends' devices through FCM which location service mode to run and refreshes
 * their user_time every 30 seconds; on pause it switches them back. Location fixes from
 * LocationProvider fill each row's distance.
 */
package com.renmevia.findfriends;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.renmevia.findfriends.async.DeviceAsync;
import com.renmevia.findfriends.async.FavouriteAsync;
import com.renmevia.findfriends.async.FcmAsync;
import com.renmevia.findfriends.database.FavouritesDatabase;
import com.renmevia.findfriends.database.FriendsDatabase;
import com.renmevia.findfriends.database.InvitesDatabase;
import com.renmevia.findfriends.interfaces.ChangeListener;
import com.renmevia.findfriends.interfaces.LocationUpdate;
import com.renmevia.findfriends.invites.InviteActivity;
import com.renmevia.findfriends.objects.Devices;
import com.renmevia.findfriends.objects.Favourites;
import com.renmevia.findfriends.objects.Fcm;
import com.renmevia.findfriends.objects.Friends;
import com.renmevia.findfriends.objects.Invites;
import com.renmevia.findfriends.objects.Users;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: the user's own devices, then the devices of the users who share their location
 * with this user, each with place name and distance.
 */
public class MainActivity extends BaseActivity implements ChangeListener, LocationUpdate, LocationProvider.LocationListener {

    /**
     * Set in onCreate and cleared in onDestroy; code outside the screen reaches the screen through
     * this field, so null means there is no main screen.
     */
    public static ChangeListener changeListener;
    public static FriendsDatabase friendsDatabase;
    public static InvitesDatabase invitesDatabase;
    public static FavouritesDatabase favouritesDatabase;
    /**
     * Every invite from or to this user, and the accepted ones whose receiver shares with this user.
     */
    public static ArrayList<Invites> Invites = new ArrayList<>();
    /**
     * The invites this user sent that were Accepted with f_view on, rebuilt from Invites by
     * sharingInvites. isSharing uses it to decide whether a changed friend's device may be stored.
     */
    public static ArrayList<Invites> currentInvites = new ArrayList<>();
    /**
     * Index into friends of the selected row, or -1 for none. setService ignores out-of-range
     * values, so -1 sends nothing.
     */
    public static int currentIndex = -1;
    /**
     * 999 while the main screen exists; the invite screen opens only then.
     */
    public static int mainCreate;
    /**
     * Read and cleared in onResume, which then shows the list again.
     */
    public static boolean updateFavourites;

    public GoogleApiClient client;
    /**
     * The adapter holds this same list, so it is only changed in place.
     */
    ArrayList<Friends> friends = new ArrayList<>();
    FriendListAdapter adapter;
    TextView locationView;
    NetworkChangeReceiver networkChangeReceiver;
    LocationProvider locationProvider;
    /**
     * Null until the first fix; until then no distances are computed.
     */
    Location myLocation;
    /**
     * Whether a load from the backend has been shown since the screen was created.
     */
    boolean loaded;
    /**
     * One for the app: the main screen and the watch service share it.
     */
    static Timer usersTimeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a Firebase user the screen closes before registering anything; onDestroy relies
        // on networkChangeReceiver being null in that case.
        if (user == null) {
            finish();
            startLoginActivity();
            return;
        }
        mainCreate = 999;
        changeListener = this;
        // Request code 1 is answered in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        networkChangeReceiver = new NetworkChangeReceiver();
        networkChangeReceiver.listener = this;
        // Connectivity changes arrive in interNetConnectionChanged; the receiver is unregistered
        // in onDestroy.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        setContentView(R.layout.activity_main);
        locationView = (TextView) findViewById(R.id.main_location);
        RecyclerView friendListView = (RecyclerView) findViewById(R.id.friendListView);
        friendListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FriendListAdapter(this, friends, this);
        friendListView.setAdapter(adapter);

        friendsDatabase = new FriendsDatabase(this, userId);
        invitesDatabase = new InvitesDatabase(this, userId);
        favouritesDatabase = new FavouritesDatabase(this, userId);
        // The local copy of the invites comes first, so the screen works offline; loadMyData
        // replaces it later.
        Invites = invitesDatabase.getAllInvites();
        showFriends();
        // When offline, the load waits until interNetConnectionChanged reports a connection.
        if (networkConnected)
            loadMyData();

        locationProvider = new LocationProvider(this, this);
        // If the permission has not been granted yet, start runs again from
        // onRequestPermissionsResult once it is granted.
        locationProvider.start();
        openInvites(getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission was requested, so only its result is checked.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            locationProvider.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newest one.
        setIntent(intent);
        openInvites(intent);
    }

    /**
     * A notification tap carries Invite, and Request or Followings to pick the tab.
     */
    private void openInvites(Intent intent) {
        if (intent.getBooleanExtra("Invite", false)) {
            // The tab flags are copied across, with "invite" set to true.
            Intent invite = new Intent(this, InviteActivity.class);
            invite.putExtra("invite", true);
            invite.putExtra("Request", intent.getBooleanExtra("Request", false));
            invite.putExtra("Followings", intent.getBooleanExtra("Followings", false));
            startActivity(invite);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_invite) {
            startActivity(new Intent(this, InviteActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the stored devices: own ones first, then the friends' devices whose favourite is on.
     */
    void showFriends() {
        friends.clear();
        for (Friends friend : sortFriends(friendsDatabase.getAllFriends()))
            if (friend.getId().contentEquals(userId) || friend.isView())
                friends.add(friend);
        // Runs before the adapter is told, so the rebuilt rows carry their distances.
        updateFriendDetails();
        adapter.notifyDataSetChanged();
    }

    /**
     * showFriends for the change notices, which arrive on worker threads.
     */
    private void showFriendsOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFriends();
            }
        });
    }

    /**
     * Loads this user's invites, favourites and the devices they may see from the backend, and
     * stores them.
     */
    void loadMyData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Users me = new Users();
                    me.setUserId(userId);
                    me.setEmail(email);
                    String result = lambdaInterface.getAllMyDataOnStart(me);
                    // A null reply ends the load without touching any store.
                    if (result == null)
                        return;
                    JSONObject data = new JSONObject(result);
                    final ArrayList<Invites> invites = new ArrayList<>();
                    JSONArray items = data.getJSONArray("Invites");
                    for (int i = 0; i < items.length(); i++)
                        invites.add(inviteFromJson(items.getJSONObject(i)));
                    // Invites and favourites are replaced wholesale by the backend's lists before
                    // the devices are handled, so storeFriend below sees the backend's favourites.
                    invitesDatabase.dropTable();
                    for (Invites invite : invites)
                        invitesDatabase.addInvite(invite);

                    favouritesDatabase.dropTable();
                    items = data.getJSONArray("Favourites");
                    for (int i = 0; i < items.length(); i++) {
                        favouritesDatabase.addFavourite(favouriteFromJson(items.getJSONObject(i)));
                    }

                    ArrayList<Friends> devices = new ArrayList<>();
                    items = data.getJSONArray("Devices");
                    for (int i = 0; i < items.length(); i++) {
                        Friends device = friendFromDevice(items.getJSONObject(i), invites);
                        // Each device costs one more backend request, which fetches its FCM token.
                        device.setFcmToken(getDeviceGcmToken(device));
                        devices.add(device);
                    }
                    // Stored devices that the backend no longer returns are removed, compared by
                    // dbId "userId-serialNo".
                    for (Friends stored : friendsDatabase.getAllFriendsWithoutIcon())
                        if (find(devices, stored.getDbId()) == null)
                            friendsDatabase.deleteFriend(stored);
                    // a device that can no longer be shown loses its favourite too
                    for (Favourites favourite : favouritesDatabase.getAllFavourites()) {
                        if (find(devices, favourite.getdId()) == null) {
                            favouritesDatabase.deleteFavourite(favourite);
                            FavouriteAsync.deleteFavourite(userId, favourite.getdId(), lambdaInterface);
                        }
                    }
                    // Storing can create favourites for friends' devices seen for the first time.
                    for (Friends device : devices)
                        storeFriend(device);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The shared lists are swapped on the UI thread, the same thread on
                            // which callInvite changes them.
                            Invites = invites;
                            currentInvites = sharingInvites(invites);
                            showFriends();
                            loaded = true;
                            // the load may bring devices and tokens that were not told yet
                            if (App.isMainActivityVisible())
                                setServices(true);
                        }
                    });
                } catch (AmazonClientException | JSONException e) {
                    // A client or JSON error stops the load at that point, and the UI is not
                    // refreshed.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static ArrayList<Invites> sharingInvites(ArrayList<Invites> invites) {
        ArrayList<Invites> sharing = new ArrayList<>();
        for (Invites invite : invites)
            if ("Accepted".contentEquals(invite.getStatus()) && invite.getFrom().equalsIgnoreCase(email) && invite.isF_view())
                sharing.add(invite);
        return sharing;
    }

    static Favourites favouriteFromJson(JSONObject item) throws JSONException {
        // Missing optional strings become "", a missing phoneNo becomes null and a missing view
        // becomes false.
        return new Favourites(item.getString("myId"), item.getString("dId"), item.optString("name"),
                item.optString("device"), item.optString("serialNo"), item.optString("email"),
                item.optString("phoneNo", null), item.optBoolean("view"));
    }

    private static Invites inviteFromJson(JSONObject item) {
        Invites invite = new Gson().fromJson(item.toString(), Invites.class);
        // The id is rebuilt as "from-to", the form setInvite uses, but keeps the emails' case as
        // the backend sent them.
        invite.setId(invite.getFrom() + "-" + invite.getTo());
        return invite;
    }

    /**
     * The device's FCM token as the backend keeps it, or null.
     */
    private static String getDeviceGcmToken(Friends device) throws JSONException {
        Fcm fcm = new Fcm();
        fcm.setUserId(device.getId());
        fcm.setSerialNo(device.getSerialNo());
        JSONObject reply = new JSONObject(lambdaInterface.getDeviceGcmToken(fcm));
        // A reply without an Item, or an Item without a token, gives null.
        return reply.has("Item") ? reply.getJSONObject("Item").optString("token", null) : null;
    }

    /**
     * Linear search by dbId; returns null when no device matches.
     */
    private static Friends find(ArrayList<Friends> friends, String dbId) {
        for (Friends friend : friends)
            if (friend.getDbId().contentEquals(dbId))
                return friend;
        return null;
    }

    /**
     * Adds or updates the device's row. A friend's device seen for the first time gets a
     * favourite that shows it; a known one keeps its favourite's state.
     */
    private void storeFriend(Friends friend) {
        Friends stored = find(friendsDatabase.getAllFriendsWithoutIcon(), friend.getDbId());
        Favourites favourite = null;
        // When several favourites name the same device, the last one read decides.
        for (Favourites f : favouritesDatabase.getAllFavourites())
            if (f.getdId().contentEquals(friend.getDbId()))
                favourite = f;
        if (favourite != null)
            friend.setView(favourite.isView());
        else if (!friend.getId().contentEquals(userId)) {
            // The new favourite starts on, matching the row, which friendFromDevice builds as
            // visible.
            favourite = new Favourites(userId, friend.getDbId(), friend.getName(), friend.getDevice(),
                    friend.getSerialNo(), friend.getEmail(), friend.getPhoneNo(), true);
            favouritesDatabase.addFavourite(favourite);
            FavouriteAsync.putFavourite(favourite, lambdaInterface);
        }
        if (stored == null)
            friendsDatabase.addFriend(friend);
        else {
            // a change notice brings no token: the row keeps the loaded one
            if (friend.getFcmToken() == null)
                friend.setFcmToken(stored.getFcmToken());
            friendsDatabase.updateFriend(friend);
        }
    }

    /**
     * A device record of the backend as a row; the owner's name and contact details come from
     * this user's details or from the invite this user sent to the owner.
     */
    private static Friends friendFromDevice(JSONObject device, ArrayList<Invites> invites) throws JSONException {
        String id = device.getString("userId");
        // The owner defaults to this user. For another user's device, an invite whose receiverId
        // equals the device's userId supplies the name, email, Google id and number, and the last
        // such invite wins. The last constructor argument is the view flag, as in
        // updateFavourites.
        Friends friend = new Friends(id, userName, email, google_uid,
                sharedPreferences.getString(userId + "-phoneNo", null), true);
        for (Invites invite : invites)
            if (!id.contentEquals(userId) && id.contentEquals(String.valueOf(invite.getReceiverId())))
                friend = new Friends(id, invite.getReceiverName(), invite.getTo(), invite.getReceiverGoogle_Id(), invite.getReceiverNo(), true);
        // For a device of user u1 with serial ABC123, dbId is "u1-ABC123".
        friend.setDbId(id + "-" + device.getString("serialNo"));
        friend.setSerialNo(device.getString("serialNo"));
        friend.setDevice(device.optString("device"));
        friend.setTitle(device.optString("device"));
        friend.setAppVersion(device.optInt("appVersion"));
        friend.setLatitude(device.has("lat") ? device.getString("lat") : null);
        friend.setLongitude(device.has("lng") ? device.getString("lng") : null);
        friend.setAccuracy(device.optString("accuracy", null));
        // An empty place name lets setCurrentFriendInMap look the place up.
        friend.setLocation(device.optString("location", ""));
        friend.setTime(device.optString("time", null));
        friend.setServiceTime(device.optString("serviceTime", null));
        friend.setBattery(device.optString("battery", null));
        friend.setGps(device.optString("gps", null));
        friend.setPermission(device.optString("locationPermission", null));
        friend.setAppOPen(device.optString("appOpen", null));
        friend.setOtherSaw(device.optString("otherSaw", null));
        friend.setOfflineIcon(contactIcon);
        return friend;
    }

    /**
     * Fills each shown device's distance from this phone's last fix.
     */
    void updateFriendDetails() {
        if (myLocation == null)
            return;
        for (Friends friend : friends) {
            // Rows without coordinates keep their previous distance.
            if (friend.getLatitude() == null || friend.getLongitude() == null)
                continue;
            float[] distance = new float[1];
            Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(),
                    Double.parseDouble(friend.getLatitude()), Double.parseDouble(friend.getLongitude()), distance);
            // Below 1000 m the rounded metres are shown, otherwise kilometres with one decimal:
            // 850.4 gives "850 m" and 1234.5 gives "1.2 km". Locale.US keeps the decimal point a
            // dot.
            friend.setDistance(distance[0] < 1000 ? Math.round(distance[0]) + " m"
                    : String.format(Locale.US, "%.1f km", distance[0] / 1000));
            // The distance is also written to the store.
            friendsDatabase.updateFriendDetails(friend);
        }
    }

    @Override
    public void onReceiveLocation(Location location) {
        myLocation = location;
        // The fix is kept at once, and the refresh is posted to the UI thread, where the adapter
        // may be touched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFriendDetails();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onFailedGetLocation() {
    }

    /**
     * Selects the row and shows the device's place, looked up when the name is missing.
     */
    public void setCurrentFriendInMap(int position) {
        // Changing the selection moves the previous device to App Open Service and the new one to
        // Friend Service; with no previous selection (-1), only the new device is told.
        if (position != currentIndex) {
            setService(currentIndex, "App Open Service");
            setService(position, "Friend Service");
        }
        currentIndex = position;
        adapter.notifyDataSetChanged();
        Friends friend = friends.get(position);
        // With coordinates but no place name, the name is shown alone until GetCity's result comes
        // back through processFinish.
        if ((friend.getLocation() == null || friend.getLocation().contentEquals(""))
                && friend.getLatitude() != null && friend.getLongitude() != null) {
            locationView.setText(friend.getName());
            new GetCity(position, Double.parseDouble(friend.getLatitude()), Double.parseDouble(friend.getLongitude()),
                    friend, null, this).start();
        } else {
            locationView.setText(friend.getName() + ": " + (friend.getLocation() != null ? friend.getLocation() : ""));
        }
    }

    @Override
    public void processFinish(final Friends friend, Location location, final String placeName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                locationView.setText(friend.getName() + ": " + placeName);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void callDevice(final JSONObject items, String action) {
        // "Delete Device" signs this phone out instead of changing a row, and returns before the
        // list is shown again.
        if (action.contentEquals("Delete Device")) {
            signOut();
            return;
        }
        try {
            Friends friend = friendFromDevice(items, Invites);
            // A removal notice, or a device reported unavailable, deletes the row; deviceAvailable
            // counts as true when it is absent.
            if (action.contentEquals("Device REMOVE") || !items.optBoolean("deviceAvailable", true))
                friendsDatabase.deleteFriend(friend);
            else if (friend.getId().contentEquals(userId) || isSharing(friend.getId()))
                storeFriend(friend);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The list is shown again in every other case, including after a JSON error.
        showFriendsOnUiThread();
    }

    private static boolean isSharing(String id) {
        // receiverId goes through String.valueOf, so a null id compares as "null".
        for (Invites invite : currentInvites)
            if (id.contentEquals(String.valueOf(invite.getReceiverId())))
                return true;
        return false;
    }

    /**
     * status is the backend's getInvite reply: with an Item the invite is stored as it now is,
     * without one it is gone.
     */
    @Override
    public void callInvite(final String from, final String to, final String status, String action) {
        // Runs on the UI thread because it changes Invites, which the tabs read there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // At most one entry per from/to pair is removed, with case ignored. It is then
                    // replaced by the backend's current version if that version still exists.
                    for (int i = 0; i < Invites.size(); i++) {
                        if (Invites.get(i).getFrom().equalsIgnoreCase(from) && Invites.get(i).getTo().equalsIgnoreCase(to)) {
                            invitesDatabase.deleteInvite(Invites.get(i));
                            Invites.remove(i);
                            break;
                        }
                    }
                    JSONObject reply = new JSONObject(status);
                    if (reply.has("Item")) {
                        Invites invite = inviteFromJson(reply.getJSONObject("Item"));
                        Invites.add(invite);
                        invitesDatabase.addInvite(invite);
                    }
                    currentInvites = sharingInvites(Invites);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the requests, followings and followers tabs are refreshed.
                if (App.isInviteActivityRunning() && InviteActivity.inviteActivity != null)
                    InviteActivity.inviteActivity.updateInvitesFragments(true, true, true, false, false);
                // A full reload follows, since an accepted or removed invite changes which devices
                // this user may see.
                if (networkConnected)
                    loadMyData();
            }
        });
    }

    @Override
    public void interNetConnectionChanged(boolean hasInternet) {
        boolean wasConnected = networkConnected;
        networkConnected = hasInternet;
        // Only a switch from offline to online starts a load: false then true loads, while true
        // then true does not.
        if (hasInternet && !wasConnected)
            loadMyData();
    }

    /**
     * AllListeners passes the user's id, the backend's getUserByUserId reply and the event.
     */
    @Override
    public void callUser(String id, String result, String event) {
        try {
            JSONObject item = new JSONObject(result).getJSONObject("Item");
            // A JSON null or a missing phoneNo both become "".
            String phoneNo = item.isNull("phoneNo") ? "" : item.optString("phoneNo");
            if (id.contentEquals(userId)) {
                // An empty number for this user clears the stored country code and number and
                // signs out, returning before any row is updated.
                if (phoneNo.contentEquals("")) {
                    editor.putString(userId + "-countryCode", null).commit();
                    editor.putString(userId + "-phoneNo", null).commit();
                    signOut();
                    return;
                }
                editor.putString(userId + "-phoneNo", phoneNo).commit();
            }
            // Every stored row of that user is updated; a missing name keeps the current one.
            for (Friends friend : friendsDatabase.getAllFriends()) {
                if (friend.getId().contentEquals(id)) {
                    friend.setName(item.optString("name", friend.getName()));
                    friend.setPhoneNo(phoneNo);
                    friendsDatabase.updateFriend(friend);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showFriendsOnUiThread();
    }

    @Override
    public void phoneNoChanged() {
        // Read again so that getContacts parses numbers with the new region.
        countryCode = sharedPreferences.getString(userId + "-countryCode", null);
        showFriendsOnUiThread();
    }

    /**
     * Signs this device out as LocationService does, then shows the login screen.
     */
    private void signOut() {
        // The backend token is removed before the Firebase sign-out, and the emptied userId
        // preference makes the next screen's onCreate read no user.
        FcmAsync.removeGcmToken(userId, serialNo, lambdaInterface);
        FirebaseAuth.getInstance().signOut();
        user = null;
        editor.putString("userId", "").commit();
        wearSignOut();
        // Finishing is posted to the UI thread, whichever thread signOut runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
                startLoginActivity();
            }
        });
    }

    /**
     * Called by the favourites list: stores the favourite's state here and in the backend. The
     * main screen applies it on its next resume.
     */
    public static void updateFavourites(String id, boolean view) {
        // Favourites are matched by their own id, not by device id. Each match updates the store
        // and the backend, and also the device row's view flag once the main screen has opened its
        // store.
        for (Favourites favourite : favouritesDatabase.getAllFavourites()) {
            if (favourite.getId().contentEquals(id)) {
                favourite.setView(view);
                favouritesDatabase.updateFavourite(favourite);
                FavouriteAsync.updateFavouriteView(favourite.getMyId(), favourite.getdId(), view, lambdaInterface);
                if (friendsDatabase != null) {
                    Friends friend = new Friends(favourite.getMyId(), null, null, null, null, view);
                    friend.setDbId(favourite.getdId());
                    friendsDatabase.updateFriendView(friend);
                }
            }
        }
    }

    /**
     * Tells the shown devices how their location services run: while the screen is shown the
     * selected one Friend Service and the others App Open Service; once it is left, User Service.
     */
    void setServices(boolean shown) {
        ArrayList<Devices> devices = new ArrayList<>();
        JsonArray tokens = new JsonArray();
        for (int i = 0; i < friends.size(); i++) {
            Friends friend = friends.get(i);
            // For example, with three rows, row 1 selected and every token known, row 1 gets its
            // own Friend Service message and rows 0 and 2 share one App Open Service message. Once
            // the screen is left, every device, the selected one included, goes into the single
            // User Service message.
            if (shown && i == currentIndex)
                setService(i, "Friend Service");
            else if (canBeTold(friend)) {
                // Each batched device gets appOpen equal to shown and otherSaw cleared.
                devices.add(setAppOpenAndOtherSawValue(friend.getId(), friend.getSerialNo(), shown, false));
                tokens.add(friend.getFcmToken());
            }
        }
        // No message is sent when no row can be told.
        if (tokens.size() > 0)
            sendAllMessage(devices, tokens, shown ? "App Open Service" : "User Service");
    }

    /**
     * Tells the device of the row, when there is one that can be told, which service to run.
     */
    private void setService(int position, String service) {
        // Out-of-range positions, such as the -1 of no selection, are ignored.
        if (position < 0 || position >= friends.size())
            return;
        Friends friend = friends.get(position);
        if (canBeTold(friend))
            restartService(friend.getId(), friend.getSerialNo(), friend.getFcmToken(), service);
    }

    /**
     * Every device but this phone, once its token is known.
     */
    private static boolean canBeTold(Friends friend) {
        // This phone is recognised by its own dbId, userId + "-" + serialNo.
        return friend.getFcmToken() != null && !friend.getDbId().contentEquals(userId + "-" + serialNo);
    }

    /**
     * While on, the shown devices' user_time is refreshed every 30 s, so their services keep their
     * faster modes while someone watches.
     */
    public void setUpdateLocationManager(boolean on) {
        // Any previous timer is cancelled first, so at most one runs.
        if (usersTimeTimer != null)
            usersTimeTimer.cancel();
        usersTimeTimer = null;
        if (on) {
            // A daemon timer, so it does not keep the process alive; the first run comes at once,
            // with a delay of 0.
            usersTimeTimer = new Timer(true);
            usersTimeTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    updateUsersTime();
                }
            }, 0, 30000);
        }
    }

    static void updateUsersTime() {
        // Static and guarded, so it works without a screen; it returns quietly until the store and
        // the proxy exist and a network is active.
        if (friendsDatabase == null || lambdaInterface == null || !isNetworkConnected())
            return;
        ArrayList<Devices> devices = new ArrayList<>();
        // Every stored device is sent, not only the shown ones.
        for (Friends friend : friendsDatabase.getAllFriendsWithoutIcon())
            devices.add(setUserIdAndSerialNo(friend.getId(), friend.getSerialNo()));
        if (!devices.isEmpty())
            DeviceAsync.updateUsersTime(devices, lambdaInterface);
    }

    /**
     * Answers the watch's /getFriends: the given friends that share with this user (own devices
     * always do), as JSON.
     */
    public void getView(final ArrayList<Invites> invites, final ArrayList<Friends> friendsList, final String nodeId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Friends> shared = new ArrayList<>();
                try {
                    String result = lambdaInterface.getInvitesFView(invites);
                    JSONArray items = new JSONObject(result).getJSONArray("Items");
                    for (Friends friend : friendsList) {
                        // Own devices always count. Another friend counts when some item is
                        // addressed to the friend's email (case ignored), is Accepted and has
                        // f_view.
                        boolean share = friend.getId().contentEquals(userId);
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            if (item.getString("to").equalsIgnoreCase(friend.getEmail())
                                    && "Accepted".contentEquals(item.optString("status")) && item.optBoolean("f_view"))
                                share = true;
                        }
                        if (share)
                            shared.add(friend);
                    }
                } catch (AmazonClientException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // The reply is sent even after a failure, possibly partial or empty, so the watch
                // always gets an answer.
                Wearable.getMessageClient(App.getContext()).sendMessage(nodeId, MyWearableListenerService.getFriendPath,
                        new Gson().toJson(shared).getBytes());
            }
        }).start();
    }

    public static Devices setUserIdAndSerialNo(String id, String serialNo) {
        Devices devices = new Devices();
        devices.setUserId(id);
        devices.setSerialNo(serialNo);
        return devices;
    }

    public static Devices setAppOpenAndOtherSawValue(String userId, String serialNo, boolean appOpen, boolean otherSaw) {
        Devices devices = setUserIdAndSerialNo(userId, serialNo);
        devices.setAppOpen(appOpen);
        devices.setOtherSaw(otherSaw);
        return devices;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getContext().getSystemService(CONNECTIVITY_SERVICE);
        // Any active network counts as connected.
        return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * Tells one device, through FCM, which mode its LocationService should run in.
     */
    public static void restartService(String userId, String serialNo, String token, String service) {
        ArrayList<Devices> devices = new ArrayList<>();
        // The flags follow the service: App Open Service sets appOpen, Friend Service sets
        // otherSaw, and User Service clears both.
        devices.add(setAppOpenAndOtherSawValue(userId, serialNo, service.contentEquals("App Open Service"),
                service.contentEquals("Friend Service")));
        JsonArray tokens = new JsonArray();
        tokens.add(token);
        sendAllMessage(devices, tokens, service);
    }

    /**
     * Sends the service command to every token and stores the devices' appOpen/otherSaw flags.
     */
    public static void sendAllMessage(ArrayList<Devices> devices, JsonArray tokens, String service) {
        // The FCM message text is the service name; the same devices' flags are also stored in the
        // backend.
        new FCMRequest(tokens, "YOUR_FCM_SERVER_KEY", service).execute();
        DeviceAsync.updateAllOtherSawandAppOpen(devices, lambdaInterface);
    }

    /**
     * Tells each connected watch that no user is signed in, with an empty /login message.
     */
    public static void wearSignOut() {
        // The node lookup is asynchronous, and watches that are not connected at that moment are
        // not told.
        Wearable.getNodeClient(App.getContext()).getConnectedNodes().addOnSuccessListener(new OnSuccessListener<List<Node>>() {
            @Override
            public void onSuccess(List<Node> nodes) {
                for (Node node : nodes)
                    Wearable.getMessageClient(App.getContext()).sendMessage(node.getId(), MyWearableListenerService.loginPath, new byte[0]);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        App.MainActivityResumed();
        if (updateFavourites) {
            updateFavourites = false;
            showFriends();
        }
        // The timer runs only between onResume and onPause.
        setUpdateLocationManager(true);
        // before the first load, the load tells them
        if (loaded)
            setServices(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        App.MainActivityPaused();
        setUpdateLocationManager(false);
        // Leaving the screen moves every device that can be told to User Service.
        setServices(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null only when onCreate returned early for a missing user, in which case nothing was
        // registered or started.
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
            locationProvider.stop();
            mainCreate = 0;
            changeListener = null;
        }
    }
}
