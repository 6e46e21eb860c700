package com.renmevia.findfriends.interfaces;

import org.json.JSONObject;

/**
 * Callbacks for app-wide change events. Each method carries only the values of the event it
 * reports.
 */
public interface ChangeListener {
    // These methods are the different events and
    // need to pass relevant arguments related to the event triggered
    void callDevice(JSONObject items, String action);

    void callInvite(String from, String to, String status, String action);

    void interNetConnectionChanged(boolean hasInternet);

    void callUser(String userId, String result, String event);

    void phoneNoChanged();
}
