/*
 * Thread that reverse-geocodes a latitude and longitude into a short place name. It pushes that
 * name into a Friends object, the friends database, the remote device record and a LocationUpdate
 * callback. The name is the most specific field available in the first address, or "Unknown" when
 * none is found or the geocoder throws. Index 0 is treated apart from the rest: it is always
 * written to the database, even as "Unknown", and it is never sent to DeviceAsync.
 */
package com.renmevia.findfriends;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.renmevia.findfriends.async.DeviceAsync;
import com.renmevia.findfriends.interfaces.LocationUpdate;
import com.renmevia.findfriends.objects.Friends;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetCity extends Thread {


    /**
     * Starts empty, and run appends the chosen name to it.
     */
    private String city = "";
    private int index;
    Location loc;
    private double latitude = 0;
    private double longitude = 0;
    private Friends friend;
    LocationUpdate update;

    /**
     * Leaves friend and update null.
     */
    GetCity() {
    }


    GetCity(int index, double lat, double longi, Friends friend, Location loc, LocationUpdate update) {
        this.index = index;
        this.latitude = lat;
        this.longitude = longi;
        this.friend = friend;
        this.loc = loc;
        this.update = update;
    }


    @Override
    public void run() {
        Geocoder geocoder = new Geocoder(App.getContext(), Locale.getDefault());
        try {
            // Asks for at most one address. The call can block on lookup, which is why it runs on
            // this thread.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            // use the most specific place name available
            if (addresses != null && addresses.size() > 0) {
                // Tries sub-locality, then locality, sub-admin area, admin area and country, and
                // keeps the first that is not null.
                if (addresses.get(0).getSubLocality() != null)
                    city += addresses.get(0).getSubLocality();
                else if (addresses.get(0).getLocality() != null)
                    city += addresses.get(0).getLocality();
                else if (addresses.get(0).getSubAdminArea() != null)
                    city += addresses.get(0).getSubAdminArea();
                else if (addresses.get(0).getAdminArea() != null)
                    city += addresses.get(0).getAdminArea();
                else if (addresses.get(0).getCountryName() != null)
                    city += addresses.get(0).getCountryName();
            }
            if (city.contentEquals("")) {

                city = "Unknown";
            }
        } catch (IOException e) {
            city = "Unknown";
        }


        if (friend != null) {
            friend.setLocation(city);
            // Index 0 stores any name, including "Unknown". Other indices store only a real place
            // name.
            if (MainActivity.friendsDatabase != null && index == 0)
                MainActivity.friendsDatabase.updateFriendLocation(friend.getDbId(), city);
            else if (MainActivity.friendsDatabase != null && !city.contentEquals("") && !city.contentEquals("Unknown"))
                MainActivity.friendsDatabase.updateFriendLocation(friend.getDbId(), city);
            // Only a real name for an index other than 0 is sent to the remote device record.
            if (BaseActivity.lambdaInterface != null && index != 0 && !city.contentEquals("") && !city.contentEquals("Unknown"))
                DeviceAsync.updateDeviceLocationName(friend.getId(), friend.getSerialNo(), city, BaseActivity.lambdaInterface);

            // "Unknown" is shown as blank on the friend, but the callback below still receives
            // "Unknown" as the city.
            if (friend.getLocation().contentEquals("Unknown"))
                friend.setLocation("");
            // Reports only if this index is still selected. For example, if the selection moves
            // from 2 to 3 during geocoding, the result for 2 is stored but not reported.
            if (update != null && MainActivity.currentIndex == index)
                update.processFinish(friend, loc, city);
        } else
            update.processFinish(null, loc, city);

    }
}
