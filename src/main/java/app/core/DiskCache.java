/*
 * Maps image URLs to files inside an ad_images folder under the app cache directory.
 */
package app.core;

import android.content.Context;

import java.io.File;

/**
 * Files of downloaded images in the app's cache folder, one per URL.
 */
public class DiskCache {
    private final File cacheDir;

    public DiskCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "ad_images");
        cacheDir.mkdirs();
    }

    /**
     * The cache file for a URL; it exists only once the image was stored.
     */
    public File getFile(String url) {
        // The file name is the URL's hashCode in decimal, so it may be negative.
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
