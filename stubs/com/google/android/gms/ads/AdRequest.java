// Stand-in for Google Mobile Ads' ad request (an ad service, not served).
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
	public static final class Builder {
		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
