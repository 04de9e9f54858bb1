/*
 * get first looks in the memory LruCache, then reads raw bytes through read, decodes them with
 * BitmapFactory and caches the result only for http(s) URLs. getInstance keeps one instance for
 * the process, bound to the application context so no activity is held.
 */
package me.brasavel.appkit.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.util.LruCache;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.FutureTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;

/**
 * Reads pictures: http(s) URLs through okhttp, kept in memory; content: URIs through
 * the ContentResolver; file: URIs and plain paths from the file (read anew each time, as such
 * files may be rewritten).
 */
public class ImageCache {

    private static ImageCache instance;

    private final Context context;
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Capacity is an eighth of the VM heap limit in bytes, and sizeOf counts each bitmap's byte
     * size, so entries are evicted once their pixel data passes it; a 256 MB heap gives 32 MB.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)){
        @Override
        protected int sizeOf(String url, Bitmap bitmap){
            return bitmap.getByteCount();
        }
    };

    /**
     * A caller's handle for one get().
     */
    public static class RequestWrapper {
    }

    private ImageCache(Context context){
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageCache getInstance(Context context){
        if(instance == null)
            instance = new ImageCache(context);
        return instance;
    }

    /**
     * The picture at url, or null when it cannot be read. Blocks while it is fetched; on the main
     * thread, where Android forbids network access, the fetch runs on a helper thread meanwhile.
     * The second, fourth and fifth arguments are not used (callers pass null, null and true).
     */
    public Bitmap get(String url, Object unusedA, RequestWrapper request, Object unusedB, boolean decode){
        Bitmap bitmap = memory.get(url);
        if(bitmap != null)
            return bitmap;
        byte[] data;
        // An IOException, an interrupt while waiting, or an exception thrown inside the task
        // (wrapped by FutureTask) all end in the catch, and get returns null.
        try {
            if(Looper.myLooper() == Looper.getMainLooper()){
                FutureTask<byte[]> task = new FutureTask<>(() -> read(url));
                new Thread(task, "ImageCache").start();
                data = task.get();
            } else {
                data = read(url);
            }
        } catch (Exception e) {
            return null;
        }
        // read returns null for an http answer that is not successful.
        if(data == null)
            return null;
        // decodeByteArray gives null for bytes it cannot decode, and that null is returned
        // uncached.
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Local pictures are never cached, so a rewritten file shows its new contents on the next
        // get.
        if(bitmap != null && isRemote(url))
            memory.put(url, bitmap);
        return bitmap;
    }

    private static boolean isRemote(String url){
        String scheme = Uri.parse(url).getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    private byte[] read(String url) throws IOException {
        Uri uri = Uri.parse(url);
        if("content".equals(uri.getScheme()))
            return readAll(context.getContentResolver().openInputStream(uri));
        if("file".equals(uri.getScheme()))
            return readAll(new FileInputStream(uri.getPath()));
        // Anything that is neither content:, file:, http nor https is opened as a file path,
        // including strings with no scheme.
        if(!isRemote(url))
            return readAll(new FileInputStream(url));
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if(!response.isSuccessful())
                return null;
            return response.body().bytes();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The try-with-resources closes the stream even when reading throws.
        try (InputStream closed = in) {
            return Okio.buffer(Okio.source(closed)).readByteArray();
        }
    }
}
