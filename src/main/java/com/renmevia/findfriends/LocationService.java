/*
 * Runs in the background as a started service: it periodically requests a fused location fix and
 * reports position, place name, battery, GPS and permission state through the Lambda interface.
 * onStartCommand cancels all timers, clears the mode flags, refreshes timer settings on a
 * background thread, picks the mode from the intent and calls initUpdateTime, which starts the
 * mode's timer and later checks the user's device record. Friend and app-open modes count timer
 * ticks to call checkTime, which can restart the service in user mode. When network, location or
 * permission is missing, the main timer gives way to checkTimer until they return, while
 * offlineTimer restarts the service once a network appears.
 */
package com.renmevia.findfriends;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.amazonaws.AmazonClientException;
import com.renmevia.findfriends.async.DeviceAsync;
import com.renmevia.findfriends.async.FcmAsync;
import com.renmevia.findfriends.interfaces.LambdaInterface;
import com.renmevia.findfriends.interfaces.LocationUpdate;
import com.renmevia.findfriends.objects.Devices;
import com.renmevia.findfriends.objects.Friends;
import com.renmevia.findfriends.objects.LocationHistories;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements FusedLocationListener.LocationListener,
        LocationUpdate {

    /**
     * Private preferences hold the timer settings, the time of the last tick under "time", and the
     * stored userId that signOut clears.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    FirebaseUser user;

    FusedLocationListener locationListener;

    /**
     * Identifies this device in every Lambda request alongside the Firebase user id.
     */
    String serialNo = Build.SERIAL;


    /**
     * Each timer is replaced by a new instance rather than rescheduled, because a cancelled
     * java.util.Timer throws IllegalStateException on any later schedule call.
     */
    Timer timer = new Timer();
    Timer checkTimer = new Timer();
    Timer offlineTimer = new Timer();

    LambdaInterface lambdaInterface;
    /**
     * Holds one of "User Service", "Friend Service" or "App Open Service"; being static, the value
     * is shared across instances of the class.
     */
    public static String service = "User Service";
    /**
     * 1 in friend and app-open modes, where setTimer counts ticks toward checkTime; 0 in user
     * mode, where ticks are not counted.
     */
    int serviceCode;
    /**
     * Period in milliseconds of the current main timer; it is static so setCheckTimer's task can
     * resume the main timer with it.
     */
    public static long interval = 1000;

    /**
     * Ticks since the last checkTime; reset in onStartCommand and whenever it reaches
     * totalFriendServiceCount.
     */
    int friendServiceCount;
    int totalFriendServiceCount;
    /**
     * Guard flags so friendTimer, appOpenTimer and userTimer each start the main timer at most
     * once per start command, even when both initUpdateTime and checkUserData ask for the same
     * mode.
     */
    boolean ft, at, ut;

    /**
     * Set by checkGps from the system's allowed location providers and used to decide whether a
     * fix can be requested.
     */
    boolean gps;

    @Override
    public void onCreate() {

        super.onCreate();

        sharedPreferences = getSharedPreferences("Find Friends", MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Firebase can throw IllegalStateException when it is not initialised; the service then
        // treats the user as signed out.
        try {
            user = FirebaseAuth.getInstance().getCurrentUser();
        }
        catch (IllegalStateException s) {
            user = null;
        }

        // The service acts as both the Context and the callback for location results and failures.
        locationListener = new FusedLocationListener(this, this);

        // Builds the Lambda proxy; its calls block, so every use below runs off the main thread.
        lambdaInterface = App.getLambdaInvokerFactory(this).build(LambdaInterface.class);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    private void initUpdateTime() {

        checkGps();

        // Offline, only the reconnection poll runs; there is no device check or mode timer until
        // the service is restarted.
        if (!isNetworkConnected()) {
            offlineUserTimer();
        }
        else if (user != null) {
            // The timer cancels itself on its first run, so checkUserData runs once, 2 s from now,
            // on the timer thread instead of the caller's thread.
            final Timer userDataTimer = new Timer();
            // The timer cancels itself on its first run, so checkUserData runs once, 2 s from now,
            // off the caller's thread, since it makes a blocking Lambda call.
            userDataTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    userDataTimer.cancel();

                    checkUserData();
                }
            }, 2000, 1000);

            // The mode's timer starts straight away from the current mode; checkUserData may
            // switch modes two seconds later, and setTimer then replaces the running timer.
            if (service.contentEquals("Friend Service")) {
                friendTimer();
            }
            else if (service.contentEquals("User Service")) {
                userTimer();
            }
            else if (service.contentEquals("App Open Service")) {
                appOpenTimer();
            }

        }

    }

    /**
     * Reads the first item of the service's device record and picks a mode: otherSaw wins over
     * appOpen, both false means user mode, missing flags are reset and user mode chosen. An
     * unavailable, unmarked or absent device record leads to signOut.
     */
    private void checkUserData() {

        if (user != null) {
            Devices devices = new Devices();
            devices.setUserId(user.getUid());
            devices.setSerialNo(serialNo);
            try {
                String result = lambdaInterface.getDataforService(devices);
                if (result != null && user != null) {
                    String userId = user.getUid();
                    JSONObject resultJsonObj = new JSONObject(result);
                    if (resultJsonObj.has("Items")) {

                        ArrayList<Devices> devicesList = new ArrayList<>();
                        // Record built with both flag arguments false, sent to reset this device's
                        // appOpen and otherSaw values.
                        devicesList.add(MainActivity.setAppOpenAndOtherSawValue(userId, serialNo, false, false));

                        JsonParser Jparser = new JsonParser();
                        JsonArray gsonArr = (JsonArray) Jparser.parse(resultJsonObj.getString("Items"));

                        if (gsonArr.size() > 0) {
                            JSONObject device = new JSONObject(gsonArr.get(0).toString());
                            if (device.has("deviceAvailable")) {
                                if (device.getBoolean("deviceAvailable")) {
                                    if (device.has("otherSaw") && device.has("appOpen")) {
                                        if (device.getBoolean("otherSaw")) {
                                            service = "Friend Service";
                                            friendTimer();
                                        }
                                        else if (device.getBoolean("appOpen")) {
                                            service = "App Open Service";
                                            appOpenTimer();
                                        }
                                        else {
                                            service = "User Service";
                                            userTimer();

                                        }
                                    }
                                    else {
                                        DeviceAsync.updateAllOtherSawandAppOpen(devicesList, lambdaInterface);

                                        service = "User Service";
                                        userTimer();
                                    }
                                }
                                else {
                                    // The record marks this device as no longer available, so the
                                    // local session ends.
                                    signOut(userId);
                                }
                            }
                            else {
                                // The availability field is absent; the helper updates it before
                                // the user is signed out.
                                DeviceAsync.updateDeviceAvailable(userId, serialNo, lambdaInterface);
                                signOut(userId);
                            }
                        }
                        else {
                            // No device item exists for this user and serial number, so flags and
                            // availability are updated and the session ends.
                            DeviceAsync.updateAllOtherSawandAppOpen(devicesList, lambdaInterface);
                            DeviceAsync.updateDeviceAvailable(userId, serialNo, lambdaInterface);
                            signOut(userId);
                        }
                    }
                }
            }
            catch (AmazonClientException | JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes the push token while the user id is still known, then signs out of Firebase, clears
     * the stored userId, signs out the wearable and stops the service.
     */
    private void signOut(String userId) {

        FcmAsync.removeGcmToken(userId, serialNo, lambdaInterface);

        try {
            // A NullPointerException from sign-out is ignored so the local cleanup below still
            // runs.
            FirebaseAuth.getInstance().signOut();
        }
        catch (NullPointerException ign) {
        }
        user = null;
        editor.putString("userId", "").commit();
        MainActivity.wearSignOut();

        stopSelf();
    }

    private void friendTimer() {
        if (!ft) {
            ft = true;
            serviceCode = 1;
            totalFriendServiceCount= 4;
            // Setting is in seconds: the default 15 gives a 15000 ms tick, and with 4 ticks
            // checkTime runs about every 60 s.
            interval = sharedPreferences.getLong("friendTimer", 15)*1000;
            setTimer(interval);
        }
    }

    private void appOpenTimer() {
        if (!at) {
            at = true;
            serviceCode = 1;
            totalFriendServiceCount= 2;
            // Default 30 s times 2 ticks again gives a checkTime call about every 60 s.
            interval = sharedPreferences.getLong("appOpenTimer", 30)*1000;
            setTimer(interval);
        }
    }

    private void userTimer() {
        if (!ut) {
            ut = true;
            serviceCode = 0;
            // Setting is in minutes: the default 15 gives 15 * 60 * 1000 = 900000 ms between
            // location requests.
            interval = sharedPreferences.getLong("locationUpdateTime", 15)*60*1000;
            setTimer(interval);
        }
    }

    /**
     * Polls every 15 s, starting immediately; once any network is active it stops polling and
     * restarts the service in user mode, which runs onStartCommand again.
     */
    private void offlineUserTimer() {
        serviceCode = 0;
        interval = sharedPreferences.getLong("locationUpdateTime", 15)*60*1000;
        offlineTimer.cancel();
        offlineTimer = new Timer();
        offlineTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isNetworkConnected()) {
                    offlineTimer.cancel();
                    Intent intent = new Intent(LocationService.this, LocationService.class);
                    intent.putExtra("service", "User Service");
                    try {
                        startService(intent);
                    }
                    catch (IllegalStateException s) {
                        s.printStackTrace();
                        // If the system refuses to start the service, this instance stops instead
                        // of polling again.
                        stopSelf();
                    }
                }
            }
        }, 0, 15000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Clearing the flags lets the mode chosen for this start command set its timer even if the
        // same mode ran before.
        ft = false;
        at = false;
        ut = false;
        // All three timers stop here; the methods below schedule fresh instances.
        timer.cancel();
        checkTimer.cancel();
        offlineTimer.cancel();

        // The app record is fetched on a separate thread because the Lambda call blocks; the
        // server values, in seconds, overwrite the stored timer settings.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String result = lambdaInterface.getApp("Find Friends");
                    if (result != null) {
                        JSONObject resultJsonObj = new JSONObject(result);
                        if (resultJsonObj.has("Item")) {
                            JSONObject app = resultJsonObj.getJSONObject("Item");
                            long appOpenTimer = app.getLong("appOpenTimer");
                            long checkTimer = app.getLong("checkTimer");
                            long friendTimer = app.getLong("friendTimer");
                            editor.putLong("appOpenTimer", appOpenTimer).commit();
                            editor.putLong("checkTimer", checkTimer).commit();
                            editor.putLong("friendTimer", friendTimer).commit();
                        }
                    }

                }
                catch (AmazonClientException | JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

        // START_STICKY restarts deliver a null intent, so both a null intent and a missing extra
        // fall back to user mode.
        if (intent != null) {
            if (intent.hasExtra("service")) {
                service = intent.getStringExtra("service");
            }
            else {
                service = "User Service";
            }
        }
        else {
            service = "User Service";
        }

        friendServiceCount = 0;

        try {
            user = FirebaseAuth.getInstance().getCurrentUser();
        }
        catch (IllegalStateException s) {
            user = null;
        }

        // A "result" extra carries the user's device item; a phone number that is missing, JSON
        // null or empty clears the stored country code and phone for that user id and signs out.
        if (intent != null) {
            if (intent.hasExtra("result")) {
                String result = intent.getStringExtra("result");
                try {
                    JSONObject resultJsonObj = new JSONObject(result);
                    JSONObject device = resultJsonObj.getJSONObject("Item");
                    // With org.json, a JSON null is stored as JSONObject.NULL, whose equals(null)
                    // returns true, so this catches explicit nulls.
                    if (!device.has("phoneNo") || device.get("phoneNo").equals(null) || device.getString("phoneNo").contentEquals("")) {
                        editor.putString(device.getString("userId") + "-countryCode", null).commit();
                        editor.putString(device.getString("userId") + "-phoneNo", null).commit();
                        signOut(device.getString("userId"));
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // After a signOut above, user is null, so this starts neither the device check nor any
        // mode timer.
        initUpdateTime();

        // Asks the system to recreate the service after it is killed.
        return (START_STICKY);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The location listener is stopped too, so no fix arrives after the service is gone.
        timer.cancel();
        checkTimer.cancel();
        offlineTimer.cancel();
        locationListener.stop();
    }

    @Override
    public void onReceiveLocation(final Location location) {
        // The coordinates go to GetCity together with this service as the LocationUpdate callback,
        // so the place name is expected back through processFinish.
        GetCity getCity = new GetCity(0, location.getLatitude(), location.getLongitude(), null, location, this);
        getCity.start();
    }

    @Override
    public void onFailedGetLocation() {
        // Without a fix, the device status (GPS, permission, battery) is still reported.
        updateExtraDetails();
    }

    private void updateExtraDetails() {
        if (user != null) {
            if (isNetworkConnected()) {
                // Sent only with a signed-in user and an active network; the battery value comes
                // from the sticky battery intent.
                DeviceAsync.updateExtraDetails(user.getUid(), serialNo, 66L, gps,
                        getLocationPermission(), BaseActivity.getBatteryStatus(getBatteryStatus()), lambdaInterface);
            }
        }
    }

    /**
     * Writes the latest location details for this device, then adds a location history entry on
     * its own thread, since the Lambda call blocks.
     */
    @Override
    public void processFinish(Friends f, final Location l, String placeName) {
        if (user != null) {
            DeviceAsync.updateLocationDetails(user.getUid(), serialNo, 66L,
                    l, placeName, gps, getLocationPermission(),
                    BaseActivity.getBatteryStatus(getBatteryStatus()), lambdaInterface);

            final LocationHistories lc = new LocationHistories();
            lc.setUserId(user.getUid());
            lc.setDeviceId(serialNo);
            lc.setLat(l.getLatitude());
            lc.setLng(l.getLongitude());
            lc.setAccuracy(l.getAccuracy());
            lc.setLocation(placeName);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        lambdaInterface.putLocationHistory(lc);
                    }
                    catch (AmazonClientException ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }

    }

    /**
     * The first tick comes 5 s after scheduling, then one every interval milliseconds; any earlier
     * main timer is cancelled first.
     */
    private void setTimer(long interval) {

        timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Records the time of each tick in preferences.
                editor.putLong("time", (System.currentTimeMillis())).commit();

                if (serviceCode == 1) {
                    friendServiceCount = friendServiceCount + 1;
                    // In friend mode the fourth tick (app-open mode the second) resets the count
                    // and runs checkTime on this timer thread.
                    if (friendServiceCount == totalFriendServiceCount) {
                        friendServiceCount = 0;
                        checkTime();
                    }
                }

                checkGps();

                // A fix is requested only with an active network, an allowed network provider and
                // fine-location permission; a connected client is stopped and restarted so a fresh
                // request is made.
                if (isNetworkConnected() && gps && ActivityCompat.checkSelfPermission(App.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (locationListener.locationClient.isConnected()) {
                        locationListener.stop();
                        locationListener.start();
                    }
                    else {
                        locationListener.start();
                    }
                }
                else {
                    // Otherwise the main timer stops, the recovery timer takes over, and the
                    // status without a location is reported.
                    timer.cancel();
                    setCheckTimer();
                    updateExtraDetails();
                }
            }
        }, 5000, interval);
    }

    private Intent getBatteryStatus() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without actually registering anything.
        return registerReceiver(null, intentFilter);
    }

    private boolean getLocationPermission() {
        return (ActivityCompat.checkSelfPermission(App.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private void setCheckTimer() {
        // Setting is in seconds: the default 900 means the conditions are rechecked every 15
        // minutes, first immediately.
        long interval = sharedPreferences.getLong("checkTimer", 900);
        try {

            checkTimer.cancel();
            checkTimer = new Timer();
            checkTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    checkGps();
                    if (isNetworkConnected() && gps && ActivityCompat.checkSelfPermission(App.getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Once network, provider and permission are back, this timer stops and the
                        // main timer resumes.
                        checkTimer.cancel();
                        // resume the regular timer with the service's current update interval
                        setTimer(LocationService.interval);
                    }
                }
            }, 0, interval * 1000);

        }
        catch (IllegalStateException | OutOfMemoryError i) {
            i.printStackTrace();
        }
    }

    /**
     * Offline, the service is restarted in user mode. Online, it compares the server's serviceTime
     * and user_time and drops back to user mode when serviceTime is more than 60000 ahead of
     * user_time or behind it.
     */
    private void checkTime() {
        if (!isNetworkConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Intent intent = new Intent(LocationService.this, LocationService.class);
                    intent.putExtra("service", "User Service");
                    try {
                        startService(intent);
                    }
                    catch (IllegalStateException s) {
                        s.printStackTrace();
                        stopSelf();
                    }

                }
            }).start();
        }
        else if (user != null) {
            Devices devices = new Devices();
            devices.setUserId(user.getUid());
            devices.setSerialNo(serialNo);
            try {
                String result = lambdaInterface.getUserAndServiceTime(devices);
                if (result != null) {
                    JSONObject resultJsonObj = new JSONObject(result);
                    if (resultJsonObj.has("Items")) {
                        JsonParser Jparser = new JsonParser();
                        JsonArray gsonArr = (JsonArray) Jparser.parse(resultJsonObj.getString("Items"));
                        if (gsonArr.size() > 0) {
                            JSONObject object = new JSONObject(gsonArr.get(0).toString());
                            if (object.has("user_time") && object.has("serviceTime")) {
                                long user_time = object.getLong("user_time");
                                long service_time = object.getLong("serviceTime");
                                // Example: serviceTime 1000000 and user_time 900000 give 100000,
                                // which is above 60000, so the flags are reset and the service
                                // restarts in user mode; a difference of 30000 keeps the current
                                // mode.
                                long timeDifference = service_time - user_time;
                                if (timeDifference > 1000 * 60 || timeDifference < 0) {
                                    ArrayList<Devices> devicesList = new ArrayList<>();
                                    devicesList.add(MainActivity.setAppOpenAndOtherSawValue(user.getUid(), serialNo, false, false));
                                    DeviceAsync.updateAllOtherSawandAppOpen(devicesList, lambdaInterface);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(App.getContext(), LocationService.class);
                                            intent.putExtra("service", "User Service");
                                            try {
                                                startService(intent);
                                            }
                                            catch (IllegalStateException s) {
                                                s.printStackTrace();
                                                stopSelf();
                                            }
                                        }
                                    }).start();

                                }
                            }
                        }
                    }
                }
            }
            catch (AmazonClientException | JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    private boolean isNetworkConnected() {
        // True for any active network, whether or not it actually reaches the internet.
        return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }

    /**
     * With area set, returns the text before the first comma plus "."; otherwise the text after
     * the first comma and the space that follows it, plus ", ". For example, "Elm Street,
     * Riverton, XY" gives "Elm Street." or "Riverton, XY, ", and an empty result gets no suffix.
     */
    private static String getAreaOrCityFromString(String str, boolean area) {
        String areaOrCity = "";
        boolean commaSeen, spaceSeen;
        commaSeen = false;
        spaceSeen = false;
        for (int i = 0; i < str.length(); i++) {
            if (area) {
                if (str.charAt(i) == ',') {
                    break;
                }
                else {
                    areaOrCity = areaOrCity + str.charAt(i);
                }
            }
            else {
                // Copying starts only after a comma and then a space have both been seen; later
                // commas are copied as ordinary characters.
                if (commaSeen && spaceSeen) {
                    areaOrCity = areaOrCity + str.charAt(i);
                }
                else if (str.charAt(i) == ' ' && commaSeen) {
                    spaceSeen = true;
                }
                else if (str.charAt(i) == ',') {
                    commaSeen = true;
                }
            }
        }
        if (!areaOrCity.contentEquals("")) {
            if (area) {
                areaOrCity = areaOrCity + ".";
            }
            else {
                areaOrCity = areaOrCity + ", ";
            }
        }
        return areaOrCity;
    }

    /**
     * Leaves gps unchanged when no user is signed in; otherwise gps becomes true whenever the
     * comma-separated allowed-providers list contains "network", whether or not "gps" is listed.
     */
    private void checkGps() {
        if (user != null) {
            String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (provider != null && (provider.contains("network") || (provider.contains("gps") && provider.contains("network")))) {
                gps = true;
            }
            else {
                gps = false;
            }
        }
    }

}
