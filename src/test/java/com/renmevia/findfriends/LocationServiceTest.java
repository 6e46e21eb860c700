/*
 * Drives LocationService under Robolectric against LambdaBackend and a shadow Geocoder whose
 * answer each test sets. setUp signs in a user and seeds a devices row (available, neither opened
 * nor seen) plus an fcm row whose removal marks a sign-out. Services are built either with an
 * intent, which runs onStartCommand, or with none, so that private methods can be called by
 * reflection alone. Results appear asynchronously, so assertions poll with TestSupport.waitFor.
 * tearDown cancels every service's three timers and restores the static mode and interval.
 */
package com.renmevia.findfriends;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import lambdabackend.LambdaBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LocationService as Android starts it, with the host's fixes and geocoder answers played here. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.PlaceGeocoder.class)
public class LocationServiceTest {

    /**
     * Build.SERIAL is the serialNo key paired with userId in every devices and fcm row here.
     */
    private final String serial = Build.SERIAL;
    /**
     * Each service built is recorded so tearDown can stop its timers; live timers would keep
     * firing into later tests.
     */
    private final List<LocationService> services = new ArrayList<>();
    private String userId;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.reset();
        userId = TestSupport.signIn("s1", "ann@x.com", "Ann");
        prefs = TestSupport.context().getSharedPreferences("Find Friends", Context.MODE_PRIVATE);
        LocationService.service = "User Service";
        device("{\"deviceAvailable\":true,\"appOpen\":false,\"otherSaw\":false}");
        device("{}", "fcm");
    }

    @After
    public void tearDown() {
        for (LocationService s : services) {
            s.user = null;
            s.checkTimer.cancel();
            s.offlineTimer.cancel();
            s.timer.cancel();
        }
        LocationService.service = "User Service";
        // Restores the statics. interval goes back to 1000 ms, a different value from the 15
        // minutes KeepAliveTest sets in its setUp.
        LocationService.interval = 1000;
    }

    private void device(String fields, String... table) {
        JsonObject d = JsonParser.parseString(fields).getAsJsonObject();
        d.addProperty("userId", userId);
        d.addProperty("serialNo", serial);
        // With no table argument the row goes to "devices". userId and serialNo are added to
        // whatever fields are given, so "{}" writes a bare key row.
        LambdaBackend.put(table.length > 0 ? table[0] : "devices", d);
    }

    private JsonObject stored() {
        return LambdaBackend.get("devices", userId, serial);
    }

    private LocationService start(Intent intent) {
        ServiceController<LocationService> c = Robolectric.buildService(LocationService.class, intent).create();
        services.add(c.get());
        // A null intent skips onStartCommand and leaves the service created but not started, for
        // tests that call private methods directly.
        if (intent != null)
            c.startCommand(0, 1);
        return c.get();
    }

    private static Intent mode(String service) {
        return new Intent().putExtra("service", service);
    }

    private static void locationOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) TestSupport.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static void call(LocationService s, String method) throws Exception {
        // getDeclaredMethod here finds only a no-arg method by this name. An exception thrown
        // inside the method surfaces wrapped in InvocationTargetException.
        Method m = LocationService.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(s);
    }

    /** A cancelled Timer refuses new tasks. */
    private static boolean cancelled(Timer timer) {
        try {
            // On a live timer this leaves a no-op task queued 60 s ahead, which tearDown's cancel
            // discards.
            timer.schedule(new TimerTask() {
                public void run() { }
            }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    private void assertSignedOut() throws Exception {
        // Sign-out shows first as the fcm row vanishing, then as no Firebase user and an empty
        // saved userId.
        TestSupport.waitFor(() -> LambdaBackend.get("fcm", userId, serial) == null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", prefs.getString("userId", null));
    }

    @Test
    public void fixIsSentWithPlaceNameBatteryAndHistory() throws Exception {
        locationOn();
        // A sticky battery broadcast of level 40 on scale 100 while charging must surface as "40%
        // Charging".
        TestSupport.context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        LocationService s = start(mode("User Service"));
        Address address = new Address(Locale.US);
        address.setLocality("Springfield");
        TestSupport.PlaceGeocoder.addresses = Collections.singletonList(address);
        Location fix = new Location("fused");
        fix.setLatitude(40.5);
        fix.setLongitude(-74.25);
        fix.setAccuracy(12f);
        // The fused listener's private callback is fetched by reflection and fed a result holding
        // two fixes. The later count of exactly two history rows shows that such a result yields
        // one row.
        Field callback = FusedLocationListener.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(s.locationListener)).onLocationResult(LocationResult.create(Arrays.asList(fix, new Location(fix))));
        // Waits for both the history row and the device update, since they land in different
        // tables.
        TestSupport.waitFor(() -> LambdaBackend.all("locationHistories").size() == 1 && stored().has("lat"));
        JsonObject d = stored();
        assertEquals(40.5, d.get("lat").getAsDouble(), 0);
        assertEquals(-74.25, d.get("lng").getAsDouble(), 0);
        assertEquals(12f, d.get("accuracy").getAsFloat(), 0);
        assertEquals("Springfield", d.get("location").getAsString());
        assertEquals("40% Charging", d.get("battery").getAsString());
        assertTrue(d.get("gps").getAsBoolean());
        assertTrue(d.get("locationPermission").getAsBoolean());
        JsonObject h = LambdaBackend.all("locationHistories").get(0);
        assertEquals(userId, h.get("userId").getAsString());
        assertEquals(serial, h.get("deviceId").getAsString());
        assertEquals("Springfield", h.get("location").getAsString());
        assertEquals(12f, h.get("accuracy").getAsFloat(), 0);

        // An empty geocoder list, and then a null one, both give the place name "Unknown".
        TestSupport.PlaceGeocoder.addresses = new ArrayList<>();
        s.onReceiveLocation(fix);
        TestSupport.waitFor(() -> LambdaBackend.all("locationHistories").size() == 2 && "Unknown".equals(stored().get("location").getAsString()));
        assertEquals("Unknown", LambdaBackend.all("locationHistories").get(1).get("location").getAsString());
        TestSupport.PlaceGeocoder.addresses = null; // a geocoder may answer null
        s.onReceiveLocation(fix);
        TestSupport.waitFor(() -> LambdaBackend.all("locationHistories").size() == 3);
        assertEquals("Unknown", LambdaBackend.all("locationHistories").get(2).get("location").getAsString());
    }

    @Test
    public void checkUserDataPicksModeWritesFlagsAndSignsOut() throws Exception {
        // Mode follows the stored flags: appOpen with otherSaw gives Friend Service at 15000 ms,
        // appOpen alone gives App Open Service at 30000 ms, and neither gives User Service at
        // 900000 ms.
        LocationService s = start(null);
        device("{\"deviceAvailable\":true,\"appOpen\":true,\"otherSaw\":true}");
        call(s, "checkUserData");
        assertEquals("Friend Service", LocationService.service);
        assertEquals(15000, LocationService.interval);
        device("{\"deviceAvailable\":true,\"appOpen\":true,\"otherSaw\":false}");
        call(s, "checkUserData");
        assertEquals("App Open Service", LocationService.service);
        assertEquals(30000, LocationService.interval);
        device("{\"deviceAvailable\":true}");
        call(s, "checkUserData");
        assertEquals("User Service", LocationService.service);
        assertEquals(15 * 60 * 1000, LocationService.interval);
        // In User Service mode the missing flags are written back as false.
        TestSupport.waitFor(() -> stored().has("otherSaw") && stored().has("appOpen"));
        assertFalse(stored().get("otherSaw").getAsBoolean() || stored().get("appOpen").getAsBoolean());

        // deviceAvailable set to false signs the user out.
        device("{\"deviceAvailable\":false,\"appOpen\":false,\"otherSaw\":false}");
        call(s, "checkUserData");
        assertSignedOut();

        // Sign-in and the fcm row are restored before each further case so the next sign-out can
        // be observed.
        TestSupport.signIn("s1", "ann@x.com", "Ann");
        device("{}", "fcm");
        // A row with no deviceAvailable signs out and also writes deviceAvailable as false.
        device("{}");
        call(start(null), "checkUserData");
        assertSignedOut();
        TestSupport.waitFor(() -> stored().has("deviceAvailable"));
        assertFalse(stored().get("deviceAvailable").getAsBoolean());

        TestSupport.signIn("s1", "ann@x.com", "Ann");
        device("{}", "fcm");
        // With no devices row at all, checkUserData also signs out.
        LambdaBackend.remove("devices", userId, serial);
        call(start(null), "checkUserData");
        assertSignedOut();
    }

    @Test
    public void resultWithoutPhoneNoClearsNumberAndSignsOut() throws Exception {
        // Saved number keys are prefixed with the userId.
        prefs.edit().putString(userId + "-countryCode", "US").putString(userId + "-phoneNo", "14155550123").commit();
        String user = "{\"Item\":{\"userId\":\"" + userId + "\",\"email\":\"ann@x.com\"";
        // A result item carrying phoneNo keeps the saved number and stores the userId. One without
        // phoneNo signs out and removes both number keys.
        start(mode("User Service").putExtra("result", user + ",\"phoneNo\":\"14155550123\"}}"));
        assertEquals("14155550123", prefs.getString(userId + "-phoneNo", null));
        assertEquals(userId, prefs.getString("userId", null));
        start(mode("User Service").putExtra("result", user + "}}"));
        assertSignedOut();
        assertNull(prefs.getString(userId + "-countryCode", null));
        assertNull(prefs.getString(userId + "-phoneNo", null));
    }

    @Test
    public void withoutPermissionSendsExtraDetailsThenResumesOnCheckTimer() throws Exception {
        LambdaBackend.remove("apps", "Find Friends");
        prefs.edit().putLong("checkTimer", 1).commit();
        LocationService s = start(mode("User Service"));
        Timer check = s.checkTimer;
        // Without permission no fix is sent, and the check timer is replaced while the regular
        // timer is left cancelled.
        TestSupport.waitFor(() -> stored().has("serviceTime") && s.checkTimer != check);
        assertFalse(stored().get("locationPermission").getAsBoolean());
        assertFalse(stored().get("gps").getAsBoolean());
        assertFalse(stored().has("lat"));
        Timer regular = s.timer;
        assertTrue(cancelled(regular)); // only the check timer runs meanwhile
        locationOn();
        // Granting permission and enabling the network provider lets the check timer install a
        // fresh regular timer.
        TestSupport.waitFor(() -> s.timer != regular);
        // onDestroy must cancel all three timers.
        s.onDestroy();
        assertTrue(cancelled(s.timer) && cancelled(s.checkTimer) && cancelled(s.offlineTimer));
    }

    @Test
    public void checkTimeResetsFlagsAndRestartsInUserModeOnDrift() throws Exception {
        LocationService s = start(null);
        // A user_time 5 s behind now starts nothing. One 61 s behind resets otherSaw and appOpen
        // and restarts LocationService in User Service.
        device("{\"deviceAvailable\":true,\"appOpen\":true,\"otherSaw\":true,\"user_time\":" + (System.currentTimeMillis() - 5000) + "}");
        call(s, "checkTime");
        device("{\"deviceAvailable\":true,\"appOpen\":true,\"otherSaw\":true,\"user_time\":" + (System.currentTimeMillis() - 61000) + "}");
        call(s, "checkTime");
        TestSupport.waitFor(() -> !stored().get("otherSaw").getAsBoolean() && !stored().get("appOpen").getAsBoolean()
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), restart.getComponent().getClassName());
        assertEquals("User Service", restart.getStringExtra("service"));
        // Exactly one restart is queued, so the 5 s case started none.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
