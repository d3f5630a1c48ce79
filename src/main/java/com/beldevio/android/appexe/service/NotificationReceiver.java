/*
 * Plays the device's default notification sound for every broadcast this receiver gets, whatever
 * the intent's action or extras.
 */
package com.beldevio.android.appexe.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.beldevio.android.appexe.utils.Logger;

public class NotificationReceiver extends BroadcastReceiver {
    public void playNotificationSound(Context context) {
        // Any failure, including getRingtone returning null when no default sound exists, is
        // logged rather than thrown.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        playNotificationSound(context);
    }
}
