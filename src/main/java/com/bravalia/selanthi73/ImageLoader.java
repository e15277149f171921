/*
 * DisplayImage shows the stub at once, then a bitmap held in memory if there is one. Otherwise a
 * pool task runs getBitmap, which reads the file named after the url's hash or downloads it first.
 * It decodes the file scaled toward the requested size, keeps the bitmap in memory and posts it to
 * the main thread. The imageViews map holds the latest url per view, so a reused view only gets
 * the picture it asked for last.
 */
package com.bravalia.selanthi73;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows pictures from the server: memory cache, then file cache, then a download on a
 * background thread. The memory cache and the threads are shared by every instance.
 */
public class ImageLoader {

    /**
     * The budget is an eighth of the heap limit in KB, and sizeOf counts each bitmap in KB to
     * match. For example, a 256 MB limit gives 32768 KB, about 32 MB of bitmaps, with the least
     * recently used ones evicted first.
     */
    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

    /**
     * Three daemon threads shared by all loaders, so at most three pictures load at once and the
     * pool never keeps the process alive.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ImageLoader");
            t.setDaemon(true);
            return t;
        }
    });

    private final File cacheDir;
    /**
     * Finished bitmaps are posted here because only the main thread may touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // the url each view wants now; a late picture for an older url is not shown
    private final Map<ImageView, String> imageViews =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "imagecache");
        cacheDir.mkdirs();
    }

    public void DisplayImage(final String url, final ImageView imageView, final int size, int stubResId) {
        // Recorded before any early return, so a pending download of an older url for this view no
        // longer matches. The weak keys let the views of closed screens drop out of the map.
        imageViews.put(imageView, url);
        // The stub stays in place until the real picture arrives, and for good when the url is
        // null.
        imageView.setImageResource(stubResId);
        if (url == null)
            return;
        // A memory hit is shown synchronously, with no thread involved.
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread because it may do network and file I/O.
                final Bitmap bitmap = getBitmap(url, size);
                if (bitmap == null)
                    return;
                // Cached before posting, so even if the view has moved on, the next request for
                // this url is a memory hit.
                memoryCache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the view was reused for another url, or was collected so that get
                        // returns null, nothing is shown.
                        if (url.equals(imageViews.get(imageView)))
                            imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    public void removeFromCache(String url) {
        if (url == null)
            return;
        memoryCache.remove(url);
        // The file name is derived with cacheFile, the same way getBitmap derives it, so both
        // caches drop the entry.
        cacheFile(url).delete();
    }

    private File cacheFile(String url) {
        // For example, a url whose hashCode is -12345 maps to imagecache/-12345.
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }

    // From the file cache, else downloaded into it; null when neither works.
    private Bitmap getBitmap(String url, int size) {
        File file = cacheFile(url);
        // The download runs only when the file is missing, and a failed download leaves no file
        // behind.
        if (!file.exists() && !download(url, file))
            return null;
        Bitmap bitmap = decode(file, size);
        if (bitmap == null)
            file.delete(); // not a picture: fetch it again next time
        return bitmap;
    }

    // Also the sync's download of the item pictures.
    static boolean download(String url, File file) {
        // a name of its own per thread, so two downloads of one url do not mix
        File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any final status other than 200 counts as failure, and nothing is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            InputStream in = conn.getInputStream();
            // Bytes go to the part file first and reach the final name only through the rename, so
            // a reader never sees a half-written picture.
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1)
                    out.write(buf, 0, n);
            } finally {
                out.close();
                in.close();
            }
            // The result is renameTo's own result, so a failed rename reports false.
            return part.renameTo(file);
        } catch (Exception e) {
            Log.e("ImageLoader", "download failed: " + url, e);
            // Removes whatever part of the file was written before the exception.
            part.delete();
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    // Decodes the file scaled down by a power of two until it is about size pixels.
    private static Bitmap decode(File file, int size) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int scale = 1;
        // Doubling stops once half the current scale would drop either side below size. For
        // example, a 2000x1500 picture with size 500 becomes scale 2, decoded at 1000x750, because
        // 1500/4 = 375 is below 500. A size of 0 or less decodes at full size.
        while (size > 0 && bounds.outWidth / (scale * 2) >= size && bounds.outHeight / (scale * 2) >= size)
            scale *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
