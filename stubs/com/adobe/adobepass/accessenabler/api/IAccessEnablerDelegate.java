// Stand-in for the TV-provider sign-in library's com.adobe.adobepass.accessenabler.api.IAccessEnablerDelegate (the
// sign-in service is not part of this build): the callbacks through which the library answers the app.
package com.adobe.adobepass.accessenabler.api;

import com.adobe.adobepass.accessenabler.models.Event;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.MetadataStatus;
import com.adobe.adobepass.accessenabler.models.Mvpd;

import java.util.ArrayList;

public interface IAccessEnablerDelegate {

  /** 1 when the requestor was set up, 0 when not. */
  void setRequestorComplete(int status);

  /** 1 authenticated, 0 not; errorCode tells why not. */
  void setAuthenticationStatus(int status, String errorCode);

  /** The authorization token for the resource. */
  void setToken(String token, String resourceId);

  void tokenRequestFailed(String resourceId, String errorCode, String errorDescription);

  /** The selected provider, null when none. */
  void selectedProvider(Mvpd mvpd);

  /** The app must let the user pick one of these providers. */
  void displayProviderDialog(ArrayList<Mvpd> mvpds);

  /** The app must open this URL (provider sign-in page, logout page, or the redirect URL). */
  void navigateToUrl(String url);

  void sendTrackingData(Event event, ArrayList<String> data);

  void setMetadataStatus(MetadataKey key, MetadataStatus result);

  void preauthorizedResources(ArrayList<String> resources);
}
