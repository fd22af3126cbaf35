package br.com.tallevel.somaseg;

import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;

import br.com.tallevel.somaseg.GridCameras.VLCInstance;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * One camera of CameraActivity's list, played full width through the shared libVLC: extras
 * urlCamera (the camera's link) and nomeCamera (the title). It uses the multi-view layout
 * (DrawerActivity leaves its arm-state and drawer toggle out for it) without the layout buttons.
 * Where libVLC cannot play (or the stream fails) the error image is shown.
 */
public class CameraVideoActivity extends DrawerActivity implements MediaPlayer.EventListener {

    private SurfaceView surface;
    private MediaPlayer mMediaPlayer;
    private String urlCamera;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_camera_video_l1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urlCamera = getIntent().getStringExtra("urlCamera");
        setTitle(getIntent().getStringExtra("nomeCamera"));
        findViewById(R.id.btn_panel_l1).setVisibility(View.GONE);
        surface = findViewById(R.id.Sur_Player1);
        // libVLC's window follows the surface's size once it is laid out.
        surface.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mMediaPlayer != null && right > left && bottom > top) {
                mMediaPlayer.getVLCVout().setWindowSize(right - left, bottom - top);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        play();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPlay();
    }

    @Override
    public void onDestroy() {
        VLCInstance.stop();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void play() {
        surface.setBackground(null);
        try {
            LibVLC libVLC = VLCInstance.get(this);
            mMediaPlayer = new MediaPlayer(libVLC);
            mMediaPlayer.setAspectRatio("16:9");
            IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(surface);
            if (surface.getWidth() > 0) {
                vout.setWindowSize(surface.getWidth(), surface.getHeight());
            }
            vout.attachViews();
            mMediaPlayer.setEventListener(this);

            Media media = new Media(libVLC, Uri.parse(urlCamera));
            media.setHWDecoderEnabled(true, false);
            media.addOption(":network-caching=1500");
            mMediaPlayer.setMedia(media);
            media.release();
            mMediaPlayer.play();
        } catch (RuntimeException e) {
            System.out.println("[CameraVideoActivity] " + e.getMessage());
            surface.setBackgroundResource(R.drawable.error);
        }
    }

    private void stopPlay() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setEventListener(null);
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        if (event.type == MediaPlayer.Event.EncounteredError) {
            surface.setBackgroundResource(R.drawable.error);
        }
    }
}
