// Stand-in for the ad service's load error: there is no ad service here.
package com.google.android.gms.ads;

public final class LoadAdError {
}
