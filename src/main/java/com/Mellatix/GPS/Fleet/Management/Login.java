/*
 * Signs a user in against a remote service and opens TrackMap on success. Each onResume first
 * restores remembered credentials, then loads the service URLs on a background thread through
 * ReadPropertiesFile.makeSettings; the login and demo buttons read their URLs from the map that
 * call fills, so a tap before it finishes finds no URL. login shows a progress dialog and starts a
 * worker thread that fetches the reply and passes it as a message to a Handler on the main thread.
 * That Handler turns the numeric reply into navigation or an error dialog.
 */
package com.Mellatix.GPS.Fleet.Management;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

@SuppressWarnings("deprecation")
public class Login extends Activity {

	private EditText edtuserid, edtpassword;
	private Button btnlogin, btndemo;

	/**
	 * Static so the typed values outlive the listener; saveLoginDetails reads them, so they must
	 * be set before it runs.
	 */
	public static String userid, password;
	private CheckBox chkremember;

	SharedPreferences mPrefs;

	/**
	 * Name of the private preferences file that holds the rememberMe flag and the saved login and
	 * password.
	 */
	String PREFS = "MyPrefs";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		edtuserid = (EditText) findViewById(R.id.txtUserId);
		edtpassword = (EditText) findViewById(R.id.txtPassword);

		btnlogin = (Button) findViewById(R.id.btnLoginOK);
		btndemo = (Button) findViewById(R.id.btnDemoOk);
		chkremember = (CheckBox) findViewById(R.id.chkbxSave);
		reload();

		final TextView txtweb1login = (TextView) this
				.findViewById(R.id.txtweb1login);
		txtweb1login.setMovementMethod(LinkMovementMethod.getInstance());
		Linkify.addLinks(txtweb1login, Linkify.ALL);

