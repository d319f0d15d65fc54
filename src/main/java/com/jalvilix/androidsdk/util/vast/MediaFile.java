/*
 * One media file entry of a linear creative, holding its MIME type, bitrate, size, API framework
 * and URL.
 */
package com.jalvilix.androidsdk.util.vast;

public class MediaFile {
    public String type = null;
    public long bitrate = 0;
    public int width = 0;
    public int height = 0;
    public String apiFramework = null;
    public String url = null;

    protected MediaFile() {

    }
}
