/*
 * Handles each incoming push by its "message" data value. Service commands start KeepAliveService,
 * and change events for invites, devices and users are passed to AllListeners to refresh local
 * data. Any other text is shown as a notification that opens MainActivity. Device and invite
 * events are forwarded only while MainActivity.changeListener is set, while user events are always
 * forwarded.
 */
package com.renmevia.findfriends;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.renmevia.findfriends.interfaces.LambdaInterface;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        // A new Lambda proxy is built for each message and passed to every AllListeners call
        // below.
        final LambdaInterface lambdaInterface = App.getLambdaInvokerFactory(this).build(LambdaInterface.class);
        if(	remoteMessage.getData().get("message").contentEquals("Friend Service") ||
                remoteMessage.getData().get("message").contentEquals("User Service") ||
                remoteMessage.getData().get("message").contentEquals("App Open Service") ||
                remoteMessage.getData().get("message").contentEquals("Delete Device") ) {

                // The command text is passed on as the "service" extra, and CallFromFcm marks the
                // start as coming from a push.
                Intent i = new Intent(getApplicationContext(), KeepAliveService.class);
                i.putExtra("CallFromFcm", true);
                i.putExtra("service", remoteMessage.getData().get("message"));
                // From Android O on, starting a service from the background requires
                // startForegroundService, and the started service must then call startForeground
                // soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(i);
                } else {
                    startService(i);
                }

                // A Delete Device command also refreshes this device's own record, using the ids
                // held in BaseActivity.
                if(MainActivity.changeListener != null)
                    if(remoteMessage.getData().get("message").contentEquals("Delete Device"))
                        AllListeners.getDevice(BaseActivity.userId, BaseActivity.serialNo, "Delete Device", lambdaInterface);

            }else if(	remoteMessage.getData().get("message").contentEquals("Invite MODIFY") ||
                        remoteMessage.getData().get("message").contentEquals("Invite REMOVE") ||
                        remoteMessage.getData().get("message").contentEquals("Invite INSERT") ){

                // Invite events carry the two party ids in "f" and "t".
                if(MainActivity.changeListener != null)
                    AllListeners.getInvite(remoteMessage.getData().get("f"), remoteMessage.getData().get("t"), remoteMessage.getData().get("message"), lambdaInterface);

            }else if(	remoteMessage.getData().get("message").contentEquals("Device MODIFY") ||
                        remoteMessage.getData().get("message").contentEquals("Device REMOVE") ||
                        remoteMessage.getData().get("message").contentEquals("Device INSERT")){

                // Device events name the device by "userId" and "serialNo".
                if(MainActivity.changeListener != null)
                    AllListeners.getDevice(remoteMessage.getData().get("userId"), remoteMessage.getData().get("serialNo"), remoteMessage.getData().get("message"), lambdaInterface);

            }else if(	remoteMessage.getData().get("message").contentEquals("User MODIFY") ||
                        remoteMessage.getData().get("message").contentEquals("User REMOVE") ||
                        remoteMessage.getData().get("message").contentEquals("User INSERT")) {

                // Unlike invite and device events, user events are forwarded even when
                // MainActivity.changeListener is null.
                AllListeners.getUserByUserId(remoteMessage.getData().get("id"), remoteMessage.getData().get("message"), lambdaInterface);
            }else
            {
                // Any other message is free text shown to the user as a notification.
                String CHANNEL_ID = "find_friends";

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,CHANNEL_ID)
                        .setContentTitle("Find Friends")
                        .setSmallIcon(getNotificationIcon())
                        .setColor(Color.BLUE);
                Intent inviteIntent = new Intent(this, MainActivity.class);
                inviteIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                inviteIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                inviteIntent.putExtra("Invite", true);

                // The suffix picks which part of MainActivity opens: a message ending in "wants to
                // follow you" adds Request, one ending in "accepted your friend request" adds
                // Followings, and anything else carries only Invite.
                if(remoteMessage.getData().get("message").endsWith("wants to follow you"))
                    inviteIntent.putExtra("Request", true);
                else if(remoteMessage.getData().get("message").endsWith("accepted your friend request"))
                    inviteIntent.putExtra("Followings", true);

                // The current time in milliseconds cast to int, which keeps its low 32 bits.
                int notificationId = (int)System.currentTimeMillis();
                // The id is also the request code, so each notification keeps its own
                // PendingIntent and extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, inviteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(pendingIntent);
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle("Find Friends");
                bigTextStyle.bigText(remoteMessage.getData().get("message"));
                mBuilder.setStyle(bigTextStyle);
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                mBuilder.setContentText(remoteMessage.getData().get("message"));
                mBuilder.setPriority(Notification.PRIORITY_DEFAULT);

                // Each posted id is appended to the list stored under Notification_Id, the key
                // that LoginActivity writes null to at sign-in.
                ArrayList<Integer> notificationIds = BaseActivity.getNotificationIds("Notification_Id");
                notificationIds.add(notificationId);
                BaseActivity.setNotificationId("Notification_Id", notificationIds);

                // On O and later every notification must belong to a channel; creating one again
                // with the same id does not duplicate it.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Find Friends", importance);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                mNotificationManager.notify(notificationId, mBuilder.build());
                BaseActivity.cancelNotification();
            }
    }

    private int getNotificationIcon() {
        // Lollipop and later get R.drawable.myicon, and older versions get the launcher icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.myicon : R.mipmap.ic_launcher;
    }
}
