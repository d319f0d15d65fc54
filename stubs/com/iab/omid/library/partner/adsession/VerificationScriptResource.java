// Stand-in for the IAB Open Measurement SDK's VerificationScriptResource class (the OM SDK is not
// part of this build): one verification vendor's script URL, with the vendor key and its parameters.
package com.iab.omid.library.partner.adsession;

import java.net.URL;

/**
 * Holds one verification script's URL with an optional vendor key and parameters; the static
 * factories reject a null URL and, where they take them, a null or empty vendor key or parameters.
 */
public final class VerificationScriptResource {

  private final String vendorKey;
  private final URL resourceUrl;
  private final String verificationParameters;

  private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
    this.vendorKey = vendorKey;
    this.resourceUrl = resourceUrl;
    this.verificationParameters = verificationParameters;
  }

  public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey,
      URL resourceUrl, String verificationParameters) {
    check(vendorKey, resourceUrl);
    if (verificationParameters == null || verificationParameters.isEmpty()) {
      throw new IllegalArgumentException("VerificationParameters is null or empty");
    }
    return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
  }

  public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(String vendorKey,
      URL resourceUrl) {
    check(vendorKey, resourceUrl);
    return new VerificationScriptResource(vendorKey, resourceUrl, null);
  }

  public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
    if (resourceUrl == null) {
      throw new IllegalArgumentException("ResourceURL is null");
    }
    return new VerificationScriptResource(null, resourceUrl, null);
  }

  private static void check(String vendorKey, URL resourceUrl) {
    if (vendorKey == null || vendorKey.isEmpty()) {
      throw new IllegalArgumentException("VendorKey is null or empty");
    }
    if (resourceUrl == null) {
      throw new IllegalArgumentException("ResourceURL is null");
    }
  }

  public String getVendorKey() {
    return vendorKey;
  }

  public URL getResourceUrl() {
    return resourceUrl;
  }

  public String getVerificationParameters() {
    return verificationParameters;
  }

  @Override
  public String toString() {
    return vendorKey + " " + resourceUrl + (verificationParameters == null ? "" : " " + verificationParameters);
  }
}
