// Stand-in for the TV-provider sign-in library's com.adobe.adobepass.accessenabler.api.AccessEnabler (the sign-in
// service is not part of this build). It keeps the requestor, the provider selection and the user's sign-in, and
// answers through the delegate in the order the library's flows run: set up the requestor, check or start
// authentication (provider list, provider sign-in page, token), authorize a resource, read metadata, log out.
// It reaches no service. The user is NOT signed in and no resource is authorized unless a test says otherwise
// through the test hooks at the end (providers offered, sign-in accepted at a provider, resources the user may
// watch, user metadata). Setting up the requestor only checks that a requestor, a signed requestor and a server
// URL are given; the signature is not checked.
package com.adobe.adobepass.accessenabler.api;

import android.content.Context;
import android.util.Base64;

import com.adobe.adobepass.accessenabler.models.Event;
import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.MetadataStatus;
import com.adobe.adobepass.accessenabler.models.Mvpd;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class AccessEnabler {

  /** Where the provider's pages send the user back to when a sign-in or logout is done. */
  public static final String ADOBEPASS_REDIRECT_URL = "accessenabler://android.app";

  public static final String USER_NOT_AUTHENTICATED_ERROR = "User Not Authenticated Error";
  public static final String PROVIDER_NOT_SELECTED_ERROR = "Provider not Selected Error";
  public static final String USER_NOT_AUTHORIZED_ERROR = "User Not Authorized Error";
  public static final String REQUESTOR_NOT_SET_ERROR = "Requestor Not Set Error";

  /** How long a sign-in lasts. */
  private static final long AUTHN_TTL_MS = 24L * 60 * 60 * 1000;

  /** One library per process, as the factory gives it. */
  public static final class Factory {

    private static AccessEnabler instance;

    private Factory() {
    }

    public static synchronized AccessEnabler getInstance(Context context) throws AccessEnablerException {
      if (context == null) {
        throw new AccessEnablerException("Context is null");
      }
      if (instance == null) {
        instance = new AccessEnabler();
      }
      return instance;
    }
  }

  // What the service knows (set by tests): the providers offered, the sign-in a provider accepted, the
  // resources the user's package includes, the user's metadata.
  private static final List<Mvpd> providers = new ArrayList<>();
  private static String acceptedMvpdId;
  private static String acceptedUserId;
  private static final Set<String> authorizedResources = new HashSet<>();
  private static final Map<String, Object> userMetadata = new HashMap<>();
  private static final Set<String> encryptedMetadata = new HashSet<>();

  private IAccessEnablerDelegate delegate;
  private String requestorId;
  private String serverUrl;
  private String selectedMvpdId;
  private String authenticatedMvpdId;
  private String userId;
  private long authnExpiry;
  private boolean authenticationPending;

  private AccessEnabler() {
  }

  public synchronized void setDelegate(IAccessEnablerDelegate delegate) {
    // Every delegate callback is made at once, on the caller's thread, while this instance's lock
    // is held, and before the method returns; the real library answers asynchronously after its
    // server calls.
    this.delegate = delegate;
  }

  /** The first URL of the list is the server the flows use. */
  public synchronized void setRequestor(String requestorId, String signedRequestorId, ArrayList<String> urls) {
    boolean ok = requestorId != null && !requestorId.isEmpty()
        && signedRequestorId != null && !signedRequestorId.isEmpty()
        && urls != null && !urls.isEmpty() && urls.get(0) != null && !urls.get(0).isEmpty();
    if (ok) {
      this.requestorId = requestorId;
      this.serverUrl = trimSlash(urls.get(0));
    } else {
      this.requestorId = null;
      this.serverUrl = null;
    }
    if (delegate != null) {
      delegate.setRequestorComplete(ok ? 1 : 0);
    }
  }

  /** Reports whether the user is signed in; starts nothing. */
  public synchronized void checkAuthentication() {
    if (!requestorSet()) {
      authenticationStatus(0, REQUESTOR_NOT_SET_ERROR);
      return;
    }
    if (isAuthenticated()) {
      authenticationStatus(1, null);
    } else {
      authenticationStatus(0, USER_NOT_AUTHENTICATED_ERROR);
    }
  }

  /** Reports a sign-in that exists; otherwise starts one: provider list, then the provider's sign-in page. */
  public synchronized void getAuthentication() {
    if (!requestorSet()) {
      authenticationStatus(0, REQUESTOR_NOT_SET_ERROR);
      return;
    }
    if (isAuthenticated()) {
      authenticationStatus(1, null);
      return;
    }
    authenticationPending = true;
    if (selectedMvpdId != null) {
      navigate(signInUrl(selectedMvpdId));
    } else if (delegate != null) {
      delegate.displayProviderDialog(new ArrayList<>(providers));
    }
  }

  /** Ends a sign-in after the provider's page sent the user back: signed in if that provider accepted the user. */
  public synchronized void getAuthenticationToken() {
    if (!requestorSet()) {
      authenticationStatus(0, REQUESTOR_NOT_SET_ERROR);
      return;
    }
    authenticationPending = false;
    if (!isAuthenticated() && selectedMvpdId != null && selectedMvpdId.equals(acceptedMvpdId)) {
      authenticatedMvpdId = selectedMvpdId;
      userId = acceptedUserId;
      // Every sign-in here lasts a fixed 24 hours from this token request; the real service sets
      // the sign-in's length from its own configuration.
      authnExpiry = System.currentTimeMillis() + AUTHN_TTL_MS;
    }
    if (isAuthenticated()) {
      authenticationStatus(1, null);
    } else {
      authenticationStatus(0, selectedMvpdId == null ? PROVIDER_NOT_SELECTED_ERROR : USER_NOT_AUTHENTICATED_ERROR);
    }
  }

  /** Selects a provider; null cancels a sign-in under way. A known provider leads on to its sign-in page. */
  public synchronized void setSelectedProvider(String mvpdId) {
    if (mvpdId == null) {
      selectedMvpdId = null;
      if (authenticationPending) {
        authenticationPending = false;
        authenticationStatus(0, PROVIDER_NOT_SELECTED_ERROR);
      }
      return;
    }
    if (findProvider(mvpdId) == null) {
      authenticationPending = false;
      authenticationStatus(0, PROVIDER_NOT_SELECTED_ERROR);
      return;
    }
    selectedMvpdId = mvpdId;
    tracking(Event.EVENT_MVPD_SELECTION, mvpdId);
    if (authenticationPending) {
      navigate(signInUrl(mvpdId));
    }
  }

  /** Reports the provider the user is signed in with, else the selected one, else null. */
  public synchronized void getSelectedProvider() {
    String id = isAuthenticated() ? authenticatedMvpdId : selectedMvpdId;
    if (delegate != null) {
      delegate.selectedProvider(id == null ? null : findProvider(id));
    }
  }

  /** A token when the user is signed in and the resource is in the user's package; a failure otherwise. */
  public synchronized void checkAuthorization(String resourceId) {
    if (delegate == null) {
      return;
    }
    if (!requestorSet()) {
      delegate.tokenRequestFailed(resourceId, REQUESTOR_NOT_SET_ERROR, "The requestor is not set.");
      return;
    }
    if (!isAuthenticated()) {
      tracking(Event.EVENT_AUTHZ_DETECTION, "false", null, resourceId);
      delegate.tokenRequestFailed(resourceId, USER_NOT_AUTHENTICATED_ERROR, "The user is not signed in.");
      return;
    }
    if (resourceId == null || !authorizedResources.contains(resourceName(resourceId))) {
      tracking(Event.EVENT_AUTHZ_DETECTION, "false", authenticatedMvpdId, resourceId);
      delegate.tokenRequestFailed(resourceId, USER_NOT_AUTHORIZED_ERROR,
          "The user's package does not include this resource.");
      return;
    }
    tracking(Event.EVENT_AUTHZ_DETECTION, "true", authenticatedMvpdId, resourceId);
    delegate.setToken(token(resourceId), resourceId);
  }

  /** 0: sign-in expiry; 3: a user metadata value (named by the "user_metadata_name" argument). */
  public synchronized void getMetadata(MetadataKey key) {
    if (delegate == null || key == null) {
      return;
    }
    MetadataStatus status = null;
    if (isAuthenticated()) {
      if (key.getKey() == 0) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss 'GMT' Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        status = new MetadataStatus(format.format(new Date(authnExpiry)));
      } else if (key.getKey() == 3) {
        String name = key.getArgument("user_metadata_name");
        if (name != null && userMetadata.containsKey(name)) {
          status = new MetadataStatus(userMetadata.get(name), encryptedMetadata.contains(name));
        }
      }
    }
    delegate.setMetadataStatus(key, status);
  }

  /** Signs the user out; the logout page is opened and then sends the user back to the redirect URL. */
  public synchronized void logout() {
    if (!requestorSet()) {
      return;
    }
    authenticatedMvpdId = null;
    userId = null;
    selectedMvpdId = null;
    authenticationPending = false;
    navigate(serverUrl + "/logout?requestor_id=" + encode(requestorId) + "&redirect_url="
        + encode(ADOBEPASS_REDIRECT_URL));
    navigate(ADOBEPASS_REDIRECT_URL);
  }

  private boolean requestorSet() {
    return requestorId != null;
  }

  private boolean isAuthenticated() {
    if (authenticatedMvpdId != null && System.currentTimeMillis() > authnExpiry) {
      authenticatedMvpdId = null;
      userId = null;
    }
    return authenticatedMvpdId != null;
  }

  private void authenticationStatus(int status, String errorCode) {
    if (delegate == null) {
      return;
    }
    delegate.setAuthenticationStatus(status, errorCode);
    tracking(Event.EVENT_AUTHN_DETECTION, status == 1 ? "true" : "false",
        status == 1 ? authenticatedMvpdId : selectedMvpdId, status == 1 ? userId : null);
  }

  private void navigate(String url) {
    if (delegate != null) {
      delegate.navigateToUrl(url);
    }
  }

  private void tracking(int type, String... values) {
    if (delegate == null) {
      return;
    }
    ArrayList<String> data = new ArrayList<>();
    for (String v : values) {
      data.add(v == null ? "" : v);
    }
    delegate.sendTrackingData(new Event(type), data);
  }

  private String signInUrl(String mvpdId) {
    return serverUrl + "/authenticate/saml?requestor_id=" + encode(requestorId) + "&mso_id=" + encode(mvpdId)
        + "&redirect_url=" + encode(ADOBEPASS_REDIRECT_URL);
  }

  /** Computed from the sign-in and the resource; it changes with every request. */
  private String token(String resourceId) {
    // The real service returns a signed short media token, but this one is only the Base64 of
    // these joined fields and carries no signature.
    String text = requestorId + "|" + authenticatedMvpdId + "|" + userId + "|" + resourceName(resourceId) + "|"
        + System.currentTimeMillis();
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  /** A resource given as an RSS item is named by its channel title. */
  private static String resourceName(String resourceId) {
    String r = resourceId.trim();
    if (r.startsWith("<rss")) {
      int start = r.indexOf("<title>");
      int end = start < 0 ? -1 : r.indexOf("</title>", start);
      if (start >= 0 && end > start) {
        return r.substring(start + "<title>".length(), end).trim();
      }
    }
    return r;
  }

  private static Mvpd findProvider(String mvpdId) {
    synchronized (providers) {
      for (Mvpd mvpd : providers) {
        if (mvpd.getId() != null && mvpd.getId().equals(mvpdId)) {
          return mvpd;
        }
      }
    }
    return null;
  }

  private static String trimSlash(String url) {
    return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return "";
    }
  }

  // ---- Test hooks: what the sign-in service would know. ----

  /** The providers offered to the user. */
  public static void setProviders(List<Mvpd> list) {
    synchronized (providers) {
      providers.clear();
      if (list != null) {
        providers.addAll(list);
      }
    }
  }

  /** The provider's sign-in page accepts this user; the next token request with that provider signs in. */
  public static synchronized void acceptSignIn(String mvpdId, String userGuid) {
    acceptedMvpdId = mvpdId;
    acceptedUserId = userGuid;
  }

  /** The resources (or RSS channel titles) the user's package includes. */
  public static synchronized void setAuthorizedResources(List<String> resources) {
    authorizedResources.clear();
    if (resources != null) {
      authorizedResources.addAll(resources);
    }
  }

  /** A user metadata value; encrypted values are given already encrypted for the requestor. */
  public static synchronized void putUserMetadata(String name, Object value, boolean encrypted) {
    userMetadata.put(name, value);
    if (encrypted) {
      encryptedMetadata.add(name);
    } else {
      encryptedMetadata.remove(name);
    }
  }

  /** Forgets everything: no providers, no sign-in, nothing authorized, a new library instance. */
  public static synchronized void resetStandIn() {
    setProviders(null);
    acceptedMvpdId = null;
    acceptedUserId = null;
    authorizedResources.clear();
    userMetadata.clear();
    encryptedMetadata.clear();
    synchronized (Factory.class) {
      Factory.instance = null;
    }
  }
}
