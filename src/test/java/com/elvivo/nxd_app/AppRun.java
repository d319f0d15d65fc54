package com.elvivo.nxd_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import standin.StandInServer;

/**
 * Runs the program: starts MainActivity and plays the Dart side from a JSON file of steps (-Dsteps=FILE), printing
 * each reply and each call that Java makes towards Dart. Not a test: it asserts nothing, and the default test run
 * leaves it out. With -Dcatalogue=FILE it first starts the stand-in servers on that catalogue and points the app
 * at them, and prints each request they get. The OM SDK's events are printed too. Steps, in a JSON array:
 *   {"create": VIEW_TYPE, "id": N, "args": {...}}    creates a platform view
 *   {"call": CHANNEL, "method": NAME, "args": ...}   calls a method on a channel
 *   {"wait": MS}                                      lets the app run for some milliseconds
 *   {"tap": N}                                        taps platform view N (its first view that takes clicks)
 * As on a device, the texture views of the created views are drawn, and web views load their pixel images.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DisplaySurfaceShadow.class, NativoAdRulesTest.PixelBrowser.class,
    NativoAdRulesTest.DisplayTexture.class})
public class AppRun {

  // Platform views by the ids given in create steps. A view that failed to be created is absent,
  // so a tap on it prints false.
  private final Map<Integer, View> views = new HashMap<>();
  // Counts of OMID log lines and server requests already printed, so each step prints only the new
  // tail of each list.
  private int omEvents;
  private int served;

  @Test
  public void run() throws Exception {
    // Without -Dsteps the path is null and the run stops here.
    JSONArray steps = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("steps"))),
        StandardCharsets.UTF_8));
    StandInServer server = null;
    if (System.getProperty("catalogue") != null) {
      server = StandInServer.start(Paths.get(System.getProperty("catalogue")));
      // Set before the activity is built below, so they are in place for anything read while it is
      // created.
      System.setProperty("ads.server", server.url());
      System.setProperty("player.api", server.url());
      System.setProperty("player.health", server.url());
      StandInServer.trustInThisJvm();
      System.out.println("stand-in servers at " + server.url());
    }
    // A device has an ANDROID_ID; Robolectric leaves it unset.
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
        "5f2c8e1a9b3d7c40");
    // setup() takes the activity through create, start and resume before the first step runs.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FlutterEngine engine = activity.getFlutterEngine();
    System.out.println("started " + activity.getClass().getName());
    for (int i = 0; i < steps.length(); i++) {
      JSONObject step = steps.getJSONObject(i);
      // Converted for every kind of step; a step without args gets null.
      Object args = toJava(step.opt("args"));
      if (step.has("create")) {
        String type = step.getString("create");
        int id = step.getInt("id");
        // A failed create is printed and the script carries on with the id left unmapped.
        try {
          views.put(id, engine.getPlatformViewsController().createView(activity, type, id, args).getView());
          System.out.println("created view " + id + " of type " + type);
        } catch (RuntimeException e) {
          System.out.println("view " + id + " of type " + type + " not created: " + e);
        }
      } else if (step.has("call")) {
        String channel = step.getString("call");
        String method = step.getString("method");
        String name = channel + " " + method;
        // The reply is printed whenever the handler answers, which may be during the idle that
        // follows this step or later.
        boolean handled = engine.getDartExecutor().sendFromDart(channel, new MethodCall(method, args),
            reply -> System.out.println("reply to " + name + ": " + describe(reply)));
        if (!handled) {
          System.out.println("reply to " + name + ": no handler on the channel (MissingPluginException)");
        }
      } else if (step.has("wait")) {
        runFor(step.getLong("wait"));
      } else if (step.has("tap")) {
        View tapped = clickable(views.get(step.getInt("tap")));
        // performClick runs only when a view that takes clicks was found, and the printed boolean
        // is its result.
        System.out.println("tapped view " + step.getInt("tap") + ": " + (tapped != null && tapped.performClick()));
      }
      // Posted main-thread work runs first, so the draws and the output below include what the
      // step caused.
      idle();
      for (View view : views.values()) {
        draw(view);
      }
      List<ShadowLog.LogItem> om = ShadowLog.getLogsForTag("OMID");
      for (ShadowLog.LogItem item : om.subList(omEvents, om.size())) {
        System.out.println("OM SDK: " + item.msg);
      }
      omEvents = om.size();
      List<String> requests = server == null ? List.of() : server.requests();
      for (String request : requests.subList(served, requests.size())) {
        System.out.println("stand-in server got " + request);
      }
      served = requests.size();
      // takeSentToDart drains the outgoing messages, so each one is printed once. Every message is
      // cast to MethodCall.
      for (DartExecutor.Message sent : engine.getDartExecutor().takeSentToDart()) {
        MethodCall call = (MethodCall) sent.message;
        System.out.println("to Dart on " + sent.channel + ": " + call.method + " " + call.arguments);
      }
    }
  }

  /** The first view, the given one or under it, that takes clicks. */
  private static View clickable(View view) {
    // A view with its own click listener wins over its children; otherwise children are searched
    // depth-first, in order, and the first match is returned.
    if (view == null || view.hasOnClickListeners()) {
      return view;
    }
    // The instanceof test in the loop condition ends the loop at once for a plain View.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View child = clickable(((ViewGroup) view).getChildAt(i));
      if (child != null) {
        return child;
      }
    }
    return null;
  }

  /** Gives each laid-out texture view under the view its surface, as the device's first draw does. */
  private static void draw(View view) {
    // Only a texture view that has a width, has no surface yet and has a listener waiting is
    // shown, so running this after every step gives each view its surface once.
    if (view instanceof TextureView && view.getWidth() > 0 && !((TextureView) view).isAvailable()
        && ((TextureView) view).getSurfaceTextureListener() != null) {
      ((NativoAdRulesTest.DisplayTexture) Shadow.extract(view)).show();
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        draw(((ViewGroup) view).getChildAt(i));
      }
    }
  }

  private static String describe(Object reply) {
    if (reply == null) {
      return "not implemented";
    }
    // Replies are lists: one element for a success, three for an error (code, message and
    // details).
    List<?> envelope = (List<?>) reply;
    if (envelope.size() == 1) {
      return "success " + envelope.get(0);
    }
    return "error " + envelope.get(0) + ": " + envelope.get(1) + " " + envelope.get(2);
  }

  private static void idle() {
    // Runs the main-looper tasks that are due now, without moving its clock forward.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Real time passes for background threads while the main looper's clock follows. */
  private static void runFor(long millis) throws InterruptedException {
    // Ten-millisecond steps round the wait up: a wait of 25 takes three steps, 30 ms in all.
    for (long passed = 0; passed < millis; passed += 10) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
    }
  }

  /** JSON values as the standard codec hands them to Java: maps as HashMap, lists as ArrayList. */
  private static Object toJava(Object json) throws Exception {
    // Both Java null and JSONObject.NULL become null.
    if (json == null || json == JSONObject.NULL) {
      return null;
    } else if (json instanceof JSONObject) {
      JSONObject object = (JSONObject) json;
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toJava(object.get(key)));
      }
      return map;
    } else if (json instanceof JSONArray) {
      JSONArray array = (JSONArray) json;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(toJava(array.get(i)));
      }
      return list;
    }
    // Strings, numbers and booleans pass through as org.json produced them.
    return json;
  }
}
