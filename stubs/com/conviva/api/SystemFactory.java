// Stand-in for the streaming-quality analytics SDK's com.conviva.api.SystemFactory (the analytics service is not
// part of this build): the platform services and settings a client runs with.
package com.conviva.api;

import com.conviva.api.system.SystemInterface;

public class SystemFactory {

  private final SystemInterface systemInterface;
  private final SystemSettings settings;

  public SystemFactory(SystemInterface systemInterface, SystemSettings settings) {
    this.systemInterface = systemInterface;
    this.settings = settings == null ? new SystemSettings() : settings;
  }

  public SystemInterface getSystemInterface() {
    return systemInterface;
  }

  public SystemSettings getSettings() {
    return settings;
  }
}
