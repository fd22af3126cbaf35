/*
 * Shows one large live camera view above a paged grid of up to four smaller previews, building the
 * camera list from a JSON array passed in the launching intent. The first camera becomes the main
 * view and is taken out of listaCameras; the remaining cameras are shown four per page. Taps on a
 * preview card, or on the next and previous buttons, swap the main camera with a list entry, so
 * the former main camera takes that list slot. Rotation drives a full-screen mode that hides the
 * grid and pauses the previews. onStop stops every player and onResume restarts them.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.tallevel.somaseg.DrawerActivity;
import br.com.tallevel.somaseg.MainActivity;
import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.hikvision.Camera;
import br.com.tallevel.somaseg.hikvision.CameraDguard;
import br.com.tallevel.somaseg.hikvision.CameraHikvision;
import br.com.tallevel.somaseg.hikvision.CameraIntelbras;
import br.com.tallevel.somaseg.hikvision.CameraRtsp;
import br.com.tallevel.somaseg.utils.Utilitarios;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridCamerasActivity extends DrawerActivity {

    private final String ASPECT = "16x9";
    private DrawerLayout drawerLayout;
    private ProgressBar progressBar;
    private FrameLayout framePrincipal;
    private SurfaceView framePrincipalCamera;
    private LinearLayout framePrincipalLinearLayout;
    private Button framePrincipalbtnPlayPause;
    private Button framePrincipalbtnAvancar;
    private Button framePrincipalbtnVoltar;
    private Button framePrincipalbtnFullScreen;
    private ProgressBar framePrincipalProgressBar;
    private LinearLayout gridCameras;
    private ProgressBar gridCamerasProgressBar;
    private Button btnProximoGridCameras;
    private Button btnAnteriorGridCameras;
    /**
     * These lists run in parallel and are indexed by grid slot 0 to 3: entry i of each list
     * belongs to the same card, label, surface, spinner and player.
     */
    private ArrayList<CardView> cardViewCameras = new ArrayList<>();
    private ArrayList<ImageView> imageViewCameras = new ArrayList<>();
    private ArrayList<ProgressBar> progressBarCameras = new ArrayList<>();
    private ArrayList<SurfaceView> surfaceViewCameras = new ArrayList<>();
    private ArrayList<TextView> textViewCameras = new ArrayList<>();
    private ArrayList<PlayerController> playerControllers = new ArrayList<>();
    /**
     * Main view size in pixels, set by calculaWidthHeight: the full display width, and that width
     * divided by 16:9.
     */
    private int width;
    private int height;
    /**
     * Intent flag: 0 means back and up just close this screen; any other value means back restarts
     * MainActivity in a fresh task.
     */
    private int toMain;
    private PlayerController playerControllerPrincipal;
    /**
     * The camera in the main view. It is never also stored in listaCameras, because each swap puts
     * the old main camera into the slot the new one came from.
     */
    private Camera cameraPrincipal;
    /**
     * Index in listaCameras that the main camera was last swapped with. -1 right after start, so
     * the first "next" goes to index 0.
     */
    private int posicaoCameraPrincipalAtual = -1;
    /**
     * Number of four-camera grid pages, computed without the main camera. The direction buttons
     * are shown only when this is above 1.
     */
    private int totalLayouts = 0;
    /**
     * Zero-based grid page on screen; camera index = page * 4 + slot.
     */
    private int layoutAtualMiniCameras = 0;
    /**
     * Tracks whether the main view counts as playing, and so decides what the play/pause button
     * does next. It starts false, so the first tap calls pausarCameraPrincipal(false).
     */
    private boolean executando = false;
    /**
     * True when the display is rotated 90 or 270 degrees. Set only by calculaWidthHeight.
     */
    private boolean paisagem = false;
    /**
     * When non-empty, onResume uses this value to look up the theme colour before falling back to
     * the stored "corApp" preference.
     */
    private String idTokenEmpresaContaFonePush = "";
    private ArrayList<Camera> listaCameras = new ArrayList<>();
    /**
     * Set in onStop so that onResume restarts the players only after they were stopped, and not on
     * the first resume after onCreate.
     */
    private boolean appMinimazado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the drawer setup below, which hides the drawer icon when this is 0.
        toMain = getIntent().getIntExtra("toMain", 0);
        if (getIntent().hasExtra("idTokenEmpresaContaFonePush"))
            idTokenEmpresaContaFonePush = getIntent().getStringExtra("idTokenEmpresaContaFonePush");
        drawerLayout = findViewById(R.id.drawer_layout);
        progressBar = findViewById(R.id.activity_cameras_http_progress);
        framePrincipal = findViewById(R.id.activity_cameras_http_frame);
        framePrincipalCamera = findViewById(R.id.activity_cameras_http_surface);
        framePrincipalLinearLayout = findViewById(R.id.activity_cameras_http_linear_layout);
        framePrincipalbtnPlayPause = findViewById(R.id.activity_cameras_http_btn_play);
        framePrincipalbtnAvancar = findViewById(R.id.activity_cameras_http_btn_avancar);
        framePrincipalbtnVoltar = findViewById(R.id.activity_cameras_http_btn_voltar);
        framePrincipalbtnFullScreen = findViewById(R.id.activity_cameras_http_btn_full_screen);
        framePrincipalProgressBar = findViewById(R.id.activity_cameras_http_progress_frame);

        gridCameras = findViewById(R.id.activity_cameras_linear_layout_gridCameras);
        gridCamerasProgressBar = findViewById(R.id.activity_cameras_progress_bar_gridCameras);
        btnProximoGridCameras = findViewById(R.id.activity_cameras_btn_proximo_gridCameras);
        btnAnteriorGridCameras = findViewById(R.id.activity_cameras_btn_anterior_gridCameras);

        cardViewCameras.clear();
        imageViewCameras.clear();
        progressBarCameras.clear();
        surfaceViewCameras.clear();
        textViewCameras.clear();
        playerControllers.clear();

        // Binds the four slots by building resource names with the slot number appended, e.g.
        // "activity_cameras_label_2" for slot 2, so the layout must define each id with suffixes 0
        // to 3.
        for (int c = 0; c < 4; c++) {
            cardViewCameras.add(c, findViewById(this.getResources().getIdentifier("activity_cameras_card_view_camera_".concat(String.valueOf(c)), "id", this.getPackageName())));

            final ProgressBar pgBar = findViewById(this.getResources().getIdentifier("activity_cameras_progress_bar_".concat(String.valueOf(c)), "id", this.getPackageName()));
            progressBarCameras.add(c, pgBar);

            final SurfaceView surfaceView = findViewById(this.getResources().getIdentifier("activity_cameras_texture_".concat(String.valueOf(c)), "id", this.getPackageName()));
            surfaceViewCameras.add(c, surfaceView);

            textViewCameras.add(c, findViewById(this.getResources().getIdentifier("activity_cameras_label_".concat(String.valueOf(c)), "id", this.getPackageName())));

            // This loop has to run before calculaWidthHeight below, because setFullScreen pauses
            // or resumes all four slot controllers.
            playerControllers.add(c, new PlayerController(getApplicationContext(), surfaceView, pgBar));
        }

        // Launched without the toMain flag, the drawer icon becomes a back arrow, matching
        // onSupportNavigateUp, which then behaves like back.
        if (toMain == 0) {
            if (this.getSupportActionBar() != null) {
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
            }
        }

        // The spinner hides the frame and grid until iniciaCameras calls showProgress(false).
        // width and height must be set before the main controller starts a preview with them.
        showProgress(true);
        calculaWidthHeight();
        configuraClickListener();
        showControls();

        // Created before preencheArrayCameras, because iniciaCameras starts the main preview on
        // this controller.
        playerControllerPrincipal = new PlayerController(getApplicationContext(), framePrincipalCamera, framePrincipalProgressBar);
        preencheArrayCameras();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_grid_cameras;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the size and orientation flag after a configuration change arrives here,
        // which also reapplies or leaves the full-screen layout.
        calculaWidthHeight();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Colour precedence: the colour looked up for the push token, else the saved "corApp"
        // preference, else the theme is left unchanged.
        String corApp = "";
        if (!this.idTokenEmpresaContaFonePush.equals("")) {
            corApp = Utilitarios.getColorContaEmpresa(getApplicationContext(), this.idTokenEmpresaContaFonePush);
        } else if (!appPreferences.getString("corApp", "").equals("")) {
            corApp = appPreferences.getString("corApp", "");
        }
        if (!corApp.equals("")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(corApp)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setStatusBarColor(Color.parseColor(corApp));
            drawerLayout.setBackgroundColor(Color.parseColor(corApp));
        }
        // Restarts every player that onStop stopped, both the four grid slots and the main view.
        if (appMinimazado) {
            appMinimazado = false;
            for (PlayerController playerController : playerControllers)
                playerController.play();
            playerControllerPrincipal.play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        appMinimazado = true;
        // Stops all players whenever the screen leaves view, so streams do not keep running in the
        // background; onResume undoes this through appMinimazado.
        for (PlayerController playerController : playerControllers)
            playerController.stop();
        playerControllerPrincipal.stop();
    }

    @Override
    public void onDestroy() {
        // Cleanup here matters for callbacks still queued by Handler: preencheMiniCamerasWithDelay
        // checks isDestroyed before touching the emptied lists.
        VLCInstance.stop();
        listaCameras.clear();
        cardViewCameras.clear();
        imageViewCameras.clear();
        progressBarCameras.clear();
        surfaceViewCameras.clear();
        textViewCameras.clear();
        playerControllers.clear();
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returns true in both branches, so the up action always counts as handled.
        if (toMain == 0) {
            onBackPressed();
        } else {
            super.onSupportNavigateUp();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // In landscape, back leaves full screen instead of closing. It forces portrait, and a
        // Timer thread restores sensor-driven rotation after 5000 ms and then cancels itself.
        if (paisagem) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    timer.cancel();
                }
            }, 5000);
        } else {
            if (toMain == 0) {
                finish();
            } else {
                // Clearing the task means MainActivity becomes the only screen left, instead of
                // returning to whatever launched this one.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

    public void configuraClickListener() {
        // Tapping the main frame only shows the controls again for another fade cycle.
        framePrincipal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showControls();
            }
        });

        framePrincipalbtnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (executando) {
                    pausarCameraPrincipal(true);
                } else {
                    pausarCameraPrincipal(false);
                }

                showControls();
            }
        });

        // Next and previous swap the main camera with a list entry and wrap at both ends; see
        // alterarPosicaoCameraPrincipal.
        framePrincipalbtnAvancar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alterarPosicaoCameraPrincipal(true);
                showControls();
            }
        });

        framePrincipalbtnVoltar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alterarPosicaoCameraPrincipal(false);
                showControls();
            }
        });

        // The button only requests the opposite orientation; the layout change itself follows from
        // calculaWidthHeight once the rotation is seen. After 5000 ms the Timer thread hands
        // orientation back to the sensor, so the user can rotate freely again.
        framePrincipalbtnFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (paisagem) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        timer.cancel();
                    }
                }, 5000);
                showControls();
            }
        });

        // The buttons are hidden first so rapid taps cannot queue several page changes before the
        // delayed refill runs.
        btnProximoGridCameras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HideDirectionButtons();
                alterarCamerasDoGridDeCameras(true);
            }
        });

        btnAnteriorGridCameras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HideDirectionButtons();
                alterarCamerasDoGridDeCameras(false);
            }
        });

        // Each card's tag holds the listaCameras index of the camera it shows, set by
        // iniciaCameras or preencheMiniCamerasWithDelay. The cast assumes a tag was set before the
        // card became visible and tappable.
        for (final CardView cardView : cardViewCameras) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trocaCameraMiniComPrincipal((int) view.getTag());
                }
            });
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the buttons' layout space, so the grid does not shift. They
     * come back after 4000 ms, which blocks further page changes until then.
     */
    public void HideDirectionButtons() {
        btnProximoGridCameras.setVisibility(View.INVISIBLE);
        btnAnteriorGridCameras.setVisibility(View.INVISIBLE);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                btnAnteriorGridCameras.setVisibility(View.VISIBLE);
                btnProximoGridCameras.setVisibility(View.VISIBLE);
            }
        }, 4000);

    }

    public void calculaWidthHeight() { // Get Width and check orientation
        // Rotation is read from the display rather than from the Configuration, so 0 and 180 count
        // as portrait and 90 and 270 as landscape.
        final Display display = getWindowManager().getDefaultDisplay();
        final int orientation = display.getRotation();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        double width = metrics.widthPixels;
        // The divisor is 16/9. For example, a 1080 px wide display gives 607.5, floored to a 607
        // px tall main view.
        double height = metrics.widthPixels / 1.7777777777777777777777777777778;
        this.width = (int) Math.floor(width);
        this.height = (int) Math.floor(height);

        if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) { // Check if is portrait mode
            paisagem = false;
        } else {
            paisagem = true;
        }

        // Every recompute re-runs setFullScreen, so the layout always follows the latest
        // orientation flag.
        setFullScreen();
    }

    /**
     * Loading hides the frame and grid behind the spinner. The direction buttons are hidden on
     * every call and re-shown only when loading has ended and totalLayouts > 1; it is still 0 when
     * onCreate calls this.
     */
    private void showProgress(boolean isShow) {
        framePrincipal.setVisibility(isShow ? View.GONE : View.VISIBLE);
        gridCameras.setVisibility(isShow ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
        btnProximoGridCameras.setVisibility(View.GONE);
        btnAnteriorGridCameras.setVisibility(View.GONE);
        if (totalLayouts > 1 && !isShow) {
            btnProximoGridCameras.setVisibility(View.VISIBLE);
            btnAnteriorGridCameras.setVisibility(View.VISIBLE);
        }
    }

    private void showControls() {
        // Cancelling first lets each tap restart the fade from full opacity instead of letting an
        // older animation hide the controls early.
        this.framePrincipalLinearLayout.animate().cancel();
        this.framePrincipalLinearLayout.setAlpha(1.0f);
        this.framePrincipalLinearLayout.setVisibility(View.VISIBLE);
        // The controls fade out over 3000 ms and are then set to GONE, so they stop taking touches
        // until the next showControls.
        this.framePrincipalLinearLayout.animate().alpha(0.0f).setDuration(3000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                framePrincipalLinearLayout.setVisibility(View.GONE);
            }
        });
    }

    public void preencheArrayCameras() {
        // The loop trusts this count rather than the array length. If the count is larger than the
        // array, getJSONObject throws JSONException, which ends in the failure toast and finish().
        int sizeCameras = getIntent().getIntExtra("sizeCameras", 0);
        if (sizeCameras > 0) {
            try {
                JSONArray cameras = new JSONArray(getIntent().getStringExtra("cameras"));
                if (cameras.length() > 0) {
                    listaCameras = new ArrayList<>();
                    for (int i = 0; i < sizeCameras; i++) {

                        JSONObject infoCamera = cameras.getJSONObject(i);
                        String tipo = infoCamera.getString("tipo");

                        // Non-digits are stripped from the port, e.g. "80a" gives 80. A port with
                        // no digits stays 0.
                        String portaCamera = infoCamera.getString("port").replaceAll("[^0-9]", "");
                        int porta = 0;
                        if (portaCamera.length() > 0)
                            porta = Integer.valueOf(portaCamera);

                        // "tipo" picks the camera class. dguard also needs "server" and
                        // "receiver". Any unknown type is treated as a plain RTSP camera built
                        // only from "nome" and "link". A missing key throws JSONException.
                        if (tipo.equals("hikvision")) {
                            listaCameras.add(i, new CameraHikvision(infoCamera.getString("nome"), infoCamera.getString("ip"), porta, infoCamera.getString("username"), infoCamera.getString("password"), infoCamera.getString("channel")));
                        } else if (tipo.equals("dguard")) {
                            listaCameras.add(i, new CameraDguard(infoCamera.getString("nome"), infoCamera.getString("ip"), porta, infoCamera.getString("username"), infoCamera.getString("password"), infoCamera.getString("channel"), infoCamera.getString("server"), infoCamera.getString("receiver")));
                        } else if (tipo.equals("intelbras")) {
                            listaCameras.add(i, new CameraIntelbras(infoCamera.getString("nome"), infoCamera.getString("ip"), porta, infoCamera.getString("username"), infoCamera.getString("password"), infoCamera.getString("channel")));
                        } else {
                            listaCameras.add(i, new CameraRtsp(infoCamera.getString("nome"), infoCamera.getString("link")));
                        }
                    }

                    // One camera becomes the main view, so pages are counted over size - 1. For
                    // example, 9 cameras give ceil(8 / 4) = 2 pages and 10 give ceil(9 / 4) = 3.
                    totalLayouts = (int) Math.ceil((listaCameras.size() - 1) / 4d);

                    // totalLayouts must be set before this call, because showProgress(false)
                    // inside iniciaCameras uses it to decide whether the page buttons appear.
                    iniciaCameras();
                } else {
                    ShowToastMessage("Não existem câmeras cadastradas para esta conta");
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ShowToastMessage("Falha ao obter câmeras");
                finish();
            }
        } else {
            ShowToastMessage("Não existem câmeras cadastradas para esta conta");
            finish();
        }
    }

    /**
     * Removing index 0 means listaCameras now holds only grid cameras, and all later index math
     * (tags, pages, swaps) is relative to this shortened list.
     */
    public void iniciaCameras() {
        showProgress(false);
        cameraPrincipal = listaCameras.get(0);
        listaCameras.remove(0);
        posicaoCameraPrincipalAtual = -1;
        playerControllerPrincipal.startPreview(cameraPrincipal, width, height);
        // With a single camera there is nothing to swap with, so next and previous are hidden.
        if (listaCameras.size() == 0) {
            framePrincipalbtnVoltar.setVisibility(View.GONE);
            framePrincipalbtnAvancar.setVisibility(View.GONE);
        }
        // The first page shows list indices 0 to 3. Each card's tag equals its slot here, and
        // slots past the end of the list are hidden.
        for (int i = 0; i <= 3; i++) {
            if (listaCameras.size() > i) {
                progressBarCameras.get(i).setVisibility(View.VISIBLE);
                cardViewCameras.get(i).setVisibility(View.VISIBLE);
                cardViewCameras.get(i).setTag(i);
                textViewCameras.get(i).setText(listaCameras.get(i).getNome());
                playerControllers.get(i).startPreview(listaCameras.get(i), width, height);
                playerControllers.get(i).setPause(false);
            } else {
                progressBarCameras.get(i).setVisibility(View.GONE);
                cardViewCameras.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The icon shows the action the next tap will take: play while paused, pause while playing.
     */
    public void pausarCameraPrincipal(boolean isPause) {
        if (isPause) {
            executando = false;
            playerControllerPrincipal.setPause(true);
            framePrincipalbtnPlayPause.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_play_arrow_24px));
        } else {
            executando = true;
            playerControllerPrincipal.setPause(false);
            framePrincipalbtnPlayPause.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_pause_24px));
        }
    }

    public void setFullScreen() {
        // Landscape: on APIs above HONEYCOMB but below KITKAT, the status and navigation bars are
        // hidden. From KITKAT on, immersive sticky mode is used and the action bar is hidden too.
        // All four previews are paused, the grid is hidden, and the main frame fills the parent.
        if (paisagem) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                this.getSupportActionBar().hide();
            }

            for (int i = 0; i <= 3; i++) {
                playerControllers.get(i).setPause(true);
            }

            gridCameras.setVisibility(View.GONE);

            framePrincipalbtnFullScreen.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_fullscreen_exit_24px));
            framePrincipal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            framePrincipal.invalidate();
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                this.getSupportActionBar().show();
            }

            for (int i = 0; i <= 3; i++) {
                playerControllers.get(i).setPause(false);
            }

            gridCameras.setVisibility(View.VISIBLE);

            framePrincipalbtnFullScreen.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_fullscreen_24px));
            framePrincipal.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            framePrincipal.invalidate();
        }
    }

    public void alterarCamerasDoGridDeCameras(boolean avancar) {
        gridCameras.setVisibility(View.GONE);
        gridCamerasProgressBar.setVisibility(View.VISIBLE);
        // Pages wrap in both directions. With totalLayouts = 3, advancing from page 2 goes to 0,
        // and going back from page 0 goes to 2.
        if (avancar) {
            if (layoutAtualMiniCameras + 1 == totalLayouts) {
                layoutAtualMiniCameras = 0;
            } else {
                layoutAtualMiniCameras++;
            }
            preencheMiniCamerasWithDelay();
        } else {
            if (layoutAtualMiniCameras == 0) {
                layoutAtualMiniCameras = (totalLayouts - 1);
            } else {
                layoutAtualMiniCameras--;
            }
            preencheMiniCamerasWithDelay();
        }

        // The grid stays hidden behind its spinner for 1000 ms, which covers the 500 ms delayed
        // refill, so the slots are swapped out of sight.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                gridCameras.setVisibility(View.VISIBLE);
                gridCamerasProgressBar.setVisibility(View.GONE);
            }
        }, 1000);
    }

    public void preencheMiniCamerasWithDelay() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The screen may have closed within the delay: onDestroy has emptied the lists.
                if (isDestroyed())
                    return;
                // contador is the first list index of the page, e.g. 8 on page 2, and advances
                // only when a slot receives a camera.
                int contador = layoutAtualMiniCameras * 4;
                for (int i = 0; i <= 3; i++) {
                    progressBarCameras.get(i).setVisibility(View.VISIBLE);
                    cardViewCameras.get(i).setVisibility(View.VISIBLE);
                    // The tag is set before the bounds check, so a hidden card past the end still
                    // gets an index; it is GONE, so it cannot be tapped.
                    cardViewCameras.get(i).setTag(contador);
                    if (listaCameras.size() > contador) {
                        textViewCameras.get(i).setText(listaCameras.get(contador).getNome());
                        // Each slot's old stream is stopped before the new preview starts, and
                        // slots with no camera are stopped and hidden.
                        playerControllers.get(i).stop();
                        playerControllers.get(i).startPreview(listaCameras.get(contador), width, height);
                        playerControllers.get(i).setPause(false);
                        contador++;
                    } else {
                        playerControllers.get(i).stop();
                        cardViewCameras.get(i).setVisibility(View.GONE);
                    }
                }
            }
        }, 500);
    }

    /**
     * posicao is a card tag, i.e. a listaCameras index. After the swap, that index holds the
     * former main camera. Example: on page 1, tapping the card tagged 6 makes list[6] the main
     * camera and puts the old main camera at index 6.
     */
    public void trocaCameraMiniComPrincipal(int posicao) {
        framePrincipalProgressBar.setVisibility(View.VISIBLE);
        Camera auxiliar = listaCameras.get(posicao);
        listaCameras.set(posicao, cameraPrincipal);
        cameraPrincipal = auxiliar;
        posicaoCameraPrincipalAtual = posicao;
        playerControllerPrincipal.startPreview(cameraPrincipal, width, height);
        // Marks the main view as playing so the play/pause state and icon match the newly started
        // preview.
        pausarCameraPrincipal(false);
        // Refreshes the grid slot whose list entry now holds the former main camera, if that slot
        // is on the current page.
        ajustaExibicaoMiniCameras();
    }

    public void ajustaExibicaoMiniCameras() {
        int inicio = layoutAtualMiniCameras * 4;
        int fim = inicio + 3;
        // The page covers list indices page * 4 to page * 4 + 3. A swap outside that range changes
        // nothing on screen here.
        if (posicaoCameraPrincipalAtual >= inicio && posicaoCameraPrincipalAtual <= fim) {
            int posicaoCameraPrincipalMiniCameras = posicaoCameraPrincipalAtual;
            // Reduces the list index to its slot by subtracting 4 until it is below 4, i.e. index
            // mod 4. Within the page range this equals index - page * 4, e.g. 6 on page 1 gives
            // slot 2.
            while (posicaoCameraPrincipalMiniCameras >= 4)
                posicaoCameraPrincipalMiniCameras = posicaoCameraPrincipalMiniCameras - 4;
            progressBarCameras.get(posicaoCameraPrincipalMiniCameras).setVisibility(View.VISIBLE);
            cardViewCameras.get(posicaoCameraPrincipalMiniCameras).setVisibility(View.VISIBLE);
            textViewCameras.get(posicaoCameraPrincipalMiniCameras).setText(listaCameras.get(posicaoCameraPrincipalAtual).getNome());
            playerControllers.get(posicaoCameraPrincipalMiniCameras).startPreview(listaCameras.get(posicaoCameraPrincipalAtual), width, height);
            playerControllers.get(posicaoCameraPrincipalMiniCameras).setPause(false);
        }
    }

    /**
     * The main camera steps through listaCameras by swapping. Example: main A and list [B, C, D]
     * at -1; next gives main B and list [A, C, D] at 0; next again gives main C and list [A, B, D]
     * at 1.
     */
    public void alterarPosicaoCameraPrincipal(boolean proxima) {
        framePrincipalProgressBar.setVisibility(View.VISIBLE);
        if (proxima) {
            int posicaoProxima = posicaoCameraPrincipalAtual + 1;
            if (listaCameras.size() > posicaoProxima) {
                Camera auxiliar = listaCameras.get(posicaoProxima);
                listaCameras.set(posicaoProxima, cameraPrincipal);
                cameraPrincipal = auxiliar;
                posicaoCameraPrincipalAtual = posicaoProxima;
                playerControllerPrincipal.startPreview(cameraPrincipal, width, height);
                ajustaExibicaoMiniCameras();
            } else {
                Camera auxiliar = listaCameras.get(0);
                listaCameras.set(0, cameraPrincipal);
                cameraPrincipal = auxiliar;
                posicaoCameraPrincipalAtual = 0;
                playerControllerPrincipal.startPreview(cameraPrincipal, width, height);
                ajustaExibicaoMiniCameras();
            }
        } else {
            // From -1 or 0 the previous index is negative, so "previous" wraps to the last list
            // entry. An empty list cannot reach here, because iniciaCameras hides both buttons.
            int posicaoAnterior = posicaoCameraPrincipalAtual - 1;
            if (posicaoAnterior < 0) {
                int posicaoUltima = listaCameras.size() - 1;
                Camera auxiliar = listaCameras.get(posicaoUltima);
                listaCameras.set(posicaoUltima, cameraPrincipal);
                cameraPrincipal = auxiliar;
                posicaoCameraPrincipalAtual = posicaoUltima;
                playerControllerPrincipal.startPreview(cameraPrincipal, width, height);
                ajustaExibicaoMiniCameras();
            } else {
                Camera auxiliar = listaCameras.get(posicaoAnterior);
                listaCameras.set(posicaoAnterior, cameraPrincipal);
                cameraPrincipal = auxiliar;
                posicaoCameraPrincipalAtual = posicaoAnterior;
                playerControllerPrincipal.startPreview(cameraPrincipal, width, height);
                ajustaExibicaoMiniCameras();
            }
        }
    }
}
