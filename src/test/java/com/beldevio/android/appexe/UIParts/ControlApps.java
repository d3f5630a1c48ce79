package com.beldevio.android.appexe.UIParts;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.LocalDbManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Starts a control test app. Robolectric gives every test a new data dir and closes the databases
 * of the test before, while the app's singletons outlive the test; the local database handle is
 * dropped so that the app opens the new one, as after a process start.
 */
final class ControlApps {

	private ControlApps() {
	}

	static AppExeMain start(String app) {
		try {
			Field database = LocalDbManager.class.getDeclaredField("database");
			database.setAccessible(true);
			database.set(LocalDbManager.getInstance(), null);
			LocalDbManager.getInstance().open(RuntimeEnvironment.getApplication());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return AppHarness.start(app);
	}
}
