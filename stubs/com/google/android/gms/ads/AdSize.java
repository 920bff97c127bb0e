// Stand-in for the ad service's banner size: there is no ad service here.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
	private final int _widthDp;
	private final int _heightDp;

	private AdSize(int widthDp, int heightDp) {
		_widthDp = widthDp;
		_heightDp = heightDp;
	}

	/** A banner as wide as asked, one eighth of that high, kept between 50 and 90 dp. */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
		return new AdSize(widthDp, Math.max(50, Math.min(90, widthDp / 8)));
	}

	public int getWidthInPixels(Context context) {
		return Math.round(_widthDp * context.getResources().getDisplayMetrics().density);
	}

	public int getHeightInPixels(Context context) {
		return Math.round(_heightDp * context.getResources().getDisplayMetrics().density);
	}
}
