// Stand-in for the ad SDK: renders a placeholder view; no ad service is reached.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class NativeAdView {
    public enum Type {
        HEIGHT_300
    }

    /**
     * This returns a text placeholder rather than a rendered ad.
     */
    public static View render(Context context, NativeAd nativeAd, Type type) {
        TextView view = new TextView(context);
        view.setText("Native ad placeholder");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.LTGRAY);
        view.setHeight((int) (300 * context.getResources().getDisplayMetrics().density));
        return view;
    }
}
