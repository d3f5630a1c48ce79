/*
 * Starts the ctl_pickers test app before each test and works its wheel pickers, date and time
 * pickers, calendars, combo boxes and search bar as a user would: dragging wheels, tapping days in
 * a dialog, choosing spinner rows and completing text. Each check reads the page-data value
 * published under the control's name and the text the control's actions wrote into lblOut. The
 * drag helper steps the wheel's scroll by hand, and the last test restarts with a second app,
 * ctl_plaincombo.
 */
package com.beldevio.android.appexe.UIParts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.core.AppExeMain;
import com.tsl.tfpdev.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * Pickers, combo boxes and the search bar placed on a page by their viewType (app ctl_pickers):
 * the user's choice is published to page data under the control's name, and its event actions
 * write into the label lblOut.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPickerJobsTest {

	private AppExeMain activity;

	@Before
	public void startApp() {
		activity = AppHarness.start("ctl_pickers");
	}

	/**
	 * A finger drag of dy pixels over a wheel, slow enough to end without a fling. Robolectric
	 * draws no frames, so the wheel's settling scroll is stepped here as frames would step it.
	 */
	private static void drag(View wheel, float dy) {
		// Moves are 100 ms apart, each going a tenth of dy further; for dy -1000 the finger rises
		// 100 pixels per move over one second.
		long t = SystemClock.uptimeMillis();
		float x = wheel.getWidth() / 2f;
		float y = wheel.getHeight() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		// A last move at the end position, 2 seconds after the tenth, leaves the velocity tracker
		// with almost no speed, so the up event starts no fling.
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x, y + dy, 0));
		// idle(25) still runs one looper step of 50 ms, so the 40 rounds give the wheel two
		// seconds of scrolling, and computeScroll advances its scroller each round.
		for (int i = 0; i < 40; i++) {
			AppHarness.idle(25);
			wheel.computeScroll();
		}
		// The extra idle lets the selection callbacks run and the actions write lblOut.
		AppHarness.idle(500);
	}

	private String out() {
		return ((MobLabelView) AppHarness.view(activity, "lblOut")).textView.getText().toString();
	}

	/**
	 * This reads the activity field, so a test that starts another app and reassigns the field
	 * looks up views in the new activity.
	 */
	private <T extends View> T view(String name) {
		return AppHarness.view(activity, name);
	}

	/**
	 * Searches depth first and returns the first GridView it meets, or null when there is none.
	 */
	private static GridView findGrid(View view) {
		if (view instanceof GridView) {
			return (GridView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GridView grid = findGrid(((ViewGroup) view).getChildAt(i));
				if (grid != null) {
					return grid;
				}
			}
		}
		return null;
	}

	@Test
	public void pickerWheelDragPublishesTheChosenRowAndRunsDidSelectRow() {
		MobPicker picker = view("pkFruit");
		assertEquals("apple", AppHarness.pageValue("pkFruit"));
		// The first wheel lies two levels down in the picker; dragging it 1000 pixels up scrolls
		// forward to the row published as plum.
		drag(((ViewGroup) picker.getChildAt(0)).getChildAt(0), -1000);
		assertEquals("plum", AppHarness.pageValue("pkFruit"));
		assertEquals("fruit plum", out());
	}

	@Test
	public void datePickerDayWheelDragPublishesTheDateAndRunsValueChanged() {
		MobDateTimePicker picker = view("dpDay");
		assertEquals("2024-03-05", AppHarness.pageValue("dpDay"));
		ViewGroup wheels = (ViewGroup) picker.getChildAt(0);
		// Child 1 of the wheel row is dragged; afterwards only the year and month prefix is fixed,
		// since the exact day depends on where the wheel settles.
		drag(wheels.getChildAt(1), -200);
		String date = AppHarness.pageValue("dpDay");
		assertTrue(date, date.startsWith("2024-03-"));
		assertNotEquals("2024-03-05", date);
		assertEquals("day " + date, out());
	}

	@Test
	public void timePickerChangePublishesTheTimeAndRunsValueChanged() {
		MobTimePicker picker = view("tpAt");
		TimePicker clock = (TimePicker) ((ViewGroup) picker.getChildAt(0)).getChildAt(0);
		assertEquals(30, (int) clock.getMinute());
		// The minute stays 30 while the hour changes, and the value is published as 24-hour hours
		// and minutes.
		clock.setHour(14);
		AppHarness.idle(600);
		assertEquals("14:30", AppHarness.pageValue("tpAt"));
		assertEquals("at 14:30", out());
	}

	@Test
	public void calendarDayTapPublishesTheDateAndRunsValueChanged() {
		MobCalendarPicker calendar = view("calDue");
		assertEquals("2024-03-05", AppHarness.pageValue("calDue"));
		// Tapping the control's first child opens the day grid in a dialog.
		ControlButtonJobsTest.tap(calendar.getChildAt(0));
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView days = findGrid(dialog.getWindow().getDecorView());
		for (int i = 0; i < days.getChildCount(); i++) {
			TextView cell = (TextView) days.getChildAt(i);
			if (cell.getText().toString().equals("20")) {
				// performItemClick calls the grid's item click listener as a tap would, and the
				// loop stops at the first cell that reads 20.
				days.performItemClick(cell, i, days.getItemIdAtPosition(i));
				break;
			}
		}
		AppHarness.idle(600);
		assertEquals("2024-03-20", AppHarness.pageValue("calDue"));
		// The control shows the date as day-month-year, while the page value is year-month-day.
		assertTrue(AppHarness.describe(calendar).contains("20-03-2024"));
		assertEquals("due 2024-03-20", out());
	}

	@Test
	public void japaneseCalendarShowsTheEraYear() {
		// A Japanese calendar control shows the default day as an era-year date text.
		assertTrue(AppHarness.describe(view("calJp")).contains("令和6年3月5日"));
	}

	@Test
	public void dateAndTimePickerWithADateOnlyDefaultIsBuilt() {
		MobDateTimePicker picker = view("dtWhen");
		// A date-and-time picker has three wheels even when its default holds no time, and its
		// published value still gets a time part.
		assertEquals(3, ((ViewGroup) picker.getChildAt(0)).getChildCount());
		String value = AppHarness.pageValue("dtWhen");
		assertTrue(value, value.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
	}

	@Test
	public void calendarWithoutFontShowsItsDate() {
		assertTrue(AppHarness.describe(view("calPlain")).contains("05-03-2024"));
	}

	@Test
	public void fixedComboChoicePublishesItsValueAndRunsOnSelect() {
		Spinner spinner = ((MobComboBox) view("cmbSize")).findViewById(R.id.spinner1);
		// The spinner shows item titles while page data holds each item's value, so Small is shown
		// for S.
		assertEquals("Small", spinner.getSelectedItem());
		assertEquals("S", AppHarness.pageValue("cmbSize"));
		spinner.setSelection(1);
		AppHarness.idle(600);
		assertEquals("L", AppHarness.pageValue("cmbSize"));
		assertEquals("size L", out());
	}

	@Test
	public void localTableComboListsTheRowsAndPublishesTheChosenValue() {
		Spinner spinner = ((MobComboBox) view("cmbCity")).findViewById(R.id.spinner1);
		// The three rows come from a local database table, and the chosen row is published by its
		// value column.
		assertEquals(3, spinner.getCount());
		assertEquals("Kyoto", spinner.getItemAtPosition(0));
		assertEquals("KYO", AppHarness.pageValue("cmbCity"));
		spinner.setSelection(2);
		AppHarness.idle(600);
		assertEquals("OSA", AppHarness.pageValue("cmbCity"));
		assertEquals("city OSA", out());
	}

	@Test
	public void searchBarTextReachesPageDataAndSearchRunsItsActions() {
		EditText field = (EditText) ((ViewGroup) view("sbFind")).getChildAt(0);
		assertEquals("search", field.getHint().toString());
		field.setText("tea");
		// onEditorAction with the search action stands in for the keyboard's search key; the typed
		// text is published and the search actions run.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHarness.idle(600);
		assertEquals("tea", AppHarness.pageValue("sbFind"));
		assertEquals("find tea", out());
	}

	@Test
	public void searchBarSitsAtItsFrame() {
		MobSearchBar bar = view("sbFind");
		UIAttributes.Frame frame = bar.getBaseProperties().getFrame();
		// Position and size go into one string, so a mismatch reports all four numbers at once.
		assertEquals(frame.x + "," + frame.y + " " + frame.width + "x" + frame.height,
				bar.getLeft() + "," + bar.getTop() + " " + bar.getWidth() + "x" + bar.getHeight());
	}

	@Test
	public void editableComboDropDownListsItsItemsAndPublishesTheChoice() throws Exception {
		MobEditableComboBox combo = view("cmbTea");
		// Tapping the imageView1 arrow opens the drop-down list.
		ControlButtonJobsTest.tap(combo.findViewById(R.id.imageView1));
		AppHarness.idle(300);
		AutoCompleteTextView field = combo.findViewById(R.id.searchAutoComplete);
		assertTrue(field.isPopupShowing());
		// AutoCompleteTextView keeps its popup in the private field mPopup and gives no public way
		// to its list view, so the field is read by reflection.
		Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
		popup.setAccessible(true);
		String shown = AppHarness.describe(((ListPopupWindow) popup.get(field)).getListView());
		assertTrue(shown, shown.contains("\"Green\"") && shown.contains("\"Black\""));
		field.setListSelection(1);
		// performCompletion takes the selected row 1, and the published value is that item's value
		// B, not its title.
		field.performCompletion();
		AppHarness.idle(600);
		assertEquals("B", AppHarness.pageValue("cmbTea"));
	}

	@Test
	public void editableComboWithoutAFontIsBuiltWithItsItems() {
		// Restarting here replaces the app that startApp started; AppHarness.start clears the
		// singleton state the first start left behind.
		activity = AppHarness.start("ctl_plaincombo");
		MobEditableComboBox combo = view("cmbPlain");
		AutoCompleteTextView field = combo.findViewById(R.id.searchAutoComplete);
		// The adapter count shows the items were loaded even though the control has no font.
		assertEquals(2, field.getAdapter().getCount());
	}
}
