// Stand-in for the PAL SDK's com.google.ads.interactivemedia.pal.NonceRequest (the programmatic-access library is not
// part of this build): the player and ad context a nonce is made for.
package com.google.ads.interactivemedia.pal;

import org.json.JSONException;
import org.json.JSONObject;

public final class NonceRequest {

  private final JSONObject fields;

  private NonceRequest(JSONObject fields) {
    this.fields = fields;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The fields set on the builder, by their builder method names. */
  JSONObject getFields() {
    return fields;
  }

  public String getDescriptionURL() {
    return fields.optString("descriptionURL", null);
  }

  public String getPlayerType() {
    return fields.optString("playerType", null);
  }

  /** Collects the request's fields; unset ones are left out. */
  public static final class Builder {

    private final JSONObject fields = new JSONObject();

    Builder() {}

    private Builder put(String name, Object value) {
      try {
        fields.put(name, value);
      } catch (JSONException e) {
        throw new IllegalArgumentException(name, e);
      }
      return this;
    }

    public Builder descriptionURL(String descriptionURL) {
      return put("descriptionURL", descriptionURL);
    }

    public Builder omidVersion(String omidVersion) {
      return put("omidVersion", omidVersion);
    }

    public Builder omidPartnerName(String omidPartnerName) {
      return put("omidPartnerName", omidPartnerName);
    }

    public Builder omidPartnerVersion(String omidPartnerVersion) {
      return put("omidPartnerVersion", omidPartnerVersion);
    }

    public Builder playerType(String playerType) {
      return put("playerType", playerType);
    }

    public Builder playerVersion(String playerVersion) {
      return put("playerVersion", playerVersion);
    }

    public Builder ppid(String ppid) {
      return put("ppid", ppid);
    }

    public Builder videoPlayerWidth(int videoPlayerWidth) {
      return put("videoPlayerWidth", videoPlayerWidth);
    }

    public Builder videoPlayerHeight(int videoPlayerHeight) {
      return put("videoPlayerHeight", videoPlayerHeight);
    }

    public Builder willAdAutoPlay(boolean willAdAutoPlay) {
      return put("willAdAutoPlay", willAdAutoPlay);
    }

    public Builder willAdPlayMuted(boolean willAdPlayMuted) {
      return put("willAdPlayMuted", willAdPlayMuted);
    }

    public Builder iconsSupported(boolean iconsSupported) {
      return put("iconsSupported", iconsSupported);
    }

    public NonceRequest build() {
      try {
        return new NonceRequest(new JSONObject(fields.toString()));
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
