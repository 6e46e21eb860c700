package com.renmevia.findfriends;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import lambdabackend.LambdaBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a clean backend and app state, Firebase started as its init provider does,
 * a signed-in user, and waiting for the app's background threads.
 */
public class TestSupport {

    /**
     * The geocoding service's part, for tests that name it in @Config(shadows): every lookup gets
     * these addresses (ShadowGeocoder keeps its answers per instance, and GetCity makes its own).
     */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        public static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return addresses;
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the backend and the app's static state, then starts Firebase. */
    public static void reset() {
        LambdaBackend.reset();
        PlaceGeocoder.addresses = new ArrayList<>();
        MainActivity.changeListener = null;
        MainActivity.mainCreate = 0;
        MainActivity.currentIndex = -1;
        MainActivity.updateFavourites = false;
        MainActivity.Invites = new ArrayList<>();
        MainActivity.currentInvites = new ArrayList<>();
        MainActivity.friendsDatabase = null;
        MainActivity.invitesDatabase = null;
        MainActivity.favouritesDatabase = null;
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.renmevia.findfriends.firebaseinitprovider");
    }

    /** An unsigned Google ID token with the claims sub, email and name. */
    public static String idToken(String sub, String email, String name) {
        String claims = "{\"sub\":\"" + sub + "\",\"email\":\"" + email + "\",\"name\":\"" + name + "\"}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "." + Base64.encodeToString(claims.getBytes(), flags) + ".";
    }

    /**
     * Signs the user in as LoginActivity leaves it: Firebase user and the "Find Friends" preferences.
     * Returns the user id.
     */
    public static String signIn(String sub, String email, String name) {
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken(sub, email, name), null));
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        context().getSharedPreferences("Find Friends", Context.MODE_PRIVATE).edit()
                .putString("userId", userId).putString("userName", name)
                .putString("email", email).putString("google_uid", sub).commit();
        return userId;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }
}
