// Stand-in for the streaming-quality analytics SDK's com.conviva.api.ClientSettings (the analytics service is not
// part of this build): the customer key and the gateway the reports would go to.
package com.conviva.api;

public class ClientSettings {

  public final String customerKey;
  public String gatewayUrl;

  public ClientSettings(String customerKey) {
    this.customerKey = customerKey;
  }
}
