/*
 * Pairs an ad's data with the root view that is measured for visibility; setView rebinds the view
 * when the ad registers again.
 */
package ads.video;

import android.view.View;

import ad.model.AdInfo;

class TrackedView {
    View ad;
    AdInfo view;

    TrackedView(View ad, AdInfo adInfo) {
        this.ad = ad;
        this.view = adInfo;
    }

    public AdInfo getAd() {
        return view;
    }

    public void setView(View view) {
        this.ad = view;
    }

    public View getView() {
        return ad;
    }
}
