/*
 * Gets a single location fix through the platform LocationManager. start, on the UI thread,
 * registers this object with the GPS, network and passive providers and arms a timer. The first
 * onLocationChanged reports the fix and calls stop. Otherwise, after 5 s the timer falls back to
 * the last known GPS location, then the last known network location, then reports failure. stop
 * cancels the timer and removes the updates.
 */
package com.renmevia.findfriends;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationProvider implements android.location.LocationListener {

    LocationManager lm;
    private Activity activity;
    private LocationListener mListener;
    /**
     * Holds this object so the anonymous Runnable can pass the outer listener to
     * requestLocationUpdates.
     */
    private android.location.LocationListener lis;
    private Timer removeListener = new Timer();

    public LocationProvider(Activity a, LocationListener listener) {
        activity = a;
        mListener = listener;
    }

    public void start() {
        lis = this;
        // This requestLocationUpdates overload takes no Looper and must run on a looper thread;
        // the UI thread supplies the main looper.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                lm = ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
                // Without permission nothing is registered. The timer's own permission check then
                // fails too, so the listener receives neither callback.
                if (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    List<String> providers = lm.getAllProviders();

                    // getAllProviders may include disabled providers. Only the GPS, network and
                    // passive names are registered, each with a 1000 ms minimum time and 0 m
                    // minimum distance.
                    for (int i = 0; i < providers.size(); i++) {
                        if (providers.get(i).contentEquals(LocationManager.GPS_PROVIDER)) {
                            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, lis);
                        } else if (providers.get(i).contentEquals(LocationManager.NETWORK_PROVIDER)) {
                            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, lis);
                        } else if (providers.get(i).contentEquals(LocationManager.PASSIVE_PROVIDER)) {
                            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 0, lis);
                        }
                    }
                }
                removeListener.cancel();
                // fall back to the last known location if no update arrives in time
                removeListener = new Timer();
                try {
                    // First runs after 5000 ms. The 1000 ms period never repeats because stop
                    // cancels the timer inside that first run.
                    removeListener.scheduleAtFixedRate(new TimerTask() {
                        public void run() {
                            if (lm != null) {
                                Location loc = null;
                                if (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    // A last known GPS location is preferred; the network location
                                    // is tried only when GPS has none.
                                    loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                    if (null == (loc)) {
                                        loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                        if (null == (loc)) {
                                            mListener.onFailedGetLocation();
                                        } else {
                                            mListener.onReceiveLocation(loc);
                                        }
                                    } else {
                                        mListener.onReceiveLocation(loc);
                                    }
                                }
                            }
                            stop();
                        }
                    }, 5000, 1000);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The first fix from any provider wins, and stop unregisters all providers at once.
     */
    public void onLocationChanged(Location loc) {
        mListener.onReceiveLocation(loc);
        stop();
    }

    /**
     * Provider enable, disable and status changes are ignored; only fixes and the timer decide the
     * outcome.
     */
    public void onProviderDisabled(String prov) {
    }

    public void onProviderEnabled(String prov) {
    }

    public void onStatusChanged(String prov, int stat, Bundle bndl) {
    }


    /**
     * Called from the location callback, the timer thread or outside code. lm is null until the
     * posted start Runnable has run.
     */
    public void stop() {
        removeListener.cancel();
        if (lm != null)
            lm.removeUpdates(this);
    }

    // what location providers must implement
    interface LocationListener {
        void onReceiveLocation(Location location);

        void onFailedGetLocation();
    }
}
