// Stand-in for the streaming-quality analytics SDK's com.conviva.api.SystemSettings (the analytics service is not
// part of this build): logging and exception settings.
package com.conviva.api;

public class SystemSettings {

  public enum LogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    NONE
  }

  public LogLevel logLevel = LogLevel.NONE;
  public boolean allowUncaughtExceptions = false;
}
