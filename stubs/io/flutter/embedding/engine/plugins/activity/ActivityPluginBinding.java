// Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding (the Flutter engine
// is not part of this build).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {

  /**
   * The real binding also has getLifecycle and the activity-result and permission listeners.
   */
  Activity getActivity();
}
