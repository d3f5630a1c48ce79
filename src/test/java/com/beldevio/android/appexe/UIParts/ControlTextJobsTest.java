/*
 * Starts the ctl_text app through AppHarness, looks up its controls by name, and checks what
 * labels show, where a link tap leads, and how typed text reaches page data. The shown helper
 * reads a label's inner TextView. Text set on a field is read back with AppHarness.pageValue, with
 * an idle wait where change actions have to run first.
 */
package com.beldevio.android.appexe.UIParts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.InputType;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.core.AppExeMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Labels, link labels and text fields placed on a page by their viewType (app ctl_text).
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTextJobsTest {

	/**
	 * Reads the text of the TextView inside a named control, so the name must belong to a
	 * MobLabelView.
	 */
	private static String shown(AppExeMain activity, String name) {
		MobLabelView label = AppHarness.view(activity, name);
		return label.textView.getText().toString();
	}

	/** A page with date and number formatted labels, text fields and a camera control shows them all. */
	@Test
	public void pageShowsFormattedLabelsTextFieldsAndCamera() {
		AppExeMain activity = AppHarness.start("ctl_text");
		// The label's format turns its value into a slash-separated date, and lblAmount's into a
		// number grouped by thousands.
		assertEquals("2024/03/05", shown(activity, "lblDate"));
		assertEquals("1,234,567", shown(activity, "lblAmount"));
		assertEquals("no font block", shown(activity, "lblPlain"));
		assertTrue(AppHarness.view(activity, "txtName") instanceof MobEditText);
		assertTrue(AppHarness.view(activity, "camPhoto") instanceof MobCamera);
	}

	@Test
	public void linkLabelTapOpensTheBrowser() {
		AppExeMain activity = AppHarness.start("ctl_text");
		MobLabelView link = AppHarness.view(activity, "lnkSite");
		// The tap goes to the inner TextView, not to the label wrapper. The started VIEW intent is
		// then taken from Robolectric's record of started activities.
		link.textView.performClick();
		Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.example.com", intent.getDataString());
	}

	@Test
	public void textTypedReachesPageDataAndRunsChangeActions() {
		AppExeMain activity = AppHarness.start("ctl_text");
		MobEditText field = AppHarness.view(activity, "txtName");
		assertEquals("your name", field.editText.getHint().toString());
		field.editText.setText("Ann");
		// The 300 ms wait lets the field's change actions run before lblOut is read, so the label
		// has had time to leave its old text.
		AppHarness.idle(300);
		assertEquals("Ann", AppHarness.pageValue("txtName"));
		assertEquals("changed Ann", shown(activity, "lblOut"));
	}

	@Test
	public void fieldsTakeSecureNumberEmailAndMultiLineInput() {
		AppExeMain activity = AppHarness.start("ctl_text");
		MobEditText pass = AppHarness.view(activity, "txtPass");
		MobEditText qty = AppHarness.view(activity, "numQty");
		MobEditText mail = AppHarness.view(activity, "txtMail");
		MobEditText memo = AppHarness.view(activity, "txtMemo");
		// Input types are compared as exact flag sums. A password field is the text class plus the
		// password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pass.editText.getInputType());
		assertEquals(InputType.TYPE_CLASS_NUMBER, qty.editText.getInputType());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, mail.editText.getInputType());
		// Only the multi-line flag is tested, so other flags on the memo field do not affect the
		// result.
		assertTrue((memo.editText.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
		qty.editText.setText("42");
		memo.editText.setText("a\nb");
		// Page data is read right after setText with no idle wait, so these values arrive without
		// waiting for queued work.
		assertEquals("42", AppHarness.pageValue("numQty"));
		assertEquals("a\nb", AppHarness.pageValue("txtMemo"));
	}
}
