// Stand-in for the ad service's start-up: there is no ad service here, so it only reports back.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
	private MobileAds() {
	}

	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		if (listener != null) {
			listener.onInitializationComplete(new InitializationStatus());
		}
	}
}
