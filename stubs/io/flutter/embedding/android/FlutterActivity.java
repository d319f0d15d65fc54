// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity (the Flutter engine is not part of this
// build). It makes the engine, attaches it to this activity, lets the subclass configure it, and shows an empty
// Flutter view that holds the platform views.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {

  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FrameLayout flutterView = new FrameLayout(this);
    setContentView(flutterView);
    // A new engine is always made here; the real activity can also use a cached engine by id, and
    // it runs the Dart entrypoint.
    flutterEngine = new FlutterEngine(this);
    flutterEngine.getPlatformViewsController().attach(flutterView);
    flutterEngine.getPlugins().attachToActivity(this);
    configureFlutterEngine(flutterEngine);
  }

  /** Where a subclass adds its plugins; generated plugin registration would run here. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
