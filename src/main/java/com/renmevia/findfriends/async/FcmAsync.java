/*
 * Registers and removes the push-token record for a user's device through the Lambda interface,
 * with each remote call on its own thread. removeGcmToken first clears the cached endpoint ARN in
 * local preferences on the calling thread. The local copy is therefore gone even if the remote
 * delete later fails.
 */
package com.renmevia.findfriends.async;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.AmazonClientException;
import com.renmevia.findfriends.App;
import com.renmevia.findfriends.interfaces.LambdaInterface;
import com.renmevia.findfriends.objects.Fcm;

public class FcmAsync {

    public static void putGcmToken(final String userId, final String email, final String serialNo, final String token, final String endpointArn, final LambdaInterface lambdaInterface){
        final Fcm fcm=new Fcm();
        fcm.setUserId(userId);
        fcm.setSerialNo(serialNo);
        fcm.setEmail(email);
        fcm.setToken(token);
        fcm.setEndpointArn(endpointArn);

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.putGcmToken(fcm);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void removeGcmToken(final String userId,final String serialNo, final LambdaInterface lambdaInterface){
        // Clear the locally cached endpoint ARN for this device
        SharedPreferences.Editor editor= App.getContext().getSharedPreferences("Find Friends", Context.MODE_PRIVATE).edit();
        // The key joins the ids with hyphens: userId u1 and serialNo s9 give u1-s9-endpointArn. A
        // null value removes the entry, and commit() writes it synchronously before the thread
        // starts.
        editor.putString(userId+"-"+serialNo+"-endpointArn",null).commit();

        final Fcm fcm=new Fcm();
        fcm.setUserId(userId);
        fcm.setSerialNo(serialNo);

        Thread thread=new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.deleteGcmToken(fcm);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
