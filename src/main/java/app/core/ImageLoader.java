/*
 * Loads remote images into views, checking a memory cache first, then a file in a disk cache, and
 * otherwise downloading over HTTP on a five-thread pool. display records which URL each view
 * currently wants. Background LoadTasks fetch a bitmap, decode it downsampled to the view's
 * height, store it in the memory cache, and post a DisplayTask to the handler. Both tasks compare
 * the view's current URL with their own and drop work for a view that has since been bound to
 * another URL.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import app.errors.DownloadException;
import nativo.logging.LogManager;
import nativo.logging.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private DiskCache diskCache;
    private BitmapLruCache memoryCache;
    /**
     * Weak keys let views be collected while still listed here; each entry holds the latest URL
     * requested for that view.
     */
    private Map< View, String > viewUrls;
    private ExecutorService executor;
    private Handler handler;

    private final static Logger log = LogManager.create(ImageLoader.class.getName());

    public ImageLoader(Context context) {
        memoryCache = new BitmapLruCache();
        this.viewUrls = Collections.synchronizedMap(new WeakHashMap< View, String >());
        this.diskCache = new DiskCache(context);
        executor = Executors.newFixedThreadPool(5);
        // A Handler built with no arguments posts to the Looper of the thread that created the
        // loader, so DisplayTasks run on that thread.
        handler = new Handler();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; a failure is reported and not rethrown, so
     * the caller goes on to decode whatever was written.
     */
    private static void copyStream(InputStream is, OutputStream os) {
        try {
            final int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            for (; ; ) {
                int count = is.read(buffer, 0, bufferSize);
                if (count == -1) {
                    return;
                }
                os.write(buffer, 0, count);
            }
        } catch (Exception t) {
            SdkEnvironment.getInstance().reportException(t);
        }
    }

    /**
     * Decodes in two passes: the first reads only the image dimensions, and the second decodes
     * with a power-of-two sample size.
     */
    private Bitmap decodeSampled(View target, File filepath) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(filepath);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;

            int screenHeight = SdkEnvironment.getInstance().getScreenSize().y;
            // Falls back to the screen height when the view has not been laid out and reports a
            // height of 0.
            int height = screenHeight;
            if (target.getHeight() != 0)
                height = target.getHeight();

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            // Keeps halving while both halved dimensions stay at or above the target height; for
            // example, a 4000x3000 image and a target of 700 go to 2000x1500 and then 1000x750,
            // then stop because 500 is below 700, giving a scale of 4.
            while (true) {
                if (width_tmp / 2 < height || height_tmp / 2 < height) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            fis = new FileInputStream(filepath);

            Bitmap res = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
            return res;
        } catch (Exception t) {
            SdkEnvironment.getInstance().reportException(t);
        }
        return null;
    }

    private Bitmap fetchBitmap(View target, String imageUrl) {

        File f = diskCache.getFile(imageUrl);
        Bitmap b;
        HttpURLConnection cn = null;
        OutputStream os = null;
        try {
            // A cached file that exists but fails to decode falls through and is downloaded again.
            if (f.exists() && ((b = decodeSampled(target, f)) != null)) {
                return b;
            }

            URL url = new URL(imageUrl);
            cn = (HttpURLConnection) url.openConnection();
            cn.setConnectTimeout(30000);
            cn.setReadTimeout(30000);
            cn.setInstanceFollowRedirects(true);
            int contentLength = cn.getContentLength();
            // Rejects a declared size above 30,000,000 bytes before the file is opened; an unknown
            // length of -1 passes this check.
            if (contentLength > 30000000)
                throw new DownloadException(" Html Content length " + contentLength + " image view height " + target.getHeight() + " image view width " + target.getWidth());
            os = new FileOutputStream(f);

            int responseCode = cn.getResponseCode();
            // Only a 200 response is copied to disk and decoded; any other code is logged, and the
            // method returns null.
            if (responseCode == 200) {
                copyStream(cn.getInputStream(), os);
                return decodeSampled(target, f);
            } else {
                log.debug("could not download image: " + responseCode);
            }
        } catch (DownloadException e) {
            SdkEnvironment.getInstance().reportException(e);
        } catch (Exception t) {
            SdkEnvironment.getInstance().reportException(t);
            // Any exception other than DownloadException also empties the whole memory cache.
            memoryCache.clear();
        } finally {
            // Runs on every path, including the early returns, so the connection is released and
            // the file stream closed.
            if (cn != null) {
                cn.disconnect();
            }

            closeQuietly(os);
        }
        return null;
    }

    private void submitLoad(String imageUrl, View target) {
        executor.submit(new LoadTask(new ImageRequest(imageUrl, target)));
    }

    // true when the view is no longer bound to the request's URL
    private boolean isRequestCurrent(ImageRequest task) {
        String expectedUrl = viewUrls.get(task.view);
        return expectedUrl == null || !expectedUrl.equals(task.url);
    }

    public void display(String url, ImageView imageView) {
        // Recording the binding before anything else makes earlier pending loads for this view
        // stale.
        viewUrls.put(imageView, url);
        Bitmap b = memoryCache.get(url);
        if (b != null) {
            // A cached bitmap over 30,000,000 bytes is neither shown nor reloaded, so the view
            // keeps whatever it already displayed.
            if (b.getByteCount() > 30000000)
                return;
            imageView.setImageBitmap(b);
        } else {
            submitLoad(url, imageView);
        }
    }

    /**
     * Runs on the handler's thread and applies a fetched bitmap to the view: as its image for an
     * ImageView, as its background for any other view.
     */
    private class DisplayTask implements Runnable {

        Bitmap bitmap;

        ImageRequest request;

        DisplayTask(Bitmap bitmap, ImageRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        @Override
        public void run() {
            if (isRequestCurrent(request)) return;
            if (bitmap.getByteCount() > 30000000) return;
            if (bitmap != null) {
                if (request.view instanceof ImageView) {
                    ((ImageView) request.view).setImageBitmap(bitmap);
                } else {
                    request.view.setBackground(new BitmapDrawable(request.view.getResources(), bitmap));
                }
            } else {
                if (request.view instanceof ImageView) {
                    ((ImageView) request.view).setImageResource(android.R.drawable.sym_def_app_icon);
                } else {
                    request.view.setBackgroundResource(android.R.drawable.sym_def_app_icon);
                }
            }

        }
    }

    private class LoadTask implements Runnable {
        ImageRequest request;

        LoadTask(ImageRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                // Skips the fetch entirely if the view was rebound while this task waited in the
                // queue.
                if (isRequestCurrent(request)) return;
                Bitmap bmp = fetchBitmap(request.view, request.url);

                if (bmp != null) {
                    // Caches the bitmap even if the view has moved on, so a later display of the
                    // same URL can hit the memory cache.
                    memoryCache.put(request.url, bmp);
                    // Checked again because the fetch can take long enough for the view to be
                    // rebound; a null bitmap posts nothing.
                    if (isRequestCurrent(request)) return;
                    handler.post(new DisplayTask(bmp, request));
                    log.debug("loading: " + request.url);
                }
            } catch (Exception t) {
                SdkEnvironment.getInstance().reportException(t);
            }

        }

    }

    /**
     * Pairs a URL with the view that asked for it; staleness checks compare it with the view's
     * entry in viewUrls.
     */
    private class ImageRequest {
        String url;
        View view;

        ImageRequest(String url, View view) {
            this.url = url;
            this.view = view;
        }
    }

}
