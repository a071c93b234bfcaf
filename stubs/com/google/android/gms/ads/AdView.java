// Stand-in for the ad SDK's banner view: it lays out like a view and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends a plain View here, while the SDK's AdView is a ViewGroup, so this one cannot hold child
 * views.
 */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad is fetched or shown. */
    public void loadAd(AdRequest request) {
    }
}
