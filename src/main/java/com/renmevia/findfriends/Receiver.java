/*
 * Restarts KeepAliveService after boot, after the app package is replaced, or when the custom
 * "ALARM_RECEIVER_INTENT_TRIGGER" action fires.
 */
package com.renmevia.findfriends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BaseActivity.print("PhoneNo receiver "+ intent.getAction());
        // Broadcasts without an action are ignored, which also keeps the comparisons below from
        // seeing null.
        if(intent.getAction() != null) {
            Intent i = new Intent(context, KeepAliveService.class);
            // The system actions are compared ignoring case, while the alarm action must match
            // exactly.
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)
                    || intent.getAction().contentEquals("ALARM_RECEIVER_INTENT_TRIGGER")
                    || intent.getAction().equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                // From Android O, a background start must use startForegroundService, and the
                // started service must then call startForeground promptly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(i);
                } else {
                    context.startService(i);
                }
            }
        }
    }

}
