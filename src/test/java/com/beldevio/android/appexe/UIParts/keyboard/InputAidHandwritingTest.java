/*
 * Runs the handwriting keyboard from the field tap, through recognition, to the chosen candidate.
 * A loopback ServerSocket plays the recognition service, and CanvasView's static recognitionUrl is
 * pointed at it before the app starts. answer() takes exactly one HTTP request, returns its
 * request line and body for the assertions, and replies with fixed JSON. The test then waits for
 * the candidate views and submits one.
 */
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Job 82: on a page whose kbd_default label is 1, a text field opens the handwriting keyboard;
 * strokes drawn on its canvas are posted to the recognition service once the kbd_timer delay
 * passes, the reply's candidates are shown, and the chosen one goes into the field. The service
 * here is a socket on this machine that the recognition address is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public class InputAidHandwritingTest {

	/**
	 * The down time and the event time are both now. recycle returns the event to MotionEvent's
	 * pool after dispatch.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Takes one request, answers it with reply, and returns its request line and body. */
	private static String[] answer(ServerSocket server, String reply) throws Exception {
		// A 5 s accept timeout makes the test fail with SocketTimeoutException if no request
		// comes, instead of blocking forever.
		server.setSoTimeout(5000);
		try (Socket socket = server.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String requestLine = in.readLine();
			int length = 0;
			// Reads header lines up to the blank line that ends them and keeps only
			// Content-Length. substring(15) skips the 15 characters of "content-length:".
			for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
				if (line.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			char[] body = new char[length];
			// read may return fewer characters than asked for, so the loop keeps adding what each
			// call returns until length characters are in.
			for (int n = 0; n < length; n += in.read(body, n, length - n)) {
			}
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + reply.length() + "\r\nConnection: close\r\n\r\n" + reply)
					.getBytes(StandardCharsets.UTF_8));
			out.flush();
			return new String[] {requestLine, new String(body)};
		}
	}

	@Test
	public void drawnStrokesAreRecognisedAndTheChosenCandidateGoesIntoTheField() throws Exception {
		// Port 0 lets the system pick a free port. The backlog is 1 and the socket listens on the
		// loopback address only.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Set before the app starts, so the canvas posts its strokes to this socket.
			CanvasView.recognitionUrl = "http://127.0.0.1:" + server.getLocalPort() + "/iLaboRecognition";
			AppExeMain activity = AppHarness.start("ntf_ink");
			MobEditText field = AppHarness.view(activity, "txtAddress");
			field.editText.performClick();
			AppHarness.idle(100);
			// On this page a field tap opens the keyboard helper with that field as its target.
			assertTrue(activity.keyboardHelper.isShowing());
			assertEquals(field, activity.keyboardHelper.getTarget());

			View panel = activity.keyboardHelper.getWindow().getDecorView();
			CanvasView canvas = panel.findViewById(R.id.canvasView);
			// These three points form one stroke, which reaches the service as one inner array of
			// three points, each with press 1.
			touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
			touch(canvas, MotionEvent.ACTION_MOVE, 30, 40);
			touch(canvas, MotionEvent.ACTION_UP, 60, 60);
			View submit = panel.findViewById(R.id.submit);
			assertEquals(View.VISIBLE, submit.getVisibility());

			// Blocks until the canvas posts after the kbd_timer delay. The reply's two ResultArray
			// entries become the candidates.
			String[] request = answer(server, "{\"retDic\":{\"Result\":\"OK\",\"ResultArray\":[\"Tokyo\",\"Tokyo-to\"]}}");
			assertEquals("POST /iLaboRecognition?filter={}&addr_flag=1 HTTP/1.1", request[0]);
			assertEquals("[[{\"x\":10,\"y\":10,\"press\":1},{\"x\":30,\"y\":40,\"press\":1},{\"x\":60,\"y\":60,\"press\":1}]]",
					new JSONObject(request[1]).getJSONObject("jsondata").getJSONArray("newStrokes").toString());
			LinearLayout candidates = panel.findViewById(R.id.horizontalLl);
			// Candidates are added after the response arrives, so the test polls up to 5 s for
			// both of them.
			assertTrue(AppHarness.waitFor(() -> candidates.getChildCount() == 2, 5000));
			TextView second = (TextView) candidates.getChildAt(1);
			assertEquals("Tokyo-to", second.getText().toString());
			// Choosing a candidate copies it into textIdentified. Submit then moves that text into
			// the field and the page data.
			second.performClick();
			assertEquals("Tokyo-to", ((TextView) panel.findViewById(R.id.textIdentified)).getText().toString());

			submit.performClick();
			assertEquals("Tokyo-to", field.editText.getText().toString());
			assertEquals("Tokyo-to", AppHarness.pageValue("txtAddress"));
		}
	}
}
