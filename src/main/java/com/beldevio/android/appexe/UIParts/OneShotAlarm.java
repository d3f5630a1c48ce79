/*
 * Alarm receiver that calls the page manager's onAlarm only when it has no pending entry, so a
 * firing while one is pending is ignored.
 */
package com.beldevio.android.appexe.UIParts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beldevio.android.appexe.core.AppMgr;

public class OneShotAlarm extends BroadcastReceiver {
	public OneShotAlarm() {
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent arg1) {
		if(AppMgr.getInstance().pageManager.pending == null)
			AppMgr.getInstance().pageManager.onAlarm();
	}
}
