// Stand-in for Google Mobile Ads' AdMob adapter (an ad service, not served): the key of its network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
