/*
 * Loads remote settings from a properties stream. The "url" key holds comma-separated names; for
 * each name, the value of "<name>.site" goes into deviceSettings under that key and the name is
 * appended to deviceNames. For example, url=login,demo yields the keys login.site and demo.site
 * that Login reads.
 */
package com.Mellatix.GPS.Fleet.Management;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class ReadPropertiesFile {

	public static List<String> deviceNames = new ArrayList<String>();

	public static String urlName, urlSite;

	public static Map<String, String> deviceSettings = new HashMap<String, String>();

	public static Properties properties;

	public static void makeSettings(InputStream inputStream) {

		properties = new Properties();

		try {
			// no stream when the settings could not be fetched: the last settings stay
			if (inputStream == null)
				throw new IOException("No settings");
			properties.load(inputStream);

			String device = properties.getProperty("url", "");

			if (device != null) {
				// Each successful load replaces the map instead of adding to it, so keys absent
				// from the new file disappear, and a missing url key leaves an empty map.
				deviceSettings = new HashMap<String, String>();

				StringTokenizer tokenizer = new StringTokenizer(device, ",");

				while (tokenizer.hasMoreTokens()) {

					urlName = tokenizer.nextToken().trim();

					deviceNames.add(urlName);

					urlSite = urlName + ".site";

					deviceSettings.put(urlSite, properties
							.getProperty(urlSite, ""));

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
