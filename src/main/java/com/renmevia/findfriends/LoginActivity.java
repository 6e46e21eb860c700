/*
 * Signs a user in with a Google account, uses the account's ID token to sign in to Firebase, then
 * records the user and this device through UserAsync and DeviceAsync before opening the main
 * screen. A tap on the button launches the Google sign-in intent. Its result comes back through
 * onActivityResult to handleSignInResult, which starts GetUsernameTask, and that task's completion
 * listener calls userLoggedin on success. The acct, email and google_uid fields set in
 * handleSignInResult are read later by the task and by userLoggedin, so that order must hold. The
 * lifecycle callbacks report visibility to App.
 */
package com.renmevia.findfriends;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.renmevia.findfriends.async.DeviceAsync;
import com.renmevia.findfriends.async.UserAsync;
import com.renmevia.findfriends.objects.Devices;
import com.renmevia.findfriends.objects.Users;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.JsonArray;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, View.OnClickListener {

    /**
     * Request code that tags the sign-in intent; onActivityResult handles only results that carry
     * this value.
     */
    final int RC_SIGN_IN = 9001;
    GoogleApiClient mGoogleApiClient;
    SignInButton signInButton;
    /**
     * Hidden until a Google sign-in succeeds, then shown in place of the button while Firebase
     * sign-in runs; the failure paths swap the two back.
     */
    public ProgressBar spinner;
    GoogleSignInOptions gso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.LoginActivityResumed();
        setContentView(R.layout.activity_login);
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .build();
        // If the connection is suspended, onConnectionSuspended reconnects; onConnected does
        // nothing.
        mGoogleApiClient.connect();

        spinner = (ProgressBar) findViewById(R.id.login_progressBar);
        spinner.setVisibility(View.GONE);

        signInButton = (SignInButton) findViewById(R.id.google_sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        // Gives the button the same scopes that the sign-in options request.
        signInButton.setScopes(gso.getScopeArray());
        signInButton.setVisibility(View.VISIBLE);
        signInButton.setOnClickListener(this);
    }


    //button click listener
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.google_sign_in_button) {
            signIn(this);
        }
    }
    //starting activity and putting signInIntent as a request;
    public void signIn(Activity activity) {
        // The intent is built from mGoogleApiClient, so it carries the options configured in
        // onCreate.
        Intent i = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        activity.startActivityForResult(i, RC_SIGN_IN);
    }

    //activity result receiver after signIn action
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Decoded whatever resultCode is; handleSignInResult ignores a null or unsuccessful
            // result.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    //checking if signIn is success or failed
    public void handleSignInResult(GoogleSignInResult result) {
        // On a null or failed result nothing changes, so the button stays visible for another try.
        if(result != null) {
            if (result.isSuccess()) {
                signInButton.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);

                // These fields must be set before the task runs: GetUsernameTask reads acct for
                // the ID token, and userLoggedin reads email and google_uid.
                acct = result.getSignInAccount();
                email = acct.getEmail();
                google_uid = acct.getId();
                editor.putString("email", acct.getEmail()).commit();
                editor.putString("google_uid", acct.getId()).commit();
                // Writes null under the key that MyFirebaseMessagingService reads and appends
                // notification ids to.
                editor.putString("Notification_Id", null).commit();
                new GetUsernameTask(this, email).execute();
            }
        }
    }

    //executed after successful Firebase sign-in started by GetUsernameTask
    //sending user and device data to aws Dynamo DB
    public void userLoggedin(final Task<AuthResult> task){
        // Reached only from the Firebase completion listener when the task succeeded, so
        // getResult() holds the signed-in user.
        userId = task.getResult().getUser().getUid();
        userName = task.getResult().getUser().getDisplayName();
        provider = task.getResult().getUser().getProviderId();
        editor.putString("userId", task.getResult().getUser().getUid()).commit();
        editor.putString("userName", task.getResult().getUser().getDisplayName()).commit();
        editor.putString("provider", task.getResult().getUser().getProviderId()).commit();

        // Runs before the UserAsync and DeviceAsync writes below, which go through
        // lambdaInterface.
        initCredentialsProvider();

        //storing user data in dynamo DB
        Users user = new Users();
        user.setUserId(userId);
        user.setName(userName);
        user.setEmail(email);
        user.setGoogle_uid(google_uid);
        user.setProvider(provider);
        UserAsync.putUser(user, lambdaInterface);

        //storing device data in dynamo DB
        final Devices device = new Devices();
        device.setUserId(userId);
        device.setSerialNo(serialNo);
        device.setAppVersion(66L);
        device.setDevice(brand);
        device.setOtherSaw(false);
        device.setAppOpen(false);
        device.setLocation("Unknown");
        device.setTime(0L);
        device.setUser_time(0L);
        device.setDeviceAvailable(true);
        DeviceAsync.putDevice(device, lambdaInterface);

        // The follow-up lookup runs on its own thread, so this method goes on to finish the
        // activity without waiting for it; errors from the call or from JSON parsing are only
        // printed.
        new Thread(new Runnable() {
            @Override public void run() {
                try{
                    String deviceString = lambdaInterface.getDateAndTime(device);
                    if(deviceString != null)
                    {
                        JSONObject deviceJsonObject = new JSONObject(deviceString);
                        if(deviceJsonObject.has("Items")){
                            // Items is parsed with parser into a Gson JsonArray, and its single
                            // element is turned back into an org.json object; a response with zero
                            // or several items is ignored. For example, Items
                            // [{"locationUpdateTime":30}] stores 30, and because joiningDate and
                            // time are absent, both updates are sent.
                            JsonArray itemsArray = (JsonArray) parser.parse(deviceJsonObject.getString("Items"));
                            if(itemsArray.size() == 1)
                            {
                                JSONObject mainObject = new JSONObject(itemsArray.get(0).toString());
                                if(mainObject.has("locationUpdateTime")){
                                    int locationUpdateTime = mainObject.getInt("locationUpdateTime");
                                    editor.putLong("locationUpdateTime",locationUpdateTime).commit();
                                }else{
                                    // With no stored interval, 15 is kept locally and also written
                                    // back to the device record.
                                    editor.putLong("locationUpdateTime",15L).commit();
                                    DeviceAsync.updateLocationUpdateTime(userId, serialNo, 15, lambdaInterface);
                                }
                                if(!mainObject.has("joiningDate")){
                                    DeviceAsync.updateJoiningDate(userId, serialNo, lambdaInterface);
                                }
                                if(!mainObject.has("time")){
                                    DeviceAsync.updateLocationTime(userId, serialNo, lambdaInterface);
                                }
                            }
                        }
                    }
                }catch(AmazonClientException | JSONException e){
                    e.printStackTrace();
                }
            }}).start();


        // Signs the Google account out of the client and disconnects once the sign-out result
        // arrives; this is skipped if the client is not connected.
        if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            mGoogleApiClient.disconnect();
                        }
                    });
        }
        startServices();
        // The login screen is finished and the main screen started while the lookup thread above
        // may still be running.
        finish();
        startMainActivity();
    }


    //Signs in to Firebase with the ID token of the Google account.
    private class GetUsernameTask extends AsyncTask<Void, Void, Void> {
        Activity mActivity;
        String mEmail;

        GetUsernameTask(Activity activity, String name) {
            this.mActivity = activity;
            this.mEmail = name;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and only starts the Firebase sign-in; the outcome arrives
            // later in the listener.
            String idToken = acct.getIdToken();
            AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
            try {
                // The listener is registered with the activity, so onComplete is delivered on the
                // main thread and can touch the views directly.
                FirebaseAuth.getInstance().signInWithCredential(credential)
                        .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (!task.isSuccessful()) {
                                    signInButton.setVisibility(View.VISIBLE);
                                    spinner.setVisibility(View.GONE);
                                }else {
                                    userLoggedin(task);
                                }
                            }
                        });
            }catch (NullPointerException e){
                // doInBackground is not on the UI thread, so the view changes and the toast are
                // posted to it.
                runOnUiThread(new Runnable() {
                    public void run() {
                        signInButton.setVisibility(View.VISIBLE);
                        spinner.setVisibility(View.GONE);
                        Toast.makeText(App.getContext(), "Problem with signIn, please try again later", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }
    }




    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects so that later sign-in and sign-out calls have a connected client.
        mGoogleApiClient.connect();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resume is reported in onCreate, onStart and onResume, and pause in onPause and onStop,
        // so App hears of each visible transition more than once.
        App.LoginActivityResumed();
    }

    @Override
    public void onStop() {
        super.onStop();
        App.LoginActivityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        App.LoginActivityResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        App.LoginActivityPaused();
    }
}
