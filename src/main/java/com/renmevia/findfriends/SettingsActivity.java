/*
 * Shows and saves the signed-in user's mobile number and shows their favourites list. Saving
 * parses and validates the number with libphonenumber. It then sends the new number to the user
 * record, the phone number index and every matching invite, and stores it in preferences under
 * userId-prefixed keys. Favourites are fetched on a background thread into the static
 * MainActivity.favouritesDatabase, which onCreate creates first if MainActivity has not, and the
 * InviteFavourites fragment is refreshed afterwards and on every resume.
 */
package com.renmevia.findfriends;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.renmevia.findfriends.async.InviteAsync;
import com.renmevia.findfriends.async.PhoneNoAsync;
import com.renmevia.findfriends.async.UserAsync;
import com.renmevia.findfriends.database.FavouritesDatabase;
import com.renmevia.findfriends.invites.InviteFavourites;
import com.renmevia.findfriends.objects.Invites;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings: the user's mobile number, which the app needs before any change that reaches other
 * users, and the favourites that pick which friends' devices the main screen shows.
 */
public class SettingsActivity extends BaseActivity {

    EditText countryCodeText;
    EditText phoneNoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no signed-in user the activity closes and opens login, and the return skips all
        // layout and listener setup.
        if (user == null) {
            finish();
            startLoginActivity();
            return;
        }
        setContentView(R.layout.activity_settings);
        countryCodeText = (EditText) findViewById(R.id.settings_countryCode);
        phoneNoText = (EditText) findViewById(R.id.settings_phoneNo);
        // With no stored region, the device locale's country (for example "IN") becomes the
        // default region for parsing numbers typed without a leading "+".
        countryCodeText.setText(countryCode != null ? countryCode : Locale.getDefault().getCountry());
        String phoneNo = sharedPreferences.getString(userId + "-phoneNo", null);
        if (phoneNo != null)
            phoneNoText.setText("+" + phoneNo);
        findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The region is upper-cased with Locale.US so "in" becomes "IN" whatever the
                // device language's case rules are.
                savePhoneNo(countryCodeText.getText().toString().trim().toUpperCase(Locale.US), phoneNoText.getText().toString().trim());
            }
        });
        // Created here when MainActivity has not done so, because loadFavourites writes into this
        // shared static from its thread.
        if (MainActivity.favouritesDatabase == null)
            MainActivity.favouritesDatabase = new FavouritesDatabase(getApplicationContext(), userId);
        getSupportFragmentManager().beginTransaction().replace(R.id.favourites_container, new InviteFavourites()).commit();
        // Offline, nothing is fetched and the list shows the rows already in the database.
        if (networkConnected)
            loadFavourites();
    }

    /**
     * Registers the number with the backend (user record and phone number index) and here.
     */
    void savePhoneNo(String region, String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;
        try {
            phoneNumber = phoneUtil.parse(number, region);
        } catch (NumberParseException e) {
            // A parse failure becomes null so it reaches the same "valid mobile no" message as an
            // invalid number.
            phoneNumber = null;
        }
        if (number.isEmpty() || phoneNumber == null || !phoneUtil.isValidNumber(phoneNumber)) {
            Toast.makeText(this, "Enter a valid mobile no", Toast.LENGTH_LONG).show();
            return;
        }
        // Stored form is calling code then national number with no "+", e.g. code 91 and national
        // 9876543210 give "919876543210".
        String phoneNo = "" + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
        String oldPhoneNo = sharedPreferences.getString(userId + "-phoneNo", null);
        // The old index entry is deleted only when the number really changed; re-saving the same
        // number just puts it again.
        if (oldPhoneNo != null && !oldPhoneNo.contentEquals(phoneNo))
            PhoneNoAsync.deletePhoneNo(oldPhoneNo, lambdaInterface);
        // The region is re-derived from the number, so "+44…" typed with region "IN" is stored as
        // "GB".
        region = phoneUtil.getRegionCodeForNumber(phoneNumber);
        UserAsync.updatePhoneNo(userId, email, region, phoneNo, lambdaInterface);
        PhoneNoAsync.putPhoneNo(phoneNo, lambdaInterface);
        editor.putString(userId + "-countryCode", region).commit();
        editor.putString(userId + "-phoneNo", phoneNo).commit();
        countryCode = region;
        // the invites carry the user's number too
        for (Invites invite : MainActivity.Invites) {
            if (invite.getFrom().equalsIgnoreCase(email)) {
                invite.setSenderNo(phoneNo);
                InviteAsync.updateInviteSenderNo(invite, lambdaInterface);
            } else if (invite.getTo().equalsIgnoreCase(email)) {
                invite.setReceiverName(userName);
                invite.setReceiverId(userId);
                invite.setReceiverNo(phoneNo);
                InviteAsync.updateInviteReceiverDetails(invite, lambdaInterface);
            }
        }
        App.settingsChanged = true;
        if (MainActivity.changeListener != null)
            MainActivity.changeListener.phoneNoChanged();
        Toast.makeText(this, "Mobile no saved", Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the stored favourites with the backend's, then refreshes the list.
     */
    void loadFavourites() {
        // Runs off the main thread because Android forbids network calls there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = lambdaInterface.getAllFavourites(userId);
                    JSONArray items = new JSONObject(result).getJSONArray("Items");
                    // The table is dropped only after the response has been fetched and parsed. A
                    // failure inside the loop still leaves a partial list.
                    MainActivity.favouritesDatabase.dropTable();
                    for (int i = 0; i < items.length(); i++) {
                        MainActivity.favouritesDatabase.addFavourite(MainActivity.favouriteFromJson(items.getJSONObject(i)));
                    }
                    updateInvitesFragments(false, false, false, false, true);
                } catch (AmazonClientException | JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.SettingsActivityResumed();
        // Repeats the refresh loadFavourites makes, so the list is redrawn each time the screen
        // returns.
        updateInvitesFragments(false, false, false, false, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        App.SettingsActivityPaused();
    }
}
