/*
 * Shows a dialog holding one padded text view with the app name and the installed version name.
 */
package com.velmevel.piano;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * Shows the app's name and the version name from the manifest.
 */
public class AboutDlg extends Dialog
{
	public AboutDlg(Context context)
	{
		super(context);
		// Stays empty if the package lookup throws, so the text then shows only the name.
		String version = "";
		try
		{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Throwable e)
		{
		}
		TextView text = new TextView(context);
		// 16 dp in pixels, e.g. 32 at density 2.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText(context.getString(R.string.app_name) + " " + version);
		setContentView(text);
	}
}
