/*
 * Fetches the invite, device or user that a change event refers to through the LambdaInterface,
 * then hands the result to MainActivity.changeListener. Every lookup runs on a new background
 * thread, so each listener call arrives on that worker thread and not on the UI thread. Each
 * result is logged with BaseActivity.print and dropped if it is null or if no listener is
 * registered. AmazonClientException is printed and swallowed, so callers get no failure signal.
 * getUserByUserId alone falls back to starting LocationService when no UI listener exists.
 */
package com.renmevia.findfriends;

import android.content.Intent;

import com.amazonaws.AmazonClientException;
import com.renmevia.findfriends.interfaces.LambdaInterface;
import com.renmevia.findfriends.objects.Invites;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AllListeners {

    /**
     * Builds an Invites carrying only the from and to ids. The listener gets the raw result string
     * together with the original from, to and event values.
     */
    public static void getInvite(final String from, final String to, final String event, final LambdaInterface lambdaInterface) {

        // The caller returns at once; the Lambda call and the listener notification both happen
        // later on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Invites invites = new Invites();
                    invites.setFrom(from);
                    invites.setTo(to);
                    String result = lambdaInterface.getInvite(invites);
                    BaseActivity.print("getInvite " + event + " " + result);
                    if (result != null) {
                        if (MainActivity.changeListener != null) {
                            MainActivity.changeListener.callInvite(from, to, result, event);
                        }
                    }
                } catch (AmazonClientException lce) {
                    lce.printStackTrace();
                }
            }
        }).start();
    }

    public static void getDevice(final String id, final String serialNo, final String eventType, final LambdaInterface lambdaInterface) {
        // A "Delete Device" event needs no lookup: the listener gets a null item, synchronously on
        // the caller's thread.
        if (eventType.contentEquals("Delete Device")) {
            if (MainActivity.changeListener != null) {
                MainActivity.changeListener.callDevice(null, eventType);
            }
        } else {
            // The request list holds a single entry, the id and serial pair built by
            // MainActivity.setUserIdAndSerialNo.
            final ArrayList devices = new ArrayList<>();
            devices.add(MainActivity.setUserIdAndSerialNo(id, serialNo));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String result = lambdaInterface.getDevices(devices);
                        BaseActivity.print("getDevices " + eventType + " " + result);
                        if (result != null) {
                            JsonParser parser = new JsonParser();
                            // The result is parsed as a JSON array. Each element with an "Item"
                            // object produces one listener call, and elements without "Item" are
                            // skipped, so a three-element reply with two Items yields two calls.
                            JsonArray array = (JsonArray) parser.parse(result);
                            for (int i = 0; i < array.size(); i++) {
                                // Converts the Gson element to org.json through its string form,
                                // because the listener takes a JSONObject.
                                JSONObject obj = new JSONObject(array.get(i).toString());
                                if (obj.has("Item")) {
                                    JSONObject object = obj.getJSONObject("Item");
                                    if (MainActivity.changeListener != null) {
                                        MainActivity.changeListener.callDevice(object, eventType);
                                    }
                                }
                            }
                        }
                    } catch (AmazonClientException |
                            JSONException lce) {
                        lce.printStackTrace();
                    }
                }
            }).

                    start();
        }

    }

    public static void getUserByUserId(final String userId, final String eventType, final LambdaInterface lambdaInterface) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String result = lambdaInterface.getUserByUserId(userId);
                    BaseActivity.print("getUserByUserId " + eventType + " " + result);
                    // Only "User MODIFY" events are forwarded. Any other event type is fetched and
                    // logged but delivered nowhere.
                    if (result != null && eventType.contentEquals("User MODIFY")) {
                        if (MainActivity.changeListener != null) {
                            MainActivity.changeListener.callUser(userId, result, eventType);
                        } else if (App.getContext() != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Hand the user data to the location service
                                    Intent intent = new Intent(App.getContext(), LocationService.class);
                                    intent.putExtra("result", result);
                                    App.getContext().startService(intent);
                                }
                            }).start();

                        }
                    }
                } catch (AmazonClientException lce) {
                    lce.printStackTrace();
                }
            }
        }).

                start();

    }
}
