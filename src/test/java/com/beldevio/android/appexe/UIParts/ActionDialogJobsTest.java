/*
 * Starts test apps whose buttons open an alert and an action sheet, finds each dialog as the
 * latest one shown, taps its buttons, and checks the label lblD that the tapped button's actions
 * write to. Each round clicks the page button again, so every tap acts on a dialog that has just
 * been shown.
 */
package com.beldevio.android.appexe.UIParts;

import static com.beldevio.android.appexe.Actions.ActionJobs.click;
import static com.beldevio.android.appexe.Actions.ActionJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.Actions.ActionJobs;
import com.beldevio.android.appexe.core.AppExeMain;
import com.tsl.tfpdev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Dialogs: showAlert and showActionSheet show their dialog, and a button tap runs the
 * button's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionDialogJobsTest {

	@Test
	public void alertShowsItsTextsAndItsButtonsRunTheirActions() {
		AppExeMain activity = AppHarness.start("act_dialog");
		click(activity, "btnAlert");
		// getLatestDialog returns the dialog shown most recently, which here is the alert that the
		// click just opened.
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals("Sure?", ((TextView) alert.findViewById(R.id.txt_msg)).getText().toString());
		((Button) alert.findViewById(R.id.btn_no)).performClick();
		// The button's actions run from the main looper, so the looper is idled before the label
		// is read.
		AppHarness.idle(300);
		assertEquals("cancel", text(activity, "lblD"));

		click(activity, "btnAlert");
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes)).performClick();
		AppHarness.idle(300);
		assertEquals("ok", text(activity, "lblD"));
	}

	@Test
	public void actionSheetButtonRunsItsActionsAndCloseDismissesIt() {
		AppExeMain activity = AppHarness.start("act_sheet");
		click(activity, "btnSheet");
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(AppHarness.describe(sheet.getWindow().getDecorView()).contains("Delete"));
		// The sheet's buttons get their ids from control names, so the button named Two2 is found
		// by that name while it shows the title Two.
		Button two = sheet.findViewById(com.beldevio.android.appexe.core.PageUtils.getViewId("Two2"));
		assertEquals("Two", two.getText().toString());
		two.performClick();
		AppHarness.idle(300);
		assertEquals("two", text(activity, "lblD"));

		click(activity, "btnSheet");
		sheet = ShadowDialog.getLatestDialog();
		sheet.findViewById(10).performClick();
		assertFalse(sheet.isShowing());
	}
}
