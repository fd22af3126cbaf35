/*
 * Plays one camera's stream in place of the layout's first player area. onCreate swaps the
 * placeholder view for a PlaySurfaceView, onStart starts it with the urlCamera extra, onStop stops
 * it, and onDestroy releases the shared LibVLC, so the stream runs only while the screen is
 * visible and restarts on each return to it.
 */
package br.com.tallevel.somaseg;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import br.com.tallevel.somaseg.GridCameras.VLCInstance;
import br.com.tallevel.somaseg.hikvision.PlaySurfaceView;

/**
 * One camera of CameraActivity's list, played full width through the shared libVLC: extras
 * urlCamera (the camera's link) and nomeCamera (the title). It uses the multi-view layout
 * (DrawerActivity leaves its arm-state and drawer toggle out for it) without the layout buttons,
 * its one PlaySurfaceView in the place of the video area. Where libVLC cannot play (or the stream
 * fails) the error image is shown.
 */
public class CameraVideoActivity extends DrawerActivity {

    private PlaySurfaceView player;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_camera_video_l1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("nomeCamera"));
        findViewById(R.id.btn_panel_l1).setVisibility(View.GONE);
        View area = findViewById(R.id.Sur_Player1);
        // The PlaySurfaceView is inserted at the placeholder's index with its layout params before
        // the placeholder is removed, so it takes the same slot and size in the parent.
        ViewGroup tela = (ViewGroup) area.getParent();
        player = new PlaySurfaceView(this, 0, "rtsp");
        tela.addView(player, tela.indexOfChild(area), area.getLayoutParams());
        tela.removeView(area);
        // The player takes over the placeholder's id, so later lookups of R.id.Sur_Player1 find
        // the player.
        player.setId(R.id.Sur_Player1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        player.startPreviewVLC(getIntent().getStringExtra("urlCamera"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.stopPreviewVLC(false);
    }

    @Override
    public void onDestroy() {
        // Released before the superclass teardown; the next VLCInstance.get() builds a new
        // instance.
        VLCInstance.stop();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
