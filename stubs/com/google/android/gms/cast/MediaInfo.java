// Stand-in for Google Play services' com.google.android.gms.cast.MediaInfo (the Cast library is not part of this
// build). It holds the description of a media item sent to the receiver, and travels in a Bundle as a Parcelable.
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo implements Parcelable {

  public static final int STREAM_TYPE_INVALID = -1;
  public static final int STREAM_TYPE_NONE = 0;
  public static final int STREAM_TYPE_BUFFERED = 1;
  public static final int STREAM_TYPE_LIVE = 2;

  private final String contentId;
  private int streamType = STREAM_TYPE_NONE;
  private String contentType;
  private MediaMetadata metadata;
  private JSONObject customData;

  private MediaInfo(String contentId) {
    this.contentId = contentId;
  }

  public String getContentId() {
    return contentId;
  }

  public int getStreamType() {
    return streamType;
  }

  public String getContentType() {
    return contentType;
  }

  public MediaMetadata getMetadata() {
    return metadata;
  }

  public JSONObject getCustomData() {
    return customData;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(contentId);
    out.writeInt(streamType);
    out.writeString(contentType);
    // Only the metadata's media type is parcelled, while the library's MediaInfo keeps
    // MediaMetadata's keyed values and images.
    out.writeInt(metadata != null ? metadata.getMediaType() : -1);
    out.writeString(customData != null ? customData.toString() : null);
  }

  public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {
    @Override
    public MediaInfo createFromParcel(Parcel in) {
      MediaInfo info = new MediaInfo(in.readString());
      info.streamType = in.readInt();
      info.contentType = in.readString();
      int mediaType = in.readInt();
      info.metadata = mediaType >= 0 ? new MediaMetadata(mediaType) : null;
      String custom = in.readString();
      if (custom != null) {
        try {
          info.customData = new JSONObject(custom);
        } catch (JSONException e) {
          info.customData = null;
        }
      }
      return info;
    }

    @Override
    public MediaInfo[] newArray(int size) {
      return new MediaInfo[size];
    }
  };

  public static class Builder {
    private final MediaInfo info;

    public Builder(String contentId) {
      info = new MediaInfo(contentId);
    }

    public Builder setStreamType(int streamType) {
      info.streamType = streamType;
      return this;
    }

    public Builder setContentType(String contentType) {
      info.contentType = contentType;
      return this;
    }

    public Builder setMetadata(MediaMetadata metadata) {
      info.metadata = metadata;
      return this;
    }

    public Builder setCustomData(JSONObject customData) {
      info.customData = customData;
      return this;
    }

    public MediaInfo build() {
      return info;
    }
  }
}
