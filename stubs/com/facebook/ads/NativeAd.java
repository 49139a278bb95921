// Stand-in for the ad SDK: loading reports a loaded ad at once; no ad service is reached.
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {
    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * This reports success at once, whereas the real SDK loads asynchronously.
     */
    public void loadAd() {
        listener.onAdLoaded(this);
    }
}
