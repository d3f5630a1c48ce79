package com.beldevio.android.appexe.Actions;

import android.view.View;
import android.widget.TextView;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.core.AppExeMain;

/**
 * Taps controls of the running test app and reads what they show, for the action job tests.
 */
public final class ActionJobs {

	private ActionJobs() {
	}


	/** Taps the named control and lets its actions run (taps within 500 ms of another are dropped). */
	public static void click(AppExeMain activity, String name) {
		View view = AppHarness.view(activity, name);
		view.performClick();
		AppHarness.idle(600);
	}

	/** The text the named label, text field or button shows. */
	public static String text(AppExeMain activity, String name) {
		View view = AppHarness.view(activity, name);
		if (view instanceof MobLabelView) {
			return ((MobLabelView) view).textView.getText().toString();
		}
		if (view instanceof MobEditText) {
			return ((MobEditText) view).editText.getText().toString();
		}
		return ((TextView) view).getText().toString();
	}
}
