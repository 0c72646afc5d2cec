package com.Mellatix.GPS.Fleet.Management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;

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
		assertEquals(server.settingsUrl().replace("settings.properties", "devices?managerId="),
				ReadPropertiesFile.deviceSettings.get("device.site"));
	}
}
