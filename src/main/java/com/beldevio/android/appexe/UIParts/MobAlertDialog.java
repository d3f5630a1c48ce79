package com.beldevio.android.appexe.UIParts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dd.plist.NSArray;

import com.beldevio.android.appexe.core.ActionMgr;

/**
 * An AlertDialog with one button. positiveAction and negativeAction are sent only through
 * dispatchResult, which the listener classes call.
 */
public class MobAlertDialog extends AlertDialog
{

	NSArray positiveAction = null;
	private NSArray negativeAction = null;
	int buttonResult;

	public MobAlertDialog(Context context, String title, String message)
	{
		super(context);
		            
        setMessage(message);  		
        setTitle(title);
        // This form shows a neutral OK button that only cancels the dialog.
        setButton(BUTTON_NEUTRAL, "OK", new OnClickListener()
        {
        	 @Override
        	 public void onClick(DialogInterface dialog, int which)
        	 {
                 dialog.cancel();
        	 }
        });
	}

	public MobAlertDialog(Context context, String title, String message,
				MobMap2 buttons, String yesButtonText, String noButtonText)
	{
		super(context);
		
		setMessage(message);
		setTitle(title);
		
		// This form also shows a single OK button that only dismisses.
		setButton(BUTTON_POSITIVE, "OK", new OnClickListener()
        {
        	 @Override
        	 public void onClick(DialogInterface dialog, int which)
        	 {
        		 dialog.dismiss();
        	}
        });
		
	}

	/**
	 * A buttonResult of 1 sends positiveAction and any other value sends negativeAction. A null
	 * action sends nothing.
	 */
	final void dispatchResult()
	{
		
		if(buttonResult == 1)
		{
			if (positiveAction == null)
	            return;

			ActionMgr.getInstance().sendActionMessage(positiveAction, 2);
		}
		else
		{
			 if (negativeAction == null)
		           return;

	      ActionMgr.getInstance().sendActionMessage(negativeAction, 2);
			
		}
	   
	}

}
