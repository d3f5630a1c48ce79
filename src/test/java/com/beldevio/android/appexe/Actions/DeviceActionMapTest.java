/*
 * Runs map actions of the dev_map app on control map1. Location permissions are granted first, the
 * GoogleMap is taken from the control's MapView, and each test taps buttons and checks the map's
 * markers, the local spotdetail table or page values. The route test also swaps in a geocoder
 * shadow and answers every https request with a fixed directions reply, whose first leg supplies
 * the distance and duration texts the success list shows.
 */
package com.beldevio.android.appexe.Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;

import com.beldevio.android.appexe.AppHarness;
import com.beldevio.android.appexe.UIParts.MobMap2;
import com.beldevio.android.appexe.core.AppExeMain;
import com.beldevio.android.appexe.core.DeviceActionJobsTest;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.tsl.tfpdev.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Map actions from buttons of test app dev_map on its map control map1 (the maps stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionMapTest {

	private AppExeMain activity;
	private GoogleMap googleMap;

	@Before
	public void startMapPage() throws Exception {
		// Permissions are granted on the application before start, so the map page opens with
		// location access.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		activity = AppHarness.start("dev_map");
		MobMap2 map = AppHarness.view(activity, "map1");
		((MapView) map.findViewById(R.id.mapView)).getMapAsync(ready -> googleMap = ready);
		AppHarness.idle(100);
		assertNotNull(googleMap);
	}

	/**
	 * Same as ActionJobs.click, but tied to this test's activity.
	 */
	private void click(String name) {
		View button = AppHarness.view(activity, name);
		button.performClick();
		AppHarness.idle(600); // a button ignores a second tap within 500 ms
	}

	/** The titles of the markers the map shows (the stand-in keeps them in its own list). */
	@SuppressWarnings("unchecked")
	private List<String> markerTitles() throws Exception {
		// GoogleMap on this test classpath keeps its markers in a private list named markers;
		// reading it by reflection throws NoSuchFieldException if that field is absent.
		Field field = GoogleMap.class.getDeclaredField("markers");
		field.setAccessible(true);
		List<String> titles = new ArrayList<String>();
		for (Marker marker : (List<Marker>) field.get(googleMap)) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	private static String spotTitle(String markerId) {
		// Looks up the spotdetail row by markerid and returns null when no row matches, which is
		// how the remove test shows the row is gone.
		Cursor cursor = LocalDbManager.getInstance().query("spotdetail", new String[] {"title"},
				"markerid = ?", new String[] {markerId}, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	@Test
	public void markerIsAddedToTheMapAndSpotdetailThenRemovedFromBoth() throws Exception {
		click("btnAdd");
		assertEquals(List.of("Tokyo"), markerTitles());
		// The camera target moves to the marker's latitude, checked to within 1e-9.
		assertEquals(35.68, googleMap.getCameraPosition().target.latitude, 1e-9);
		// m1 is the marker's key in spotdetail, so the map and the table are checked for the same
		// marker.
		assertEquals("Tokyo", spotTitle("m1"));

		click("btnRemove");
		assertTrue(markerTitles().isEmpty());
		assertEquals(null, spotTitle("m1"));
	}

	@Test
	public void showAllMarkersShowsTheScopeAndGetDistanceClearsTheMap() throws Exception {
		click("btnAdd");
		click("btnShowAll");
		assertNotNull(AppHarness.view(activity, "map1").findViewById(0xabcd));
		click("btnClear");
		assertTrue(markerTitles().isEmpty());
	}

	@Test
	public void addMarkerWithEmptyCoordinatesRunsTheErrorList() throws Exception {
		// With empty coordinates no marker is added, and the error list writes "no marker" to
		// lblOut's page value.
		click("btnAddTyped");
		assertTrue(markerTitles().isEmpty());
		assertEquals("no marker", AppHarness.pageValue("lblOut"));
	}

	/** The device's geocoder: every place name is found, at one spot. */
	@Implements(Geocoder.class)
	public static class OneSpotGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Every lookup returns one address at latitude 35.0 and longitude 135.0, whatever the name
		 * and the max count.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			Address spot = new Address(Locale.ROOT);
			spot.setLatitude(35.0);
			spot.setLongitude(135.0);
			return List.of(spot);
		}
	}

	@Test
	@Config(shadows = OneSpotGeocoder.class)
	public void routeReplyRunsTheSuccessListWithItsDistanceAndTime() {
		// The directions web service, for every https request of this test's JVM: one route.
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) {
				return new HttpURLConnection(url) {
					@Override
					public void connect() {
					}

					@Override
					public InputStream getInputStream() {
						// The reply holds one route with one leg and one step; the leg's "31 km"
						// and "35 mins" texts are the ones lblOut shows at the end.
						return new ByteArrayInputStream("{\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"31 km\"},\"duration\":{\"text\":\"35 mins\"},\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}}]}]}]}".getBytes());
					}

					@Override
					public void disconnect() {
					}

					@Override
					public boolean usingProxy() {
						return false;
					}
				};
			}
		});
		click("btnRoute");
		// The success list joins "route", the distance text and the duration text with single
		// spaces.
		assertEquals("route 31 km 35 mins", AppHarness.pageValue("lblOut"));
	}
}
