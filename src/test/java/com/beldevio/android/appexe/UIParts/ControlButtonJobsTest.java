/*
 * Starts the ctl_buttons test app before each test, drives its buttons, toggle, check box, radio
 * buttons, radio group, switch, segment and tabs with synthetic touches, and reads back both the
 * page-data value each control publishes and the text its actions put into lblOut. The static tap,
 * DOT_RED and pixel helpers are shared with the gauge tests. Each check follows an idle of the
 * main looper, because a control's actions run after the touch has been dispatched.
 */
package com.beldevio.android.appexe.UIParts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.core.AppExeMain;
import com.tsl.tfpdev.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Buttons and selection controls placed on a page by their viewType (app ctl_buttons): a tap
 * publishes the control's value to page data under its name, and its event actions write into the
 * label lblOut.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlButtonJobsTest {

	/**
	 * The activity from this test's start; every view lookup goes through its window.
	 */
	private AppExeMain activity;

	@Before
	public void startApp() {
		activity = AppHarness.start("ctl_buttons");
	}

	/** A user's tap: touch down and up in the middle of the view, then the queued actions run. */
	static void tap(View view) {
		// Both events share one down time and the up comes 50 ms after it, well short of a long
		// press, so the pair reads as a tap.
		long t = SystemClock.uptimeMillis();
		// The centre keeps both events inside the view's bounds, which a click needs at ACTION_UP.
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The events go straight to the view; the idle lets anything the touch handlers posted run
		// before the test asserts.
		AppHarness.idle(600);
	}

	/** The colour of the test apps' image dot.png. */
	static final int DOT_RED = Color.rgb(200, 30, 30);

	/** The colour of a pixel of a bitmap drawable. */
	static int pixel(Drawable drawable) {
		// Reads pixel (1,1), so the image must be at least 2 by 2 pixels, and a drawable that is
		// not a BitmapDrawable fails the cast.
		return ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1);
	}

	private String out() {
		// The label control is a container; its text lives in the inner TextView it exposes as a
		// field.
		return ((MobLabelView) AppHarness.view(activity, "lblOut")).textView.getText().toString();
	}

	private <T extends View> T view(String name) {
		return AppHarness.view(activity, name);
	}

	@Test
	public void textButtonShowsTitleAndTapRunsClicked() {
		MobButton button = view("btnGo");
		assertEquals("Go", button.getText().toString());
		tap(button);
		assertEquals("clicked", out());
	}

	@Test
	public void textButtonWithoutNormalFontShowsItsTitle() {
		MobButton button = view("btnPlain");
		assertEquals("Plain", button.getText().toString());
	}

	@Test
	public void textButtonFlickToTheRightRunsFlickLR() {
		MobButton button = view("btnGo");
		long t = SystemClock.uptimeMillis();
		float y = button.getHeight() / 2f;
		// The drag starts at x 5 and moves 40 pixels every 20 ms (45, 85, 125, 165, 205), so the
		// finger travels 200 pixels to the right in 100 ms before the up event at 205.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		for (int i = 1; i <= 5; i++) {
			button.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 5 + 40 * i, y, 0));
		}
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 205, y, 0));
		AppHarness.idle(600);
		assertEquals("flicked right", out());
	}

	@Test
	public void imageButtonShowsBundleImageAndTapRunsClicked() {
		MobImageButton button = view("btnPic");
		// getCurrent gives the drawable for the button's present state when the background depends
		// on state, and otherwise the background itself.
		assertEquals(DOT_RED, pixel(button.getBackground().getCurrent()));
		tap(button);
		assertEquals("image", out());
	}

	@Test
	public void toggleTapsSwitchTitleValueAndOnOffActions() {
		MobToggleButton toggle = view("tglLight");
		assertEquals("Off", toggle.getText().toString());
		tap(toggle);
		assertEquals("On", toggle.getText().toString());
		// The toggle publishes 1 when on and 0 when off, under its own name.
		assertEquals("1", AppHarness.pageValue("tglLight"));
		assertEquals("light on", out());
		tap(toggle);
		assertEquals("0", AppHarness.pageValue("tglLight"));
		assertEquals("light off", out());
	}

	@Test
	public void checkboxTapChecksItAndRunsOnActions() {
		MobCheckboxButton box = view("chkAgree");
		assertEquals("Agree", box.label.getText().toString());
		assertEquals("0", AppHarness.pageValue("chkAgree"));
		// The tap goes to the inner check icon view, not to the compound control that also holds
		// the label.
		tap(box.findViewById(R.id.cboxIcon));
		assertEquals("1", AppHarness.pageValue("chkAgree"));
		assertEquals("agreed 1", out());
	}

	@Test
	public void radioButtonTapSelectsItAndPublishesItsGroupValue() {
		MobRadioButton small = view("radS");
		MobRadioButton large = view("radL");
		// Both radio buttons publish under their group key size, not under their own names, with
		// the value of the chosen button.
		assertEquals("small", AppHarness.pageValue("size"));
		tap(large.findViewById(R.id.radioIcon));
		assertTrue(((CompoundButton) large.findViewById(R.id.radioIcon)).isChecked());
		assertFalse(((CompoundButton) small.findViewById(R.id.radioIcon)).isChecked());
		assertEquals("large", AppHarness.pageValue("size"));
		assertEquals("size large", out());
	}

	@Test
	public void radioGroupChoicePublishesItsValue() {
		// The control wraps the actual group as its first child, and child 1 of that group is the
		// second choice.
		ViewGroup group = (ViewGroup) ((ViewGroup) view("grpColor")).getChildAt(0);
		assertEquals("red", AppHarness.pageValue("grpColor"));
		tap(group.getChildAt(1));
		assertEquals("blue", AppHarness.pageValue("grpColor"));
		assertEquals("color blue", out());
	}

	@Test
	public void radioButtonAndRadioGroupSitAtTheirFrames() {
		MobRadioButton radio = view("radL");
		MobRadioButtonGroup group = view("grpColor");
		// The frame's x and y are compared with the laid-out left and top, so each control must
		// sit at its frame position within its parent.
		assertEquals(radio.getBaseProperties().getFrame().x, radio.getLeft());
		assertEquals(radio.getBaseProperties().getFrame().y, radio.getTop());
		assertEquals(group.getBaseProperties().getFrame().x, group.getLeft());
		assertEquals(group.getBaseProperties().getFrame().y, group.getTop());
	}

	@Test
	public void switchTapTurnsItOn() {
		assertEquals("0", AppHarness.pageValue("swWifi"));
		tap(view("swWifi"));
		assertEquals("1", AppHarness.pageValue("swWifi"));
		assertEquals("wifi 1", out());
	}

	@Test
	public void segmentTapPublishesTheItemText() {
		MobSegment segment = view("segDay");
		assertEquals("Mon", AppHarness.pageValue("segDay"));
		// Child 1 is the second segment item, and its text, not its index, becomes the value.
		tap(segment.getChildAt(1));
		assertEquals("Tue", AppHarness.pageValue("segDay"));
		assertEquals("day Tue", out());
	}

	@Test
	public void tabTapsPublishTheTabTextAndRunItsClickedActions() {
		MobTabs tabs = view("tabKind");
		// The tab strip lies two levels down: the control's first child holds the strip as its own
		// first child, and each child of the strip is one tab.
		ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0);
		assertEquals("All", AppHarness.pageValue("tabKind"));
		assertEquals("New", ((TextView) strip.getChildAt(1).findViewById(R.id.tabTextTitle)).getText().toString());
		tap(strip.getChildAt(1));
		assertEquals("New", AppHarness.pageValue("tabKind"));
		assertEquals("tab New", out());
		// Tapping back to the first tab must publish and run the actions again, so returning to an
		// earlier tab is handled like any other choice.
		tap(strip.getChildAt(0));
		assertEquals("All", AppHarness.pageValue("tabKind"));
		assertEquals("tab All", out());
	}

	@Test
	public void tabWithAFractionalFontSizeShowsItsTitleAndInitialValue() {
		MobTabs tabs = view("tabSize");
		ViewGroup strip = (ViewGroup) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0);
		assertEquals("Big", ((TextView) strip.getChildAt(0).findViewById(R.id.tabTextTitle)).getText().toString());
		assertEquals("Big", AppHarness.pageValue("tabSize"));
	}
}
