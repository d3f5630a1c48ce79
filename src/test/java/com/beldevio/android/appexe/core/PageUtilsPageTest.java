/*
 * Starts the ntf_style test app and checks one label end to end: the stored page file keeps its
 * [txtCity] placeholder, the label shows it filled from the page data, and the font and colour
 * settings reach its text view and background.
 */
package com.beldevio.android.appexe.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobLabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * PageUtils through a page: the page file is found in the bundle, a label bound to [txtCity] shows
 * the page data's value, and its font and colour dictionaries are applied.
 */
@RunWith(RobolectricTestRunner.class)
public class PageUtilsPageTest {

	@Test
	public void bundlePageShowsResolvedAndStyledLabel() throws Exception {
		AppExeMain activity = AppHarness.start("ntf_style");

		File copy = activity.getFileStreamPath("page_style.plist");
		assertTrue(copy.isFile());
		// The stored copy still holds the raw placeholder, so the value is filled in only when the
		// label is shown.
		assertTrue(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("City: [txtCity]"));

		assertEquals("Osaka", AppHarness.pageValue("txtCity"));
		MobLabelView label = AppHarness.view(activity, "lblCity");
		assertEquals("City: Osaka", label.textView.getText().toString());

		assertEquals(Color.argb(255, 200, 10, 20), label.textView.getCurrentTextColor());
		// 20 sp is converted with the device's display metrics; the 0.5 tolerance covers rounding
		// of the text size.
		float twentySp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
				activity.getResources().getDisplayMetrics());
		assertEquals(twentySp, label.textView.getTextSize(), 0.5f);
		// The label's background must be a ColorDrawable for its colour to be read.
		assertEquals(Color.BLUE, ((ColorDrawable) label.getBackground()).getColor());
	}
}
