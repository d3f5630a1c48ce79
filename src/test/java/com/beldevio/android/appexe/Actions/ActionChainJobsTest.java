/*
 * Runs the act_chain app through one conditional chain three times, tapping with ActionJobs.click
 * and reading labels with ActionJobs.text. Only the age typed between taps changes, so that value
 * alone decides which branch the chain takes.
 */
package com.beldevio.android.appexe.Actions;

import static com.beldevio.android.appexe.Actions.ActionJobs.click;
import static com.beldevio.android.appexe.Actions.ActionJobs.text;
import static org.junit.Assert.assertEquals;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.core.AppExeMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Conditional action chains: the condition picks the action or its onElse list, and the
 * result picks the success or error list.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionChainJobsTest {

	@Test
	public void conditionAndResultPickSuccessErrorOrOnElse() {
		AppExeMain activity = AppHarness.start("act_chain");
		// The age field still holds the value the app starts with, so btnCheck's condition holds
		// and its action list runs.
		click(activity, "btnCheck");
		assertEquals("adult", text(activity, "lblOut"));
		assertEquals("next", text(activity, "lblNext"));

		MobEditText age = AppHarness.view(activity, "txtAge");
		// Typing 10 makes the same condition fail, so the second tap runs the onElse list and
		// lblOut changes to "minor".
		age.editText.setText("10");
		click(activity, "btnCheck");
		assertEquals("minor", text(activity, "lblOut"));

		// btnFail's action gives a failing result, so its error list runs instead of its success
		// list.
		click(activity, "btnFail");
		assertEquals("failed", text(activity, "lblOut"));
	}
}
