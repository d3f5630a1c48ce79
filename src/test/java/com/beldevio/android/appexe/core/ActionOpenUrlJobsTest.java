/*
 * Each test starts act_intents with a browser package installed, clicks one button, and reads the
 * intent it started from the shadow activity.
 */
package com.beldevio.android.appexe.core;

import com.beldevio.android.appexe.AppHarness;
import static com.beldevio.android.appexe.Actions.ActionJobs.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.beldevio.android.appexe.Actions.ActionJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.RobolectricTestRunner;

/**
 * Open URL and CSV URL: openUrl starts the browser with the URL, or with the comm
 * server's CSV download URL built from the query.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionOpenUrlJobsTest {

	private AppExeMain activity;

	@Before
	public void startAppWithABrowser() {
		activity = AppHarness.start("act_intents");
		// Registers com.android.chrome as installed, so the app finds it when it queries the
		// package manager.
		PackageInfo chrome = new PackageInfo();
		chrome.packageName = "com.android.chrome";
		Shadows.shadowOf(activity.getPackageManager()).installPackage(chrome);
	}

	@Test
	public void openUrlStartsTheBrowserWithTheUrl() {
		click(activity, "btnUrl");
		Intent browser = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/page", browser.getDataString());
	}

	@Test
	public void csvUrlStartsTheBrowserWithTheDownloadUrl() {
		click(activity, "btnCsv");
		String url = Shadows.shadowOf(activity).getNextStartedActivity().getDataString();
		// Only parts of the URL are checked: port 8181, the download path with its command
		// parameters, and a dataset parameter. The host and the dataset value are not checked.
		assertTrue(url, url.contains(":8181/commapi/comaction/downloadCSVFile?llcommand=sndmsg&command=remoteselect"));
		assertTrue(url, url.contains("&dataset="));
	}
}
