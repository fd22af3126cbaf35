/*
 * Grabs one still frame from a stream camera by playing it briefly. The constructor posts iniciar
 * to the main looper, which builds a MediaPlayer on the TextureView; the player's events and a
 * timeout then race toward terminar, which releases the player and calls back. Every path into
 * terminar either is posted to the main handler or already runs on it, so all state is touched on
 * the main thread.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import br.com.tallevel.somaseg.hikvision.Camera;
import br.com.tallevel.somaseg.hikvision.CameraRtsp;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * A frame of a stream camera, as its thumbnail: created (on any thread), it plays the camera's
 * link through the shared libVLC into the TextureView, takes the picture shown one second after
 * the video appears, stops, and hands it to the callback on the main thread. The bitmap is null
 * when libVLC cannot play here, the stream fails or shows nothing within 15 seconds.
 */
public class LoadThumbFromRTSP implements MediaPlayer.EventListener {

    public interface Callback {
        void onLoad(Bitmap bitmap, int position);
    }

    /**
     * The picture is read 1000 ms after video output appears; the 15000 ms deadline is counted
     * from play().
     */
    private static final long ESPERA_QUADRO_MS = 1000;
    private static final long LIMITE_MS = 15000;

    private final Context mContext;
    private final TextureView mTexture;
    private final Camera mCamera;
    private final int mPosition;
    private final Callback mCallback;
    private final Handler principal = new Handler(Looper.getMainLooper());
    private MediaPlayer mMediaPlayer;
    /**
     * Set by the first terminar; later calls return at once, so the callback fires exactly once.
     */
    private boolean terminado;

    public LoadThumbFromRTSP(Context context, TextureView texture, Camera camera, int position, Callback callback) {
        mContext = context;
        mTexture = texture;
        mCamera = camera;
        mPosition = position;
        mCallback = callback;
        // Posting, rather than calling iniciar here, lets the constructor run on any thread while
        // libVLC and the view are used on the main thread.
        principal.post(this::iniciar);
    }

    private void iniciar() {
        try {
            LibVLC libVLC = VLCInstance.get(mContext);
            mMediaPlayer = new MediaPlayer(libVLC);
            IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mTexture);
            vout.attachViews();
            mMediaPlayer.setEventListener(this);

            // Any Camera other than a CameraRtsp throws ClassCastException here, which is caught
            // below as a RuntimeException and gives a null bitmap.
            Media media = new Media(libVLC, Uri.parse(((CameraRtsp) mCamera).getUrl()));
            media.setHWDecoderEnabled(true, false);
            // This 1500 ms of network caching applies to this media on top of the shared
            // instance's options.
            media.addOption(":network-caching=1500");
            mMediaPlayer.setMedia(media);
            media.release();
            mMediaPlayer.play();
            // If nothing arrives in time, the result is null; removeCallbacksAndMessages in
            // terminar cancels this timeout when a frame or an error comes first.
            principal.postDelayed(() -> terminar(null), LIMITE_MS);
        } catch (RuntimeException e) {
            System.out.println("[LoadThumbFromRTSP] " + mCamera.getNome() + ": " + e.getMessage());
            terminar(null);
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // Events are only posted to the main handler, never handled inline. A repeated Vout posts
        // another grab, which the terminado flag turns away.
        if (event.type == MediaPlayer.Event.Vout) {
            principal.postDelayed(() -> terminar(mTexture.getBitmap()), ESPERA_QUADRO_MS);
        } else if (event.type == MediaPlayer.Event.EncounteredError) {
            principal.post(() -> terminar(null));
        }
    }

    private void terminar(Bitmap bitmap) {
        if (terminado) {
            return;
        }
        terminado = true;
        // Clears every pending post on this instance's handler, both the timeout and any delayed
        // grab, so nothing runs after the result is delivered.
        principal.removeCallbacksAndMessages(null);
        if (mMediaPlayer != null) {
            // The listener is removed before stop, so events raised while stopping post no more
            // work.
            mMediaPlayer.setEventListener(null);
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The position given in the constructor comes back with the bitmap, so the caller can
        // match the result to its row even when results arrive out of order.
        mCallback.onLoad(bitmap, mPosition);
    }
}
