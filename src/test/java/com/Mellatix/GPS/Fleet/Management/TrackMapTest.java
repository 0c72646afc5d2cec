/*
 * Tests the map screen after a real login: openMap logs in through LoginTest.logIn, builds
 * TrackMap from the intent that login started, and waits until the device rows are fetched and the
 * expected number of markers is on the map. The tests then read TrackMap's static state
 * (mapOverlays, mapView, handler, refresher, and the private lastarray through reflection), use
 * its options menu and dialogs through Robolectric shadows, and call makeDeviceArray, reloadMap
 * and the private iconByAngle directly. Because that state is static and outlives a test, openMap
 * first sets lastarray to null, so rows left by an earlier test cannot end its wait.
 */
package com.Mellatix.GPS.Fleet.Management;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class TrackMapTest extends HostedCase {

	/** Logs in as a user would and opens the map from the login's intent, its devices loaded. */
	private ActivityController<TrackMap> openMap(String user, int markers) throws Exception {
		// A static field takes null as its receiver.
		rows().set(null, null);
		ActivityController<TrackMap> map = Robolectric.buildActivity(TrackMap.class,
				LoginTest.logIn((Login) Start.launch(), user, "secret")).setup();
		// The rows alone are not enough; the markers come from them in a later step, so both are
		// waited on.
		waitFor(() -> lastarray() != null && TrackMap.mapOverlays.size() == markers);
		return map;
	}

	private static Field rows() throws Exception {
		Field rows = TrackMap.class.getDeclaredField("lastarray");
		rows.setAccessible(true);
		return rows;
	}

	private static String[][] lastarray() {
		try {
			return (String[][]) rows().get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static OverlayItem marker(int index) {
		// Each overlay holds one marker as item 0; createItem is protected but reachable because
		// this test shares MyItemizedOverlay's package.
		return ((MyItemizedOverlay) TrackMap.mapOverlays.get(index)).createItem(0);
	}

	private static AlertDialog menu(TrackMap map, int item) {
		// Menu items, as the tests use them: 1 device list, 2 refresh time, 3 about us, 4 change
		// map view.
		shadowOf(map).clickMenuItem(item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pollPutsAMarkerPerPlacedDeviceAndRepeatsUntilPause() throws Exception {
		ActivityController<TrackMap> map = openMap("manager", 2);

		OverlayItem truck = marker(0);
		GeoPoint point = truck.getPoint();
		assertEquals("Truck 1", truck.getTitle());
		// Micro-degrees: 23022500 stands for 23.0225 and 72571400 for 72.5714.
		assertEquals(23022500, point.getLatitudeE6());
		assertEquals(72571400, point.getLongitudeE6());
		assertTrue(truck.getSnippet(), truck.getSnippet().endsWith("Date: 15-12-2026, 10:15:00\nSpeed: 45 km/hr"));
		assertEquals("Truck 2", marker(1).getTitle());

		// A zoom set and markers cleared here show that the next poll adds the markers back
		// without resetting the zoom.
		TrackMap.mapView.getController().setZoom(12);
		TrackMap.mapOverlays.clear();
		// With reftime 60000, idling 59999 ms leaves the next poll pending, so no marker is back
		// yet; the one more millisecond runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SystemParameters.reftime - 1));
		assertEquals(0, TrackMap.mapOverlays.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		waitFor(() -> TrackMap.mapOverlays.size() == 2);
		assertEquals(12, TrackMap.mapView.getZoomLevel());

		// Pausing removes the posted refresher, which ends the polling.
		map.pause();
		assertFalse(TrackMap.handler.hasCallbacks(TrackMap.refresher));
	}

	@Test
	public void tappingAMarkerShowsItsDetails() throws Exception {
		openMap("manager", 2);

		// Called directly because the stub overlay takes no touches; true means the tap was
		// handled.
		assertTrue(((MyItemizedOverlay) TrackMap.mapOverlays.get(1)).onTap(0));

		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Truck 2", shadowOf(details).getTitle());
		assertEquals(marker(1).getSnippet(), shadowOf(details).getMessage());
	}

	@Test
	public void deviceListKeepsOnlyTheCheckedDevices() throws Exception {
		TrackMap map = openMap("manager", 2).get();

		AlertDialog popup = menu(map, 1);
		ListView list = popup.findViewById(R.id.list);
		// Each entry is a device's name and description joined by " - ".
		assertEquals("Truck 1 - Delivery van", list.getItemAtPosition(0));
		// The manager has three devices in the list but only two markers, since one device gets
		// none on the map.
		assertEquals(3, list.getCheckedItemCount());
		popup.findViewById(R.id.clearallBtn).performClick();
		assertEquals(0, list.getCheckedItemCount());
		popup.findViewById(R.id.selectBtn).performClick();
		assertEquals(3, list.getCheckedItemCount());
		// Unchecking the first and third entries leaves only Truck 2 checked.
		list.setItemChecked(0, false);
		list.setItemChecked(2, false);
		popup.findViewById(R.id.okBtn).performClick();

		// OK saves the choice and reloads, so only Truck 2's marker remains.
		waitFor(() -> TrackMap.mapOverlays.size() == 1);
		assertEquals("Truck 2", marker(0).getTitle());
		assertFalse(popup.isShowing());

		AlertDialog again = menu(map, 1);
		ListView kept = again.findViewById(R.id.list);
		// The list opens again with the saved choice checked.
		assertEquals(1, kept.getCheckedItemCount());
		assertTrue(kept.isItemChecked(1));
		again.findViewById(R.id.cancelBtn).performClick();
		assertFalse(again.isShowing());
	}

	@Test
	public void deviceListWithoutDevicesSaysSo() throws Exception {
		// This account has no devices, so the wait is for zero markers.
		TrackMap map = openMap("newcomer", 0).get();

		shadowOf(map).clickMenuItem(1);

		assertEquals("No Device Found!!!", ShadowToast.getTextOfLatestToast());

		// before the first device fetch has come back
		rows().set(null, null);
		ShadowToast.reset();
		shadowOf(map).clickMenuItem(1);
		assertEquals("No Device Found!!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedPollsKeepTheDevicesAndMarkers() throws Exception {
		openMap("manager", 2);
		// With the server gone the poll fails, which must leave the earlier rows and markers as
		// they were.
		server.stop();

		TrackMap.handler.post(TrackMap.refresher);
		// a failed poll leaves nothing to wait for: gives its answer time to come back
		for (int wait = 0; wait < 25; wait++) {
			idle();
			Thread.sleep(20);
		}

		assertEquals(2, TrackMap.mapOverlays.size());
		// The three rows from the last good fetch are still there.
		assertEquals(3, lastarray().length);
	}

	@Test
	public void refreshTimeChoicesSetTheIntervalAndRefresh() throws Exception {
		TrackMap map = openMap("manager", 2).get();
		String[] names = { "30 Second", "1 Minute", "10 Minute", "30 Minute", "1 Hour" };
		// Choice i sets reftime to times[i] milliseconds, such as "1 Minute" to 60000.
		long[] times = { 30000, 60000, 600000, 1800000, 3600000 };

		for (int i = 0; i < names.length; i++) {
			AlertDialog choices = menu(map, 2);
			// Clearing the markers first proves that choosing also starts a fresh poll, not only a
			// later one.
			TrackMap.mapOverlays.clear();
			shadowOf(choices).clickOnItem(i);
			waitFor(() -> TrackMap.mapOverlays.size() == 2);
			assertEquals(times[i], SystemParameters.reftime);
			assertEquals("Refresh Time = " + names[i], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aboutUsOpensItsLinksAndBackReturnsToMap() throws Exception {
		TrackMap map = openMap("manager", 2).get();
		shadowOf(map).clickMenuItem(3);
		// The about screen is built from the intent the menu item started.
		AboutUs about = Robolectric.buildActivity(AboutUs.class,
				shadowOf(map).getNextStartedActivity()).setup().get();

		String[] opened = new String[4];
		int[] links = { R.id.txtweb1, R.id.txtweb2, R.id.txtemail1, R.id.txtemail2 };
		for (int i = 0; i < links.length; i++) {
			about.findViewById(links[i]).performClick();
			Intent intent = shadowOf(about).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
			// Mail links carry their address in EXTRA_EMAIL, web links in the intent's data.
			opened[i] = to == null ? intent.getDataString() : to[0];
		}
		assertArrayEquals(new String[] { "http://www.tracker-site.example",
				"http://www.tracking-site.example", "contact@company-one.example",
				"support@company-two.example" }, opened);

		// Back on the about screen starts the map again.
		about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(TrackMap.class.getName(),
				shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changeMapViewTogglesSatellite() throws Exception {
		TrackMap map = openMap("manager", 2).get();

		shadowOf(map).clickMenuItem(4);
		// The first toggle turns satellite on because HostedCase sets satview to false before each
		// test.
		assertTrue(TrackMap.mapView.isSatellite());
		shadowOf(map).clickMenuItem(4);
		assertFalse(TrackMap.mapView.isSatellite());
	}

	@Test
	public void backAsksBeforeLoggingOut() throws Exception {
		TrackMap map = openMap("manager", 2).get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		assertTrue(map.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Logout!!!", shadowOf(logout).getTitle());
		// The negative button only closes the dialog; the positive one below starts Login and
		// stops polling.
		logout.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(logout.isShowing());
		assertNull(shadowOf(map).getNextStartedActivity());

		map.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Login.class.getName(),
				shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertFalse(TrackMap.handler.hasCallbacks(TrackMap.refresher));
	}

	@Test
	public void iconFollowsHeadingBandAndMotion() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Method icon = TrackMap.class.getDeclaredMethod("iconByAngle", Context.class,
				String.class, String.class);
		icon.setAccessible(true);
		// Each case gives a heading, a second argument and the icon expected: 70 is still up-right
		// while 71 is right, 340 is up-left while 341 is up; an empty heading gives the up icon,
		// and "9" in place of "0" or "" gives the green set.
		Object[][] cases = { { "15", "", R.drawable.carup }, { "45", "0", R.drawable.carupright },
				{ "70", "0", R.drawable.carupright }, { "71", "0", R.drawable.carright },
				{ "160", "0", R.drawable.cardownright }, { "200", "0", R.drawable.cardown },
				{ "250", "0", R.drawable.cardownleft }, { "290", "0", R.drawable.carleft },
				{ "340", "0", R.drawable.carupleft }, { "341", "0", R.drawable.carup },
				{ "", "0", R.drawable.carup }, { "", "9", R.drawable.carupgreen },
				{ "10", "9", R.drawable.carupgreen }, { "45", "9", R.drawable.caruprightgreen },
				{ "90", "9", R.drawable.carrightgreen }, { "135", "9", R.drawable.cardownrightgreen },
				{ "180", "9", R.drawable.cardowngreen }, { "225", "9", R.drawable.cardownleftgreen },
				{ "270", "9", R.drawable.carleftgreen }, { "315", "9", R.drawable.carupleftgreen } };
		for (Object[] c : cases) {
			Drawable drawn = (Drawable) icon.invoke(null, context, c[0], c[1]);
			// Each getDrawable call makes a new Drawable, so the test compares their shared
			// constant states.
			assertSame(c[0] + "/" + c[1], context.getResources().getDrawable((Integer) c[2])
					.getConstantState(), drawn.getConstantState());
		}
	}

	@Test
	public void deviceRowsAreSplitIntoColumns() {
		// Rows are split on commas with their quotes kept, so the last field of a row keeps its
		// "]": "Bus" is read as "Bus"] with its quotes. The shorter second row leaves index 3
		// null.
		TrackMap.makeDeviceArray("[[\"1\",\"Car A\",\"Van\",\"23.1\"],[\"2\",\"Car B\",\"Bus\"]]");

		assertEquals(2, lastarray().length);
		assertEquals("\"Car A\"", lastarray()[0][1]);
		assertEquals("\"23.1\"", lastarray()[0][3]);
		assertEquals("\"Bus\"]", lastarray()[1][2]);
		assertNull(lastarray()[1][3]);

		// An empty list and an empty string both give no rows.
		TrackMap.makeDeviceArray("[]");
		assertEquals(0, lastarray().length);
		TrackMap.makeDeviceArray("");
		assertEquals(0, lastarray().length);
	}

	private static String row(String name, String lat, String lon) {
		// 14 fields laid out as FleetServer.devices writes them: latitude and longitude at 3 and
		// 4, then "d" and "t" at 6 and 7, "5" at 8 and "90" at 9.
		return "[\"1\",\"" + name + "\",\"Van\",\"" + lat + "\",\"" + lon
				+ "\",\"\",\"d\",\"t\",\"5\",\"90\",\"\",\"\",\"\",\"\"]";
	}

	@Test
	public void shortCoordinatesAndUnselectedDevicesGetNoMarker() throws Exception {
		// A login with no devices leaves the selection empty and the map bare, so only the rows
		// set below count.
		openMap("newcomer", 0);
		// A latitude of "0.00" or a longitude of "0" gets no marker, while "23.02" and "72.57" do.
		TrackMap.makeDeviceArray("[" + row("Car A", "0.00", "72.5714") + ","
				+ row("Car B", "23.02", "72.57") + "," + row("Car C", "23.0225", "0") + "]");

		TrackMap.reloadMap();
		assertEquals(1, TrackMap.mapOverlays.size());
		assertEquals("Car B", marker(0).getTitle());

		TrackMap.makeDeviceArray("[" + row("Car A", "23.0225", "72.5714") + ","
				+ row("Car B", "23.0225", "72.5714") + "]");
		// The entry differs from "Car A - Van" only in case, yet it keeps Car A and drops Car B.
		SystemParameters.selectedDevList.add("car a - VAN");
		TrackMap.reloadMap();
		assertEquals(1, TrackMap.mapOverlays.size());
		assertEquals("Car A", marker(0).getTitle());
	}
}
