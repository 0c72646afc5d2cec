/*
 * Runs the app's launcher activity as Android would and prints its title, its view tree from the
 * content root with each TextView's text, and the settings read from the server. launch() is
 * shared with the hosted tests: it finds the launcher in the manifest, builds and sets it up, and
 * returns only after the settings fetched in the background have arrived.
 */
package com.Mellatix.GPS.Fleet.Management;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fleetserver.FleetServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (see README): Robolectric launches the manifest's launcher activity as Android
 * would, with the fleet server stand-in on loopback, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		FleetServer server = new FleetServer();
		SystemParameters.deviceLink = server.settingsUrl();
		Activity screen = launch();
		System.out.println("== " + screen.getTitle() + " ==");
		print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "");
		System.out.println("settings: " + ReadPropertiesFile.deviceSettings);
		server.stop();
	}

	static Activity launch() throws Exception {
		// The launch intent comes from the manifest, so the test follows whatever activity is
		// marked as launcher.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class);
		// the screen fetches its settings in the background: waits until they are in
		ReadPropertiesFile.deviceSettings.clear();
		Activity screen = Robolectric.buildActivity(type, launcher).setup().get();
		HostedCase.waitFor(() -> ReadPropertiesFile.deviceSettings.containsKey("device.site"));
		return screen;
	}

	private static void print(View view, String indent) {
		// Buttons and edit fields are TextViews too, so their text is printed as well.
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		// Each level of nesting adds two spaces of indent.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
