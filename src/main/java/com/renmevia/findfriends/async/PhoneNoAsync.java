/*
 * Adds or removes a phone-number entry through the Lambda interface on a new thread. putPhoneNo
 * fills the entry from BaseActivity's static user fields, read on the calling thread at call time,
 * so those fields must be set first. deletePhoneNo sends only the id.
 */
package com.renmevia.findfriends.async;

import com.amazonaws.AmazonClientException;
import com.renmevia.findfriends.BaseActivity;
import com.renmevia.findfriends.interfaces.LambdaInterface;
import com.renmevia.findfriends.objects.PhoneNos;

public class PhoneNoAsync {

    public static void putPhoneNo(String id, final LambdaInterface lambdaInterface) {
        final PhoneNos phoneNo = new PhoneNos();
        phoneNo.setId(id);
        // These values are captured now. Changes to BaseActivity after this call do not reach the
        // request, and unset fields go out as they currently stand.
        phoneNo.setUserId(BaseActivity.userId);
        phoneNo.setName(BaseActivity.userName);
        phoneNo.setEmail(BaseActivity.email);
        phoneNo.setGoogle_uid(BaseActivity.google_uid);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.putPhoneNo(phoneNo);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void deletePhoneNo(String id, final LambdaInterface lambdaInterface) {
        final PhoneNos phoneNo = new PhoneNos();
        phoneNo.setId(id);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.deletePhoneNo(phoneNo);
                } catch(AmazonClientException e){
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
