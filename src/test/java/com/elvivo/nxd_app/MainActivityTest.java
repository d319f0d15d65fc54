package com.elvivo.nxd_app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithAConfiguredEngineAndShowsTheFlutterView() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertNotNull(activity.getFlutterEngine());
    assertNotNull(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger());
    assertTrue(activity.findViewById(android.R.id.content) instanceof FrameLayout);
    assertTrue(((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
  }
}
