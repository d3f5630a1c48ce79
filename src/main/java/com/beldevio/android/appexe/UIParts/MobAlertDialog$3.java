package com.beldevio.android.appexe.UIParts;

import android.content.DialogInterface;

class MobAlertDialog$3 implements DialogInterface.OnClickListener {

	MobAlertDialog this$0;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Records a positive result and dismisses without sending any action.
		this$0.buttonResult = 1;
		this$0.dismiss();
	}
}
