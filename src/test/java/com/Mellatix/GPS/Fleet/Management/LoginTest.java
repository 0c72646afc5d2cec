/*
 * Tests the login screen against the fleet server: each test opens the launcher activity through
 * Start.launch, which returns once the server's settings are read, then drives the fields, buttons
 * and keys and checks the intents, dialogs, toasts and SystemParameters values that follow. logIn
 * and refusal both type and press the button through submit and then wait on the main looper:
 * logIn until an activity is started, refusal until the latest dialog is no longer a progress
 * dialog.
 */
package com.Mellatix.GPS.Fleet.Management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends HostedCase {

	@Test
	public void launcherOpensLoginScreenWithSettingsFromServer() throws Exception {
		Login login = (Login) Start.launch();

		assertEquals("Login", login.getTitle());
		for (int id : new int[] { R.id.txtUserId, R.id.txtPassword, R.id.chkbxSave,
				R.id.btnLoginOK, R.id.btnDemoOk })
			assertNotNull(login.findViewById(id));
		assertEquals("http://www.tracker-site.example",
				((TextView) login.findViewById(R.id.txtweb1login)).getText().toString());
		// The server builds every site from its own base address, so the device site is the
		// settings URL with its last part swapped for devices?managerId=.
		assertEquals(server.settingsUrl().replace("settings.properties", "devices?managerId="),
				ReadPropertiesFile.deviceSettings.get("device.site"));
	}

	@Test
	public void knownAccountLogsInAndOpensMap() throws Exception {
		Login login = (Login) Start.launch();

		Intent map = logIn(login, "manager", "secret");

		assertEquals(TrackMap.class.getName(), map.getComponent().getClassName());
		// ManagerId takes the number that the login answer carried.
		assertEquals("7", SystemParameters.ManagerId);
		assertEquals("Login Successfully", ShadowToast.getTextOfLatestToast());
		// A successful login empties both fields.
		assertEquals("", text(login, R.id.txtUserId) + text(login, R.id.txtPassword));

		// a password with characters that a URL reserves
		logIn(login, "owner", "p&ss #1");
		// The server splits the query on '&' and decodes each value, so "8" shows the password
		// arrived whole; sent as typed, it would end at "p" and '#' would start a fragment.
		assertEquals("8", SystemParameters.ManagerId);
	}

	@Test
	public void screensComeUpWhileTheServerDoesNotAnswer() throws Exception {
		// The system queues connections to this socket but nothing accepts or answers them, so
		// every request the screens send waits for a reply that never comes.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			SystemParameters.deviceLink = "http://127.0.0.1:" + silent.getLocalPort() + "/settings.properties";
			// a screen that waits on the server fails here rather than hangs
			new Timer(true).schedule(new TimerTask() {
				public void run() {
					try {
						// A daemon timer never keeps the test JVM alive; closing the socket ends
						// any request still blocked on it with an error.
						silent.close();
					} catch (IOException e) {
					}
				}
			}, 10000);

			// Both setups must return while the socket is silent, which means neither screen waits
			// on the server on the main thread.
			Robolectric.buildActivity(Login.class).setup();
			Robolectric.buildActivity(TrackMap.class).setup();

			// Still open means both screens came up before the ten seconds ran out.
			assertFalse(silent.isClosed());
			// the server then goes away, and the map polls all the same
			silent.close();
			// The refresher must be posted again although its request failed.
			waitFor(() -> TrackMap.handler.hasCallbacks(TrackMap.refresher));
		}
	}

	@Test
	public void refusedLoginsShowTheirMessage() throws Exception {
		Login login = (Login) Start.launch();

		// The server answers -1 for a wrong password and -2 for a deactivated account, and each
		// code gets its own message.
		assertEquals("Please enter valid Username/Password !!!", refusal(login, "manager", "wrong"));
		assertEquals("Right now your Account is Deactivate !!!", refusal(login, "former", "secret"));
		// Refused logins leave the ManagerId that HostedCase set.
		assertEquals("0", SystemParameters.ManagerId);
		// an answer that is no number: the settings page; no answer: a page the server lacks
		ReadPropertiesFile.deviceSettings.put("login.site", server.settingsUrl() + "?");
		assertEquals("Please enter valid information !!!", refusal(login, "manager", "secret"));
		// The path becomes /settings.properties/none, which matches none of the server's paths and
		// gets a 404 with no body.
		ReadPropertiesFile.deviceSettings.put("login.site", server.settingsUrl() + "/none?");
		assertEquals("Please enter valid information !!!", refusal(login, "manager", "secret"));
	}

	@Test
	public void rememberMeKeepsOrForgetsTheLogin() throws Exception {
		Login login = (Login) Start.launch();
		((CheckBox) login.findViewById(R.id.chkbxSave)).setChecked(true);
		// The credentials are kept even though the login was refused.
		refusal(login, "manager", "wrong");

		// A new launch reads back what was kept, with the box still checked.
		Login again = (Login) Start.launch();
		assertEquals("managerwrong", text(again, R.id.txtUserId) + text(again, R.id.txtPassword));
		assertTrue(((CheckBox) again.findViewById(R.id.chkbxSave)).isChecked());

		((CheckBox) again.findViewById(R.id.chkbxSave)).setChecked(false);
		// Submitting with the box unchecked forgets the kept login, so the third screen starts
		// empty.
		refusal(again, "manager", "wrong");
		Login third = (Login) Start.launch();
		assertEquals("", text(third, R.id.txtUserId));
		assertFalse(((CheckBox) third.findViewById(R.id.chkbxSave)).isChecked());
	}

	@Test
	public void demoLogsInAndOpensMap() throws Exception {
		Login login = (Login) Start.launch();

		login.findViewById(R.id.btnDemoOk).performClick();
		// The demo button types nothing: the server's demo.site is the login page with uid and
		// passwd already set to demo.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

		assertEquals(TrackMap.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// "3" is the number the demo login answered.
		assertEquals("3", SystemParameters.ManagerId);
	}

	@Test
	public void withoutNetworkTheErrorDialogClosesTheScreen() throws Exception {
		// No active network sends the screen down its error path at launch.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Login login = (Login) Start.launch();

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error!", shadowOf(error).getTitle());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, after which the screen is finishing.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(login.isFinishing());
	}

	@Test
	public void linksOpenTheirWebPages() throws Exception {
		Login login = (Login) Start.launch();

		login.findViewById(R.id.txtweb1login).performClick();
		// getNextStartedActivity takes the intent off the queue, so the next call returns the
		// second link's intent.
		Intent first = shadowOf(login).getNextStartedActivity();
		login.findViewById(R.id.txtweb2login).performClick();

		assertEquals(Intent.ACTION_VIEW, first.getAction());
		assertEquals("http://www.tracker-site.example", first.getDataString());
		assertEquals("http://www.tracking-site.example",
				shadowOf(login).getNextStartedActivity().getDataString());
	}

	@Test
	public void backMovesTheAppToTheBackground() throws Exception {
		Login login = (Login) Start.launch();

		// True means the screen took the key itself rather than closing.
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

		assertTrue(shadowOf(login).isTaskMovedToBack());
	}

	/** Logs in through the screen's own fields and button and returns the map's intent. */
	static Intent logIn(Login login, String user, String password)
			throws Exception {
		submit(login, user, password);
		// peek leaves the intent queued, so the next line still gets it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/** Logs in and returns the message of the dialog that refuses it. */
	private static String refusal(Login login, String user, String password) throws Exception {
		submit(login, user, password);
		// Relies on the click showing the progress dialog at once: with no dialog yet, null is not
		// a ProgressDialog and the wait would end at once.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void submit(Login login, String user, String password) {
		((EditText) login.findViewById(R.id.txtUserId)).setText(user);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		// Returns without waiting; callers wait for the outcome themselves.
		login.findViewById(R.id.btnLoginOK).performClick();
	}

	private static String text(Login login, int id) {
		return ((TextView) login.findViewById(id)).getText().toString();
	}
}
