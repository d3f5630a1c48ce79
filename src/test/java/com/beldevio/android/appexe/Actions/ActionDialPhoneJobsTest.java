/*
 * Starts act_intents, grants CALL_PHONE and taps btnDial, then takes the dial intent from the
 * application's started activities, not the activity's.
 */
package com.beldevio.android.appexe.Actions;

import com.beldevio.android.appexe.AppHarness;
import static com.beldevio.android.appexe.Actions.ActionJobs.click;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Intent;

import com.beldevio.android.appexe.core.AppExeMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Dial phone: with the phone permission granted, dialPhone opens the dialer with the
 * resolved number.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionDialPhoneJobsTest {

	@Test
	public void dialPhoneOpensTheDialerWithTheNumber() {
		AppExeMain activity = AppHarness.start("act_intents");
		// The permission is granted after start but before the tap, so dialPhone runs with it
		// present.
		Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		click(activity, "btnDial");
		Intent dial = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The resolved number arrives as a tel: URI in the intent data.
		assertEquals("tel:5550100", dial.getDataString());
	}
}
