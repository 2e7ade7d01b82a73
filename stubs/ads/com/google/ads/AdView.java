// Stand-in for the ad SDK's banner view (the SDK is not served here): an empty View in the
// layout that shows no ads and asks no ad service.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
