/*
 * Turns connectivity broadcasts into one boolean pushed to a ChangeListener. The value is true
 * when an active network is connected or connecting.
 */
package com.renmevia.findfriends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renmevia.findfriends.interfaces.ChangeListener;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Broadcasts are dropped while this is null; nothing in the receiver sets it.
     */
    ChangeListener listener;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if(listener != null)
            listener.interNetConnectionChanged(isNetworkAvailable(context));
    }

    /**
     * Returns false when the system service or the active network is missing; a network still
     * connecting counts as available.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null)
            return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo == null)
            return false;
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
