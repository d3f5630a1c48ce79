package com.beldevio.android.appexe.UIParts.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobEditText;
import com.beldevio.android.appexe.core.AppExeMain;
import com.tsl.tfpdev.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 82: on a page whose kbd_default label is 1, a text field opens the handwriting keyboard;
 * strokes drawn on its canvas, then the recognition reply's candidates are shown, and the chosen
 * one goes into the field. The recognition service itself is remote; its reply is handed to the
 * canvas's RecognizeTask here.
 */
@RunWith(RobolectricTestRunner.class)
public class InputAidHandwritingTest {

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void chosenCandidateGoesIntoTheField() throws Exception {
		AppExeMain activity = AppHarness.start("ntf_ink");
		MobEditText field = AppHarness.view(activity, "txtAddress");
		field.editText.performClick();
		AppHarness.idle(100);
		assertTrue(activity.keyboardHelper.isShowing());
		assertEquals(field, activity.keyboardHelper.getTarget());

		View panel = activity.keyboardHelper.getWindow().getDecorView();
		CanvasView canvas = panel.findViewById(R.id.canvasView);
		touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
		touch(canvas, MotionEvent.ACTION_MOVE, 30, 40);
		touch(canvas, MotionEvent.ACTION_UP, 60, 60);
		View submit = panel.findViewById(R.id.submit);
		assertEquals(View.VISIBLE, submit.getVisibility());

		canvas.new RecognizeTask(new JSONObject(), new JSONObject(), "", false).onPostExecute(
				"{\"retDic\":{\"Result\":\"OK\",\"ResultArray\":[\"東京\",\"東京都\"]}}");
		LinearLayout candidates = panel.findViewById(R.id.horizontalLl);
		assertEquals(2, candidates.getChildCount());
		TextView second = (TextView) candidates.getChildAt(1);
		assertEquals("東京都", second.getText().toString());
		second.performClick();
		assertEquals("東京都", ((TextView) panel.findViewById(R.id.textIdentified)).getText().toString());

		submit.performClick();
		assertEquals("東京都", field.editText.getText().toString());
		assertEquals("東京都", AppHarness.pageValue("txtAddress"));
	}
}
