// Stand-in for the ad service, which is not rebuilt here: a status that tells nothing.
package com.google.android.gms.ads.initialization;

/**
 * What the ad service reports when it has started.
 */
public interface InitializationStatus {
}
