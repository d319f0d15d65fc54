/*
 * The standard codec decodes Dart creation arguments into the map from which JalvilixPlayerView
 * reads appKey and secKey. The view also gets the context Flutter passes to create, but builds its
 * own views on the activity held here.
 */
package com.elvivo.nxd_app;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Makes one JalvilixPlayerView per platform view id, sharing the messenger and the activity given
 * here.
 */
public class JalvilixPlayerViewFactory extends PlatformViewFactory {

    private final BinaryMessenger messenger;
    private final Activity activity;

    public JalvilixPlayerViewFactory(BinaryMessenger messenger, Activity activity) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.activity = activity;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        return new JalvilixPlayerView(context, messenger, id, activity, args);
    }
}
