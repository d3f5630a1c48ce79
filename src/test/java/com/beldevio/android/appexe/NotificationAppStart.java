package com.beldevio.android.appexe;

import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.LocalDbManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Starts a test app through AppHarness. Robolectric gives every test a new data dir and closes the
 * databases of the test before, while the app's singletons outlive the test; the local database
 * handle is dropped first, so the app opens the new one as after a process start.
 */
public final class NotificationAppStart {

	private NotificationAppStart() {
	}

	public static AppExeMain start(String app) {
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
