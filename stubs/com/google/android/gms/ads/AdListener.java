// Stand-in for the ad service's banner listener: there is no ad service here.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClicked() {
	}

	public void onAdFailedToLoad(LoadAdError loadAdError) {
	}

	public void onAdImpression() {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
