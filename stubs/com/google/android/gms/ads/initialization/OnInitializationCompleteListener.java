// Stand-in for the ad service, which is not rebuilt here.
package com.google.android.gms.ads.initialization;

/**
 * Told when the ad service has started.
 */
public interface OnInitializationCompleteListener {

	void onInitializationComplete(InitializationStatus initializationStatus);
}
