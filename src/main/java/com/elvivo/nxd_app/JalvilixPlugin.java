/*
 * The engine binding arrives first, in onAttachedToEngine, and is kept so that
 * onAttachedToActivity can take its registry and messenger and register the factory under
 * "nxd/jalvilix_video". Each activity attach registers again. The detach and reattach callbacks
 * are empty, so the factory keeps the activity it was given.
 */
package com.elvivo.nxd_app;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

/**
 * Registers the Jalvilix view only once an activity is known, as the player view needs one.
 */
public class JalvilixPlugin implements FlutterPlugin, ActivityAware {
  private FlutterPluginBinding pluginBinding;
  private Activity activity;
  @Override
  public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
    this.activity = activityPluginBinding.getActivity();
    this.pluginBinding
            .getPlatformViewRegistry()
            .registerViewFactory("nxd/jalvilix_video", new JalvilixPlayerViewFactory(this.pluginBinding.getBinaryMessenger(), this.activity));
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    this.pluginBinding = flutterPluginBinding;
  }

  @Override
  public void onDetachedFromActivity() {
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {

  }
}
