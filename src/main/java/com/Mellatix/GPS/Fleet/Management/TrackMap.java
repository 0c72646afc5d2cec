/*
 * Shows a map that downloads device positions from a server at a set interval and draws one car
 * marker per device, pointed by heading and coloured by movement. onResume reads settings on a
 * worker thread to get the device URL, then posts the static refresher, which calls fetchDevices
 * every SystemParameters.reftime milliseconds. Each reply goes back through a Handler to
 * makeDeviceArray, which fills lastarray, and then to reloadMap, which redraws the overlays.
 * Static fields carry state between the activity and these static methods, so onCreate and
 * onResume must run before refresher does.
 */
package com.Mellatix.GPS.Fleet.Management;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class TrackMap extends MapActivity {
	/**
	 * Set in onCreate; the static reloadMap, iconByAngle and getAddress use it for resources and
	 * the Geocoder, so they depend on onCreate having run.
	 */
	public static Context context;
	/**
	 * Every post and removeCallbacks of refresher goes through this one handler with the same
	 * Runnable object, so removeCallbacks cancels any queued run before a new one is posted and
	 * keeps a single refresh chain alive.
	 */
	public static Handler handler = new Handler();
	public static MapView mapView;
	public static MapController mapController;
	/**
	 * Base URL from the device.site setting; refresher appends SystemParameters.ManagerId to it
	 * for each request.
	 */
	private static String deviceUrl;
	public static List<Overlay> mapOverlays;
	private static Geocoder geoCoder;
	/**
	 * Rows of the latest reply, one string per device, before they are split into fields.
	 */
	private static ArrayList<String> firstList;
	/**
	 * Parsed devices, one row each with 14 columns. reloadMap reads column 1 name, 2 description,
	 * 3 latitude, 4 longitude, 6 and 7 date parts, 8 speed and 9 angle, and the device menu reads
	 * columns 1 and 2. It is null until the first reply has been parsed.
	 */
	private static String[][] lastarray;
	private static MyItemizedOverlay itemizedoverlay;
	private ListView deviceList;
	private Button okbtn, cancelbtn, selectallbtn, clearallbtn;
	/**
	 * Popup labels in lastarray row order; the OK handler copies the checked entries from here
	 * into selectedDevList.
	 */
	private String[] items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trackmap);
		context = TrackMap.this;
	}

	@Override
	protected void onResume() {
		ReadPropertiesFile.deviceNames.clear();
		// The settings are fetched off the main thread, where Android allows no network access.
		new Thread() {
			public void run() {
				// The stream passed in is null when the settings request fails or does not return
				// HTTP 200.
				ReadPropertiesFile.makeSettings(openHttpConnection2(SystemParameters.deviceLink));
				deviceUrl = ReadPropertiesFile.deviceSettings.get("device.site");

				// deviceUrl must be set before this post, because refresher builds its request URL
				// from it. The posted task runs on the main looper only after onResume returns, so
				// mapView and mapOverlays are assigned by the time it runs.
				handler.removeCallbacks(refresher);
				handler.post(refresher);
			}
		}.start();
		mapView = (MapView) findViewById(R.id.mapview);
		mapController = mapView.getController();
		mapView.setBuiltInZoomControls(true);
		// This is the MapView's own overlay list, so whatever reloadMap adds to or clears from it
		// is what the map draws.
		mapOverlays = mapView.getOverlays();
		super.onResume();
	}

	static Runnable refresher = new Runnable() {
		public void run() {
			try {
				System.out.println("thread start");
				// Clears any queued run first. refresher is also posted from onResume, the
				// refresh-time menu and the popup OK button, and without this a second timing
				// chain would start.
				handler.removeCallbacks(refresher);
				mapView.postInvalidate();

				// fetchDevices returns at once and the redraw happens when the reply arrives. The
				// next run is therefore timed from now, not from the end of the download: with
				// reftime 60000 the next fetch starts about a minute after this one begins.
				fetchDevices(deviceUrl + SystemParameters.ManagerId);
				handler.postDelayed(refresher, SystemParameters.reftime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sends a GET with redirects followed and returns the body stream only for HTTP 200. Any other
	 * status, a non-HTTP URL, a malformed URL or an I/O error gives null.
	 */
	private InputStream openHttpConnection2(String prourl) {
		InputStream in = null;
		int response = -1;

		try {
			URL url = new URL(prourl);
			URLConnection conn = url.openConnection();

			if (!(conn instanceof HttpURLConnection))
				throw new IOException("URL is not an Http URL");

			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.connect();

			response = httpConn.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}

		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return in;

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("on pause");
		// Stops the timed fetch while the activity is hidden; onResume posts it again.
		handler.removeCallbacks(refresher);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean handled = false;

		// Back is consumed and turned into a logout prompt, so the default back handling does not
		// finish the activity.
		if ((keycode == KeyEvent.KEYCODE_BACK)) {

			final AlertDialog logoutDialog = new AlertDialog.Builder(
					TrackMap.this).create();
			logoutDialog.setTitle("Logout!!!");
			logoutDialog.setMessage("Do you want to Logout???");
			logoutDialog.setButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Refreshing is stopped before Login opens, because the static handler would
					// otherwise keep fetching for this screen.
					handler.removeCallbacks(refresher);
					Intent inte = new Intent(TrackMap.this, Login.class);
					startActivity(inte);
				}
			});
			logoutDialog.setButton2("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							logoutDialog.dismiss();
						}
					});
			logoutDialog.show();
			handled = true;
		} else {
			// Home also stops the refresh before the task is sent to the back.
			if ((keycode == KeyEvent.KEYCODE_HOME)) {
				handler.removeCallbacks(refresher);
				moveTaskToBack(true);
				handled = true;
			} else

				handled = super.onKeyDown(keycode, event);

		}
		return handled;
	}

	/**
	 * Rebuilds every marker from lastarray. With a non-empty selectedDevList, only rows whose
	 * "name - description" matches a selected entry, ignoring case, are drawn. With an empty
	 * selection every row is drawn. Rows whose latitude or longitude has four or fewer characters
	 * after quote removal, such as an empty value or the text null, get no marker.
	 */
	static void reloadMap() {
		System.out.println("reloadMap Method");

		if (lastarray.length > 0) {
			// Old markers are removed first, so a device that is missing from the reply disappears
			// from the map.
			mapOverlays.clear();
			// The current zoom is saved here and reapplied for each marker, so a refresh keeps the
			// user's zoom.
			int zoomlevel = mapView.getZoomLevel();

			if (SystemParameters.selectedDevList.size() > 0) {
				for (int k = 0; k < lastarray.length; k++) {

					// Drops the first and last character, the surrounding quotes, so the field
					// "Van 3" with its quotes becomes Van 3. This matches the menu labels, which
					// remove every quote.
					String carname = lastarray[k][1].substring(1,
							lastarray[k][1].length() - 1);
					String cardescri = lastarray[k][2].substring(1,
							lastarray[k][2].length() - 1);
					String devname = carname + " - " + cardescri;

					// Each matching selected entry adds one marker for this row.
					for (int k2 = 0; k2 < SystemParameters.selectedDevList
							.size(); k2++) {
						if (devname
								.equalsIgnoreCase(SystemParameters.selectedDevList
										.get(k2))) {
							String latstr = lastarray[k][3].replace("\"", "");
							String lonstr = lastarray[k][4].replace("\"", "");
							String date1 = (lastarray[k][6] + ", " + lastarray[k][7])
									.replace("\"", "");
							String speed = lastarray[k][8].replace("\"", "");
							String angle = lastarray[k][9].replace("\"", "")
									.trim();

							// Example: 12.971599 has more than four characters and passes; an
							// empty string or null does not.
							if ((latstr.length() > 4) && (lonstr.length() > 4)) {

								Double lati = Double.parseDouble(latstr);
								Double longi = Double.parseDouble(lonstr);

								// GeoPoint takes microdegrees: 12.971599 times 1e6 gives 12971599,
								// and the cast drops any further digits.
								int lat = (int) (lati * 1e6);
								int lon = (int) (longi * 1e6);

								GeoPoint point = new GeoPoint(lat, lon);

								mapView.getController().setZoom(zoomlevel);

								geoCoder = new Geocoder(context);

								Drawable drawable = iconByAngle(context, angle,
										speed);

								// Each device gets its own overlay because its icon depends on its
								// own heading and speed.
								itemizedoverlay = new MyItemizedOverlay(
										drawable, context);

								getAddress(point);

								String msg = "10" + "Date: " + date1 + '\n'
										+ "Speed: " + speed + " km/hr";

								OverlayItem overlayitem = new OverlayItem(
										point, carname, msg);
								itemizedoverlay.addOverlay(overlayitem);
								mapOverlays.add(itemizedoverlay);
							}

						}
					}
				}
			} else {
				// With no selection every row that has a position is drawn, titled by the name
				// alone.
				for (int k = 0; k < lastarray.length; k++) {

					String latstr = lastarray[k][3].replace("\"", "");
					String lonstr = lastarray[k][4].replace("\"", "");
					String date1 = (lastarray[k][6] + ", " + lastarray[k][7])
							.replace("\"", "");
					String speed = lastarray[k][8].replace("\"", "");
					String angle = lastarray[k][9].replace("\"", "").trim();

					if ((latstr.length() > 4) && (lonstr.length() > 4)) {

						String carname = lastarray[k][1].substring(1,
								lastarray[k][1].length() - 1);

						Double lati = Double.parseDouble(latstr);
						Double longi = Double.parseDouble(lonstr);

						int lat = (int) (lati * 1e6);
						int lon = (int) (longi * 1e6);

						GeoPoint point = new GeoPoint(lat, lon);

						mapView.getController().setZoom(zoomlevel);

						geoCoder = new Geocoder(context);
						Drawable drawable = iconByAngle(context, angle, speed);

						itemizedoverlay = new MyItemizedOverlay(drawable, context);

						getAddress(point);

						String msg = "10" + "Date: " + date1 + '\n'
								+ "Speed: " + speed + " km/hr";

						OverlayItem overlayitem = new OverlayItem(point,
								carname, msg);
						itemizedoverlay.addOverlay(overlayitem);
						mapOverlays.add(itemizedoverlay);
					}
				}
			}
		}
	}

	/**
	 * Picks a car icon from speed and heading. A missing, empty or "null" speed, or a speed of 0
	 * or less, gives the plain icons; a positive speed gives the green ones. Angle ranges, lower
	 * bound excluded: 20–70 up-right, 70–110 right, 110–160 down-right, 160–200 down, 200–250
	 * down-left, 250–290 left, 290–340 up-left. Anything else, such as 10 or 350, or a missing
	 * angle, gives the up icon. Example: speed 40 and angle 90 give carrightgreen. A non-numeric
	 * value throws NumberFormatException.
	 */
	private static Drawable iconByAngle(Context context, String angle,
			String speed) {
		Drawable drw = null;

		if ((speed == null) || (speed.equalsIgnoreCase(""))
				|| (speed.length() <= 0) || (speed.equalsIgnoreCase("null"))) {

			if ((angle == null) || (angle.equalsIgnoreCase(""))
					|| (angle.length() <= 0) || (angle.equalsIgnoreCase("null"))) {

				drw = context.getResources().getDrawable(R.drawable.carup);

			} else {
				Double angdbl = Double.parseDouble(angle);
				if ((angdbl > 340) && (angdbl <= 20)) {
					drw = context.getResources().getDrawable(R.drawable.carup);
				} else {
					if ((angdbl > 20) && (angdbl <= 70)) {
						drw = context.getResources().getDrawable(
								R.drawable.carupright);
					} else {
						if ((angdbl > 70) && (angdbl <= 110)) {
							drw = context.getResources().getDrawable(
									R.drawable.carright);
						} else {
							if ((angdbl > 110) && (angdbl <= 160)) {
								drw = context.getResources().getDrawable(
										R.drawable.cardownright);
							} else {
								if ((angdbl > 160) && (angdbl <= 200)) {
									drw = context.getResources().getDrawable(
											R.drawable.cardown);
								} else {
									if ((angdbl > 200) && (angdbl <= 250)) {
										drw = context
												.getResources()
												.getDrawable(
														R.drawable.cardownleft);
									} else {
										if ((angdbl > 250) && (angdbl <= 290)) {
											drw = context
													.getResources()
													.getDrawable(
															R.drawable.carleft);
										} else {
											if ((angdbl > 290)
													&& (angdbl <= 340)) {
												drw = context
														.getResources()
														.getDrawable(
																R.drawable.carupleft);
											} else {
												drw = context.getResources()
														.getDrawable(
																R.drawable.carup);
											}
										}
									}
								}
							}
						}
					}
				}
			}

		} else { // Speed > 0
			// A non-empty speed is parsed, so 0 or a negative value goes to the plain icons in the
			// else branch below.
			Double spddbl = Double.parseDouble(speed);
			if (spddbl > 0) {
				if ((angle == null) || (angle.equalsIgnoreCase(""))
						|| (angle.length() <= 0)
						|| (angle.equalsIgnoreCase("null"))) {

					drw = context.getResources().getDrawable(
							R.drawable.carupgreen);

				} else {
					Double angdbl = Double.parseDouble(angle);
					if ((angdbl > 340) && (angdbl <= 20)) {
						drw = context.getResources().getDrawable(
								R.drawable.carupgreen);
					} else {
						if ((angdbl > 20) && (angdbl <= 70)) {
							drw = context.getResources().getDrawable(
									R.drawable.caruprightgreen);
						} else {
							if ((angdbl > 70) && (angdbl <= 110)) {
								drw = context.getResources().getDrawable(
										R.drawable.carrightgreen);
							} else {
								if ((angdbl > 110) && (angdbl <= 160)) {
									drw = context
											.getResources()
											.getDrawable(
													R.drawable.cardownrightgreen);
								} else {
									if ((angdbl > 160) && (angdbl <= 200)) {
										drw = context
												.getResources()
												.getDrawable(
														R.drawable.cardowngreen);
									} else {
										if ((angdbl > 200) && (angdbl <= 250)) {
											drw = context
													.getResources()
													.getDrawable(
															R.drawable.cardownleftgreen);
										} else {
											if ((angdbl > 250)
													&& (angdbl <= 290)) {
												drw = context
														.getResources()
														.getDrawable(
																R.drawable.carleftgreen);
											} else {
												if ((angdbl > 290)
														&& (angdbl <= 340)) {
													drw = context
															.getResources()
															.getDrawable(
																	R.drawable.carupleftgreen);
												} else {
													drw = context
															.getResources()
															.getDrawable(
																	R.drawable.carupgreen);
												}
											}
										}
									}
								}
							}
						}
					}
				}

			} else {
				// Stopped device: the same ranges as the no-speed case, with the plain icons.
				if ((angle == null) || (angle.equalsIgnoreCase(""))
						|| (angle.length() <= 0)
						|| (angle.equalsIgnoreCase("null"))) {
					drw = context.getResources().getDrawable(R.drawable.carup);
				} else {
					Double angdbl = Double.parseDouble(angle);
					if ((angdbl > 340) && (angdbl <= 20)) {
						drw = context.getResources().getDrawable(R.drawable.carup);
					} else {
						if ((angdbl > 20) && (angdbl <= 70)) {
							drw = context.getResources().getDrawable(
									R.drawable.carupright);
						} else {
							if ((angdbl > 70) && (angdbl <= 110)) {
								drw = context.getResources().getDrawable(
										R.drawable.carright);
							} else {
								if ((angdbl > 110) && (angdbl <= 160)) {
									drw = context.getResources().getDrawable(
											R.drawable.cardownright);
								} else {
									if ((angdbl > 160) && (angdbl <= 200)) {
										drw = context.getResources()
												.getDrawable(R.drawable.cardown);
									} else {
										if ((angdbl > 200) && (angdbl <= 250)) {
											drw = context
													.getResources()
													.getDrawable(
															R.drawable.cardownleft);
										} else {
											if ((angdbl > 250)
													&& (angdbl <= 290)) {
												drw = context
														.getResources()
														.getDrawable(
																R.drawable.carleft);
											} else {
												if ((angdbl > 290)
														&& (angdbl <= 340)) {
													drw = context
															.getResources()
															.getDrawable(
																	R.drawable.carupleft);
												} else {
													drw = context
															.getResources()
															.getDrawable(
																	R.drawable.carup);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return drw;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 4 are the case labels handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, 1, "Device List").setIcon(R.drawable.gps);
		menu.add(Menu.NONE, 2, 2, "Refresh Time").setIcon(R.drawable.refresh);
		menu.add(Menu.NONE, 3, 3, "About Us").setIcon(R.drawable.aboutus);
		menu.add(Menu.NONE, 4, 4, "Change MapView").setIcon(
				R.drawable.maps_icon);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case 1:
			// lastarray is null until the first device fetch has come back
			if (lastarray != null && lastarray.length > 0) {
				// Labels keep the text with every quote removed, so for quoted fields they equal
				// the names reloadMap builds for matching.
				items = new String[lastarray.length];
				for (int i = 0; i < lastarray.length; i++) {
					items[i] = lastarray[i][1].replace("\"", "") + " - "
							+ lastarray[i][2].replace("\"", "");
				}
				showPopUp(items);

			} else {
				Toast.makeText(context, "No Device Found!!!", Toast.LENGTH_SHORT)
						.show();
			}
			break;

		case 2:
			// The label index picks the interval in milliseconds: 0 is 30000, 1 is 60000, 2 is
			// 600000, 3 is 1800000 and 4 is 3600000.
			final String[] times = { "30 Second", "1 Minute", "10 Minute",
					"30 Minute", "1 Hour" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Refresh Time");
			builder.setItems(times, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						// Each choice cancels the pending run and posts refresher at once, so a
						// fetch happens now and the new interval applies from it rather than after
						// the old delay.
						handler.removeCallbacks(refresher);
						SystemParameters.reftime = 30000;
						handler.post(refresher);
						break;
					case 1:
						handler.removeCallbacks(refresher);
						SystemParameters.reftime = 60000;
						handler.post(refresher);
						break;
					case 2:
						handler.removeCallbacks(refresher);
						SystemParameters.reftime = 600000;
						handler.post(refresher);
						break;
					case 3:
						handler.removeCallbacks(refresher);
						SystemParameters.reftime = 1800000;
						handler.post(refresher);
						break;
					case 4:
						handler.removeCallbacks(refresher);
						SystemParameters.reftime = 3600000;
						handler.post(refresher);
						break;

					}
					Toast.makeText(context, "Refresh Time = " + times[item],
							Toast.LENGTH_SHORT).show();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

			break;

		case 3:
			Intent inte = new Intent(TrackMap.this, AboutUs.class);
			startActivity(inte);
			break;
		case 4:
			// Toggles satellite imagery and keeps the choice in SystemParameters.satview.
			if (SystemParameters.satview == false) {
				SystemParameters.satview = true;
				mapView.setSatellite(true);
			} else {
				SystemParameters.satview = false;
				mapView.setSatellite(false);
			}
		default:
			break;
		}
		return false;
	}

	/**
	 * Shows a multi-choice dialog of device names. Stored selectedDevPosition indexes are checked
	 * again; if none are stored, every device starts checked. The positions are list indexes into
	 * items, so they refer to whichever device is at that row in the latest reply. OK writes the
	 * checked names and indexes back, and Cancel leaves the stored selection unchanged.
	 */
	private void showPopUp(String[] items) {
		AlertDialog.Builder popupBuilder = new AlertDialog.Builder(
				TrackMap.this);
		popupBuilder.setTitle("");
		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater();
		View popupLayout = inflater.inflate(R.layout.alertpopup, null);

		popupBuilder.setView(popupLayout);
		final AlertDialog popupDialog = popupBuilder.create();
		popupDialog.show();

		// These fields are reassigned on each popup, so they always refer to the dialog shown
		// last.
		okbtn = (Button) popupLayout.findViewById(R.id.okBtn);
		cancelbtn = (Button) popupLayout.findViewById(R.id.cancelBtn);
		selectallbtn = (Button) popupLayout.findViewById(R.id.selectBtn);
		clearallbtn = (Button) popupLayout.findViewById(R.id.clearallBtn);
		deviceList = (ListView) popupLayout.findViewById(R.id.list);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, items);

		deviceList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		deviceList.setAdapter(adapter);

		System.out.println("selecdev array size = "
				+ SystemParameters.selectedDevPosition.size());
		if (SystemParameters.selectedDevPosition.size() > 0) {
			System.out.println("seldevpos size > 0 if condition");
			for (int i = 0; i < SystemParameters.selectedDevPosition.size(); i++) {
				deviceList.setItemChecked(SystemParameters.selectedDevPosition.get(i), true);
			}

		} else {
			System.out.println("seldevpos size <= 0 else condition");
			for (int i = 0; i < deviceList.getCount(); i++) {
				deviceList.setItemChecked(i, true);
			}

		}

		adapter.notifyDataSetChanged();

		okbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				adapter.notifyDataSetChanged();
				// Both lists are rebuilt together, so selectedDevList and selectedDevPosition stay
				// index-aligned.
				SystemParameters.selectedDevList.clear();
				SystemParameters.selectedDevPosition.clear();
				int count = 0;
				for (int i = 0; i < deviceList.getCount(); i++) {
					if (deviceList.isItemChecked(i)) {
						SystemParameters.selectedDevList.add(items[i]);
						SystemParameters.selectedDevPosition.add(i);
						count++;
					}
				}
				System.out.println("selected array position = "+SystemParameters.selectedDevPosition);
				Toast.makeText(context,
						SystemParameters.selectedDevList.size()
								+ " Devices Selected.", Toast.LENGTH_SHORT)
						.show();
				popupDialog.dismiss();
				// If nothing is checked, both lists stay empty and no refresh is posted here. The
				// next timed refresh then draws every device, because reloadMap treats an empty
				// selection as all.
				if (SystemParameters.selectedDevList != null
						&& SystemParameters.selectedDevList.size() > 0) {
					handler.removeCallbacks(refresher);
					handler.post(refresher);
				}

			}
		});

		cancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				popupDialog.dismiss();
			}
		});
		selectallbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Select all and clear all only change the checks; nothing is stored until OK is
				// pressed.
				for (int i = 0; i < deviceList.getCount(); i++) {
					deviceList.setItemChecked(i, true);
				}
				adapter.notifyDataSetChanged();
			}
		});
		clearallbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				for (int i = 0; i < deviceList.getCount(); i++) {
					deviceList.setItemChecked(i, false);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	// --------------Location Geodecoder-------------------------------
	public static String getAddress(GeoPoint gp) {
		// Reverse-geocodes a point into one string: the address lines of the first result, each
		// followed by a space, so two lines give "line0 line1 ". It returns an empty string when
		// there is no result or the lookup throws IOException. Geocoder.getFromLocation blocks the
		// calling thread while it works.
		String add = "";
		Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
		try {
			// Converts microdegrees back to degrees, so 12971599 / 1E6 is 12.971599. At most one
			// result is requested.
			List<Address> addresses = geoCoder.getFromLocation(
					(gp.getLatitudeE6() / 1E6), (gp.getLongitudeE6() / 1E6), 1);
			if (addresses.size() > 0) {
				for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
					add += addresses.get(0).getAddressLine(i) + " ";
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return add;
	}

	// -----------------------------------------------------------------------

	// ----------------fetch Devices Details form a Server-------------------------

	protected static void fetchDevices(String link) {
		// Starts a worker thread for the download and returns at once; the reply reaches
		// makeDeviceArray and reloadMap through responseHandler. If a download takes longer than
		// the refresh interval, fetches overlap and each one redraws when it finishes.
		System.out.println("Getting Device List Method");

		Thread fetchThread = new Thread() {

			// Builds up the reply body across reads; only the worker thread writes it.
			private String text;

			// This handler is built when the thread object is constructed, so it binds to the
			// looper of the thread calling fetchDevices, not the worker. The parsing and reloadMap
			// therefore run on that caller's thread, where the MapView may be touched.
			private Handler responseHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 2:
						// no text when the request failed: the last devices and markers stay
						if (msg.getData().getString("text") == null)
							break;
						String reply = msg.getData().getString("text")
								.trim();

						String response = Html.fromHtml(reply).toString()
								.trim();

						System.out.println("Response = " + response);
						makeDeviceArray(response);
						reloadMap();

						break;
					default:
						break;
					}

				}
			};

			public void run() {
				// Characters per read; this size affects only the chunking, not the text that
				// results.
				int BUFFER_SIZE = 2000;
				// what = 2 is the only code responseHandler acts on. The message is sent even
				// after a failure, just without data.
				Message msg = Message.obtain();
				msg.what = 2;

				InputStream in = null;
				try {
					in = openHttpConnection(link);
					// A non-200 status or a connection error gives a null stream, which is treated
					// here as a failed request.
					if (in == null)
						throw new IOException("No response");
					InputStreamReader reader = new InputStreamReader(in);
					int charRead;
					this.text = "";
					char[] inputBuffer = new char[BUFFER_SIZE];
					// read returns -1 at the end of the stream, which ends the loop; each chunk of
					// up to 2000 characters is appended in order.
					while ((charRead = reader.read(inputBuffer)) > 0) {
						// ---convert the chars to a String---
						String readString = String.copyValueOf(inputBuffer,
								0, charRead);
						this.text = text + readString;
						inputBuffer = new char[BUFFER_SIZE];
					}

					Bundle b = new Bundle();
					b.putString("text", text);
					msg.setData(b);

				} catch (IOException e) {
					e.printStackTrace();

				} finally {
					// The stream is closed whether the read succeeded or not.
					try {
						if (in != null)
							in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Sent after the finally block, so the caller's thread gets a message in every
				// case and tells success by whether the text key is present.
				responseHandler.sendMessage(msg);
			}

			// Same request setup as openHttpConnection2: the body stream for HTTP 200, null for
			// anything else.
			private InputStream openHttpConnection(String address) {

				InputStream in = null;
				int response = -1;

				try {
					URL url = new URL(address);
					URLConnection conn = url.openConnection();

					if (!(conn instanceof HttpURLConnection))
						throw new IOException("URL is not an Http URL");
					HttpURLConnection httpConn = (HttpURLConnection) conn;
					httpConn.setAllowUserInteraction(false);
					httpConn.setInstanceFollowRedirects(true);
					httpConn.setRequestMethod("GET");
					httpConn.connect();
					response = httpConn.getResponseCode();
					if (response == HttpURLConnection.HTTP_OK) {
						in = httpConn.getInputStream();
					}
				} catch (MalformedURLException ex) {
					ex.printStackTrace();

				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return in;
			}
		};
		fetchThread.start();
	}

	// ------fetching completed.-------------------------------
	static void makeDeviceArray(String response) {

		// Drops the outer brackets, then splits rows on "[" and removes each "]," separator. For
		// example, [[a,b],[c,d]] gives the tokens "a,b" and "c,d]". The final row keeps its
		// closing bracket. An empty answer gives no rows.
		String newstr = response.length() > 1 ? response.substring(1,
				response.length() - 1) : "";
		// A new list for each call, so rows of an earlier reply never mix with this one.
		firstList = new ArrayList<String>();

		StringTokenizer rowTokenizer = new StringTokenizer(newstr, "[");
		while (rowTokenizer.hasMoreTokens()) {
			String row = rowTokenizer.nextToken().trim().replace("],", "");
			firstList.add(row);
		}

		// Each row gets 14 slots. Missing fields stay null, and a row with more than 14 fields
		// throws ArrayIndexOutOfBoundsException. lastarray is replaced only here, after firstList
		// is complete.
		lastarray = new String[firstList.size()][14];
		for (int i = 0; i < firstList.size(); i++) {
			String arraystr = firstList.get(i);

			ArrayList<String> fields = new ArrayList<String>();

			// Fields are split on commas and trimmed. A comma inside a quoted value splits it in
			// two, and StringTokenizer skips empty fields; either case moves the later columns out
			// of place.
			StringTokenizer fieldTokenizer = new StringTokenizer(arraystr, ",");
			while (fieldTokenizer.hasMoreTokens()) {
				String field = fieldTokenizer.nextToken().trim();
				fields.add(field);
			}
			for (int j = 0; j < fields.size(); j++) {
				lastarray[i][j] = fields.get(j);
			}
		}
	}
}
