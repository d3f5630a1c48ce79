/*
 * Starts AppExeMain through AppHarness with one test app definition per test and checks what the
 * shell shows or stores afterwards. The tests cover tab pages and the More list, device and root
 * checks, dev mode, screen scaling, language, text variables, the back key, lifecycle preferences,
 * launch parameters, timers and the accelerometer. The private helpers read results off the view
 * tree. Work the shell finishes later is let run with AppHarness.idle before each assertion, for
 * the number of milliseconds given.
 */
package com.beldevio.android.appexe.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.utils.EncodedBlobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Jobs of the app shell, each started from AppExeMain with a test app definition
 * from src/test/resources/apps/shell_*.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

	/**
	 * Lets the platform's own TabHost run: Robolectric's stock TabHost shadow answers getTabWidget
	 * only for a host already on the activity's screen.
	 */
	@Implements(TabHost.class)
	public static class PlatformTabHost extends ShadowViewGroup {
	}

	/** Lets the platform's own TabSpec run, to go with PlatformTabHost. */
	@Implements(TabHost.TabSpec.class)
	public static class PlatformTabSpec {
	}

	/**
	 * Finds the label by its name in the app definition and returns the text of its inner
	 * textView, which holds what the label shows.
	 */
	private static String labelText(Activity activity, String name) {
		MobLabelView label = AppHarness.view(activity, name);
		return label.textView.getText().toString();
	}

	/**
	 * Searches depth first in child order and returns the first ListView met, or null when the
	 * subtree has none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		// The instanceof test is part of the loop condition, so a leaf view never enters the loop
		// and falls through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = findList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/**
	 * The activity's content root is the first child of android.R.id.content; tests compare it by
	 * identity to see whether the screen was replaced.
	 */
	private static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	@Config(shadows = {PlatformTabHost.class, PlatformTabSpec.class})
	public void tabAppOpensEachTabsPage() {
		AppExeMain activity = AppHarness.start("shell_tabs");
		// The tab host itself is the content root, as the next line asserts.
		TabHost host = PageManager.getInstance().getTabHost();
		assertSame(host, content(activity));
		assertEquals("Tab 1", labelText(activity, "lblTab1"));

		// Clicks the second tab's indicator; the idle lets the page for that tab load before its
		// label is read.
		host.getTabWidget().getChildTabViewAt(1).performClick();
		AppHarness.idle(600);
		assertEquals(1, host.getCurrentTab());
		assertEquals("Tab 2", labelText(activity, "lblTab2"));
		// Pins the number of page stacks PageManager holds once two tabs have been opened.
		assertEquals(6, PageManager.getInstance().pageStacks.size());
	}

	@Test
	@Config(shadows = {PlatformTabHost.class, PlatformTabSpec.class})
	public void tabsPastTheFifthAreReachedThroughTheMoreList() {
		AppExeMain activity = AppHarness.start("shell_tabs");
		TabWidget tabs = PageManager.getInstance().getTabHost().getTabWidget();
		// Seven tab views exist, but the one at index 5 is hidden, so it can only be reached
		// through the More list.
		assertEquals(7, tabs.getTabCount());
		assertEquals(View.GONE, tabs.getChildTabViewAt(5).getVisibility());

		// Index 6 is the tab whose page holds the More list, found below as the first ListView in
		// the current tab's view.
		tabs.getChildTabViewAt(6).performClick();
		AppHarness.idle(300);
		ListView more = findList(PageManager.getInstance().getTabHost().getCurrentView());
		assertEquals(2, more.getAdapter().getCount());
		// Clicking list position 1 (id 1) selects tab index 5, which the next asserts check shows
		// the "Tab 6" page.
		more.performItemClick(more.getAdapter().getView(1, null, more), 1, 1);
		AppHarness.idle(600);
		assertEquals(5, PageManager.getInstance().getTabHost().getCurrentTab());
		assertEquals("Tab 6", labelText(activity, "lblTab6"));
	}

	@Test
	public void unsupportedDeviceShowsTheStatusScreen() {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A GSM phone type makes the device a phone, which the shell_tablet definition does not
		// accept.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		AppExeMain activity = AppHarness.start("shell_tablet");
		String screen = AppHarness.describe(activity.getWindow().getDecorView());
		assertTrue(screen, screen.contains("This application cannot be run on phones"));
		// The first page's "Hello" text must be absent, so the status screen is shown in place of
		// the app.
		assertFalse(screen, screen.contains("Hello"));
	}

	@Test
	public void rootedDeviceIsToldAndTheAppFinishesOnOk() {
		// The test-keys tag in the build tags makes the shell treat the device as rooted.
		ShadowBuild.setTags("release-keys,test-keys");
		AppExeMain activity = AppHarness.start("shell_plain");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The app dosen't support rooted device.", shadowOf(dialog).getTitle().toString());
		// The dialog cannot be cancelled, so only its button leaves it, and the activity keeps
		// running until that button is pressed.
		assertFalse(shadowOf(dialog).isCancelable());
		assertFalse(activity.isFinishing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle(100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void devModeRefusesAWrongPassword() {
		// With no phone type set, shell_tablet starts and the content root is kept so that it can
		// be compared after the password attempt.
		AppExeMain activity = AppHarness.start("shell_tablet");
		View statusScreen = content(activity);
		// Ten clicks on the view with id 7 in the status screen open the DEVMODE password dialog.
		View icon = statusScreen.findViewById(7);
		for (int i = 0; i < 10; i++) {
			icon.performClick();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("DEVMODE", shadowOf(dialog).getTitle().toString());
		((EditText) dialog.findViewById(200)).setText("not-the-password");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.idle(600);

		// A wrong password leaves EncodedBlobs.enabled false and leaves the same status screen as
		// content.
		assertFalse(EncodedBlobs.enabled);
		assertSame(statusScreen, content(activity));
	}

	/**
	 * Of two available screens, the design whose aspect is nearest the device's scales the page: a
	 * label half as wide as that design is half as wide as the screen.
	 */
	@Test
	public void theNearestAvailableScreenScalesThePage() {
		AppExeMain activity = AppHarness.start("shell_screens");
		View label = AppHarness.view(activity, "lblHello");
		// The label should be half the content width; a tolerance of 2 pixels absorbs rounding in
		// the scaling.
		assertEquals(activity.findViewById(android.R.id.content).getWidth() / 2, label.getWidth(), 2);
	}

	@Test
	@Config(qualifiers = "fr")
	public void textIsShownInTheDeviceLanguage() {
		// The "fr" qualifier sets the device language to French, so the definition's French string
		// is picked.
		AppExeMain activity = AppHarness.start("shell_strings");
		assertEquals("Bonjour", labelText(activity, "lblGreeting"));
	}

	@Test
	public void appAndSystemVariablesAreSubstitutedInText() {
		AppExeMain activity = AppHarness.start("shell_vars");
		// The label text in shell_vars holds placeholders for an app variable and a system
		// variable, filled in before the text is shown.
		assertEquals("Made by Beldevio on ANDROID", labelText(activity, "lblMade"));
	}

	@Test
	public void backKeyRunsThePagesBackButtonActions() {
		AppExeMain activity = AppHarness.start("shell_back");
		// On shell_back the page defines a back button, so the key runs its actions and the
		// activity stays open.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.idle(300);
		assertEquals("Back handled", labelText(activity, "lblStatus"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backKeyWithoutBackButtonExitsOnTheSecondPress() {
		AppExeMain activity = AppHarness.start("shell_plain");
		// shell_plain has no back button: the first press only shows a toast asking for a second
		// press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Please click back once again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// The second press comes straight after the first, with no idle, and finishes the
		// activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseResumeAndLowMemoryAreHandled() {
		AppExeMain activity = AppHarness.start("shell_plain");
		// Stores a distance first so that clearing it on pause can be seen; commit writes it
		// before the pause.
		activity.getSharedPreferences("CommSettings", 0).edit().putString("distance", "12 km").commit();

		AppHarness.controller().pause();
		assertEquals("appstatus_background", activity.getSharedPreferences("appstate", 0).getString("appcurrentstate", null));
		// After pause the distance is an empty string, not removed, so the lookup's null default
		// is not returned.
		assertEquals("", activity.getSharedPreferences("CommSettings", 0).getString("distance", null));

		AppHarness.controller().resume();
		assertEquals("appstatus_foreground", activity.getSharedPreferences("appstate", 0).getString("appcurrentstate", null));

		// A critical memory trim shows an alert titled "! Memory Low !".
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		assertEquals("! Memory Low !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void launchParametersGoIntoPageDataOnTheNextRefresh() throws Exception {
		// Both storage permissions are granted so that the app can read and delete the file
		// written below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File params = new File(Environment.getExternalStorageDirectory(), "apiParam.txt");
		params.getParentFile().mkdirs();
		// apiParam.txt in external storage holds the launch parameters as one JSON object.
		Files.write(params.toPath(), "{\"user_id\":\"u7\",\"case_reg_no\":\"C-12\"}".getBytes(StandardCharsets.UTF_8));
		AppHarness.addAssets("shell_params");
		// Started by hand with an ACTION_VIEW intent after the assets are added, in place of
		// AppHarness.start; the idle of 1500 ms lets startup finish.
		Robolectric.buildActivity(AppExeMain.class, new Intent(Intent.ACTION_VIEW)).setup();
		AppHarness.idle(1500);

		// The page reads the launch parameters when it is refreshed, as a scan result or a page
		// scroll view's data transfer refreshes it.
		AppHarness.page().refresh();

		assertEquals("u7", AppHarness.pageValue("user_id"));
		assertEquals("C-12", AppHarness.pageValue("case_reg_no"));
		// The file is gone after the refresh, so the parameters are read from it only once.
		assertFalse(params.exists());
	}

	@Test
	public void timerDefinedForTheDeviceRunsItsActionsWhenTheCountDownEnds() {
		AppExeMain activity = AppHarness.start("shell_device");
		AppHarness.view(activity, "btnStart").performClick();
		AppHarness.idle(500);
		// 500 ms after the click the countdown is still running.
		assertEquals("Waiting", labelText(activity, "lblStatus"));

		AppHarness.idle(1000);
		// After 1000 ms more the countdown has ended and its actions have set the label.
		assertEquals("Time is up", labelText(activity, "lblStatus"));
	}

	@Test
	public void accelerometerDefinedForTheDeviceRunsItsActionsOnAShake() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The accelerometer is added before start, so the sensor exists when the page's sensor
		// button asks for it.
		shadowOf(sensors).addSensor(accelerometer);
		AppExeMain activity = AppHarness.start("shell_device");
		AppHarness.view(activity, "btnSensor").performClick();
		AppHarness.idle(100);

		// A first reading at rest, with gravity on z only, gives a starting value for the next
		// reading to differ from.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.8f}).build());
		// The real sleep puts wall-clock time between the two readings.
		Thread.sleep(150);
		// A jump of 200 on x against the resting reading is taken as a shake and runs the actions
		// that set "Shaken".
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {200f, 0f, 9.8f}).build());
		AppHarness.idle(300);
		assertEquals("Shaken", labelText(activity, "lblStatus"));
	}
}
