package com.beldevio.android.appexe.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.core.AppExeMain;
import com.google.firebase.messaging.RemoteMessage;

import commserver.CommServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 78-81: a push message given to MyFirebaseMessagingService, opening the app from its
 * notification, a token refresh, and the sound receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

	@After
	public void clearFlag() {
		MyFirebaseMessagingService.notificationShown = false;
	}

	private static Notification push(AppExeMain activity) {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
				.addData("title", "Sale").addData("body", "Half price today").build());
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1410);
	}

	private static String label(AppExeMain activity) {
		return AppHarness.describe(AppHarness.view(activity, "lblInfo"));
	}

	/** Job 78: a data message with title and body becomes a system notification; one without a body does not. */
	@Test
	public void pushMessageBecomesNotification() {
		AppExeMain activity = AppHarness.start("ntf_push");
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(
				new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("title", "Sale").build());
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());

		Notification n = push(activity);
		assertNotNull(n);
		assertEquals("Sale", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half price today", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("2123454", n.getChannelId());
	}

	/** Job 79: tapping the notification brings AppExeMain forward, and on resume pnEvents.clicked runs. */
	@Test
	public void openingFromPushRunsClickedEvents() {
		AppExeMain activity = AppHarness.start("ntf_push");
		Intent tap = shadowOf(push(activity).contentIntent).getSavedIntent();
		assertEquals(AppExeMain.class.getName(), tap.getComponent().getClassName());
		AppHarness.controller().pause();
		AppHarness.controller().newIntent(tap);
		AppHarness.controller().resume();
		assertFalse(label(activity).contains("opened from push"));
		AppHarness.idle(3500);
		assertTrue(label(activity).contains("opened from push"));
	}

	/** Offline, the notification's intent carries NotificationCheck and onNewIntent runs the clicked events. */
	@Test
	public void offlineNotificationRunsClickedEventsOnNewIntent() {
		AppExeMain activity = AppHarness.start("ntf_push");
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent tap = shadowOf(push(activity).contentIntent).getSavedIntent();
		assertTrue(tap.getBooleanExtra("NotificationCheck", false));
		AppHarness.controller().newIntent(tap);
		assertTrue(label(activity).contains("opened from push"));
		assertFalse(MyFirebaseMessagingService.notificationShown);
	}

	/** A message that comes online after an offline one opens the app without the offline extra. */
	@Test
	public void onlineNotificationAfterAnOfflineOneCarriesNoOfflineExtra() {
		AppExeMain activity = AppHarness.start("ntf_push");
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		push(activity);
		shadowOf(connectivity).setActiveNetworkInfo(online);

		Intent tap = shadowOf(push(activity).contentIntent).getSavedIntent();

		assertFalse(tap.hasExtra("NotificationCheck"));
	}

	/**
	 * Job 80: a new token is kept as pref pushnoti and sent with initPNS, which the comm server keeps
	 * for the client; the registrationComplete broadcast reaches the receiver, whose subscription to
	 * the "global" topic goes to Firebase messaging, started by its manifest provider.
	 */
	@Test
	public void newTokenIsSavedSentAndSubscribesToGlobal() throws Exception {
		CommServer.start(8080);
		try {
			AppExeMain activity = AppHarness.start("ntf_push");
			activity.getContentResolver().acquireContentProviderClient(activity.getPackageName() + ".firebaseinitprovider").close();
			Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-42");
			ShadowLooper.idleMainLooper();
			SharedPreferences prefs = activity.getSharedPreferences("CommSettings", 0);
			assertEquals("token-42", prefs.getString("pushnoti", null));
			assertTrue(AppHarness.waitFor(() -> pushClients().equals("[{ak=" + prefs.getString("ak", "") + ", clientid=token-42}]"), 5000));
		} finally {
			CommServer.stop();
		}
	}

	private static String pushClients() {
		try {
			return CommServer.query("commserver_accounts", "SELECT ak, clientid FROM pushclients").toString();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Job 81: a broadcast to NotificationReceiver plays the default notification tone. */
	@Test
	public void broadcastPlaysNotificationTone() {
		AppExeMain activity = AppHarness.start("ntf_push");
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		activity.sendBroadcast(new Intent(activity, NotificationReceiver.class));
		ShadowLooper.idleMainLooper();
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(activity, Settings.System.DEFAULT_NOTIFICATION_URI), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}
}
