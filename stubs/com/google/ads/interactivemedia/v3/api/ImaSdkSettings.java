// Stand-in for the IMA SDK's com.google.ads.interactivemedia.v3.api.ImaSdkSettings (the ad service SDK is not part
// of this build): what the app tells the SDK about its player; kept, not sent anywhere.
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {

  private String playerType;
  private String playerVersion;
  private boolean debugMode;

  ImaSdkSettings() {}

  public void setPlayerType(String playerType) {
    this.playerType = playerType;
  }

  public String getPlayerType() {
    return playerType;
  }

  public void setPlayerVersion(String playerVersion) {
    this.playerVersion = playerVersion;
  }

  public String getPlayerVersion() {
    return playerVersion;
  }

  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }

  public boolean isDebugMode() {
    return debugMode;
  }
}
