/*
 * Starts a new FleetServer on loopback before each test, points SystemParameters.deviceLink at it
 * and puts the static settings back to known values, so no test sees another's choices. After each
 * test it stops the server and fails if any thread threw meanwhile. waitFor runs main-thread work
 * until answers from background requests have arrived.
 */
package com.Mellatix.GPS.Fleet.Management;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fleetserver.FleetServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test against a new fleet server stand-in, with the app's shared settings reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedCase {

	protected FleetServer server;

	/** What was thrown and not caught in any thread: on Android that ends the app. */
	private static volatile Throwable crash;

	@Before
	public void startServer() throws Exception {
		crash = null;
		// Stores the throwable instead of letting the thread die, so stopServer can report it;
		// only the latest one is kept.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
		server = new FleetServer();
		SystemParameters.deviceLink = server.settingsUrl();
		SystemParameters.ManagerId = "0";
		SystemParameters.reftime = 60000;
		SystemParameters.selectedDevList.clear();
		SystemParameters.selectedDevPosition.clear();
		SystemParameters.satview = false;
	}

	@After
	public void stopServer() {
		server.stop();
		if (crash != null)
			throw new AssertionError("the app crashed", crash);
	}

	/** Runs the main looper until the condition holds, as answers come back from the server. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds with a 20 ms sleep give about ten seconds before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
