/*
 * Wraps the platform AlertDialog for two uses: a notice whose single OK button just cancels it,
 * and a confirmation whose buttons can send plist action lists through ActionMgr with mode 2. In
 * the confirmation form with both buttons, a click stores 1 or 0 in buttonResult, dismisses the
 * dialog and then calls dispatchResult, which picks the action from that value.
 */
package com.beldevio.android.appexe.UIParts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dd.plist.NSArray;

import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.utils.Logger;

public class MobAlertDialog extends AlertDialog
{

	NSArray positiveAction = null;
	private NSArray negativeAction = null;
	/**
	 * Last button pressed, 1 for yes and 0 for no; it starts at 0.
	 */
	int buttonResult;

	public MobAlertDialog(Context context, String title, String message)
	{
		super(context);
		            
        setMessage(message);  		
        setTitle(title);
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
				NSArray positiveAction, NSArray negativeAction, String yesButtonText, String noButtonText)
	{
		super(context);
		
		setMessage(message);
		setTitle(title);
		
		// This OK button only dismisses; any branch below replaces it under the same
		// BUTTON_POSITIVE key, so it stays only when positiveAction and yesButtonText are both
		// null.
		setButton(BUTTON_POSITIVE, "OK", new OnClickListener()
        {
        	 @Override
        	 public void onClick(DialogInterface dialog, int which)
        	 {
        		 dialog.dismiss();
        	}
        });
		
		this.positiveAction = positiveAction;
		this.negativeAction = negativeAction;
		// The yes button replaces the OK button. With a positive action and a no button, both
		// buttons go through dispatchResult; with a positive action alone, yes sends it; without
		// one, yes only records the result.
		if (positiveAction != null && noButtonText != null)
		{
			setButton(BUTTON_POSITIVE, yesButtonText, new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					buttonResult = 1;
					Logger.debug("labelview", "dialog BUTTON_NEUTRAL called!! on click ok : " + MobAlertDialog.this.positiveAction.count() + " which : " + which);
					dialog.dismiss();
					dispatchResult();
				}
			});
			setButton(BUTTON_NEGATIVE, noButtonText, new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					 buttonResult = 0;
					 Logger.debug("labelview", "dialog BUTTON_NEGATIVE called!! on click ok : " + MobAlertDialog.this.positiveAction.count() + " which : " + which);
					 dialog.dismiss();
					 dispatchResult();
				}
			});
		}
		else if (positiveAction != null)
		{
			setButton(BUTTON_POSITIVE, yesButtonText, new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					if (MobAlertDialog.this.positiveAction != null)
						 ActionMgr.getInstance().sendActionMessage(
								 MobAlertDialog.this.positiveAction, 2);
				}
			});
		}
		else if (yesButtonText != null)
		{
			setButton(BUTTON_POSITIVE, yesButtonText, new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					buttonResult = 1;
					dismiss();
				}
			});
		}
	}

	/**
	 * A buttonResult of 1 sends positiveAction; any other value, including the starting 0, sends
	 * negativeAction; a null list sends nothing.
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
