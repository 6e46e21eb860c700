/*
 * Registers the current Firebase user's messaging token with SNS, along with the user's id, email
 * and the device serial, when the service is created and whenever the token is refreshed.
 */
package com.renmevia.findfriends;

import android.os.Build;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    FirebaseUser user;

    @Override
    public void onCreate() {
        super.onCreate();
        onTokenRefresh();
    }

    @Override
    public void onTokenRefresh() {
        try {
            // If the auth instance cannot be obtained, that is treated as having no user, which
            // skips registration.
            this.user = FirebaseAuth.getInstance().getCurrentUser();
        }catch (IllegalStateException e){
            this.user = null;
        }
        final MyFirebaseInstanceIDService thiscontext = this;
        // Registration runs on a new thread; with no signed-in user nothing is sent.
        Thread instantiateSnsRunnable = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    if (user != null) {
                        String recent_token = FirebaseInstanceId.getInstance().getToken();
                        final SNSRegistration snsRegistration = new SNSRegistration();
                        snsRegistration.registerWithSNS(recent_token, user.getUid(), user.getEmail(), Build.SERIAL, thiscontext);
                    }
                }catch (IllegalStateException ignore){}
            }});
        instantiateSnsRunnable.start();
    }
}
