// Stand-in for the TV-provider sign-in library's com.adobe.adobepass.accessenabler.utils.SerializableNameValuePair
// (the sign-in library is not part of this build): one named argument of a request.
package com.adobe.adobepass.accessenabler.utils;

import java.io.Serializable;

public class SerializableNameValuePair implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final String value;

  public SerializableNameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return name + "=" + value;
  }
}
