// Stand-in for the ad service's start-up status: there is no ad service here.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
