// Stand-in for the ad SDK: a banner-sized placeholder; no ad service is reached.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setText("Banner ad placeholder");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setHeight((int) (adSize.heightDp * context.getResources().getDisplayMetrics().density));
    }

    /**
     * This does nothing here, whereas the real AdView requests an ad.
     */
    public void loadAd() {
    }
}
