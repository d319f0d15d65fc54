// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.ImaSdkSettings (the ad service SDK is not part
// of this build). The code keeps the defaults, so no setting is held.
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {

  ImaSdkSettings() {}
}
