package com.beldevio.android.appexe.Actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.database.Cursor;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Map actions from buttons of test app dev_map on its map control map1 (the maps stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionMapTest {

	private AppExeMain activity;
	private GoogleMap googleMap;

	@Before
	public void startMapPage() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		activity = AppHarness.start("dev_map");
		MobMap2 map = AppHarness.view(activity, "map1");
		((MapView) map.findViewById(R.id.mapView)).getMapAsync(ready -> googleMap = ready);
		AppHarness.idle(100);
		assertNotNull(googleMap);
	}

	private void click(String name) {
		View button = AppHarness.view(activity, name);
		button.performClick();
		AppHarness.idle(600); // a button ignores a second tap within 500 ms
	}

	/** The titles of the markers the map shows (the stand-in keeps them in its own list). */
	@SuppressWarnings("unchecked")
	private List<String> markerTitles() throws Exception {
		Field field = GoogleMap.class.getDeclaredField("markers");
		field.setAccessible(true);
		List<String> titles = new ArrayList<String>();
		for (Marker marker : (List<Marker>) field.get(googleMap)) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	private static String spotTitle(String markerId) {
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
		assertEquals(35.68, googleMap.getCameraPosition().target.latitude, 1e-9);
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
}
