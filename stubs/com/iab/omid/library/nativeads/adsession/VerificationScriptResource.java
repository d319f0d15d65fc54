// Stand-in for the IAB Open Measurement SDK's VerificationScriptResource class (the OM SDK is not part of this
// build): one verification vendor's script URL, with the vendor key and parameters when the ad names them.
package com.iab.omid.library.nativeads.adsession;

import java.net.URL;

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
    if (vendorKey == null || vendorKey.isEmpty()) {
      throw new IllegalArgumentException("VendorKey is null or empty");
    }
    if (resourceUrl == null) {
      throw new IllegalArgumentException("ResourceURL is null");
    }
    if (verificationParameters == null || verificationParameters.isEmpty()) {
      throw new IllegalArgumentException("VerificationParameters is null or empty");
    }
    return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
  }

  public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(String vendorKey,
      URL resourceUrl) {
    if (vendorKey == null || vendorKey.isEmpty()) {
      throw new IllegalArgumentException("VendorKey is null or empty");
    }
    if (resourceUrl == null) {
      throw new IllegalArgumentException("ResourceURL is null");
    }
    return new VerificationScriptResource(vendorKey, resourceUrl, null);
  }

  public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
    if (resourceUrl == null) {
      throw new IllegalArgumentException("ResourceURL is null");
    }
    return new VerificationScriptResource(null, resourceUrl, null);
  }

  @Override
  public String toString() {
    return (vendorKey == null ? "" : vendorKey + " ") + resourceUrl
        + (verificationParameters == null ? "" : " " + verificationParameters);
  }
}
