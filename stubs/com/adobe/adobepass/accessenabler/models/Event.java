// Stand-in for the TV-provider sign-in library's com.adobe.adobepass.accessenabler.models.Event (the sign-in service
// is not part of this build): the kind of a tracking report handed to the app with its data.
package com.adobe.adobepass.accessenabler.models;

import java.io.Serializable;

public class Event implements Serializable {

  private static final long serialVersionUID = 1L;

  /** A provider was selected; data: the provider id. */
  public static final int EVENT_MVPD_SELECTION = 0;
  /** An authentication check ended; data: success ("true"/"false"), provider id, user id. */
  public static final int EVENT_AUTHN_DETECTION = 1;
  /** An authorization check ended; data: success ("true"/"false"), provider id, resource. */
  public static final int EVENT_AUTHZ_DETECTION = 2;

  private final int type;

  public Event(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  @Override
  public String toString() {
    return "Event{" + type + "}";
  }
}
