/*
 * Drives the settings screen under Robolectric while a main screen is already running. The first
 * test checks that a phone number is saved only when it is valid, and that a saved number reaches
 * the preferences, the users and phoneNos tables, and both sides of pending invites. The second
 * test checks that a favourite's switch changes the backend's view flag. Each test seeds the
 * in-memory backend with put, builds MainActivity, waits with waitFor for its background loads,
 * then builds SettingsActivity over it.
 */
package com.renmevia.findfriends;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.renmevia.findfriends.invites.InviteFavourites;
import com.renmevia.findfriends.invites.InviteFavouritesListAdapter;
import com.renmevia.findfriends.objects.Friends;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import lambdabackend.LambdaBackend;

import static com.renmevia.findfriends.TestSupport.waitFor;
import static com.renmevia.findfriends.invites.InviteActivityTest.put;
import static com.renmevia.findfriends.invites.InviteActivityTest.row;
import static org.junit.Assert.*;

/** Issue 5: the settings screen, opened over the main screen as the app does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * User id returned by signIn; preference keys are prefixed with it and backend records are
     * keyed by it.
     */
    String me;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.reset();
        me = TestSupport.signIn("me", "me@x.com", "me");
        prefs = TestSupport.context().getSharedPreferences("Find Friends", 0);
        // commit writes synchronously, so the settings screen reads these values when it is set
        // up; the keys take the form "<userId>-countryCode" and "<userId>-phoneNo".
        prefs.edit().putString(me + "-countryCode", "US").putString(me + "-phoneNo", "16502530000").commit();
    }

    /**
     * Types the number into the field and clicks save, so the toast and stored values can be
     * checked straight after.
     */
    void save(SettingsActivity settings, String number) {
        settings.phoneNoText.setText(number);
        settings.findViewById(R.id.settings_save).performClick();
    }

    @Test
    public void savesOnlyAValidNumber() throws Exception {
        // Seeds the old number in phoneNos, a device, and two pending invites: one sent (senderNo)
        // and one received (receiverNo), so the test can see that both fields are rewritten.
        put("phoneNos", "{id:'16502530000',userId:'uid-me'}");
        put("devices", "{userId:'uid-me',serialNo:'m1',device:'Phone'}");
        put("invites", "{from:'me@x.com',to:'bob@x.com',status:'Pending',senderNo:'16502530000'}");
        put("invites", "{from:'carol@x.com',to:'me@x.com',status:'Pending',receiverNo:'16502530000'}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.friends.size() == 1 && MainActivity.Invites.size() == 2);
        // Kept by reference so the last check can tell, by identity, that the main list was
        // rebuilt.
        Friends shown = main.friends.get(0);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("US", settings.countryCodeText.getText().toString());
        // The field shows the number with a leading plus, while the preference stores it without
        // one.
        assertEquals("+16502530000", settings.phoneNoText.getText().toString());
        // An empty number and "123" are both refused with the same toast; the next two assertions
        // show that neither left any trace in preferences or the users table.
        for (String bad : new String[]{"", "123"}) {
            save(settings, bad);
            assertEquals("Enter a valid mobile no", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("16502530000", prefs.getString(me + "-phoneNo", null));
        assertNull(LambdaBackend.get("users", me));

        // a number of another country than the field's: its own region is stored
        save(settings, "+44 7400 123456");
        // The field said US, but GB is stored: the region is taken from the number's own +44
        // prefix, not from the country field.
        assertEquals("Mobile no saved", ShadowToast.getTextOfLatestToast());
        assertEquals("GB", prefs.getString(me + "-countryCode", null));
        assertEquals("447400123456", prefs.getString(me + "-phoneNo", null));
        // The backend writes run off the main thread, so this waits until the new phoneNos entry
        // exists and the old one is gone.
        waitFor(() -> LambdaBackend.get("users", me) != null && LambdaBackend.get("phoneNos", "447400123456") != null
                && LambdaBackend.get("phoneNos", "16502530000") == null);
        JsonObject user = LambdaBackend.get("users", me);
        assertEquals("447400123456", user.get("phoneNo").getAsString());
        assertEquals("GB", user.get("countryCode").getAsString());
        assertEquals(me, LambdaBackend.get("phoneNos", "447400123456").get("userId").getAsString());
        // the invites carry the new number
        waitFor(() -> LambdaBackend.get("invites", "me@x.com", "bob@x.com").get("senderNo").getAsString().equals("447400123456")
                && LambdaBackend.get("invites", "carol@x.com", "me@x.com").get("receiverNo").getAsString().equals("447400123456"));
        // Besides the number, the received invite also gets this user's id as receiverId.
        assertEquals(me, LambdaBackend.get("invites", "carol@x.com", "me@x.com").get("receiverId").getAsString());
        // the main screen was told and showed its list again
        waitFor(() -> main.friends.get(0) != shown);
    }

    /**
     * A favourite's switch in settings turns the device off on the backend, and the paused main
     * screen drops it only when it resumes.
     */
    @Test
    public void favouriteSwitchHidesDeviceOnMainScreen() throws Exception {
        put("users", "{userId:'uid-bob',email:'bob@x.com',name:'bob'}");
        put("invites", "{from:'me@x.com',to:'bob@x.com',senderName:'me',receiverName:'bob',senderId:'uid-me',"
                + "receiverId:'uid-bob',status:'Accepted',f_view:true}");
        put("devices", "{userId:'uid-bob',serialNo:'b1',device:'Pixel'}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Opening the main screen creates the favourite itself, keyed by bob's user id and serial
        // number joined with a hyphen.
        waitFor(() -> main.friends.size() == 1 && LambdaBackend.get("favourites", me, "uid-bob-b1") != null);
        // Pausing the main screen lets the test show, at the last two steps, that the list changes
        // only on resume.
        controller.pause();

        Robolectric.buildActivity(SettingsActivity.class).setup();
        waitFor(() -> InviteFavourites.adapter.getItemCount() == 1);
        InviteFavouritesListAdapter.ViewHolder row = row(InviteFavourites.favouritesView, 0);
        assertEquals("Pixel", row.deviceView.getText().toString());
        assertTrue(row.switchButton.isChecked());

        // refused by the gate: the switch flips back
        BaseActivity.networkConnected = false;
        // While offline, the click is refused with a toast and the switch returns to checked.
        row.switchButton.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertTrue(row.switchButton.isChecked());

        BaseActivity.networkConnected = true;
        row.switchButton.performClick();
        waitFor(() -> !LambdaBackend.get("favourites", me, "uid-bob-b1").get("view").getAsBoolean());
        // The change has not reached the paused main screen yet; resuming it empties the friends
        // list.
        assertEquals(1, main.friends.size());
        controller.resume();
        assertTrue(main.friends.isEmpty());
    }
}
