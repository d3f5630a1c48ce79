package com.beldevio.android.appexe.Actions;

import android.view.View;
import android.widget.TextView;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.LocalDbManager;

/**
 * Taps controls of the running test app and reads what they show, for the action job tests.
 */
public final class ActionJobs {

	private ActionJobs() {
	}

	/**
	 * Starts the named test app. The local database manager outlives a test's app in this JVM; its
	 * database, which belongs to the previous test's data directory, is forgotten first.
	 */
	public static AppExeMain start(String app) {
		try {
			for (String name : new String[]{"database", "dbHelper", "context"}) {
				java.lang.reflect.Field field = LocalDbManager.class.getDeclaredField(name);
				field.setAccessible(true);
				field.set(LocalDbManager.getInstance(), null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return AppHarness.start(app);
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
