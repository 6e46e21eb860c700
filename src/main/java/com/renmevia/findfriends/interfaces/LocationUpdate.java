package com.renmevia.findfriends.interfaces;

import android.location.Location;

import com.renmevia.findfriends.objects.Friends;

public interface LocationUpdate {
    /**
     * Reports the result for one Friends entry. It passes the location with a status string, so
     * callers can tell what happened.
     */
    void processFinish(Friends invoke, Location location, String status);
}
