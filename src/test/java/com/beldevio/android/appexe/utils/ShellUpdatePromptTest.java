/*
 * Starts a local comm server that reports a production version higher than the app's, runs
 * CheckAppVersion against it and checks the update dialog that follows. The dialog cannot be
 * cancelled, its yes button opens the app's store page, and it stays open afterwards.
 */
package com.beldevio.android.appexe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.core.AppExeMain;
import com.tsl.tfpdev.R;

import commserver.CommServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The update prompt against the comm-server stand-in's /version.json, which
 * answers a production version above the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellUpdatePromptTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// The property is set before the server starts, and the server answers the production
		// version from it.
		System.setProperty("commserver.production", "9");
		CommServer.start(8080);
	}

	@AfterClass
	public static void stopServer() {
		CommServer.stop();
		// The property is cleared after the server stops, so later test classes do not see it.
		System.clearProperty("commserver.production");
	}

	private static boolean updateDialogShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog counts as the update prompt only while it is showing and contains a
		// btn_yes view.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_yes) != null;
	}

	/** Checks the stand-in's production version against the app's own versionName. */
	private static void checkForUpdate(AppExeMain activity) throws Exception {
		PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		// The app's versionName is parsed as a double and compared with the server's production
		// version.
		new CheckAppVersion("http://localhost:" + CommServer.port(), Double.parseDouble(info.versionName), "production")
				.checkForUpdate();
	}

	@Test
	public void newerServerVersionBlocksTheAppWithAPromptToTheStore() throws Exception {
		AppExeMain activity = AppHarness.start("shell_plain");
		checkForUpdate(activity);

		// The check finishes asynchronously, so the test polls for the dialog for up to 5000 ms.
		assertTrue(AppHarness.waitFor(ShellUpdatePromptTest::updateDialogShown, 5000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(activity.getString(R.string.app_version_alert_msg), ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());

		dialog.findViewById(R.id.btn_yes).performClick();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.tsl.tfpdev", market.getDataString());
		// The dialog is still showing after the store is opened, so the app stays blocked.
		assertTrue(dialog.isShowing());
	}

	/** Versions compare as numbers: 1.1 on the server is newer than the app's 1.0. */
	@Test
	public void aFractionalNewerVersionPromptsToo() throws Exception {
		// The server is restarted to pick up the new version; the server started before the class
		// is replaced.
		CommServer.stop();
		System.setProperty("commserver.production", "1.1");
		CommServer.start(8080);
		AppExeMain activity = AppHarness.start("shell_plain");
		checkForUpdate(activity);

		assertTrue(AppHarness.waitFor(ShellUpdatePromptTest::updateDialogShown, 5000));
	}
}
