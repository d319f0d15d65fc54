// Stand-in for the audience-measurement SDK's com.comscore.Configuration (the measurement service is not part of
// this build): the publishers, application name and usage-properties update mode the SDK runs with.
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

  private final List<PublisherConfiguration> clients = new ArrayList<>();
  private String applicationName;
  private int usagePropertiesAutoUpdateMode;
  private boolean started;

  Configuration() {
  }

  /** Adds a publisher; the same publisher id is kept once. Ignored once the SDK started. */
  public synchronized void addClient(PublisherConfiguration client) {
    if (started || client == null) {
      return;
    }
    for (PublisherConfiguration c : clients) {
      if (c.getPublisherId() != null && c.getPublisherId().equals(client.getPublisherId())) {
        return;
      }
    }
    clients.add(client);
  }

  public synchronized void setApplicationName(String name) {
    if (!started) {
      applicationName = name;
    }
  }

  public synchronized void setUsagePropertiesAutoUpdateMode(int mode) {
    usagePropertiesAutoUpdateMode = mode;
  }

  synchronized void freeze() {
    started = true;
  }

  public synchronized List<PublisherConfiguration> getClients() {
    return new ArrayList<>(clients);
  }

  public synchronized String getApplicationName() {
    return applicationName;
  }

  public synchronized int getUsagePropertiesAutoUpdateMode() {
    return usagePropertiesAutoUpdateMode;
  }
}
