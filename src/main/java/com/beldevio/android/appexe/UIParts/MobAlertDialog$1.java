package com.beldevio.android.appexe.UIParts;

import android.content.DialogInterface;

import com.beldevio.android.appexe.utils.Logger;

class MobAlertDialog$1 implements DialogInterface.OnClickListener
{
	MobAlertDialog this$0;       				
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{ 
		// The result is set before dispatch so that positiveAction is sent. The log line reads
		// positiveAction, so it must be non-null.
		this$0.buttonResult = 1;
		Logger.debug("labelview", "dialog BUTTON_NEUTRAL called!! on click ok : " + this$0.positiveAction.count() + " which : " + which);
		dialog.dismiss();
		this$0.dispatchResult();
	}
}
