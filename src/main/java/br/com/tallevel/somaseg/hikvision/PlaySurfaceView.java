/*
 * Plays one stream per grid cell with a MediaPlayer built on the shared LibVLC from VLCInstance.
 * startPreviewVLC first tears down any earlier player. It then wires this view in as libVLC's
 * video output, sets the window size and aspect, and plays. stopPreviewVLC undoes those steps and,
 * on destroy, also stops VLCInstance. A setup failure or an EncounteredError event both show the
 * error image as the background.
 */
package br.com.tallevel.somaseg.hikvision;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceView;

import br.com.tallevel.somaseg.GridCameras.VLCInstance;
import br.com.tallevel.somaseg.R;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * A cell of CameraLayoutActivity playing a stream (RTSP) through the shared libVLC. setParam
 * sizes it as one cell of the area and getTopMargin/getLeftMargin place it; where libVLC cannot
 * play (or the stream fails) the cell shows the error image.
 */
public class PlaySurfaceView extends SurfaceView implements IVLCVout.Callback, MediaPlayer.EventListener {

    private static final String TAG = "PlaySurfaceView";

    /** Set by the screen before setAspect and setParam: the screen is in landscape. */
    public boolean paisagem = false;

    private final int index;
    private final String tipo;
    private final Celula celula = new Celula();
    private String aspecto = "16:9";
    private MediaPlayer mMediaPlayer;

    public PlaySurfaceView(Context context, int index, String tipo) {
        super(context);
        this.index = index;
        this.tipo = tipo;
    }

    /**
     * In landscape the picture fills the cell with its own aspect; in portrait the cells are
     * square, so the cameras' 16:9 picture is kept (letterboxed).
     */
    public void setAspect() {
        // A null aspect ratio lets libVLC use the video's own aspect. A player that already exists
        // gets the change at once; a later one gets it in startPreviewVLC.
        aspecto = paisagem ? null : "16:9";
        if (mMediaPlayer != null) {
            mMediaPlayer.setAspectRatio(aspecto);
        }
    }

    public void setParam(int width, int height, int numOfCams) {
        celula.setParam(width, height, numOfCams);
        requestLayout();
    }

    public int getTopMargin(int index) {
        return celula.topo(index);
    }

    public int getLeftMargin(int index) {
        return celula.esquerda(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (celula.largura > 0) {
            setMeasuredDimension(celula.largura, celula.altura);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps libVLC's output window matched to the view after each layout. Zero sizes, from a
        // view not yet laid out, are ignored.
        if (mMediaPlayer != null && w > 0 && h > 0) {
            mMediaPlayer.getVLCVout().setWindowSize(w, h);
        }
    }

    public void startPreviewVLC(String rtspUrl) {
        // Releasing the old player first means each view owns at most one MediaPlayer. Passing
        // false keeps the shared LibVLC alive for the other cells.
        stopPreviewVLC(false);
        // Clears an error image left by an earlier failure before trying again.
        setBackground(null);
        try {
            LibVLC libVLC = VLCInstance.get(getContext());
            mMediaPlayer = new MediaPlayer(libVLC);
            mMediaPlayer.setAspectRatio(aspecto);
            IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(this);
            // Before the first setParam the cell size is 0, so the window size is left for
            // onSizeChanged to set.
            if (celula.largura > 0) {
                vout.setWindowSize(celula.largura, celula.altura);
            }
            vout.addCallback(this);
            vout.attachViews();
            mMediaPlayer.setEventListener(this);

            Media media = new Media(libVLC, Uri.parse(rtspUrl));
            media.setHWDecoderEnabled(true, false);
            // The option value is in milliseconds: 1500 ms of network data is buffered before
            // playback.
            media.addOption(":network-caching=1500");
            mMediaPlayer.setMedia(media);
            // The player has taken the media in setMedia, so this local reference is released at
            // once.
            media.release();
            mMediaPlayer.play();
        } catch (RuntimeException e) {
            Log.e(TAG, "Câmera " + index + " (" + tipo + "): " + e.getMessage());
            setBackgroundResource(R.drawable.error);
        }
    }

    /** Stops the stream; with isDestroy the shared libVLC is released too (the screen closes). */
    public void stopPreviewVLC(boolean isDestroy) {
        if (mMediaPlayer != null) {
            // The listener is removed before stop, so no further events reach onEvent on this
            // view.
            mMediaPlayer.setEventListener(null);
            mMediaPlayer.stop();
            IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (isDestroy) {
            // startPreviewVLC always passes false here, so a restart never stops the shared
            // instance.
            VLCInstance.stop();
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        if (event.type == MediaPlayer.Event.EncounteredError) {
            setBackgroundResource(R.drawable.error);
        }
    }
}
