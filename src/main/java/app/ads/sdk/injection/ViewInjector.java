/*
 * Contract that ad injectors implement: expose the template view and bind an ad and section onto a
 * view.
 */
package app.ads.sdk.injection;

import android.view.View;

import ad.model.AdInfo;
import ad.model.AdSection;
import ads.injector.AdViewBase;

/**
 * Binds an ad onto the view of a registered template.
 */
public interface ViewInjector {

    AdViewBase getView();

    void injectView(View view, AdInfo ad, AdSection section);
}
