/*
 * Each test starts one lst_* app holding a single media control and drives it through Robolectric
 * shadows: the chart's JavaScript bridge, the web client callbacks, the media player, the video
 * view, the camera and the map. The controls' event actions write to status labels, which text()
 * reads after AppHarness.idle waits, and the control values are checked with pageValue.
 * fullScreenButton reaches the video's media controller by reflection, and call invokes bridge
 * methods by name.
 */
package com.beldevio.android.appexe.UIParts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.fullvideos.VideoFullActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Method;

/** The chart, web, audio, video, map and camera controls on a page. */
@RunWith(RobolectricTestRunner.class)
public class MediaControlJobsTest {

	@Test
	public void chartLoadsPigraphAndHandsItTheTableColumnsThroughTheBridge() throws Exception {
		AppExeMain activity = AppHarness.start("lst_chart");
		MobChartView chart = AppHarness.view(activity, "chtPrices");
		WebView web = AppHarness.find(chart, WebView.class);
		ShadowWebView shadow = Shadows.shadowOf(web);
		// The chart draws in a WebView loaded from the pigraph.html asset, and the page calls back
		// into the object registered as "Android" to get its data.
		assertEquals("file:///android_asset/pigraph.html", shadow.getLastLoadedUrl());
		try (InputStream page = activity.getAssets().open("pigraph.html")) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("Android.getValues"));
		}
		// The bridge is fetched by name through the shadow and called by reflection. With index 1
		// it gives the name "Fruit 02" and the value 20.
		Object bridge = shadow.getJavascriptInterface("Android");
		assertEquals(4, call(bridge, "getLength"));
		assertEquals("Fruit 02", call(bridge, "getNames", 1));
		assertEquals(20, call(bridge, "getValues", 1));
		assertEquals("Prices", call(bridge, "getChartTitle"));
	}

	@Test
	public void webViewLoadsItsUrlPublishesItAndRunsTheFinishLoadActions() {
		AppExeMain activity = AppHarness.start("lst_web");
		MobWebView web = AppHarness.view(activity, "webHelp");
		String url = "http://localhost/appexe/demo/app/help";
		assertEquals(url, Shadows.shadowOf(web).getLastLoadedUrl());
		assertEquals(url, AppHarness.pageValue("webHelp"));

		// Robolectric does not run page loads, so the test calls the client's start and finish
		// callbacks itself. The finish-load actions then set lblStatus during the idle.
		android.webkit.WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		AppHarness.idle(500);
		assertEquals("loaded", text(activity, "lblStatus"));
	}

	@Test
	public void webViewLoadsAnHtmlPageAddressAsAPage() {
		AppExeMain activity = AppHarness.start("lst_webpage");
		MobWebView web = AppHarness.view(activity, "webHelp");
		assertEquals("http://localhost/appexe/demo/app/help.html", Shadows.shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void audioBoxPlaysItsUrlSoundAndRecordsWithTheirEventActions() {
		String url = "http://localhost/appexe/demo/app/chime.mp3";
		// The shadow media player needs media info registered for a data source before it can
		// prepare it. Here the sound lasts 2000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 0));
		AppExeMain activity = AppHarness.start("lst_audio");
		MobAudioBox box = AppHarness.view(activity, "sndNote");

		activity.findViewById(com.tsl.tfpdev.R.id.sboxbtnPlay).performClick();
		AppHarness.idle(300);
		assertEquals("playing", text(activity, "lblPlay"));
		// The extra 2500 ms passes the 2000 ms duration, so completion fires and the play-end
		// action sets "played".
		AppHarness.idle(2500);
		assertEquals("played", text(activity, "lblPlay"));

		View record = box.findViewById(com.tsl.tfpdev.R.id.sboxbtnRecord);
		// The record button toggles: the first click starts recording and the second stops it.
		// After that the control's page value holds a file path ending in .mp3.
		record.performClick();
		AppHarness.idle(300);
		assertEquals("recording", text(activity, "lblRec"));
		record.performClick();
		AppHarness.idle(300);
		assertEquals("recorded", text(activity, "lblRec"));
		assertTrue(AppHarness.pageValue("sndNote"), AppHarness.pageValue("sndNote").endsWith(".mp3"));
	}

	@Test
	public void videoBoxPlaysABundleVideoThroughTheProviderAndGoesFullScreenAndBack() throws Exception {
		AppExeMain activity = AppHarness.start("lst_video");
		MobVideoView video = AppHarness.view(activity, "vidClip");
		ShadowVideoView shadow = Shadows.shadowOf((android.widget.VideoView) video.videoView);
		// The bundled clip is played through the app's content provider. The test checks that the
		// bytes the provider serves equal the clip.mp4 asset.
		String uri = "content://com.tsl.tfpdev/clip.mp4";
		assertEquals(uri, shadow.getVideoPath());
		assertEquals("clip.mp4", AppHarness.pageValue("vidClip"));
		try (InputStream served = activity.getContentResolver().openInputStream(android.net.Uri.parse(uri));
				InputStream asset = activity.getAssets().open("clip.mp4")) {
			assertTrue(java.util.Arrays.equals(asset.readAllBytes(), served.readAllBytes()));
		}

		AppHarness.idle(1200);
		assertEquals("playing", text(activity, "lblVid"));
		// Completion is fired by hand through the shadow's listener, with a null player. This runs
		// the finish action that sets "finished".
		shadow.getOnCompletionListener().onCompletion(null);
		AppHarness.idle(300);
		assertEquals("finished", text(activity, "lblVid"));

		// The full-screen toggle starts VideoFullActivity for a result with request code 19876.
		// The test builds that activity from the same intent and checks that it plays the same
		// URI.
		fullScreenButton(video.videoView).performClick();
		ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(19876, started.requestCode);
		assertEquals(VideoFullActivity.class.getName(), started.intent.getComponent().getClassName());
		VideoFullActivity full = Robolectric.buildActivity(VideoFullActivity.class, started.intent).setup().get();
		android.widget.VideoView fullVideo = full.findViewById(com.tsl.tfpdev.R.id.videoView);
		assertEquals(uri, Shadows.shadowOf(fullVideo).getVideoPath());
		// Tapping the toggle in the full-screen activity finishes it with RESULT_OK. Handing that
		// result back to the main activity restarts the inline video, seen as the START state.
		fullScreenButton(fullVideo).performClick();
		assertTrue(full.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, Shadows.shadowOf(full).getResultCode());
		Shadows.shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, new android.content.Intent());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
	}

	@Test
	public void cameraTapTakesAPictureThatIsAFileAndTheControlsValue() {
		// Robolectric has no camera until one is registered. A back-facing camera at index 0 gives
		// the control something to open.
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		AppExeMain activity = AppHarness.start("lst_camera");
		MobCamera camera = AppHarness.view(activity, "camPhoto");
		assertNotNull(camera);

		TappableSurfaceView preview = AppHarness.find(camera, TappableSurfaceView.class);
		// A tap is sent as a down event and then an up event 50 ms later at (5,5). The 500 ms idle
		// lets the picture be saved and the control's action set lblCam.
		long t = android.os.SystemClock.uptimeMillis();
		preview.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		preview.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		AppHarness.idle(500);

		String path = AppHarness.pageValue("camPhoto");
		assertNotNull(path);
		assertTrue(path, new java.io.File(path).isFile() && path.endsWith(".jpg"));
		// imageInfo is static on MobCamera, so it holds the info of the latest picture taken in
		// this process.
		assertEquals("local", MobCamera.imageInfo.objectForKey("srcLocation").toString());
		assertEquals("taken", text(activity, "lblCam"));
	}

	@Test
	public void mapShowsItsInitialPositionAtItsZoomAndRunsTheFinishLoadingActions() {
		AppExeMain activity = AppHarness.start("lst_map");
		MobMap2 map = AppHarness.view(activity, "mapShop");
		assertNotNull(map);
		assertEquals("35.68,139.76", AppHarness.pageValue("mapShop"));
		// A one-element array holds the map because the lambda can only capture effectively final
		// variables. The idle lets the async callback fill it before it is read.
		com.google.android.gms.maps.GoogleMap[] shown = new com.google.android.gms.maps.GoogleMap[1];
		AppHarness.find(map, com.google.android.gms.maps.MapView.class).getMapAsync(m -> shown[0] = m);
		AppHarness.idle(500);
		com.google.android.gms.maps.model.CameraPosition camera = shown[0].getCameraPosition();
		// The coordinates are compared with a 1e-9 tolerance, and the zoom must be exactly 12.
		assertEquals(35.68, camera.target.latitude, 1e-9);
		assertEquals(139.76, camera.target.longitude, 1e-9);
		assertEquals(12f, camera.zoom, 0f);
		assertEquals("map ready", text(activity, "lblMap"));
	}

	/** The full-screen toggle the video's media controller adds to its bar. */
	private static View fullScreenButton(android.widget.VideoView video) throws Exception {
		// mMediaController is a private VideoView field, so it is read by reflection, and the
		// toggle is taken to be its last child. With no children, getChildAt(-1) returns null.
		java.lang.reflect.Field field = android.widget.VideoView.class.getDeclaredField("mMediaController");
		field.setAccessible(true);
		ViewGroup controller = (ViewGroup) field.get(video);
		return controller.getChildAt(controller.getChildCount() - 1);
	}

	/** The text a label control shows. */
	static String text(android.app.Activity activity, String name) {
		// Looks for a TextView inside the named control, so it also works for labels whose text
		// view is nested.
		return AppHarness.find(AppHarness.view(activity, name), android.widget.TextView.class).getText().toString();
	}

	/**
	 * Picks the first public method, inherited ones included, that matches the name and the
	 * argument count. Parameter types are not checked, and the arguments are boxed. If nothing
	 * matches it throws NoSuchMethodException.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

}
