// Stand-in for Google Mobile Ads' AdView, which is not served here: no ad service exists, so every
// load reports no fill to the listener and the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With no ad service, the unit id has nothing to select. */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** A destroyed view reports no more loads. */
    public void destroy() {
        adListener = null;
    }

    /** Answers no fill, later on the main thread, as a load with no ad to show does. */
    public void loadAd(AdRequest request) {
        // Unlike Google Mobile Ads, which throws when the ad size or unit id is unset, this stub
        // checks neither.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdFailedToLoad(new LoadAdError());
        });
    }
}
