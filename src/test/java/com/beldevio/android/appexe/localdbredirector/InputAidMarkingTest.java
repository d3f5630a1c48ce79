/*
 * Starts the ntf_paper and ntf_damage pages, draws strokes or taps marks on the SignatureView over
 * Image_0 with synthetic touch events, and reads the stored rows back through LocalDbManager. Each
 * test opens the page a second time to check that stored data is reloaded and that new input adds
 * to it rather than starting over.
 */
package com.beldevio.android.appexe.localdbredirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.LocalDbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 83: strokes drawn over Image_0 on page_43929 and numbered marks tapped on page_43875 are
 * stored in local_paper_data and local_damage_detail under the page's [caseid], and are drawn again
 * when the page opens the next time.
 */
@RunWith(RobolectricTestRunner.class)
public class InputAidMarkingTest {

	/**
	 * Fails unless exactly one SignatureView sits under Image_0, and returns it.
	 */
	private static SignatureView overlay(AppExeMain activity) {
		MobImageView image = AppHarness.view(activity, "Image_0");
		List<View> found = new ArrayList<>();
		collect(image, found);
		assertEquals(1, found.size());
		return (SignatureView) found.get(0);
	}

	/**
	 * Does not search inside a SignatureView, so its own children, the placed marks, are never
	 * collected.
	 */
	private static void collect(View view, List<View> found) {
		if (view instanceof SignatureView) {
			found.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	/**
	 * Down time and event time are both the current uptime, with meta state 0; the event is
	 * recycled once dispatched.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Reads one column of every row in the table's stored order, as strings, and closes the
	 * cursor.
	 */
	private static List<String> rows(String table, String column) {
		List<String> values = new ArrayList<>();
		Cursor c = LocalDbManager.getInstance().query(table, new String[] {column}, null, null, null, null, null);
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	@Test
	public void strokesAreStoredAndDrawnAgain() {
		SignatureView paper = overlay(AppHarness.start("ntf_paper"));
		touch(paper, MotionEvent.ACTION_DOWN, 10, 10);
		touch(paper, MotionEvent.ACTION_MOVE, 40, 30);
		// The stroke is saved when the finger lifts, with its three points in drawing order.
		touch(paper, MotionEvent.ACTION_UP, 80, 60);
		assertEquals(1, rows("local_paper_data", "formid").size());
		assertEquals("C7", rows("local_paper_data", "formid").get(0));
		assertEquals("page_43929", rows("local_paper_data", "pageid").get(0));
		assertEquals("{\"strokes\":[{\"eachPoints\":[{\"x\":10,\"y\":10,\"pressure\":0},"
				+ "{\"x\":40,\"y\":30,\"pressure\":0},{\"x\":80,\"y\":60,\"pressure\":0}]}]}",
				rows("local_paper_data", "strokes").get(0));

		// Opened again, the page reloads the stored stroke, so the next save writes both.
		paper = overlay(AppHarness.start("ntf_paper"));
		touch(paper, MotionEvent.ACTION_DOWN, 100, 100);
		touch(paper, MotionEvent.ACTION_UP, 150, 120);
		// After the second stroke the table still has one row: the row is rewritten with both
		// strokes, not added to.
		assertEquals(1, rows("local_paper_data", "strokes").size());
		String strokes = rows("local_paper_data", "strokes").get(0);
		assertTrue(strokes, strokes.startsWith("{\"strokes\":[{\"eachPoints\":[{\"x\":10,\"y\":10,"));
		assertTrue(strokes, strokes.contains("{\"x\":150,\"y\":120,\"pressure\":0}]}]}"));
	}

	@Test
	public void marksAreStoredAndPlacedAgain() {
		SignatureView sheet = overlay(AppHarness.start("ntf_damage"));
		touch(sheet, MotionEvent.ACTION_DOWN, 50, 70);
		touch(sheet, MotionEvent.ACTION_UP, 50, 70);
		touch(sheet, MotionEvent.ACTION_DOWN, 120, 90);
		touch(sheet, MotionEvent.ACTION_UP, 120, 90);
		// The idle lets both marks be saved before the table is read.
		AppHarness.idle(1200);
		assertEquals(List.of("C7", "C7"), rows("local_damage_detail", "caseid"));
		assertEquals(List.of("1", "2"), rows("local_damage_detail", "num"));
		// The x0070 column holds the page id of each mark.
		assertEquals(List.of("page_43875", "page_43875"), rows("local_damage_detail", "x0070"));

		// Opened again, the page shows the numbered marks where they were put.
		sheet = overlay(AppHarness.start("ntf_damage"));
		// Each stored mark comes back as a child TextView of the sheet, in number order.
		assertEquals(2, sheet.getChildCount());
		TextView second = (TextView) sheet.getChildAt(1);
		assertEquals("2", second.getText().toString());
		// The mark is placed at its tap coordinates, 120 by 90.
		assertEquals(120f, second.getX(), 0.01f);
		assertEquals(90f, second.getY(), 0.01f);

		// A mark tapped after the reload is numbered 3 and joins the stored two.
		touch(sheet, MotionEvent.ACTION_DOWN, 200, 150);
		touch(sheet, MotionEvent.ACTION_UP, 200, 150);
		AppHarness.idle(1200);
		assertEquals("3", ((TextView) sheet.getChildAt(2)).getText().toString());
		assertEquals(List.of("1", "2", "3"), rows("local_damage_detail", "num"));
	}

	@Test
	public void aMarkMovedRightAfterItIsPlacedIsStoredOnce() {
		SignatureView sheet = overlay(AppHarness.start("ntf_damage"));
		touch(sheet, MotionEvent.ACTION_DOWN, 50, 70);
		touch(sheet, MotionEvent.ACTION_UP, 50, 70);
		// The mark just placed is the sheet's first child; dragging it right away must not add a
		// second row.
		View mark = sheet.getChildAt(0);
		touch(mark, MotionEvent.ACTION_DOWN, 5, 5);
		touch(mark, MotionEvent.ACTION_MOVE, 25, 15);
		touch(mark, MotionEvent.ACTION_UP, 25, 15);
		AppHarness.idle(1200);
		assertEquals(List.of("1"), rows("local_damage_detail", "num"));
	}
}
