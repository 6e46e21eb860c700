/*
 * Writes user records through the Lambda interface without blocking. putUser forwards the caller's
 * Users object to a new thread, while updatePhoneNo builds a Users holding the userId and email
 * plus the new country code and number.
 */
package com.renmevia.findfriends.async;

import com.amazonaws.AmazonClientException;
import com.renmevia.findfriends.interfaces.LambdaInterface;
import com.renmevia.findfriends.objects.Users;

public class UserAsync {

    public static void putUser(final Users user, final LambdaInterface lambdaInterface) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.putUser(user);
                } catch(AmazonClientException e){
                    // On failure only a stack trace is printed; the caller is never told that the
                    // write did not happen.
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public static void updatePhoneNo(String userId, String email, String countryCode, String phoneNo, final LambdaInterface lambdaInterface) {
        final Users user = new Users();
        user.setUserId(userId);
        user.setEmail(email);
        user.setCountryCode(countryCode);
        user.setPhoneNo(phoneNo);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lambdaInterface.updatePhoneNo(user);
                } catch (AmazonClientException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
