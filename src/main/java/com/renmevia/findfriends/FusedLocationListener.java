/*
 * Gets a single location fix through Google Play services. start connects a GoogleApiClient, and
 * onConnected requests one balanced-power fix and arms an 11-second timer. Whichever comes first,
 * the fix or the timer, reports to the LocationListener and calls stop. stop cancels the timer
 * and, while connected, removes the updates and disconnects, so a later start runs the whole cycle
 * again.
 */
package com.renmevia.findfriends;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

public class FusedLocationListener implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    // simply stores a context and creates a location client
    private Context mContext;
    /**
     * Receives the outcome: a fix on the main looper, or a failure on the Timer's thread.
     */
    private LocationListener mListener;
    GoogleApiClient locationClient;
    /**
     * Replaced on each connection because a cancelled java.util.Timer cannot accept new tasks.
     */
    private Timer removeListener = new Timer();
    /**
     * Mirrors the connection callbacks. stop needs it together with isConnected before it removes
     * updates.
     */
    private boolean connected = false;
    private LocationCallback locationCallback;

    public FusedLocationListener(Context c, LocationListener listener) {
        mContext = c;
        mListener = listener;

        locationClient = new GoogleApiClient.Builder(mContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        connected = false;

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // only the first location is used
                for (Location location : locationResult.getLocations()) {
                    mListener.onReceiveLocation(location);
                    stop();
                    break;
                }
            }
        };
    }

    public void start() {
        // Does nothing while already connected, so a repeated start does not issue a second
        // request.
        if (!locationClient.isConnected())
            locationClient.connect();
    }


    @Override
    public void onConnected(Bundle bundle) {
        connected = true;
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // With a 50 ms interval and one update, the fix arrives as soon as it is available. The
        // request expires after 10000 ms, one second before the 11000 ms failure timer fires.
        mLocationRequest.setInterval(50);
        mLocationRequest.setNumUpdates(1);
        mLocationRequest.setExpirationDuration(10000);
        // Without fine-location permission no request is made, so only the timer fires and reports
        // failure after 11 s.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.getFusedLocationProviderClient(mContext).requestLocationUpdates(mLocationRequest, locationCallback,
                    mContext.getMainLooper());
        }
        // Cancels any timer left from an earlier connection before arming a new one.
        removeListener.cancel();

        // report failure if no location arrives in time
        removeListener = new Timer();
        try {
            // Scheduled at a fixed rate, but stop cancels the timer inside its first run, so
            // failure is reported at most once.
            removeListener.scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            mListener.onFailedGetLocation();
                            stop();
                        }
                    }, 11000, 11000);

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only clears the flag, so a following stop skips removing updates and disconnecting.
        connected = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        connected = false;
    }


    public void stop() {
        removeListener.cancel();
        if (locationClient.isConnected() && connected) {
            connected = false;
            LocationServices.getFusedLocationProviderClient(mContext).removeLocationUpdates(locationCallback);
            locationClient.disconnect();
        }
    }

    // what location providers must implement
    interface LocationListener {
        void onReceiveLocation(Location location);

        void onFailedGetLocation();
    }
}