		txtweb1login.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent requrl = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.tracker-site.example"));
				startActivity(requrl);

			}
		});

		final TextView txtweb2login = (TextView) this
				.findViewById(R.id.txtweb2login);
		txtweb2login.setMovementMethod(LinkMovementMethod.getInstance());
		Linkify.addLinks(txtweb2login, Linkify.ALL);

		txtweb2login.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent requrl = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://www.tracking-site.example"));
				startActivity(requrl);

			}
		});

		btndemo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The demo button sends the configured demo.site URL as it is, with no user id or
				// password appended.
				String demoUrl = ReadPropertiesFile.deviceSettings
						.get("demo.site");

				login(demoUrl);

			}
		});

		btnlogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				userid = edtuserid.getText().toString().trim();

				password = edtpassword.getText().toString().trim();

				String dataToSend;

				// Single-argument URLEncoder.encode uses the platform default charset and turns,
				// for example, "a b&c" into "a+b%26c", so the values cannot split the query
				// string. Each piece starts with "&" and is appended directly to login.site, so
				// that URL must already carry the start of its query.
				dataToSend = "&uid=" + URLEncoder.encode(userid) + "&passwd="
						+ URLEncoder.encode(password);

				// If the settings have not loaded yet, get returns null and the address becomes
				// "null&uid=...", which does not parse; the worker then sends no text and the
				// handler shows the invalid information dialog.
				String loginUrl = ReadPropertiesFile.deviceSettings
						.get("login.site");

				String urllogin = loginUrl + dataToSend;

				boolean isChecked = chkremember.isChecked();

				// Credentials are saved or cleared before the request is sent, so the choice is
				// stored whatever the login reply turns out to be.
				if (isChecked) {
					saveLoginDetails();
				} else {
					removeLoginDetails();
				}

				login(urllogin);

			}
		});

	}

	private void reload() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network, OK in the dialog finishes this screen and backgrounds the task,
		// but the method still goes on to restore the saved credentials.
		if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
			AlertDialog internet = new AlertDialog.Builder(this).create();
			internet.setTitle("Error!");
			internet.setMessage("Intenet connection is not available.");
			internet.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {

					finish();

					moveTaskToBack(true);

				}
			});
			internet.show();
		}

		mPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);

		boolean rememberMe = mPrefs.getBoolean("rememberMe", false);

		if (rememberMe) {
			// if "rememberMe" checkbox was checked during last login

			String login = mPrefs.getString("login", null);
			String upass = mPrefs.getString("password", null);

			// The fields are filled only when both saved strings exist, so a partial save leaves
			// them as the layout set them.
			if (login != null && upass != null) {

				edtuserid.setText(login);
				edtpassword.setText(upass);

				chkremember.setChecked(true);
			}
		}

	}

	@Override
	protected void onResume() {

		reload();

		// makeSettings appends names without clearing the list, so clearing it here stops each
		// resume from duplicating the device names.
		ReadPropertiesFile.deviceNames.clear();
		// the settings are fetched off the main thread, where Android allows no network access
		new Thread() {
			public void run() {
				ReadPropertiesFile
						.makeSettings(openHttpConnection2(SystemParameters.deviceLink));
			}
		}.start();
		super.onResume();
	}

	/**
	 * Returns the response stream only for HTTP 200; any other status, a bad URL or an I/O error
	 * returns null, which makeSettings treats as no new settings.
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
		}

		catch (MalformedURLException ex) {
			ex.printStackTrace();
		}

		catch (IOException ex) {
			ex.printStackTrace();
		}
		return in;

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back hides the task instead of finishing it, so this screen is not destroyed and shows
		// again when the user returns.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			moveTaskToBack(true);

			return true;
		}

		else if (keyCode == KeyEvent.KEYCODE_HOME) {

			moveTaskToBack(true);
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * commit writes synchronously on the calling thread, which is the main thread here.
	 */
	protected void removeLoginDetails() {
		SharedPreferences.Editor e = mPrefs.edit();
		e.putBoolean("rememberMe", false);
		e.remove("login");
		e.remove("password");
		e.commit();
	}

	protected void saveLoginDetails() {
		SharedPreferences.Editor e = mPrefs.edit();
		e.putBoolean("rememberMe", true);
		e.putString("login", userid);
		e.putString("password", password);
		e.commit();
	}

	protected void login(String link) {

		// Only the handler's branches dismiss this dialog, so it stays up until the worker's
		// message arrives.
		final ProgressDialog progressDialog = ProgressDialog.show(
				Login.this,
				"User Login !!!",
				"Please Wait...");

		Thread loginThread = new Thread() {
			private String text;
			private Handler responseHandler;
			{
				// This initializer runs while login constructs the thread object on the main
				// thread, so the Handler binds to the main looper and handleMessage can touch the
				// views and dialogs.
				responseHandler = new Handler() {

					public void handleMessage(Message msg) {

						switch (msg.what) {

						case 2:
							super.handleMessage(msg);

							String reply = msg.getData().getString("text");
							
							// no text when the request failed
							if (reply == null)
								reply = "";
							
							reply = reply.trim();
							
							// Html.fromHtml strips any markup around the code, so "<p>42</p>"
							// becomes "42", which then parses to 42.
							String response = Html.fromHtml(reply).toString().trim();
							
							System.out.println("Response = " + response);
							
							int num;
							try {
								num = Integer.parseInt(response);
							} catch (NumberFormatException e) {
								// a non-numeric reply is shown as invalid information
								num = -3;
							}
							
							// Any non-negative number is taken as the manager id. Negative codes
							// fall through to the string checks, so "-1" and "-2" get their own
							// messages and every other negative value gets the generic one.
							if (num >= 0) {
								
								SystemParameters.ManagerId = response;
								
								Toast.makeText(Login.this, "Login Successfully",
										Toast.LENGTH_SHORT).show();

								progressDialog.dismiss();
								Intent inte = new Intent(Login.this, TrackMap.class);
								startActivity(inte);

								// Clearing the fields leaves the saved preferences untouched, so
								// reload fills them in again on the next resume if rememberMe was
								// stored.
								edtpassword.setText("");
								edtuserid.setText("");
								chkremember.setChecked(false);


							} else if (response.equalsIgnoreCase("-1")) {
								progressDialog.dismiss();
								new AlertDialog.Builder(Login.this)
										.setMessage(
												"Please enter valid Username/Password !!!")
										.setPositiveButton("OK", null).show();

							} else if (response.equalsIgnoreCase("-2")) {
								progressDialog.dismiss();
								new AlertDialog.Builder(Login.this)
										.setMessage(
												"Right now your Account is Deactivate !!!")
										.setPositiveButton("OK", null).show();

							} else {
								progressDialog.dismiss();
								new AlertDialog.Builder(Login.this)
										.setMessage("Please enter valid information !!!")
										.setPositiveButton("OK", null).show();

							}

							break;

						}
					}

				};
			}

			public void run() {
				int BUFFER_SIZE = 2000;
				InputStream in = null;
				// what is set to 2 before the request, and the message is sent on every path, so
				// the handler always runs and always dismisses the progress dialog.
				Message msg = Message.obtain();
				msg.what = 2;
				try {
					in = openHttpConnection(link);
					if (in == null)
						throw new IOException("No response");
					InputStreamReader reader = new InputStreamReader(in);
					text = "";

					int charRead;
					char[] inputBuffer = new char[BUFFER_SIZE];

					// Reads up to 2000 characters per call and concatenates each chunk until read
					// returns -1 at the end of the stream.
					while ((charRead = reader.read(inputBuffer)) > 0) {

						String readString = String.copyValueOf(inputBuffer,
								0, charRead);

						text += readString;

						inputBuffer = new char[BUFFER_SIZE];
					}
					Bundle b = new Bundle();
					b.putString("text", text);

					msg.setData(b);

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				responseHandler.sendMessage(msg);
			}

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
		loginThread.start();
	}

}
