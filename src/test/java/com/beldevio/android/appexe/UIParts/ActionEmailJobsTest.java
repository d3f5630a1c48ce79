/*
 * Taps a button of the act_intents test app and checks the intent it started: a mailto URI, with
 * the recipient list, subject and body carried in the standard email extras.
 */
package com.beldevio.android.appexe.UIParts;

import com.beldevio.android.appexe.AppHarness;
import static com.beldevio.android.appexe.Actions.ActionJobs.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.beldevio.android.appexe.Actions.ActionJobs;
import com.beldevio.android.appexe.core.AppExeMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Email: sendEmail starts a mail intent with the recipients, the resolved subject and the
 * body.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionEmailJobsTest {

	@Test
	public void sendEmailStartsAPrefilledMailIntent() {
		AppExeMain activity = AppHarness.start("act_intents");
		click(activity, "btnMail");
		// The shadow queues the intents passed to startActivity; this takes the first one off the
		// queue, or gives null if nothing was started.
		Intent mail = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals("mailto", mail.getData().getScheme());
		assertArrayEquals(new String[]{"a@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
