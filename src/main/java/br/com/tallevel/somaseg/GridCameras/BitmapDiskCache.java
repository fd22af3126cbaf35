/*
 * Persists camera thumbnails across runs. A caller stores a bitmap with add(), keeps the random
 * key it receives, and later passes that key to get(); both do their disk work on AsyncTask's
 * shared pool and post the result to the main thread. The single DiskLruCache is opened in the
 * constructor and is closed by close().
 */
package br.com.tallevel.somaseg.GridCameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Camera thumbnails kept on disk (Glide's DiskLruCache, least recently used dropped past the
 * size). add() stores a bitmap under a new key and get() reads one back; both work off the main
 * thread and call back on it (get with null when the key is gone).
 */
public class BitmapDiskCache {

    public interface AddCallback {
        void onAdded(String key);
    }

    public interface GetCallback {
        void onBitmap(Bitmap bitmap);
    }

    /**
     * 10 × 1024 × 1024 = 10485760 bytes; past this total the cache evicts its least recently used
     * entries.
     */
    private static final long TAMANHO = 10 * 1024 * 1024;

    private final DiskLruCache cache;
    private final Handler principal = new Handler(Looper.getMainLooper());

    /** The cache in the app's cache folder ("thumbs_cameras"). */
    public BitmapDiskCache(Context context) throws IOException {
        // App version 1 and one value per entry, so each key maps to a single file at index 0.
        cache = DiskLruCache.open(new File(context.getCacheDir(), "thumbs_cameras"), 1, 1, TAMANHO);
    }

    public void add(final Bitmap bitmap, final AddCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // A random UUID without its dashes is 32 hex characters, so each add gets a new key
            // and never overwrites an entry.
            String key = UUID.randomUUID().toString().replace("-", "");
            try {
                DiskLruCache.Editor editor = cache.edit(key);
                try (OutputStream out = new FileOutputStream(editor.getFile(0))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                // Committed only after the stream is closed, so the entry holds the complete JPEG.
                // On any failure the callback is never called and the caller gets no key.
                editor.commit();
                principal.post(() -> callback.onAdded(key));
            } catch (IOException | RuntimeException e) {
                System.out.println("[BitmapDiskCache] Falha ao gravar miniatura: " + e);
            }
        });
    }

    public void get(final String key, final GetCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                DiskLruCache.Value valor = cache.get(key);
                if (valor != null) {
                    // decodeFile returns null for unreadable data, and that null reaches the
                    // callback just as a missing key does.
                    bitmap = BitmapFactory.decodeFile(valor.getFile(0).getPath());
                }
            } catch (IOException | RuntimeException e) {
                System.out.println("[BitmapDiskCache] Falha ao ler miniatura: " + e);
            }
            final Bitmap lido = bitmap;
            // The callback runs exactly once, whether the key was found, missing or failed to
            // read.
            principal.post(() -> callback.onBitmap(lido));
        });
    }

    public void close() throws IOException {
        cache.close();
    }
}
