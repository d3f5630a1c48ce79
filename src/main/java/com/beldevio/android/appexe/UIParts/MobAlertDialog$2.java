package com.beldevio.android.appexe.UIParts;

import android.content.DialogInterface;

import com.beldevio.android.appexe.utils.Logger;

class MobAlertDialog$2 implements DialogInterface.OnClickListener {

	MobAlertDialog this$0;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{ 
		 // Result 0 routes dispatch to negativeAction, but the log line still reads
		 // positiveAction, so that must be set.
		 this$0.buttonResult = 0;
		 Logger.debug("labelview", "dialog BUTTON_NEGATIVE called!! on click ok : " + this$0.positiveAction.count() + " which : " + which);
		 dialog.dismiss();
		 this$0.dispatchResult();
	}
}
