package com.velmevel.piano;

import android.os.Build;

/**
 * Device checks made once at start-up.
 */
public class DeviceManager
{
	/**
	 * True on Android 6 (Marshmallow) only, where no banner is shown.
	 */
	public static boolean Marshall = false;

	public static void checkDevice()
	{
		Marshall = Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
	}
}
