/*
 * Builds the activity and checks that it starts without finishing and that its Flutter engine is
 * wired up: both platform view factories are registered under their type names, and the
 * initializer channel has a handler.
 */
package com.elvivo.nxd_app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformViewRegistry;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithItsFlutterEngine() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertFalse(activity.isFinishing());
    FlutterEngine engine = activity.getFlutterEngine();
    assertNotNull(engine);
    // The engine holds the app's two platform view types and its initializer channel.
    PlatformViewRegistry views = engine.getPlatformViewsController().getRegistry();
    assertTrue(views.getFactory("nxd/jalvilix_video") instanceof JalvilixPlayerViewFactory);
    assertTrue(views.getFactory("nxd/nativo_ads") instanceof NativoAdViewFactory);
    // noSuchMethod is a name no handler needs to know. Only the send's true result is asserted,
    // and the reply is dropped.
    assertTrue(engine.getDartExecutor().sendFromDart("nxd_app/nativo_initializer",
        new MethodCall("noSuchMethod", null), reply -> { }));
  }
}
