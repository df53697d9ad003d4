// Stand-in for Google Mobile Ads' ad request (an ad service, not served).
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
	private Bundle networkExtras;

	public Bundle getNetworkExtrasBundle(Class<?> adapter) {
		return networkExtras;
	}

	public static final class Builder {
		private final AdRequest request = new AdRequest();

		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) {
			request.networkExtras = networkExtras;
			return this;
		}

		public AdRequest build() {
			return request;
		}
	}
}
