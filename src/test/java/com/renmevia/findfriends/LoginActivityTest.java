/*
 * Drives the sign-in screen under Robolectric against a local backend. A successful hub result
 * creates the user and device records and fills the preferences, then starts the location service
 * and the main screen. A refused token instead brings the button back. Each test starts from
 * TestSupport.reset(), then either clicks the button or feeds onActivityResult directly. Because
 * the sign-in work finishes off the main thread, the tests poll the backend and the views with
 * TestSupport.waitFor rather than asserting at once.
 */
package com.renmevia.findfriends;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lambdabackend.LambdaBackend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        // Runs before every test so that backend rows and sign-in state from an earlier test do
        // not leak in; the refused-token test asserts that USERS ends up empty.
        TestSupport.reset();
    }

    /** What the sign-in hub hands back for a Google account with this ID token (zaa: the library's JSON factory). */
    private static Intent hubResult(String idToken) throws Exception {
        // The token is pasted into the JSON text without escaping, so callers must pass tokens
        // that contain no quote characters.
        GoogleSignInAccount acct = GoogleSignInAccount.zaa("{\"id\":\"g1\",\"tokenId\":\"" + idToken
                + "\",\"email\":\"ann@example.com\",\"displayName\":\"Ann\",\"expirationTime\":\"9999999999\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"o\"}");
        // The account travels under the extra key that the sign-in library reads when it unpacks a
        // hub result.
        return new Intent().putExtra("googleSignInAccount", acct);
    }

    /** A returning user on this phone: user, device, preferences, services and the main screen. */
    @Test
    public void signInWritesRecordsAndOpensMainScreen() throws Exception {
        // A device row already ties this phone's serial number to uid-g1, so the sign-in counts as
        // a returning user on this phone and every later lookup uses uid-g1.
        JsonObject known = new JsonObject();
        known.addProperty("userId", "uid-g1");
        known.addProperty("serialNo", BaseActivity.serialNo);
        LambdaBackend.put(LambdaBackend.DEVICES, known);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The clickable view sits inside the sign-in button widget as its first child, so the
        // click goes to that child.
        login.signInButton.getChildAt(0).performClick();
        // The click only launches the hub for a result; the test answers it by calling
        // onActivityResult with the same request code, 9001.
        assertEquals(9001, shadowOf(login).getNextStartedActivityForResult().requestCode);
        login.onActivityResult(9001, Activity.RESULT_OK, hubResult(TestSupport.idToken("g1", "ann@example.com", "Ann")));
        final SharedPreferences prefs = login.getSharedPreferences("Find Friends", 0);
        // All four conditions are awaited together because the writes land asynchronously and in
        // no fixed order; 15 is the update interval written to both the preferences and the device
        // row.
        TestSupport.waitFor(() -> LambdaBackend.get(LambdaBackend.USERS, "uid-g1") != null
                && prefs.getLong("locationUpdateTime", 0) == 15
                && LambdaBackend.get(LambdaBackend.DEVICES, "uid-g1", BaseActivity.serialNo).has("joiningDate")
                && LambdaBackend.get(LambdaBackend.DEVICES, "uid-g1", BaseActivity.serialNo).has("locationUpdateTime"));

        JsonObject user = LambdaBackend.get(LambdaBackend.USERS, "uid-g1");
        assertEquals("Ann", user.get("name").getAsString());
        assertEquals("ann@example.com", user.get("email").getAsString());
        assertEquals("g1", user.get("google_uid").getAsString());
        JsonObject device = LambdaBackend.get(LambdaBackend.DEVICES, "uid-g1", BaseActivity.serialNo);
        assertTrue(device.get("deviceAvailable").getAsBoolean());
        assertEquals("Unknown", device.get("location").getAsString());
        assertEquals(15, device.get("locationUpdateTime").getAsInt());
        assertEquals("uid-g1", prefs.getString("userId", null));
        assertEquals("Ann", prefs.getString("userName", null));
        assertEquals("ann@example.com", prefs.getString("email", null));
        assertEquals("g1", prefs.getString("google_uid", null));
        // The service is started before the main screen, and the activity then finishes so that it
        // leaves the back stack.
        assertEquals(LocationService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /** Firebase refuses a token without claims: the button comes back, the spinner goes. */
    @Test
    public void refusedTokenBringsButtonBack() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The result code is RESULT_OK, so the failure can only come from the token check, which
        // reports back asynchronously.
        login.onActivityResult(9001, Activity.RESULT_OK, hubResult("e30.e30."));
        // The button is hidden at once while the sign-in runs and only reappears after the refusal
        // arrives, which is why it is checked before the wait.
        assertEquals(View.GONE, login.signInButton.getVisibility());
        TestSupport.waitFor(() -> login.signInButton.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, login.spinner.getVisibility());
        // A refused sign-in starts no screen and writes no user row.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(LambdaBackend.all(LambdaBackend.USERS).isEmpty());
        assertFalse(login.isFinishing());
    }
}
