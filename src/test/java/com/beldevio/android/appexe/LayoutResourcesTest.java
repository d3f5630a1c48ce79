/*
 * Inflates each file of the layout resource directory onto one scrolling column of a themed
 * activity, then measures and lays out the whole column at a phone size. Each file takes its
 * inflation path from its root element: an animation list becomes a view background, a merge
 * layout goes into a RelativeLayout it is attached to, and any other layout is inflated against
 * the column. An exception during inflation, measure or layout fails the test, and so does a file
 * name that has no layout resource id.
 */
package com.beldevio.android.appexe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.tsl.tfpdev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A screen with the app's theme holds every layout of src/main/res/layout. The layouts
 * are inflated the way the code inflates them: a merge layout into a RelativeLayout, and
 * indicator_gray and indicator_white (animation lists) set as a view's background.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutResourcesTest {

	@Test
	public void everyLayoutInflatesOnOneScreen() throws Exception {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		// The theme is set before setup because AppCompatActivity needs an AppCompat theme once it
		// creates its window, and a theme set afterwards is too late.
		controller.get().setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
		AppCompatActivity activity = controller.setup().get();
		LinearLayout screen = new LinearLayout(activity);
		screen.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(screen);
		activity.setContentView(scroll);
		LayoutInflater inflater = LayoutInflater.from(activity);

		File[] files = new File("src/main/res/layout").listFiles();
		// listFiles gives no fixed order, so sorting makes the inflation order, and so any
		// failure, the same on every run.
		Arrays.sort(files);
		assertTrue(files.length > 0);
		for (File file : files) {
			String name = file.getName().replace(".xml", "");
			// getIdentifier returns 0 when no compiled layout has that name, for example a file
			// whose name does not end in .xml and keeps its suffix.
			int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
			assertTrue(name, id != 0);
			String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			View view;
			if (xml.contains("<animation-list")) {
				view = new ImageView(activity);
				view.setBackgroundResource(id);
				assertEquals(name, 2, ((AnimationDrawable) view.getBackground()).getNumberOfFrames());
			} else if (xml.contains("<merge")) {
				view = new RelativeLayout(activity);
				// A merge layout can only be inflated into a parent with attach set to true, so
				// its children land directly in the RelativeLayout.
				inflater.inflate(id, (RelativeLayout) view, true);
				assertTrue(name, ((RelativeLayout) view).getChildCount() > 0);
			} else {
				// Passing the column as parent with attach false gives the root LinearLayout
				// parameters without adding it; addView below then gives it a full-width slot 200
				// pixels high.
				view = inflater.inflate(id, screen, false);
			}
			assertNotNull(name, view);
			screen.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200));
		}
		// Exact specs of 1080 by 1920 make every view run onMeasure, and the layout call then runs
		// each onLayout.
		scroll.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 1080, 1920);
		// One child per file, since a merge layout is counted once as its RelativeLayout.
		assertEquals(files.length, screen.getChildCount());
	}
}
