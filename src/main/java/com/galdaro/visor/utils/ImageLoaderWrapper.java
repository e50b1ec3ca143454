/*
 * Holds one lazily created wrapper around the library's ImageLoader singleton, and forwards
 * display, load, cancel, cache and pause calls to it through static methods. The first getInstance
 * call builds the wrapper from the application. The constructor configures the loader only when
 * the library singleton is not yet initialised, so an existing configuration stays in place. Every
 * static method goes through getInstance, so any of them can be the first call.
 */
package com.galdaro.visor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galdaro.visor.application.Constants;
import com.galdaro.visor.application.VisorApp;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;

/** One Universal Image Loader for the app, configured on first use. */
public class ImageLoaderWrapper {

    /**
     * Created by getInstance under the class lock and never reset.
     */
    private static ImageLoaderWrapper sInstance;
    private final ImageLoader mLoader;

    private ImageLoaderWrapper(Context context) {
        mLoader = ImageLoader.getInstance();
        // init runs only on an uninitialised loader, so a configuration made earlier is left as it
        // is.
        if (!mLoader.isInited()) {
            // These are the defaults for displayImage and loadImage calls that bring no options of
            // their own: keep decoded bitmaps in memory and downloaded files on disc.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();
            // The cache folder path is built by string concatenation, so CACHE_FOLDER needs a
            // leading separator for the folder to sit inside the cache directory.
            File discCacheDir = new File(context.getCacheDir() + Constants.CACHE_FOLDER);
            discCacheDir.mkdirs();
            // The memory cache is a percentage of the app's available memory; the disc cache keeps
            // its total size within DISC_CACHE_SIZE bytes.
            mLoader.init(new ImageLoaderConfiguration.Builder(context)
                    .memoryCacheSizePercentage(Constants.MEMORY_CACHE_SIZE_PERC)
                    .discCache(new TotalSizeLimitedDiscCache(discCacheDir, Constants.DISC_CACHE_SIZE))
                    .defaultDisplayImageOptions(options)
                    .build());
        }
    }

    /**
     * Synchronized, so two threads making the first call cannot create two wrappers.
     */
    public static synchronized ImageLoaderWrapper getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoaderWrapper(VisorApp.getInstance());
        }
        return sInstance;
    }

    /**
     * Lets callers look up or remove cached bitmaps by key.
     */
    public MemoryCacheAware<String, Bitmap> getMemoryCache() {
        return mLoader.getMemoryCache();
    }

    public static void displayImage(String uri, ImageView imageView) {
        getInstance().mLoader.displayImage(uri, imageView);
    }

    public static void loadImage(String uri, ImageLoadingListener listener) {
        getInstance().mLoader.loadImage(uri, listener);
    }

    /**
     * Stops a pending display into this view, for example before a recycled view is given another
     * image.
     */
    public static void cancelDisplayTask(ImageView imageView) {
        getInstance().mLoader.cancelDisplayTask(imageView);
    }

    public static void clearMemoryCache() {
        getInstance().mLoader.clearMemoryCache();
    }

    /** Empties both the memory and the disc cache. */
    public static void clearCache() {
        // The memory cache is cleared first, then the disc cache.
        clearMemoryCache();
        getInstance().mLoader.clearDiscCache();
    }

    /**
     * Queued tasks wait until resume is called, so each pause needs a matching resume.
     */
    public static void pause() {
        getInstance().mLoader.pause();
    }

    public static void resume() {
        getInstance().mLoader.resume();
    }
}
