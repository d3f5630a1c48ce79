/*
 * Alarm receiver that shows a short "Repeat Alarm" toast and then calls the page manager's onAlarm
 * on every broadcast, with no pending check.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.beldevio.android.appexe.core.AppMgr;

public class RepeatingAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent arg1) {
		// Display a message for the recurring task
        Toast.makeText(context, "Repeat Alarm", Toast.LENGTH_SHORT).show();
		AppMgr.getInstance().pageManager.onAlarm();
         
	}
}
