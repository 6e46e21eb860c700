/*
 * Loads the signed-in user's details from the "Find Friends" preferences into static fields
 * whenever a screen is created, builds the shared Lambda proxy, and offers helpers that the other
 * screens, services and adapters call. Because those fields are static, some screen's onCreate
 * must have run before sortFriends, checkOfflineOrPhoneNo, setInvite or the row builders rely on
 * userId or email. An invite change goes through setInvite into MainActivity.Invites, and
 * updateInvitesFragments then rebuilds each invite tab's adapter from that list on the UI thread.
 * The contacts tab is filled by getContacts, which shows local contacts first and refreshes them
 * after a backend lookup on a worker thread.
 */
package com.renmevia.findfriends;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.renmevia.findfriends.async.InviteAsync;
import com.renmevia.findfriends.database.ContactsDatabase;
import com.renmevia.findfriends.database.FavouritesDatabase;
import com.renmevia.findfriends.interfaces.LambdaInterface;
import com.renmevia.findfriends.invites.InviteActivity;
import com.renmevia.findfriends.invites.InviteContacts;
import com.renmevia.findfriends.invites.InviteContactsListAdapter;
import com.renmevia.findfriends.invites.InviteFavourites;
import com.renmevia.findfriends.invites.InviteFavouritesListAdapter;
import com.renmevia.findfriends.invites.InviteFollowers;
import com.renmevia.findfriends.invites.InviteFollowersListAdapter;
import com.renmevia.findfriends.invites.InviteFollowings;
import com.renmevia.findfriends.invites.InviteFollowingsListAdapter;
import com.renmevia.findfriends.invites.InviteRequests;
import com.renmevia.findfriends.invites.InviteRequestsListAdapter;
import com.renmevia.findfriends.objects.Contacts;
import com.renmevia.findfriends.objects.Friends;
import com.renmevia.findfriends.objects.Invite;
import com.renmevia.findfriends.objects.Invites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parent of the app's screens. Holds the signed-in user's details in static fields, which the
 * services, adapters and fragments read, and the helpers they share.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Read from preferences in each onCreate, and an empty string when nobody is signed in. Other
     * code builds preference keys from it, such as userId + "-phoneNo" and userId +
     * "-countryCode".
     */
    public static String userId;
    public static String userName;
    public static String email;
    public static String google_uid;
    public static String provider;
    public static String countryCode;
    /**
     * Together with userId it names this phone's device row as userId + "-" + serialNo, and
     * sign-out removes the FCM token stored under it.
     */
    public static String serialNo = Build.SERIAL;
    public static String brand = Build.BRAND;
    public static GoogleSignInAccount acct;
    public static FirebaseUser user;
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;
    public static JsonParser parser = new JsonParser();
    /**
     * Rebuilt by initCredentialsProvider in every screen's onCreate; worker threads and static
     * helpers call the backend through whichever instance was built last.
     */
    public static LambdaInterface lambdaInterface;
    /**
     * A snapshot taken in onCreate; after that, MainActivity.interNetConnectionChanged keeps it
     * current.
     */
    public static boolean networkConnected;
    /**
     * The launcher icon, set as the offline icon of the invite rows and the device rows.
     */
    public static Bitmap contactIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static helpers open this same preferences file through App.getContext(), so both see
        // the same values.
        sharedPreferences = getSharedPreferences("Find Friends", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        try {
            // FirebaseAuth.getInstance throws IllegalStateException when Firebase is not
            // initialised; user then stays null, which MainActivity treats as signed out.
            user = FirebaseAuth.getInstance().getCurrentUser();
        } catch (IllegalStateException e) {
            user = null;
        }
        userId = sharedPreferences.getString("userId", "");
        userName = sharedPreferences.getString("userName", "");
        email = sharedPreferences.getString("email", "");
        google_uid = sharedPreferences.getString("google_uid", "");
        provider = sharedPreferences.getString("provider", "");
        // Must come after userId is read, because the key contains it. It is null until a country
        // code has been stored, and getContacts then falls back to the locale's country.
        countryCode = sharedPreferences.getString(userId + "-countryCode", null);
        networkConnected = MainActivity.isNetworkConnected();
        contactIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        initCredentialsProvider();
    }

    public static void print(String message) {
        Log.d("Find Friends", message);
    }

    public void initCredentialsProvider() {
        lambdaInterface = App.getLambdaInvokerFactory(getApplicationContext()).build(LambdaInterface.class);
    }

    /**
     * The ongoing notification that the background services show while they run in the foreground.
     * Its quiet channel is its own: the invite notices' channel keeps its default importance.
     */
    public static Notification getNotification(Context context) {
        // NotificationCompat ignores the channel id below Android O, so the same builder serves
        // every version; on later calls the existing channel is created again, and it keeps its
        // settings.
        String CHANNEL_ID = "find_friends_service";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Location sharing", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("Find Friends")
                .setContentText("Sharing your location")
                .setSmallIcon(R.drawable.myicon)
                .build();
    }

    /**
     * Battery level as a percentage, with " Charging" when plugged in. An empty string when the
     * system gave no battery state.
     */
    public static String getBatteryStatus(Intent batteryIntent) {
        if (batteryIntent == null)
            return "";
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Integer arithmetic truncates: level 2 of scale 3 gives 200 / 3 = 66, so "66%", while
        // level 45 of 100 gives "45%". A full battery is also reported with " Charging".
        String battery = (level * 100 / scale) + "%";
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
            battery += " Charging";
        return battery;
    }

    /**
     * The ids are kept as a JSON array string under the key. A key never written gives an empty
     * list, so callers can always add to the result and store it back with setNotificationId.
     */
    public static ArrayList<Integer> getNotificationIds(String key) {
        String ids = App.getContext().getSharedPreferences("Find Friends", MODE_PRIVATE).getString(key, null);
        if (ids == null)
            return new ArrayList<>();
        return new Gson().fromJson(ids, new TypeToken<ArrayList<Integer>>() {
        }.getType());
    }

    public static void setNotificationId(String key, ArrayList<Integer> ids) {
        // commit writes synchronously, so a getNotificationIds that follows on any thread sees the
        // new list.
        App.getContext().getSharedPreferences("Find Friends", MODE_PRIVATE).edit().putString(key, new Gson().toJson(ids)).commit();
    }

    /**
     * While the invite screen is open, the posted notifications are already seen, so they are
     * removed and their ids forgotten.
     */
    public static void cancelNotification() {
        // Outside the invite screen nothing is cancelled, and the stored ids are kept for a later
        // call.
        if (App.isInviteActivityRunning()) {
            NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            for (int id : getNotificationIds("Notification_Id"))
                notificationManager.cancel(id);
            // Emptied after cancelling, so later notifications start a fresh list and the same ids
            // are not cancelled twice.
            setNotificationId("Notification_Id", new ArrayList<Integer>());
        }
    }

    /**
     * The user's own devices first, the others after them in their stored order.
     */
    public static ArrayList<Friends> sortFriends(ArrayList<Friends> friends) {
        // The two passes keep each group's original order: for [A friend, B own, C friend] the
        // result is [B, A, C]. A new list is returned and the argument is not changed.
        ArrayList<Friends> sorted = new ArrayList<>();
        for (Friends friend : friends)
            if (friend.getId().contentEquals(userId))
                sorted.add(friend);
        for (Friends friend : friends)
            if (!friend.getId().contentEquals(userId))
                sorted.add(friend);
        return sorted;
    }

    /**
     * The gate before any change that reaches other users: offline, or without a registered mobile
     * number, the user is told why and false is returned. The number message offers the settings
     * screen.
     */
    public static boolean checkOfflineOrPhoneNo(final Context context, String message) {
        // This reads the static flag, not a fresh check, so it is only as current as the last
        // connectivity change reported to MainActivity.
        if (!networkConnected) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
            return false;
        }
        // The number is stored per user under userId + "-phoneNo"; a missing value and an empty
        // one both count as no number.
        String phoneNo = context.getSharedPreferences("Find Friends", MODE_PRIVATE).getString(userId + "-phoneNo", null);
        if (phoneNo == null || phoneNo.contentEquals("")) {
            // The caller's message says which action needs the number. Settings opens
            // SettingsActivity and Cancel only closes the dialog; either way false has already
            // been returned.
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(context, SettingsActivity.class));
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            return false;
        }
        return true;
    }

    public void startServices() {
        // LocationService receives its current mode through the "service" extra; calling
        // startService on a running service delivers the new intent to it again.
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.putExtra("service", LocationService.service);
        startService(intent);
        startService(new Intent(getApplicationContext(), KeepAliveService.class));
        startService(new Intent(getApplicationContext(), MyFirebaseInstanceIDService.class));
    }

    public void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
    }

    public void startLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Follows another user: the invite is kept locally, stored in the backend, and the other user
     * is notified.
     */
    public void setInvite(String email, String name, String userId, String googleUid, String phoneNo) {
        // The parameters describe the other user and shadow the static fields, so this user's own
        // values are read through BaseActivity explicitly. Both emails are lowercased, so the id
        // built below is lowercase.
        Invites invite = new Invites(BaseActivity.email.toLowerCase(), email.toLowerCase(), userName, name,
                BaseActivity.userId, userId, google_uid, googleUid,
                sharedPreferences.getString(BaseActivity.userId + "-phoneNo", null), phoneNo, "Pending", false, true);
        // The id is "from-to", the same form that inviteFromJson gives to invites loaded from the
        // backend.
        invite.setId(invite.getFrom() + "-" + invite.getTo());
        // The invite goes into the in-memory list, then the local store, then the backend; the
        // tabs are rebuilt from the in-memory list.
        MainActivity.Invites.add(invite);
        MainActivity.invitesDatabase.addInvite(invite);
        InviteAsync.putInvite(invite, lambdaInterface);
        InviteActivity.setFollowingAndFollower(userId, name, name, userId, googleUid);
        Toast.makeText(this, "Request sent to " + name, Toast.LENGTH_SHORT).show();
        // Refreshes the requests, followings, followers and contacts tabs, but not favourites.
        updateInvitesFragments(true, true, true, true, false);
    }

    /**
     * Reads the phone's contacts into the contacts store, asks the backend which numbers have an
     * account, and shows the result in the contacts tab.
     */
    public void getContacts() {
        final ContactsDatabase contactsDatabase = new ContactsDatabase(this, userId);
        final ArrayList<Contacts> contacts = new ArrayList<>();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The region only matters for numbers written without an international prefix; a stored
        // country code wins over the phone's locale.
        String region = countryCode != null ? countryCode : Locale.getDefault().getCountry();
        // The projection order fixes the column indexes used below: 0 is the contact id, 1 the
        // display name, 2 the number. A contact with several numbers yields one row per number.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    // Stored as the digits with the country calling code and no "+", the form
                    // the backend keys phone numbers by.
                    Phonenumber.PhoneNumber number = phoneUtil.parse(cursor.getString(2), region);
                    // Numbers that fail to parse, or are not possible for their region, are
                    // skipped. For example, a number parsed to country code 44 and national number
                    // 2071234567 is stored as "442071234567".
                    if (phoneUtil.isPossibleNumber(number))
                        contacts.add(new Contacts(cursor.getString(0), null, cursor.getString(1),
                                "" + number.getCountryCode() + number.getNationalNumber(), null, null, null, null));
                } catch (NumberParseException ignore) {
                }
            }
            cursor.close();
        }
        // The table is rebuilt from scratch on each call, so contacts removed from the phone
        // disappear.
        contactsDatabase.dropTable();
        for (Contacts contact : contacts)
            contactsDatabase.addContact(contact);
        // Shown first without account details, so the tab fills at once while the backend lookup
        // runs.
        setContactsAdapter(contactsDatabase.getAllContacts());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks the backend which of these numbers belong to accounts; each returned
                    // item carries the account's userId, phoneNo and email, and optionally acName
                    // and google_uid.
                    String result = lambdaInterface.checkPhoneNos(contacts);
                    if (result != null && new JSONObject(result).has("Items")) {
                        JsonArray items = (JsonArray) parser.parse(new JSONObject(result).getString("Items"));
                        for (int i = 0; i < items.size(); i++) {
                            JSONObject item = new JSONObject(items.get(i).toString());
                            // The user's own account is skipped, so it is not offered as a
                            // contact.
                            if (item.optString("userId").contentEquals(userId))
                                continue;
                            // Looked up by the stored number form, which is why numbers are saved
                            // as digits without "+".
                            Contacts contact = contactsDatabase.getContact(item.getString("phoneNo"));
                            contact.setUserId(item.getString("userId"));
                            contact.setAcName(item.optString("acName"));
                            contact.setEmail(item.getString("email"));
                            contact.setGoogle_uid(item.optString("google_uid"));
                            contactsDatabase.updateContact(contact);
                        }
                    }
                } catch (AmazonClientException | JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a failure, so the tab ends up showing the stored contacts either
                // way.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setContactsAdapter(contactsDatabase.getAllContacts());
                    }
                });
            }
        }).start();
    }

    /**
     * A header row (no number) first, then the contacts with an account, then the others, each by
     * name.
     */
    private void setContactsAdapter(ArrayList<Contacts> contacts) {
        // A non-null email marks a contact with an account: such rows sort before rows without
        // one. Within each group, names compare ignoring case, and a null name counts as "null".
        Collections.sort(contacts, new Comparator<Contacts>() {
            @Override
            public int compare(Contacts a, Contacts b) {
                if ((a.getEmail() == null) != (b.getEmail() == null))
                    return a.getEmail() == null ? 1 : -1;
                return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
            }
        });
        // The header is inserted after sorting, so it stays at position 0.
        contacts.add(0, new Contacts(null, null, null, null, null, null, null, null));
        // Nothing is shown while the contacts tab has no view yet; its own onCreateView fills it
        // later through updateInvitesFragmentsForInstantRun.
        if (InviteContacts.contactsView != null) {
            InviteContacts.adapter = new InviteContactsListAdapter(this, contacts);
            InviteContacts.contactsView.setAdapter(InviteContacts.adapter);
        }
    }

    /**
     * Rebuilds the rows of each flagged tab from MainActivity.Invites. May be called from any
     * thread.
     */
    public void updateInvitesFragments(final boolean requests, final boolean followings, final boolean followers,
                                       final boolean contacts, final boolean favourites) {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, so the adapters are only ever replaced on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateInvitesFragmentsForInstantRun(requests, followings, followers, contacts, favourites);
            }
        });
    }

    /**
     * Same as updateInvitesFragments, on the calling thread, for the tabs' own onCreateView.
     */
    public void updateInvitesFragmentsForInstantRun(boolean requests, boolean followings, boolean followers,
                                                    boolean contacts, boolean favourites) {
        // Each tab is rebuilt only when it is flagged and its view exists. Requests holds only
        // Pending invites: those addressed to this user's email are received, and those sent from
        // it are sent. A header is added only for a section that has rows, so two received and no
        // sent requests give [Received header, r1, r2].
        if (requests && InviteRequests.requestsView != null) {
            ArrayList<Invite> received = new ArrayList<>();
            ArrayList<Invite> sent = new ArrayList<>();
            for (Invites invites : MainActivity.Invites) {
                if (!"Pending".contentEquals(invites.getStatus()))
                    continue;
                if (invites.getTo().equalsIgnoreCase(email))
                    received.add(senderRow(invites, "Received Request"));
                else if (invites.getFrom().equalsIgnoreCase(email))
                    sent.add(receiverRow(invites, "Sent Request"));
            }
            ArrayList<Invite> rows = new ArrayList<>();
            if (!received.isEmpty())
                rows.add(headerRow("Received Request"));
            rows.addAll(received);
            if (!sent.isEmpty())
                rows.add(headerRow("Sent Request"));
            rows.addAll(sent);
            InviteRequests.adapter = new InviteRequestsListAdapter(this, rows);
            InviteRequests.requestsView.setAdapter(InviteRequests.adapter);
        }
        // Followings are the Accepted invites this user sent, shown without a header row.
        if (followings && InviteFollowings.followingsView != null) {
            ArrayList<Invite> rows = new ArrayList<>();
            for (Invites invites : MainActivity.Invites)
                if ("Accepted".contentEquals(invites.getStatus()) && invites.getFrom().equalsIgnoreCase(email))
                    rows.add(receiverRow(invites, "Followings"));
            InviteFollowings.adapter = new InviteFollowingsListAdapter(this, rows);
            InviteFollowings.followingsView.setAdapter(InviteFollowings.adapter);
        }
        if (followers && InviteFollowers.followersView != null) {
            ArrayList<Invite> rows = new ArrayList<>();
            // Unlike the request sections, the Followers header is added even when there are no
            // followers.
            rows.add(headerRow("Followers"));
            for (Invites invites : MainActivity.Invites)
                if ("Accepted".contentEquals(invites.getStatus()) && invites.getTo().equalsIgnoreCase(email))
                    rows.add(senderRow(invites, "Followers"));
            InviteFollowers.adapter = new InviteFollowersListAdapter(this, rows);
            InviteFollowers.followersView.setAdapter(InviteFollowers.adapter);
        }
        if (contacts && InviteContacts.contactsView != null) {
            // Without READ_CONTACTS, the contacts tab is left as it is.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                getContacts();
        }
        if (favourites && InviteFavourites.favouritesView != null) {
            if (MainActivity.favouritesDatabase == null)
                MainActivity.favouritesDatabase = new FavouritesDatabase(getApplicationContext(), userId);
            // The cast requires the favourites flag to be set only when this object is a
            // SettingsActivity; the store is opened here if the main screen has not created it.
            InviteFavourites.adapter = new InviteFavouritesListAdapter((SettingsActivity) this, MainActivity.favouritesDatabase.getAllFavourites());
            InviteFavourites.favouritesView.setAdapter(InviteFavourites.adapter);
        }
        // Hides the invite screen's spinner and pleasewait views once a refresh has run there.
        if (this instanceof InviteActivity && InviteActivity.spinner != null) {
            InviteActivity.spinner.setVisibility(View.GONE);
            InviteActivity.pleasewait.setVisibility(View.GONE);
        }
    }

    private static Invite headerRow(String category) {
        Invite invite = new Invite();
        invite.setGroupHeader(true);
        invite.setCategory(category);
        return invite;
    }

    /**
     * A row that shows the invite's sender: a received request or a follower.
     */
    private static Invite senderRow(Invites invites, String category) {
        Invite invite = new Invite();
        invite.setId(invites.getId());
        invite.setCategory(category);
        invite.setName(invites.getSenderName());
        invite.setEmail(invites.getFrom());
        invite.setSenderId(invites.getSenderId());
        invite.setSenderGoogle_Id(invites.getSenderGoogle_Id());
        invite.setSenderNo(invites.getSenderNo());
        // Both kinds of row take their view state from the invite's f_view flag.
        invite.setView(invites.isF_view());
        invite.setIcon(invites.getIcon());
        invite.setOfflineIcon(contactIcon);
        return invite;
    }

    /**
     * A row that shows the invite's receiver: a sent request or a user this user follows.
     */
    private static Invite receiverRow(Invites invites, String category) {
        Invite invite = new Invite();
        invite.setId(invites.getId());
        invite.setCategory(category);
        invite.setName(invites.getReceiverName());
        invite.setEmail(invites.getTo());
        invite.setReceiverNo(invites.getReceiverNo());
        invite.setView(invites.isF_view());
        invite.setIcon(invites.getIcon());
        invite.setOfflineIcon(contactIcon);
        return invite;
    }
}
