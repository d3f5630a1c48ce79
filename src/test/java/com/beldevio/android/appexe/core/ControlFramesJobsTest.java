package com.beldevio.android.appexe.core;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.BaseProperties;
import com.beldevio.android.appexe.UIParts.UIAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A page that holds one control of every type the view factory builds, each at a frame of its own
 * (app ctl_frames): each control sits at the frame it keeps in its properties.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlFramesJobsTest {

	@Test
	public void everyControlTypeSitsAtItsFrame() throws Exception {
		AppExeMain activity = AppHarness.start("ctl_frames");
		ViewGroup page = activity.findViewById(3111);
		StringBuilder types = new StringBuilder();
		List<String> misplaced = new ArrayList<>();
		for (int i = 0; i < page.getChildCount(); i++) {
			View control = page.getChildAt(i);
			types.append(control.getClass().getSimpleName()).append(' ');
			UIAttributes.Frame frame = ((BaseProperties) control.getClass().getMethod("getBaseProperties").invoke(control)).getFrame();
			String wanted = frame.x + "," + frame.y + " " + frame.width + "x" + frame.height;
			// Robolectric's WebView keeps no bounds from layout (its setFrame does nothing), so its place
			// is read from the margins and the size it was measured to.
			ViewGroup.MarginLayoutParams given = (ViewGroup.MarginLayoutParams) control.getLayoutParams();
			String shown = control instanceof WebView
					? given.leftMargin + "," + given.topMargin + " " + control.getMeasuredWidth() + "x" + control.getMeasuredHeight()
					: control.getLeft() + "," + control.getTop() + " " + control.getWidth() + "x" + control.getHeight();
			if (!shown.equals(wanted)) {
				misplaced.add(control.getClass().getSimpleName() + " at " + shown + ", frame " + wanted);
			}
		}
		assertEquals("MobAudioBox MobButton MobImageButton MobToggleButton MobCheckboxButton MobSystemButton"
				+ " MobRadioButton MobIndicator CellListView MobPicker MobWebView MobLabelView MobImageView MobCamera"
				+ " MobRemoteDBTableViewV2 MobSeekBar MobProgressBar MobRecycleView MobSearchBar MobEditText PageLayout"
				+ " MobTabs MobVideoView LocalDBListView MObDBRecyclerView MobMap2 MobEditableComboBox MobComboBox"
				+ " MobGadget MobRadioButtonGroup MobSwitchView MobSegment MobChartView MobTileList MobTimePicker"
				+ " MobDateTimePicker MobCalendarPicker ", types.toString());
		assertEquals(new ArrayList<String>(), misplaced);
	}
}
