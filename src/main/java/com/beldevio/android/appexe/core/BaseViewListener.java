package com.beldevio.android.appexe.core;

import android.content.Context;
import android.view.View;

import com.dd.plist.NSArray;

/**
 * Click listener of a navigation bar button. The constructor attaches it to the button, so the
 * caller need not keep a reference; bindActions sets the action list a tap runs.
 */
public class BaseViewListener implements View.OnClickListener {

	private NSArray actions;

	/**
	 * @param button the bar button this listener is attached to; null attaches nothing
	 */
	public BaseViewListener(Context context, View button) {
		if (button != null) {
			button.setOnClickListener(this);
		}
	}

	/**
	 * Replaces the action list run on a tap. Null leaves taps without effect.
	 */
	public void bindActions(NSArray actions) {
		this.actions = actions;
	}

	/**
	 * Runs the bound actions in click mode (2).
	 */
	@Override
	public void onClick(View view) {
		if (actions != null && actions.count() > 0) {
			ActionMgr.getInstance().sendActionMessage(actions, 2);
		}
	}
}
