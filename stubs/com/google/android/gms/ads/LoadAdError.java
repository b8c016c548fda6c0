// Stand-in for Google Mobile Ads' LoadAdError (see AdView): an ad that did not load.
package com.google.android.gms.ads;

/**
 * Unlike the Google Mobile Ads class, this has no code, message or domain.
 */
public class LoadAdError {
}
