/*
 * Starts the ctl_gauges test app before each test and checks the slider, progress bars, busy
 * indicators and image views: their start state, the page-data value each one publishes, and how
 * they change after a touch or after an action run by btnLoad or btnStop. The image checks reuse
 * the colour and pixel helpers of the button tests, and a QR code is read back with the ZXing
 * decoder.
 */
package com.beldevio.android.appexe.UIParts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ProgressBar;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.core.AppExeMain;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Slider, progress bar, busy indicator and image views placed on a page by their viewType (app
 * ctl_gauges); the buttons btnLoad and btnStop set the progress bar and stop the indicator through
 * applyValue actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlGaugeJobsTest {

	private AppExeMain activity;

	@Before
	public void startApp() {
		activity = AppHarness.start("ctl_gauges");
	}

	private <T extends View> T view(String name) {
		return AppHarness.view(activity, name);
	}


	@Test
	public void sliderMovePublishesTheValueAndRunsValueChanged() {
		// The control wraps its bar, so the first ProgressBar found in its tree is the seek bar.
		ProgressBar seekBar = AppHarness.find(view("sldVol"), ProgressBar.class);
		assertEquals("10", AppHarness.pageValue("sldVol"));
		// At its maximum the slider publishes 30, and after the idle its valueChanged actions have
		// written that value into lblOut.
		seekBar.setProgress(seekBar.getMax());
		AppHarness.idle(600);
		assertEquals("30", AppHarness.pageValue("sldVol"));
		assertEquals("volume 30", ((MobLabelView) view("lblOut")).textView.getText().toString());
	}

	@Test
	public void progressBarShowsItsDefaultValueAndTakesAProgressAction() {
		ProgressBar bar = AppHarness.find(view("pbLoad"), ProgressBar.class);
		assertEquals(40, bar.getProgress());
		assertEquals("40", AppHarness.pageValue("pbLoad"));
		// The applyValue action of btnLoad sets the bar to 75, and the new value is published as
		// well.
		ControlButtonJobsTest.tap(view("btnLoad"));
		assertEquals(75, bar.getProgress());
		assertEquals("75", AppHarness.pageValue("pbLoad"));
	}

	@Test
	public void progressBarWithoutStyleIsBuiltAndShowsItsDefaultValue() {
		ProgressBar bar = AppHarness.find(view("pbPlain"), ProgressBar.class);
		assertEquals(29, bar.getProgress());
		assertEquals("29", AppHarness.pageValue("pbPlain"));
	}

	@Test
	public void indicatorStartsBusyAndAnActionStopsIt() {
		MobIndicator indicator = view("indBusy");
		// Busy and stopped are read from the background AnimationDrawable itself, so stopping must
		// stop that drawable.
		AnimationDrawable frames = (AnimationDrawable) indicator.getBackground();
		assertEquals(View.VISIBLE, indicator.getVisibility());
		assertTrue(frames.isRunning());
		ControlButtonJobsTest.tap(view("btnStop"));
		assertFalse(frames.isRunning());
		// One without a Style animates too.
		MobIndicator plain = view("indPlain");
		assertTrue(((AnimationDrawable) plain.getBackground()).isRunning());
	}

	@Test
	public void imageViewShowsTheBundleImageAndPublishesItsName() {
		MobImageView image = view("imgDot");
		// The dot image is shown as the inner view's background, while the value published for the
		// control is the image's file name.
		assertEquals(ControlButtonJobsTest.DOT_RED, ControlButtonJobsTest.pixel(image.imageView.getBackground()));
		assertEquals("dot.png", AppHarness.pageValue("imgDot"));
	}

	@Test
	public void imageViewShowsAQrCodeOfItsEncString() throws Exception {
		MobImageView image = view("imgQr");
		Bitmap code = ((BitmapDrawable) image.imageView.getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		// getPixels fills ARGB ints row by row, which is the layout RGBLuminanceSource reads.
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		BinaryBitmap scan = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
		// decode throws when no code is found, so an unreadable image fails the test before any
		// text is compared.
		assertEquals("TICKET-42", new QRCodeReader().decode(scan).getText());
	}
}
