/*
 * Every test gets a fresh act_element app from startApp, taps one or two buttons and checks the
 * control that changes. Position and size are read through lblA's RelativeLayout.LayoutParams, so
 * the move tests compare margins taken before and after the tap.
 */
package com.beldevio.android.appexe.Actions;

import static com.beldevio.android.appexe.Actions.ActionJobs.click;
import static com.beldevio.android.appexe.Actions.ActionJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RelativeLayout;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.core.AppExeMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Element actions run from a button's clicked actions and change the named control.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionElementJobsTest {

	private AppExeMain activity;
	private MobLabelView label;

	@Before
	public void startApp() {
		activity = AppHarness.start("act_element");
		label = AppHarness.view(activity, "lblA");
	}

	/**
	 * The cast has no check: lblA's layout params must be RelativeLayout params, or every frame()
	 * call throws.
	 */
	private RelativeLayout.LayoutParams frame() {
		return (RelativeLayout.LayoutParams) label.getLayoutParams();
	}

	@Test
	public void applyValueSetsTheLabelText() {
		click(activity, "btnValue");
		assertEquals("changed", text(activity, "lblA"));
	}

	@Test
	public void applyPositionMovesTheLabelByTheOffsets() {
		// The margins are taken before the tap, so the check is relative to where the app first
		// placed the label, wherever that is.
		int left = frame().leftMargin;
		int top = frame().topMargin;
		click(activity, "btnMove");
		assertEquals(left + 10, frame().leftMargin);
		// The top is only checked to grow, so this test does not fix the exact vertical offset.
		assertTrue(frame().topMargin > top);
	}

	@Test
	public void applyPositionWithADurationButNoAnimationKeyMovesTheLabel() {
		int left = frame().leftMargin;
		// btnMoveTimed has a duration but no animation key, and the label still ends up exactly 10
		// further right once the click has idled.
		click(activity, "btnMoveTimed");
		assertEquals(left + 10, frame().leftMargin);
	}

	@Test
	public void applyRotationTurnsTheLabel() {
		click(activity, "btnRotate");
		// The 0.01f delta allows for float rounding of the 45-degree rotation.
		assertEquals(45f, label.getRotation(), 0.01f);
	}

	@Test
	public void applyColorsRecoloursTheLabelText() {
		click(activity, "btnColor");
		assertEquals(Color.RED, label.textView.getCurrentTextColor());
	}

	@Test
	public void applyDateAndNumberFormatsRewriteTheText() {
		click(activity, "btnDate");
		click(activity, "btnNum");
		// Both taps run before either check, and each is followed by its own idle inside click.
		assertEquals("15/01/2024", text(activity, "lblDateText"));
		assertEquals("1,234.50", text(activity, "lblNumText"));
	}

	@Test
	public void applyFrameResizesAndPlacesTheLabel() {
		click(activity, "btnFrame");
		assertEquals(100, frame().width);
		assertEquals(0, frame().leftMargin);
	}

	@Test
	public void applyImageShowsTheBundleImageAndStoresItsName() {
		click(activity, "btnImage");
		MobImageView image = AppHarness.view(activity, "imgA");
		// A bitmap width of 4 identifies the bundle image drawn as the background of imgA.
		assertEquals(4, ((BitmapDrawable) image.imageView.getBackground()).getBitmap().getWidth());
		assertEquals("dot.png", AppHarness.pageValue("imgA"));
	}
}
