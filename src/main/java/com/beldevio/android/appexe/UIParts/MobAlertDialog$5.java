package com.beldevio.android.appexe.UIParts;

import android.content.DialogInterface;

import com.beldevio.android.appexe.core.ActionMgr;

class MobAlertDialog$5 implements DialogInterface.OnClickListener {

	MobAlertDialog this$0;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{ 
		// Dismisses first, then sends positiveAction directly with code 2, without touching
		// buttonResult.
		dialog.dismiss();
		if (this$0.positiveAction != null)
			 ActionMgr.getInstance().sendActionMessage(
					 this$0.positiveAction, 2);
	}
}
