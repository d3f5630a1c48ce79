/*
 * Drives the device actions of the dev_device and dev_map test apps by clicking named buttons,
 * then feeding Robolectric's shadow services the events those actions wait for: alarms, sensor
 * readings, location fixes, media playback, activity results and download requests. Each test
 * starts a fresh activity through AppHarness.start, clicks through click, idles the looper so
 * queued actions run, and reads the outcome from lblOut through shown or from an edit field
 * through text. Most assertions pass shown as the failure message, so a failing check prints what
 * lblOut held.
 */
package com.beldevio.android.appexe.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Device actions run from a button's clicked event through ActionMgr, on Robolectric's shadows of
 * the device services (test apps dev_device and, for tracking with the map's GPS actions, dev_map;
 * the label lblOut shows what the follow-up actions set).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionJobsTest {

	/**
	 * Tests search this description for the expected value wrapped in quotes, as in "\"alarm\"",
	 * so the whole value must match rather than a word inside a longer one.
	 */
	private static String shown(Activity activity) {
		return AppHarness.describe(AppHarness.view(activity, "lblOut"));
	}

	private static void click(Activity activity, String name) {
		View button = AppHarness.view(activity, name);
		// The idle after the click also gives the clicked actions' queued work time to run before
		// the caller asserts.
		button.performClick();
		AppHarness.idle(600); // a button ignores a second tap within 500 ms
	}

	/**
	 * Reads the inner editText of a MobEditText; naming a control of another type throws
	 * ClassCastException here.
	 */
	private static String text(Activity activity, String field) {
		return ((MobEditText) AppHarness.view(activity, field)).editText.getText().toString();
	}

	@Test
	public void alarmIsScheduledDailyAndCountdownEndsBothRunTheirTimerActions() {
		AppExeMain activity = AppHarness.start("dev_device");
		click(activity, "btnAlarm");
		// The alarm is read from the shadow of the activity's AlarmManager; peekNextScheduledAlarm
		// leaves it scheduled, so fireAlarm can still deliver it.
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		// INTERVAL_DAY is 86,400,000 ms, so the action must have scheduled a repeating daily
		// alarm, not a one-shot one.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		alarms.fireAlarm(alarm);
		AppHarness.idle(300);
		assertTrue(shown(activity), shown(activity).contains("\"alarm\""));

		click(activity, "btnCount");
		// The 2500 ms idle must outlast the countdown that btnCount starts in dev_device, or
		// lblOut is read before the countdown's end action runs.
		AppHarness.idle(2500);
		assertTrue(shown(activity), shown(activity).contains("\"countdown\""));
	}

	@Test
	public void cancelledCountdownRunsNothing() {
		AppExeMain activity = AppHarness.start("dev_device");
		click(activity, "btnCount");
		// The cancel comes right after the start, and the 3000 ms wait is longer than the 2500 ms
		// that let the countdown finish above, so "none" still showing means the end action never
		// ran.
		click(activity, "btnCancel");
		AppHarness.idle(3000);
		assertTrue(shown(activity), shown(activity).contains("\"none\""));
	}

	@Test
	public void shakeRunsTheAccelerometerActionUntilTheSensorsStop() throws Exception {
		// The accelerometer is added to the application's SensorManager before the activity
		// starts, so the shake action finds it when it registers.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = Shadows.shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		AppExeMain activity = AppHarness.start("dev_device");
		click(activity, "btnShake");
		// Exactly one listener shows the shake action registered once for the added sensor.
		assertEquals(1, shadowSensors.getListeners().size());
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0f, 0f, 0f}).build());
		// A resting reading, 150 ms of real time, then a reading of 30 on every axis: the second
		// reading has to count as a shake for the action to run.
		Thread.sleep(150);
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {30f, 30f, 30f}).build());
		AppHarness.idle(300);
		assertTrue(shown(activity), shown(activity).contains("\"shake\""));

		click(activity, "btnStopSensors");
		// Stopping the sensors must unregister the listener the shake action added.
		assertTrue(shadowSensors.getListeners().isEmpty());
	}

	@Test
	public void locationFixIsStoredAndRunsSuccess() {
		// Both location permissions are granted before the activity starts, so the locate action
		// can ask for updates.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		AppExeMain activity = AppHarness.start("dev_device");
		click(activity, "btnLocate");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.5);
		fix.setLongitude(139.25);
		// The fix carries the current wall-clock time, so it counts as a fresh reading.
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		AppHarness.idle(300);
		// The action stores the latitude as the string "35.5" under __LAT__ in the CommSettings
		// preferences, and its success action shows latitude and longitude joined by a comma.
		assertEquals("35.5", activity.getSharedPreferences("CommSettings", 0).getString("__LAT__", null));
		assertTrue(shown(activity), shown(activity).contains("\"35.5,139.25\""));
	}

	@Test
	public void trackingRunsTheGpsActionsAndFollowsTheFixes() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		AppExeMain activity = AppHarness.start("dev_map");
		// GPS off, as the tracker reads it from the settings; the network provider serves.
		ShadowLocationManager locations = Shadows.shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		click(activity, "btnTrack");
		// "tracking" shows right after the click, before any fix arrives.
		assertTrue(shown(activity), shown(activity).contains("\"tracking\""));
		// The fix comes from the network provider, the one left enabled above.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.125);
		fix.setTime(System.currentTimeMillis());
		locations.simulateLocation(fix);
		AppHarness.idle(300);
		// The LocationTracker singleton holds the latest fix, so its latitude must match 51.5 to
		// within 1e-9.
		assertEquals(51.5, LocationTracker.getInstance().getLatitude(), 1e-9);

		click(activity, "btnStopTrack");
		assertTrue(shown(activity), shown(activity).contains("\"stopped\""));
	}

	@Test
	public void soundEffectPlaysThenRunsSuccess() {
		// Every media source reports a 500 ms duration with no preparation delay, so the sound
		// ends inside the 1000 ms idle and its success action can set "played".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		AppExeMain activity = AppHarness.start("dev_device");
		click(activity, "btnSound");
		AppHarness.idle(1000);
		assertTrue(shown(activity), shown(activity).contains("\"played\""));
	}

	@Test
	public void pickedFileFillsTheTargetControls() throws Exception {
		AppExeMain activity = AppHarness.start("dev_device");
		click(activity, "btnPick");
		// The pick action starts an ACTION_GET_CONTENT activity for result with request code 1200;
		// the result is delivered against that same intent so it reaches the pick action.
		ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1200, started.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());

		File file = new File(activity.getCacheDir(), "notes.txt");
		Files.write(file.toPath(), "abc".getBytes("UTF-8"));
		Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		AppHarness.idle(300);
		assertEquals(file.getPath(), text(activity, "txtPath"));
		assertTrue(AppHarness.describe(AppHarness.view(activity, "lblFileName")).contains("notes.txt"));
		assertTrue(shown(activity), shown(activity).contains("\"picked\""));
	}

	@Test
	public void pickedImagesShowInTheirImageViews() throws Exception {
		AppExeMain activity = AppHarness.start("dev_device");
		click(activity, "btnPickImages");
		ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		// Request code 11199 with EXTRA_ALLOW_MULTIPLE set marks the multi-image pick.
		assertEquals(11199, started.requestCode);
		assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

		// Each name is both an image control in dev_device and the base name of the PNG written
		// for it.
		String[] names = {"imgA", "imgB"};
		ClipData clip = null;
		for (String name : names) {
			File file = new File(activity.getCacheDir(), name + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// An 8 by 8 PNG is enough for the image view to decode a bitmap.
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// The first Uri creates the ClipData and later ones are added as items, so the clip
			// lists imgA, then imgB.
			if (clip == null) {
				clip = ClipData.newRawUri(null, Uri.fromFile(file));
			} else {
				clip.addItem(new ClipData.Item(Uri.fromFile(file)));
			}
		}
		Intent result = new Intent();
		result.setClipData(clip);
		Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
		AppHarness.idle(300);
		for (String name : names) {
			MobImageView image = AppHarness.view(activity, name);
			// Each control's page value must be the path of its own file, which ties the clip's
			// item order to the order of the image controls.
			assertEquals(new File(activity.getCacheDir(), name + ".png").getPath(), AppHarness.pageValue(name));
			// The picked image is set as the view's background, not its drawable, and must be a
			// BitmapDrawable.
			assertNotNull(((BitmapDrawable) image.imageView.getBackground()).getBitmap());
		}
	}

	@Test
	public void scannedCodeGoesIntoTheTargetControl() {
		AppExeMain activity = AppHarness.start("dev_device");
		click(activity, "btnScan");
		ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
		// The scan action starts the ZXing scanner's SCAN intent through IntentIntegrator, whose
		// request code routes the result back.
		assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());

		// SCAN_RESULT and SCAN_RESULT_FORMAT are the extras the ZXing scanner returns, which
		// IntentIntegrator reads.
		Intent result = new Intent().putExtra("SCAN_RESULT", "ABC-123").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		Shadows.shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
		AppHarness.idle(300);
		assertEquals("ABC-123", text(activity, "txtCode"));
		assertTrue(shown(activity), shown(activity).contains("\"scanned\""));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void qrImageShowsItsEncodedString() throws Exception {
		// Native graphics mode gives the bitmap real pixels, which the QR decoder needs.
		AppExeMain activity = AppHarness.start("dev_device");
		MobImageView image = AppHarness.view(activity, "imgQr");
		// The QR image is the view's drawable, unlike picked images, which go to the background.
		Bitmap bitmap = ((BitmapDrawable) image.imageView.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		// The pixel array is filled row by row with a stride equal to the width, matching what
		// RGBLuminanceSource expects.
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		assertEquals("HELLO-QR", decoded);
	}

	@Test
	public void downloadFileEnqueuesTheControlsUrl() {
		ShadowDownloadManager.reset(); // request ids count from 0
		AppExeMain activity = AppHarness.start("dev_device");
		click(activity, "btnDownload");
		ShadowDownloadManager downloads = Shadows.shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		// Exactly one request shows the action enqueued the control's URL once.
		assertEquals(1, downloads.getRequestCount());
		DownloadManager.Request request = downloads.getRequest(0);
		// The request keeps the control's URL and the PDF MIME type.
		assertEquals(Uri.parse("http://localhost/files/report.pdf"), Shadows.shadowOf(request).getUri());
		assertEquals("application/pdf", Shadows.shadowOf(request).getMimeType());
	}

	@Test
	public void updatedAppVariableShowsInLaterText() {
		AppExeMain activity = AppHarness.start("dev_device");
		click(activity, "btnVar");
		// "Hello Ann" shows that the variable updated by btnVar was resolved into text set
		// afterwards.
		assertTrue(shown(activity), shown(activity).contains("\"Hello Ann\""));
	}
}
