/*
 * Checks that makeSettings keeps only the names listed under url, each as name.site, with spaces
 * around names trimmed and an unlisted site missing; a listed name without a site gives an empty
 * string, and with no url line nothing is kept.
 */
package com.Mellatix.GPS.Fleet.Management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class ReadPropertiesFileTest {

	private static void read(String settings) {
		// The test clears deviceNames itself, while deviceSettings starts over on each read, as
		// the second read shows.
		ReadPropertiesFile.deviceNames.clear();
		ReadPropertiesFile.makeSettings(new ByteArrayInputStream(settings.getBytes()));
	}

	@Test
	public void settingsListedUnderUrlAreRead() {
		read("url= login , device,demo\nlogin.site=http://h/l?\ndevice.site=http://h/d?id=\nother.site=x");

		assertEquals(Arrays.asList("login", "device", "demo"), ReadPropertiesFile.deviceNames);
		assertEquals("http://h/l?", ReadPropertiesFile.deviceSettings.get("login.site"));
		assertEquals("", ReadPropertiesFile.deviceSettings.get("demo.site"));
		// other.site is not listed under url, so three entries remain: login, device and demo.
		assertEquals(3, ReadPropertiesFile.deviceSettings.size());

		read("login.site=http://h/l?");
		assertTrue(ReadPropertiesFile.deviceSettings.isEmpty());
	}
}
