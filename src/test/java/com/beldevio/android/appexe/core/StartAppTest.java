/*
 * Cold-starts the shipped app definition, prints a text description of the whole window and saves
 * a PNG of it. It then checks the first page's info label, empty note field and save button, and
 * that the app state preference says foreground.
 */
package com.beldevio.android.appexe.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.UIParts.MobLabelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app with the shipped app definition, prints what the screen shows and writes a picture
 * of it to target/start.png (the README's start command runs this test alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

	@Test
	public void coldStartShowsTheFirstPage() throws Exception {
		// A null definition name makes AppHarness start the app definition shipped with the app.
		AppExeMain activity = AppHarness.start(null);
		View screen = activity.getWindow().getDecorView();
		System.out.println(AppHarness.describe(screen));
		// Native graphics mode lets the decor view be drawn into a real bitmap for the PNG.
		AppHarness.writePng(screen, new File("target/start.png"));

		MobLabelView label = AppHarness.view(activity, "lblInfo");
		MobEditText field = AppHarness.view(activity, "txtNote");
		View button = AppHarness.view(activity, "btnSave");
		assertTrue(AppHarness.describe(label).contains("Enter a note"));
		// The note field starts empty.
		assertEquals("", field.editText.getText().toString());
		assertTrue(AppHarness.describe(button).contains("Save"));
		// A started app records itself as in the foreground in the appstate preferences.
		assertEquals("appstatus_foreground", activity.getSharedPreferences("appstate", 0).getString("appcurrentstate", null));
	}
}
