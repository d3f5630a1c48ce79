/*
 * One test takes a single text field through three steps: focus, then validation while the field
 * is empty, then validation once it has text. Keyboard state is read from the shadow of the input
 * method manager.
 */
package com.beldevio.android.appexe.Actions;

import static com.beldevio.android.appexe.Actions.ActionJobs.click;
import static com.beldevio.android.appexe.Actions.ActionJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.core.AppExeMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Focus and validate: focusTarget focuses the text field and opens the keyboard;
 * validateTarget closes the keyboard and runs success for a filled field, error for an empty one.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionFocusJobsTest {

	@Test
	public void focusOpensTheKeyboardAndValidateChecksTheField() {
		AppExeMain activity = AppHarness.start("act_focus");
		MobEditText field = AppHarness.view(activity, "txtF");
		// The same manager is queried after each step, so the final check shows what
		// validateTarget did to the keyboard.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		click(activity, "btnFocus");
		assertTrue(field.editText.hasFocus());
		assertTrue(Shadows.shadowOf(imm).isSoftInputVisible());

		click(activity, "btnValidate");
		// The field starts empty, so the first validation runs the error list and lblV shows
		// "empty".
		assertEquals("empty", text(activity, "lblV"));
		field.editText.setText("x");
		click(activity, "btnValidate");
		assertEquals("valid", text(activity, "lblV"));
		// After the successful validation the keyboard opened by btnFocus is closed again.
		assertFalse(Shadows.shadowOf(imm).isSoftInputVisible());
	}
}
