// Stand-in for the IAB Open Measurement SDK's AdSessionContext class (the OM SDK is not part of this
// build): the partner, the OM SDK service script the app fetched, the verification scripts and the custom
// reference data that one ad session hands to the measurement service.
package com.iab.omid.library.partner.adsession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSessionContext {

  private final Partner partner;
  private final String omidJsScriptContent;
  private final List<VerificationScriptResource> verificationScriptResources;
  private final String customReferenceData;

  private AdSessionContext(Partner partner, String omidJsScriptContent,
      List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
    this.partner = partner;
    this.omidJsScriptContent = omidJsScriptContent;
    this.verificationScriptResources = Collections.unmodifiableList(new ArrayList<>(verificationScriptResources));
    this.customReferenceData = customReferenceData;
  }

  public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
      List<VerificationScriptResource> verificationScriptResources, String customReferenceData) {
    if (partner == null) {
      throw new IllegalArgumentException("Partner is null");
    }
    if (omidJsScriptContent == null || omidJsScriptContent.isEmpty()) {
      throw new IllegalArgumentException("OM SDK JS script content is null or empty");
    }
    if (verificationScriptResources == null) {
      throw new IllegalArgumentException("VerificationScriptResources is null");
    }
    // Custom reference data is neither checked nor limited in length in this stub, while the OM
    // SDK rejects one longer than 256 characters.
    return new AdSessionContext(partner, omidJsScriptContent, verificationScriptResources, customReferenceData);
  }

  public Partner getPartner() {
    return partner;
  }

  public String getOmidJsScriptContent() {
    return omidJsScriptContent;
  }

  public List<VerificationScriptResource> getVerificationScriptResources() {
    return verificationScriptResources;
  }

  public String getCustomReferenceData() {
    return customReferenceData;
  }
}
