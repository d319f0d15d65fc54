// Stand-in for the TV-provider sign-in library's com.adobe.adobepass.accessenabler.api.AccessEnablerException (the
// sign-in service is not part of this build).
package com.adobe.adobepass.accessenabler.api;

public class AccessEnablerException extends Exception {

  public AccessEnablerException(String message) {
    super(message);
  }
}
