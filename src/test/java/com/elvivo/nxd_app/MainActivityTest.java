package com.elvivo.nxd_app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithItsFlutterEngine() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    assertFalse(activity.isFinishing());
    assertNotNull(activity.getFlutterEngine());
  }
}
