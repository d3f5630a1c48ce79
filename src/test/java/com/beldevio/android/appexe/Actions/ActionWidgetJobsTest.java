/*
 * Each test starts act_widget and taps buttons whose actions edit txtW, write labels or reach
 * another page. Results are read from a control's shown text, from the page's data dictionary, or
 * from a page looked up by its key.
 */
package com.beldevio.android.appexe.Actions;

import static com.beldevio.android.appexe.Actions.ActionJobs.click;
import static com.beldevio.android.appexe.Actions.ActionJobs.text;
import static org.junit.Assert.assertEquals;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.PageUtils;
import com.dd.plist.NSDictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Widget value actions run from a button's clicked actions and change the named control's
 * value.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionWidgetJobsTest {

	private AppExeMain activity;

	@Before
	public void startApp() {
		activity = AppHarness.start("act_widget");
	}

	@Test
	public void appendBackspaceAndClearEditTheField() {
		click(activity, "btnAppend");
		// txtW starts as "abc": append adds "d", backspace drops the last character, and clear
		// leaves the field empty.
		assertEquals("abcd", text(activity, "txtW"));
		click(activity, "btnBack");
		assertEquals("abc", text(activity, "txtW"));
		click(activity, "btnClear");
		assertEquals("", text(activity, "txtW"));
	}

	@Test
	public void calculateShowsTheFormulaResultAndStoresIt() {
		click(activity, "btnCalc");
		assertEquals("42", text(activity, "lblCalc"));
		// The result is also stored under lblCalc in the "__Updated__Data__" dictionary of the
		// page data.
		assertEquals("42", ((NSDictionary) AppHarness.page().getPageData().objectForKey("__Updated__Data__"))
				.objectForKey("lblCalc").toString());
	}

	@Test
	public void setMainValueShowsTheResolvedValue() {
		click(activity, "btnMain");
		// The shown value is txtW's text with "!" added, resolved again on each tap, so editing
		// the field changes the second result.
		assertEquals("abc!", text(activity, "lblMain"));
		((MobEditText) AppHarness.view(activity, "txtW")).editText.setText("JSON export");
		click(activity, "btnMain");
		assertEquals("JSON export!", text(activity, "lblMain"));
	}

	@Test
	public void hexActionsEncodeAndDecode() {
		click(activity, "btnHex");
		click(activity, "btnUnhex");
		// Both taps run before the checks: lblHex holds the hex form and lblText holds the decoded
		// text.
		assertEquals("4869", text(activity, "lblHex"));
		assertEquals("Hi", text(activity, "lblText"));
	}

	@Test
	public void setParentDataWritesIntoThePreviousPage() {
		click(activity, "btnOpen");
		// btnOpen makes page_2 the current page, while the first page can still be found under the
		// key page_1.
		assertEquals("page_2", AppHarness.page().getPageName());
		click(activity, "btnParent");
		// The label is looked up in page_1 itself after the tap on page_2, so the check proves
		// that btnParent wrote into the earlier page.
		MobLabelView parentLabel = (MobLabelView) PageUtils.findViewInPage("lblMain", PageUtils.getPageByKey("page_1"));
		assertEquals("from child", parentLabel.textView.getText().toString());
	}
}
