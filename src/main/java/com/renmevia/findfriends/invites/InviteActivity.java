/*
 * Hosts a four-page tab screen of contacts to invite, followings, followers and requests, each a
 * fragment in a Pager adapter kept in step with a TabLayout, so that swiping and tapping both
 * retitle the action bar through setActionTitle. Its static views and fields are shared with those
 * fragments and with the contacts list adapter, which reads bgColor and whose fragment's message
 * views are hidden here. The contacts permission is asked with request code 2, here and in
 * InviteContacts, and a grant, either in the system dialog or after returning from app settings,
 * leads to getContacts. Opening the screen, and each resume, marks this user's unseen received
 * invites as viewed.
 */
package com.renmevia.findfriends.invites;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.renmevia.findfriends.App;
import com.renmevia.findfriends.BaseActivity;
import com.renmevia.findfriends.FCMRequest;
import com.renmevia.findfriends.MainActivity;
import com.renmevia.findfriends.R;
import com.renmevia.findfriends.async.InviteAsync;
import com.renmevia.findfriends.objects.Pager;
import com.google.gson.JsonArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Shows 4 tabs: invites (contacts), followings, followers and requests

public class InviteActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener {

    // invite progress status to check what is happening

    public static TextView pleasewait;
    public static ProgressBar spinner;
    public static TabLayout tabLayout;
    /**
     * Window background colour resolved in onCreate; the contacts adapter paints ordinary contact
     * rows with it so they differ from header rows.
     */
    public static int bgColor;
    /**
     * Latest created instance, set at the start of onCreate before any early finish.
     */
    public static InviteActivity inviteActivity;
    ActionBar actionBar;
    public ViewPager viewPager;
    /**
     * Set by the InviteContacts settings dialog just before app settings open, so onResume knows
     * to recheck the contacts permission once on return.
     */
    boolean permissionClicked;

    /**
     * Notifies the user with id rUid that this user wants to follow them, by sending one FCM
     * message per stored token of theirs; of the parameters only rUid is read. The work runs on a
     * new thread because lambdaInterface makes a network call, and the method returns at once with
     * no result.
     */
    public static void setFollowingAndFollower(final String rUid, final String name,
                                               final String acName, final String userId, final String googleUid) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            //get GCM tokens

