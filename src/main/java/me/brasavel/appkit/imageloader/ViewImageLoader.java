/*
 * Loads pictures for ImageViews on a small pool of background threads through ImageCache and posts
 * each result to the main thread.
 */
package me.brasavel.appkit.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Puts pictures into ImageViews without blocking the main thread.
 */
public class ViewImageLoader {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Three daemon threads cap concurrent reads; further loads wait in the pool's queue, and the
     * threads do not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "ViewImageLoader");
        t.setDaemon(true);
        return t;
    });

    /**
     * Shows placeholder at once, then the picture at url (see ImageCache) once it is read, if the
     * view still wants that url by then (a recycled row may have been given another one). The
     * view's tag holds the url it wants.
     */
    public static void load(final ImageView view, Drawable placeholder, final String url){
        view.setImageDrawable(placeholder);
        view.setTag(url);
        // A null url keeps the placeholder and also replaces any earlier url in the tag, so a
        // pending load for that url will not land.
        if(url == null)
            return;
        final ImageCache cache = ImageCache.getInstance(view.getContext());
        executor.execute(() -> {
            final Bitmap bitmap = cache.get(url, null, new ImageCache.RequestWrapper(), null, true);
            if(bitmap != null){
                mainHandler.post(() -> {
                    // If the view was re-bound meanwhile, its tag holds the new url and this stale
                    // bitmap is dropped.
                    if(url.equals(view.getTag()))
                        view.setImageBitmap(bitmap);
                });
            }
        });
    }
}
