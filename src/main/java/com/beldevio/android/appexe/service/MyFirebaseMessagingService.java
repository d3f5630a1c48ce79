/*
 * Turns incoming Firebase Cloud Messaging data messages into one system notification, and handles
 * token refreshes. When a message carries a data payload, its "title" and "body" entries go to
 * showNotification. That method creates the high-importance channel on Android 8+ and posts
 * notification 1410, which opens AppExeMain. On a new token, the token is saved to the
 * "CommSettings" preferences, an init request goes out through CommMgr, and a local
 * "registrationComplete" broadcast is sent. When push is enabled, a local receiver is registered
 * first so that it can subscribe to the "global" topic; onDestroy unregisters that receiver.
 */
package com.beldevio.android.appexe.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.beldevio.android.appexe.UIParts.listeners.RemoteActionsCallback;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.AppMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommMgr;
import com.beldevio.android.appexe.core.CommServerProtocol.CommServerHandler;
import com.beldevio.android.appexe.utils.ConnectivityUtils;
import com.tsl.tfpdev.R;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * The same id is used when creating the channel and on both builders, so on Android 8+ the
     * notification only appears if the two match.
     */
    private static final String PUSHCHANNEL = "2123454";
    /**
     * showNotification sets this to true each time it posts, and nothing in this class resets it,
     * so it means a push notification has been posted since the class was loaded.
     */
    public static boolean notificationShown = false;
    /**
     * Holds the channel from the latest showNotification call on Android 8+ and stays null on
     * older versions.
     */
    NotificationChannel channel;

    /**
     * Created in onNewToken only when push is enabled, and kept so that a later token or onDestroy
     * can unregister it.
     */
    private BroadcastReceiver tokenReceiver;

    /**
     * The two branches build the same notification. They differ only in whether the launch intent
     * carries the "NotificationCheck" extra and in the order of two builder calls.
     */
    private void showNotification(String message, String title) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so doing it on
            // every message keeps the channel present without tracking it.
            channel = new NotificationChannel(PUSHCHANNEL, "checkNotifications", NotificationManager.IMPORTANCE_HIGH);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setDescription("AppExe");

            notificationManager.createNotificationChannel(channel);
        }
        notificationShown = true;
        NotificationCompat.Builder notificationBuilder;
        // When there is no connection, the launch intent gets "NotificationCheck" = true for
        // AppExeMain to read; when connected, no extra is added.
        if (!ConnectivityUtils.isConnected(getApplicationContext())) {
            Intent intent = new Intent(this, AppExeMain.class);
            intent.putExtra("NotificationCheck", true);
            // SINGLE_TOP with CLEAR_TOP reuses an AppExeMain already at the top of its task and
            // hands it the intent, rather than stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 1410 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
            // AppExeMain, and FLAG_ONE_SHOT lets it fire only once.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    this,
                    1410,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
            );
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationBuilder.setChannelId(PUSHCHANNEL);
            // Below API 21 the launcher icon serves as the small icon; from API 21 on, a separate
            // notification icon is used with an accent colour, and the launcher bitmap becomes the
            // large icon.
            if (Build.VERSION.SDK_INT < 21) {
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            } else {
                notificationBuilder.setColor(getApplicationContext().getResources().getColor(R.color.viewfinder_laser));
                notificationBuilder.setSmallIcon(R.drawable.icon_noti);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher));
            }
        } else {
            Intent intent = new Intent(this, AppExeMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    this,
                    1410,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT
            );
            notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setChannelId(PUSHCHANNEL);
            notificationBuilder.setContentIntent(resultPendingIntent);
            if (Build.VERSION.SDK_INT < 21) {
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
            } else {
                notificationBuilder.setColor(getApplicationContext().getResources().getColor(R.color.viewfinder_laser));
                notificationBuilder.setSmallIcon(R.drawable.icon_noti);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_launcher));
            }
        }
        // Because the id is fixed at 1410, each new message replaces the previous notification
        // instead of adding another one.
        notificationManager.notify(1410, notificationBuilder.build());
    }

    /**
     * Only data payloads are handled. For {"title":"Hi","body":"Ready"} a notification titled "Hi"
     * with text "Ready" is shown, while a payload missing either key makes getString throw, the
     * catch absorbs it, and nothing is shown.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String from = "From: " + remoteMessage.getFrom();
        if (remoteMessage == null)
            return;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            try {
                JSONObject json = new JSONObject(remoteMessage.getData());
                String message = json.getString("body");
                String title = json.getString("title");
                showNotification(message, title);
            } catch (Exception e) {
                String msg = "Exception: " + e.getMessage();
            }
        }
    }

    // Stores the new token, reports it to the server and broadcasts it locally.
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // saveToken runs before the server call so the stored token is current when the query is
        // made, and any exception from either call is dropped so the broadcast below is still
        // sent.
        try {
            saveToken(token);
            sendRegistrationToServer(token);
        } catch (Exception e) {
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);

        // The receiver is only created when push is enabled, and its filters list the
        // "pushNotification" and "registrationComplete" actions.
        if (AppMgr.getInstance().isPushEnabled()) {
            // A receiver left from an earlier token is unregistered before it is replaced, so only
            // one instance listens at a time.
            if (tokenReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
            }
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // checking for type intent filter
                    if (intent.getAction().equals("registrationComplete")) {
                        // subscribe to `global` topic to receive app wide notifications
                        FirebaseMessaging.getInstance().subscribeToTopic("global");
                    } else if (intent.getAction().equals("pushNotification")) {
                        String message = intent.getStringExtra("message");
                    }
                }
            };

            // LocalBroadcastManager delivers only inside this app's process, so only broadcasts
            // from this app reach the receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver,
                    new IntentFilter("pushNotification"));
            LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver,
                    new IntentFilter("registrationComplete"));
            ConnectivityUtils.checkConnection(getApplicationContext());
        }
        // Sent once the receiver listens, so its registrationComplete branch subscribes to "global".
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

    }

    /**
     * Unregisters and clears the receiver so it does not outlive the service.
     */
    @Override
    public void onDestroy() {
        if (tokenReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
            tokenReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * The token is not passed to queryInitPns, and the callback does nothing with the result; the
     * request relies on the value saveToken has just stored under "pushnoti".
     */
    private void sendRegistrationToServer(String token) {
        String msg = "sendRegistrationToServer: " + token;
        RemoteActionsCallback acs = new RemoteActionsCallback() {
            @Override
            public void commMgrCallback(CommServerHandler.CommResult commResult) {

            }
        };
        CommMgr.getInstance().queryInitPns(acs);
    }

    /**
     * Stores the token under "pushnoti" in the private (mode 0) "CommSettings" file, and commit
     * writes synchronously, so the value is saved before sendRegistrationToServer runs.
     */
    private void saveToken(String token) {
        SharedPreferences prefs = AppMgr.getInstance().getContext()
                .getSharedPreferences("CommSettings", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pushnoti",
                token);
        editor.commit();
    }


}
