/*
 * Answers request messages from paired wearable nodes, each reply going back to the sending node
 * on the same path it arrived on. onCreate must run first: it loads the "Find Friends" preferences
 * and the current Firebase user and, when signed in, fills the static MainActivity fields (friends
 * database, Lambda interface, userId) that the message handlers read. The email/uid, wear app
 * version and version paths are answered whatever the sign-in state. Every other path is handled
 * only when a user exists. When signed out, only the login path gets a reply, and it is empty. The
 * wear app version path races a background Lambda lookup against a 3-second timer that replies
 * with the stored value.
 */
package com.renmevia.findfriends;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.amazonaws.AmazonClientException;
import com.renmevia.findfriends.database.FriendsDatabase;
import com.renmevia.findfriends.database.Utility;
import com.renmevia.findfriends.interfaces.LambdaInterface;
import com.renmevia.findfriends.objects.Devices;
import com.renmevia.findfriends.objects.Friends;
import com.renmevia.findfriends.objects.Invites;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWearableListenerService extends WearableListenerService implements GoogleApiClient.ConnectionCallbacks {

    /**
     * Each constant is matched exactly against an incoming message path in onMessageReceived, and
     * the reply is sent on that same path.
     */
    public static final String friendPath = "/friends";
    public static final String getFriendPath = "/getFriends";
    public static final String loginPath = "/login";
    public static final String appOpenServicePath = "/restartServiceAppOpen";
    public static final String appOpenServicesPath = "/restartServicesAppOpen";
    public static final String userServicePath = "/restartServiceUser";
    public static final String userServicesPath = "/restartServicesUser";
    public static final String friendServicePath = "/restartServiceFriend";
    public static final String versionPath = "/version";
    public static final String emailAndgoogleUidPath = "/emailAndgoogleUid";
    public static final String wearAppVersionPath = "/wearAppVersion";

    GoogleApiClient googleApiClient;
    /**
     * Null when nobody is signed in or Firebase could not be reached; most message branches are
     * gated on it.
     */
    FirebaseUser user;
    /**
     * Created with new rather than by the system, and used only as a helper for location updates,
     * getView and holding the client.
     */
    MainActivity mainActivity;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = getSharedPreferences("Find Friends", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // If getting the FirebaseAuth instance throws IllegalStateException, the service carries
        // on as signed out rather than failing to start.
        try {
            user = FirebaseAuth.getInstance().getCurrentUser();
        } catch (IllegalStateException e) {
            user = null;
        }

        mainActivity = new MainActivity();
        // The message branches for signed-in users read these static fields, so they are only
        // assigned when a user exists.
        if (user != null) {
            MainActivity.friendsDatabase = new FriendsDatabase(this, user.getUid());
            MainActivity.lambdaInterface = App.getLambdaInvokerFactory(this).build(LambdaInterface.class);
            MainActivity.userId = user.getUid();
            mainActivity.setUpdateLocationManager(true);
        }
        if (googleApiClient == null) {
            // Building the client does not connect it; connect is called only in the else branch
            // and in onConnectionSuspended.
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .build();
        } else {
            if (!googleApiClient.isConnected())
                googleApiClient.connect();
        }
        mainActivity.client = googleApiClient;
    }

    @Override
    public void onDestroy() {
        // Disconnect only a connected client; a client that was never connected is left alone.
        if (googleApiClient != null && googleApiClient.isConnected())
            googleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Data items are not used; all wearable traffic goes through onMessageReceived.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {

    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        // The payload is decoded once up front, but only the restart-service branches parse it, as
        // JSON.
        final String messageTemp = Utility.getString(messageEvent.getData());
        if (messageEvent.getPath().equals(emailAndgoogleUidPath)) {
            reply(emailAndgoogleUidPath, (sharedPreferences.getString("email", "") + "-" + sharedPreferences.getString("google_uid", "")).getBytes(), messageEvent.getSourceNodeId());
        } else if (messageEvent.getPath().equals(wearAppVersionPath)) {
            // Created before the branch so that both the lookup thread and the fallback task can
            // cancel it.
            final Timer checkTimer = new Timer();
            if (MainActivity.isNetworkConnected() && user != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Expects JSON with an "Items" array. The first item's wearAppVersion
                            // is committed to preferences and then read back for the reply.
                            String result = MainActivity.lambdaInterface.getWearAppVersion("Find Friends");
                            if (result != null) {
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.has("Items")) {
                                    JsonArray jarray = (JsonArray) MainActivity.parser.parse(jsonObject.getString("Items"));
                                    JSONObject wearVersionJson = new JSONObject(jarray.get(0).toString());
                                    // Cancelling first stops the fallback task from replying if it
                                    // has not fired yet.
                                    checkTimer.cancel();
                                    editor.putInt("wearAppVersion", wearVersionJson.getInt("wearAppVersion")).commit();
                                    // The default 10020 applies only when no value has ever been
                                    // stored.
                                    reply(wearAppVersionPath, (sharedPreferences.getInt("wearAppVersion", 10020) + "").getBytes(), messageEvent.getSourceNodeId());
                                }
                            }
                        } catch (AmazonClientException | JSONException e) {
                            // Failures are only logged, which leaves the timer's fallback as the
                            // reply.
                            e.printStackTrace();
                        }
                    }
                }).start();

                // Falls back to the stored version if the lookup hasn't answered within 3 seconds
                try {
                    // The timer cancels itself on its first run, so the 1000 ms period never
                    // repeats. In effect it fires once, after 3000 ms.
                    checkTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            checkTimer.cancel();
                            reply(wearAppVersionPath, (sharedPreferences.getInt("wearAppVersion", 10020) + "").getBytes(), messageEvent.getSourceNodeId());
                        }
                    }, 3000, 1000);
                } catch (IllegalStateException e) {
                    reply(wearAppVersionPath, (sharedPreferences.getInt("wearAppVersion", 10020) + "").getBytes(), messageEvent.getSourceNodeId());
                }
            } else {
                // Cancelling ends the timer's thread, which a new Timer starts even though nothing
                // is scheduled on this path.
                checkTimer.cancel();
                reply(wearAppVersionPath, (sharedPreferences.getInt("wearAppVersion", 10020) + "").getBytes(), messageEvent.getSourceNodeId());
            }
        } else if (messageEvent.getPath().equals(versionPath)) {
            // A fixed reply, sent even when nobody is signed in.
            reply(versionPath, "66".getBytes(), messageEvent.getSourceNodeId());
        } else if (user != null) {
            if (messageEvent.getPath().equals(loginPath)) {
                // The signed-in user's uid is the login reply; when signed out the reply is empty
                // bytes (see the else below).
                reply(loginPath, user.getUid().getBytes(), messageEvent.getSourceNodeId());
            } else if (messageEvent.getPath().equals(friendPath)) {
                // Friends are serialized without icons into one JSON array string, so two friends
                // give a two-element array.
                reply(friendPath, new Gson().toJsonTree((MainActivity.friendsDatabase.getAllFriendsWithoutIcon())).getAsJsonArray().toString().getBytes(), messageEvent.getSourceNodeId());
            } else if (messageEvent.getPath().equals(getFriendPath)) {
                final ArrayList<Invites> invitesLists = new ArrayList<>();
                // Builds one invite for every sorted friend except the user's own entry, from the
                // stored email to that friend's email. mainActivity.getView sends the result to
                // the source node, not reply.
                final ArrayList<Friends> friendsLists = BaseActivity.sortFriends(MainActivity.friendsDatabase.getAllFriends());
                ArrayList<Invites> invites = new ArrayList<>();
                for (int i = 0; i < friendsLists.size(); i++) {
                    if (!friendsLists.get(i).getId().contentEquals(MainActivity.userId)) {
                        Invites invites1 = new Invites();
                        invites1.setFrom(sharedPreferences.getString("email", ""));
                        invites1.setTo(friendsLists.get(i).getEmail());
                        invites.add(invites1);
                    }
                }
                mainActivity.getView(invites, friendsLists, messageEvent.getSourceNodeId());
            } else if (messageEvent.getPath().equals(appOpenServicePath)) {
                // The payload must be a JSON array of at least three strings, passed in order to
                // restartService with a fixed service label. The acknowledgement is sent after
                // that call returns.
                final JsonArray jsonArray = (JsonArray) new JsonParser().parse(messageTemp);
                MainActivity.restartService(jsonArray.get(0).getAsString(), jsonArray.get(1).getAsString(), jsonArray.get(2).getAsString(), "App Open Service");
                reply(appOpenServicePath, "App Open Service Send".getBytes(), messageEvent.getSourceNodeId());
            } else if (messageEvent.getPath().equals(userServicePath)) {
                final JsonArray jsonArray = (JsonArray) new JsonParser().parse(messageTemp);
                MainActivity.restartService(jsonArray.get(0).getAsString(), jsonArray.get(1).getAsString(), jsonArray.get(2).getAsString(), "User Service");
                reply(userServicePath, "User Service Send".getBytes(), messageEvent.getSourceNodeId());
            } else if (messageEvent.getPath().equals(friendServicePath)) {
                final JsonArray jsonArray = (JsonArray) new JsonParser().parse(messageTemp);
                MainActivity.restartService(jsonArray.get(0).getAsString(), jsonArray.get(1).getAsString(), jsonArray.get(2).getAsString(), "Friend Service");
                reply(friendServicePath, "Friend Service Send".getBytes(), messageEvent.getSourceNodeId());
            } else if (messageEvent.getPath().equals(appOpenServicesPath)) {
                // Each element is a string holding another JSON array, so parsing runs twice. For
                // ["[\"a\",\"b\",\"t\"]"], "t" goes to toTokens and "a","b" build one Devices, and
                // one sendAllMessage then covers every entry.
                final JsonParser jsonParser = new JsonParser();
                JsonArray serviceTypes = (JsonArray) jsonParser.parse(messageTemp);
                ArrayList<Devices> devices = new ArrayList<>();
                JsonArray toTokens = new JsonArray();
                for (int i = 0; i < serviceTypes.size(); i++) {
                    JsonArray service = (JsonArray) jsonParser.parse(serviceTypes.get(i).getAsString());
                    toTokens.add(service.get(2).getAsString());
                    // The third argument is true here and false in the user-services branch; that
                    // is the only difference between the two loops.
                    devices.add(MainActivity.setAppOpenAndOtherSawValue(service.get(0).getAsString(), service.get(1).getAsString(), true, false));
                }
                MainActivity.sendAllMessage(devices, toTokens, "App Open Service");
                reply(appOpenServicesPath, "App Open Services Send".getBytes(), messageEvent.getSourceNodeId());
            } else if (messageEvent.getPath().equals(userServicesPath)) {
                final JsonParser jsonParser = new JsonParser();
                JsonArray serviceTypes = (JsonArray) jsonParser.parse(messageTemp);
                ArrayList<Devices> devices = new ArrayList<>();
                JsonArray toTokens = new JsonArray();
                for (int i = 0; i < serviceTypes.size(); i++) {
                    JsonArray service = (JsonArray) jsonParser.parse(serviceTypes.get(i).getAsString());
                    toTokens.add(service.get(2).getAsString());
                    devices.add(MainActivity.setAppOpenAndOtherSawValue(service.get(0).getAsString(), service.get(1).getAsString(), false, false));
                }
                MainActivity.sendAllMessage(devices, toTokens, "User Service");
                reply(userServicesPath, "User Services Send".getBytes(), messageEvent.getSourceNodeId());
            }
        } else {
            // Signed out, only login gets an (empty) reply so the wearable can tell there is no
            // user; every other path goes unanswered.
            if (messageEvent.getPath().equals(loginPath))
                reply(loginPath, "".getBytes(), messageEvent.getSourceNodeId());
        }
    }

    /**
     * The returned task is not observed, so a failed send is not reported to the caller.
     */
    private void reply(final String path, final byte[] data, String nodeId) {
        Wearable.getMessageClient(this).sendMessage(nodeId, path, data);
    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);
        String id = node.getId();
        String name = node.getDisplayName();
    }

    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);
        String id = node.getId();
        String name = node.getDisplayName();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {
        googleApiClient.connect();
    }

}
