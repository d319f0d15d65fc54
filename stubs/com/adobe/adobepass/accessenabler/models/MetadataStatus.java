// Stand-in for the TV-provider sign-in library's com.adobe.adobepass.accessenabler.models.MetadataStatus (the
// sign-in service is not part of this build): the answer to a metadata request, either a plain value (an expiry
// date, a device id) or a user metadata value, which may be encrypted for the requestor.
package com.adobe.adobepass.accessenabler.models;

import java.io.Serializable;

public class MetadataStatus implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String simpleResult;
  private final Object userMetadataResult;
  private final boolean encrypted;

  public MetadataStatus(String simpleResult) {
    this(simpleResult, null, false);
  }

  public MetadataStatus(Object userMetadataResult, boolean encrypted) {
    this(null, userMetadataResult, encrypted);
  }

  private MetadataStatus(String simpleResult, Object userMetadataResult, boolean encrypted) {
    this.simpleResult = simpleResult;
    this.userMetadataResult = userMetadataResult;
    this.encrypted = encrypted;
  }

  public String getSimpleResult() {
    return simpleResult;
  }

  public Object getUserMetadataResult() {
    return userMetadataResult;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  /** The plain value when there is one, else the user metadata value as text; null when there is neither. */
  @Override
  public String toString() {
    if (simpleResult != null) {
      return simpleResult;
    }
    return userMetadataResult == null ? null : userMetadataResult.toString();
  }
}
