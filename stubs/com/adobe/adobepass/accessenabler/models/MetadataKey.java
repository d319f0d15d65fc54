// Stand-in for the TV-provider sign-in library's com.adobe.adobepass.accessenabler.models.MetadataKey (the sign-in
// service is not part of this build): which metadata a request asks for (0 authentication expiry, 1 authorization
// expiry, 2 device id, 3 a user metadata value), with its named arguments.
package com.adobe.adobepass.accessenabler.models;

import com.adobe.adobepass.accessenabler.utils.SerializableNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;

public class MetadataKey implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int key;
  private final ArrayList<SerializableNameValuePair> arguments = new ArrayList<>();

  public MetadataKey(int key) {
    this.key = key;
  }

  public int getKey() {
    return key;
  }

  public void addArgument(SerializableNameValuePair argument) {
    if (argument != null) {
      arguments.add(argument);
    }
  }

  /** The value of the first argument with that name, or null. */
  public String getArgument(String name) {
    for (SerializableNameValuePair pair : arguments) {
      if (pair.getName() != null && pair.getName().equals(name)) {
        return pair.getValue();
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return "MetadataKey{" + key + ", " + arguments + "}";
  }
}