                String token = lambdaInterface.getGcmToken(rUid);
                print("getGcmToken " + token);
                if (token != null) {
                    JSONObject invitedToken = new JSONObject(token);
                    if (invitedToken.has("Items")) {
                        JsonArray rTokens = (JsonArray) parser
                                .parse(invitedToken.getString("Items"));
                        for (int i = 0; i < rTokens.size(); i++) {
                            // Each array element is turned back into a JSONObject, reusing the
                            // variable; records without a token field are skipped.
                            invitedToken = new JSONObject(rTokens.get(i).toString());
                            if (invitedToken.has("token")) {
                                // send invite notification to other person
                                    JsonArray registration_ids = new JsonArray();
                                    registration_ids.add(invitedToken.getString("token"));
                                    new FCMRequest(registration_ids, "YOUR_FCM_SERVER_KEY", userName + " (" + email + ") wants to follow you")
                                            .execute();
                            }
                        }
                    }
                }
            } catch (AmazonClientException | JSONException e) {
                // Network and parse errors are only printed, so a failure ends the thread quietly
                // and no later tokens are sent; messages already started are not undone.
                e.printStackTrace();
            }
            }
        });

        thread.start();


    }

    public static boolean getInvite(String to) {
        for (int i = 0; i < MainActivity.Invites.size(); i++) {
            if (MainActivity.Invites.get(i).getTo().toLowerCase().contentEquals(to.toLowerCase())) {
                return true;
            }
        }

        return false;
    }

    // this method is to validate an email
    public static boolean validateEmail(String email) {
        Pattern pattern;
        Matcher matcher;
        final String EMAIL_PATTERN = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        inviteActivity = this;
        // Without a signed-in user the screen closes and the login screen starts instead; no views
        // are set up.
        if (user == null) {
            finish();
            startLoginActivity();
        } else {
            // The screen is built only when MainActivity.mainCreate equals 999; for any other
            // value it finishes right away.
            if (MainActivity.mainCreate == 999) {
                permissionClicked = false;
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
                bgColor = typedValue.data;
                App.InviteActivityRunning();

                // check for contact permission
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // Code 2 is the one onRequestPermissionsResult handles; the layout is set
                    // regardless, and the contacts tab shows its access message until permission
                    // is granted.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            2);
                }
                setContentView(R.layout.activity_invite);

                // set loading icon until all the tabs are filled with data
                pleasewait = (TextView) findViewById(R.id.loading);
                pleasewait.setVisibility(View.VISIBLE);
                spinner = (ProgressBar) findViewById(R.id.invite_progressBar);
                spinner.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
                spinner.setVisibility(View.VISIBLE);
                actionBar = getSupportActionBar();
                actionBar.setElevation(0);
                // The title starts on Invites to match the first page.
                setActionTitle(0);

                // initialize all the tabs and views to show invites
                tabLayout = (TabLayout) findViewById(R.id.tabLayout);
                tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                viewPager = (ViewPager) findViewById(R.id.pager);
                final Pager adapter = new Pager(getSupportFragmentManager());
                adapter.addFragment(new InviteContacts(InviteActivity.this), "");
                adapter.addFragment(new InviteFollowings(InviteActivity.this), "");
                adapter.addFragment(new InviteFollowers(InviteActivity.this), "");
                adapter.addFragment(new InviteRequests(InviteActivity.this), "");
                viewPager.setAdapter(adapter);
                // Both listeners call setActionTitle, so the title follows the page whether the
                // user taps a tab or swipes.
                tabLayout.setOnTabSelectedListener(this);
                viewPager.addOnPageChangeListener(this);
                // setupWithViewPager makes one tab per adapter page, here four, and must run
                // before the icon loop so getTabAt finds them.
                tabLayout.setupWithViewPager(viewPager);

                // A limit of 3 keeps every other page alive, so none of the four fragments loses
                // its view while the screen is open.
                viewPager.setOffscreenPageLimit(3);
                for (int i = 0; i < tabLayout.getTabCount(); i++) {

                    if (i == 0) {
                        tabLayout.getTabAt(i).setIcon(R.drawable.ic_invites);
                    } else if (i == 1) {
                        tabLayout.getTabAt(i).setIcon(R.drawable.ic_followings2);
                    } else if (i == 2) {
                        tabLayout.getTabAt(i).setIcon(R.drawable.ic_followers2);
                    } else if (i == 3) {
                        tabLayout.getTabAt(i).setIcon(R.drawable.ic_requests);
                    }

                }
                // The invite extra must be true before the others are read; Followings opens page
                // 1, otherwise Request opens page 3, and with neither the Invites page stays. If
                // both are set, Followings wins.
                if (getIntent().getBooleanExtra("invite", false)) {

                    if (getIntent().getBooleanExtra("Followings", false)) {
                        setActionTitle(1);
                        viewPager.setCurrentItem(1);
                        tabLayout.getTabAt(1).select();
                    } else if (getIntent().getBooleanExtra("Request", false)) {
                        setActionTitle(3);
                        viewPager.setCurrentItem(3);
                        tabLayout.getTabAt(3).select();
                    }
                }
                cancelNotifi();
            } else {
                finish();
            }
        }
    }

    /**
     * Clears the shown notification, then marks each invite sent to this user's email as viewed,
     * in memory and through InviteAsync. The email comparison is case-sensitive. When offline an
     * invite stays unviewed in memory, so a later call, such as the one in onResume, retries it.
     */
    public void cancelNotifi() {
        cancelNotification();

        for (int i = 0; i < MainActivity.Invites.size(); i++) {
            if (MainActivity.Invites.get(i).getTo().contentEquals(email)) {
                if (!MainActivity.Invites.get(i).isView()) {
                    if (networkConnected) {
                        MainActivity.Invites.get(i).setView(true);
                        InviteAsync.updateInviteView(MainActivity.Invites.get(i), lambdaInterface);
                    }
                }
            }
        }
    }

    public void setActionTitle(int position) {
        // Positions outside 0 to 3 leave the current title unchanged.
        if (position == 0)
            actionBar.setTitle("Invites");
        else if (position == 1)
            actionBar.setTitle("Followings");
        else if (position == 2)
            actionBar.setTitle("Followers");
        else if (position == 3)
            actionBar.setTitle("Requests");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //respond to menu item selection
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only onDestroy reports the screen stopped; onStop and onPause make no such call.
        App.InviteActivityStopped();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marking the screen running on start and on resume covers returns from the background,
        // since onCreate does not run again then.
        App.InviteActivityRunning();
    }

    // onStop is called if the app is in background
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.InviteActivityRunning();
        cancelNotifi();
        // The flag is cleared before the check, so the recheck happens once per settings visit; if
        // permission is still denied the access message stays shown.
        if (permissionClicked) {
            permissionClicked = false;
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                // The message views belong to the contacts fragment and stay null until its view
                // exists, hence the check; giveAccess is set in the same step as message.
                if (InviteContacts.message != null) {
                    InviteContacts.message.setVisibility(View.GONE);
                    InviteContacts.giveAccess.setVisibility(View.GONE);
                }
                getContacts();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 2 is the contacts request made in onCreate and in InviteContacts.
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (InviteContacts.message != null) {
                        InviteContacts.message.setVisibility(View.GONE);
                        InviteContacts.giveAccess.setVisibility(View.GONE);
                    }
                    getContacts();
                }
                break;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        setActionTitle(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setActionTitle(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
