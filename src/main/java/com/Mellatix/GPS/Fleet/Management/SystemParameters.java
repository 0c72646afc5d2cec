/*
 * Holds static values shared across screens: Login stores the numeric login reply in ManagerId and
 * fetches the settings file from deviceLink on each resume.
 */
package com.Mellatix.GPS.Fleet.Management;

import java.util.ArrayList;
import java.util.List;

public class SystemParameters {
	
	public static String ManagerId="0";
	
	public static long reftime=60000;
	
	public static List<String> selectedDevList = new ArrayList<String>();
	public static List<Integer> selectedDevPosition = new ArrayList<Integer>();
	public static String deviceLink="http://www.config-host.example/settings.properties";
	
	public static boolean satview=false;
}
