// Stand-in for the ad service, which is not rebuilt here: a request that carries nothing.
package com.google.android.gms.ads;

/**
 * A request for an ad, made by its Builder.
 */
public class AdRequest {

	private AdRequest() {
	}

	/**
	 * Builds an AdRequest.
	 */
	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
