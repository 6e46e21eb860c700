package com.renmevia.findfriends.interfaces;

import android.location.Location;

import com.renmevia.findfriends.objects.Friends;

public interface LocationUpdate {
    /**
     * Reports the place name found for one Friends entry and its location.
     */
    void processFinish(Friends friend, Location location, String placeName);
}
