/*
 * Shows live camera feeds in a single view or a grid of 4, 9 or 16 tiles, built from a JSON list
 * passed in the launching Intent. After the placeholder surface has been laid out, createCameras
 * turns each JSON entry into a Camera, and startView places one view per visible camera. A camera
 * whose exact class is CameraRtsp gets a PlaySurfaceView playing its URL through startPreviewVLC,
 * and every other camera gets a PlayImageView. Tile size and position come from getParameters or
 * getParametersImageView, which read the surface's measured size, the grid size in numOfCams and
 * the landscape flag. Switching grids runs stopLayout (stop playback, release views, re-inflate
 * the layout, rebind views, update buttons) and then waits for a layout pass before calling
 * startView.
 */
package br.com.tallevel.somaseg.hikvision;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import br.com.tallevel.somaseg.MainActivity;
import br.com.tallevel.somaseg.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraLayoutActivity extends AppCompatActivity {
    /**
     * Cameras in the order of the JSON array; a camera's position here is also its slot in
     * playView or playImageView and the tag of its tile.
     */
    private ArrayList<Camera> cameras = new ArrayList<>();
    /**
     * Position of the first camera shown; startView shows positions startIndex to
     * startIndex+numOfCams-1. The grid buttons reset it to 0, but the tile-tap path keeps it.
     */
    private int startIndex = 0;
    /**
     * Grid size of the current layout (1, 4, 9 or 16), set by startView and read by playVideo and
     * the layout-parameter builders.
     */
    private int numOfCams;

    /**
     * Called from a tile's click listener before callLayout1E, so the tapped camera becomes the
     * one shown alone.
     */
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back goes to MainActivity through backToMain, which clears the task, instead of just
        // finishing.
        backToMain();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // *stop and release video render
        stopLayout(0, true);
        // Drops the Camera objects; stopLayout with type 0 has already nulled every slot of the
        // static view arrays.
        cameras.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashUtil.getInstance().init(this);

        // The layout is inflated before initActivity because findViews looks up its views.
        setContentView(R.layout.activity_camera_video_l1);
        if (!initActivity()) {
            backToMain();
            return;
        }
        // Orientation is taken from the display size: wider than tall counts as landscape
        // (paisagem), which hides the system bars and the button panel.
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        if (width > height)
        {
            paisagem = true;
            setFullScreen(true);

        } else {
            paisagem = false;
            setFullScreen(false);
        }

        // Cameras are built only after a layout pass, because getParameters sizes tiles from
        // m_surfaceView's width and height, which are zero until then.
        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The "sizeCameras" extra, not the array length, decides how many entries are
                // read. With the default of 0 no camera is created, yet startView(1) still runs,
                // shows nothing and titles the screen "Câmeras".
                int sizeCameras = getIntent().getIntExtra("sizeCameras", 0);
                JSONArray jarray = null;
                try {
                    // A parse failure only prints the trace; jarray stays null, no camera is
                    // created and the empty layout remains.
                    jarray = new JSONArray(getIntent().getStringExtra("cameras"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(jarray != null){
                    createCameras(jarray, sizeCameras);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // removeOnGlobalLayoutListener needs API 16
                    // Removed after the first call so that later layout passes do not build the
                    // cameras again.
                    m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });
    }

    private void backToMain(){
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Starts MainActivity in a new task with the existing task cleared, so back from
        // MainActivity cannot return here; finish() also closes this instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Reads the first size entries. A count larger than the array, a missing key or a wrong value
     * type throws; the catch below then returns to MainActivity, possibly after some cameras were
     * already added.
     */
    public void createCameras(JSONArray jarray, int size){
        try {
            for(int i = 0; i < size; i++){
                JSONObject jcamera = jarray.getJSONObject(i);

                // "tipo" picks the Camera subclass. Any value other than the three named ones
                // falls through to CameraRtsp, which needs only "nome" and "link".
                String tipo = jcamera.getString("tipo");

                if (tipo.equals("hikvision")) {
                    cameras.add(new CameraHikvision(
                            jcamera.getString("nome"),
                            jcamera.getString("ip"),
                            jcamera.getInt("port"),
                            jcamera.getString("username"),
                            jcamera.getString("password"),
                            jcamera.getString("channel")
                    ));
                }else if (tipo.equals("dguard")) {
                    cameras.add(new CameraDguard(
                            jcamera.getString("nome"),
                            jcamera.getString("ip"),
                            jcamera.getInt("port"),
                            jcamera.getString("username"),
                            jcamera.getString("password"),
                            jcamera.getString("channel"),
                            jcamera.getString("server"),
                            jcamera.getString("receiver")
                    ));
                }else if (tipo.equals("intelbras")) {
                    cameras.add(new CameraIntelbras(
                            jcamera.getString("nome"),
                            jcamera.getString("ip"),
                            jcamera.getInt("port"),
                            jcamera.getString("username"),
                            jcamera.getString("password"),
                            jcamera.getString("channel")
                    ));
                }else{
                    cameras.add(new CameraRtsp(
                            jcamera.getString("nome"),
                            jcamera.getString("link")
                    ));
                }
            }
            // Opens in single view on startIndex and disables the 1-tile button, since that layout
            // is now active.
            startView(1);
            m_b1.setClickable(false);
        }catch (Exception e){
            e.printStackTrace();
            backToMain();
        }
    }

    /**
     * Example: with 6 cameras, gridSize 9 and startIndex 0, positions 0–5 get views and 6–8 are
     * skipped by the size check. With gridSize 1 the title is the name of camera startIndex.
     */
    private void startView(int gridSize){
        numOfCams = gridSize;
        if(gridSize == 1 && cameras.size() >= 1){
            this.setTitle(cameras.get(startIndex).getNome());
        }else{
            this.setTitle("Câmeras");
        }
        for (int index = startIndex; index < startIndex + numOfCams; index++){
            if(index < cameras.size()){
                // Compares the exact class, not instanceof. Only a plain CameraRtsp takes the
                // surface/VLC path; every other type, including any subclass of CameraRtsp, takes
                // the image-view path.
                if (cameras.get(index).getClass().equals(CameraRtsp.class)){
                    playVideo(cameras.get(index), index);
                }else{
                    playVideoImagem(cameras.get(index), index, gridSize);
                }
            }
        }
    }

    private final String TAG = "CameraLayoutActivity";

    /**
     * Static, so the views are shared by all instances of this activity and persist until
     * stopSurfaces nulls them. Slots are indexed by camera position, and 16 matches the largest
     * grid.
     */
    private static PlaySurfaceView[] playView = new PlaySurfaceView[16];

    /**
     * Image-path counterpart of playView, with the same indexing and lifetime.
     */
    private static PlayImageView[] playImageView = new PlayImageView[16];


    /**
     * Reuses a view kept by stopSurfaces or creates a new one, sizes it for the current grid,
     * attaches it and, for non-Hikvision cameras, starts VLC playback. Returns false after logging
     * if any step throws.
     */
    private boolean playVideo(Camera camera, int index) {
        //  Start Preview
        try {
            boolean create = false;
            if (playView[index] == null) {
                create = true;
                String tipo = camera.getClass().equals(CameraHikvision.class) ? "hikvision" : "rtsp";
                playView[index] = new PlaySurfaceView(this, index, tipo);
                // The tag holds the camera position, so the click listener can tell which camera
                // was tapped.
                playView[index].setTag(index);
            }

            // Computed on every call, so a reused view is resized for the new grid.
            FrameLayout.LayoutParams params = getParameters(playView[index], index);

            // Tiles are clickable only in multi-camera grids. Tapping one sets startIndex to its
            // tag and calls callLayout1E, which keeps that index and shows that camera alone.
            if (numOfCams > 1) {
                playView[index].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CameraLayoutActivity context = (CameraLayoutActivity) v.getContext();
                        context.setStartIndex(Integer.parseInt(v.getTag().toString()));
                        context.callLayout1E(v);

                    }

                });
            }
            System.out.println("nova "+index+" - "+create);
            System.out.println("params height "+index+" - "+params.height);
            System.out.println("params width "+index+" - "+params.width);
            addContentView(playView[index], params);
            // Any camera other than CameraHikvision is cast to CameraRtsp to get its URL; a
            // failing cast is caught below and makes the method return false.
            if(!cameras.get(index).getClass().equals(CameraHikvision.class)){
                playView[index].startPreviewVLC(((CameraRtsp) camera).getUrl());
            }
        } catch (Exception err) {
            Log.e(TAG, "error: " + err.toString());
            return false;
        }

        return true;
    }

    /**
     * Unlike playVideo, this creates, sizes and attaches the view only when its slot is empty; an
     * existing view keeps its parameters. The numOfCams parameter shadows the field, but startView
     * passes the same value.
     */
    private boolean playVideoImagem(Camera camera, int index, int numOfCams){
        try {
            if (playImageView[index] == null) {
                playImageView[index] = new PlayImageView(this, index);
                playImageView[index].setTag(index);
                playImageView[index].setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams params = getParametersImageView(playImageView[index], index);

                if (numOfCams > 1) {
                    playImageView[index].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CameraLayoutActivity context = (CameraLayoutActivity) v.getContext();
                            context.setStartIndex(Integer.parseInt(v.getTag().toString()));
                            context.callLayout1E(v);

                        }

                    });
                }
                addContentView(playImageView[index], params);
            }

            // Runs for new and existing views alike, passing the grid size on each call.
            playImageView[index].startPreview(camera, numOfCams);
        } catch (Exception err) {
            Log.e(TAG, "error: " + err.toString());
            return false;
        }

        return true;
    }

    /**
     * True when the display is wider than tall; set in onCreate and onConfigurationChanged and
     * read by both layout-parameter builders.
     */
    private boolean paisagem = false;
    /**
     * Gives the view the orientation and lets it set its aspect. setParam(width, height, grid)
     * then computes its size and margins, which are copied into the FrameLayout params.
     */
    private FrameLayout.LayoutParams getParameters(PlaySurfaceView playView, int index){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        playView.paisagem = paisagem;

        playView.setAspect();

        // Single view: in landscape the tile fills the surface from the top-left corner; in
        // portrait it is a square one pixel wider than the surface width, centered.
        if (numOfCams == 1){
            if (paisagem) {
                playView.setParam(m_surfaceView.getWidth(), m_surfaceView.getHeight(), numOfCams);
                params.gravity = Gravity.TOP | Gravity.LEFT;
            } else {
                playView.setParam(m_surfaceView.getWidth()+1, m_surfaceView.getWidth()+1, numOfCams);
                params.gravity = Gravity.CENTER;
            }
            params.topMargin = playView.getTopMargin(index);
            params.leftMargin = playView.getLeftMargin(index);

            return params;
        }

        // Grid in landscape: the whole surface size is passed, and the view supplies the top
        // margin for its position.
        if (paisagem) {
            playView.setParam(m_surfaceView.getWidth(), m_surfaceView.getHeight(), numOfCams);
            params.topMargin = playView.getTopMargin(index);
        } else {
            // Portrait grids fill a width-by-width square. Positions whose remainder by the row
            // length is the last one get a first argument larger by that row length: 1 and 3 of 4
            // get +2; 2, 5 and 8 of 9 get +3; 3, 7, 11 and 15 of 16 get +4.
            if (numOfCams == 4 && (index == 1 || index == 3)){
                playView.setParam(m_surfaceView.getWidth()+2, m_surfaceView.getWidth(), numOfCams);
            } else if (numOfCams == 9 && (index == 2 || index == 5 || index == 8)){
                playView.setParam(m_surfaceView.getWidth()+3, m_surfaceView.getWidth(), numOfCams);
            } else if (numOfCams == 16 && (index == 3 || index == 7 || index == 11 || index == 15)){
                playView.setParam(m_surfaceView.getWidth()+4, m_surfaceView.getWidth(), numOfCams);
            } else {
                playView.setParam(m_surfaceView.getWidth(), m_surfaceView.getWidth(), numOfCams);
            }
            // Centers the square vertically: on a 1080x1920 surface the offset is 1920/2 - 1080/2
            // = 420, added to the view's own top margin for its row.
            params.topMargin = (m_surfaceView.getHeight()/2 - m_surfaceView.getWidth()/2) + playView.getTopMargin(index);
        }
        params.leftMargin = playView.getLeftMargin(index);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        return params;
    }

    /**
     * Applies the same sizing rules as getParameters to image tiles, but sets no orientation or
     * aspect on the view.
     */
    private FrameLayout.LayoutParams getParametersImageView(PlayImageView playView, int index){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);


        if (numOfCams == 1){
            if (paisagem) {
                playView.setParam(m_surfaceView.getWidth(), m_surfaceView.getHeight(), numOfCams);
                params.gravity = Gravity.TOP | Gravity.LEFT;
            } else {
                playView.setParam(m_surfaceView.getWidth()+1, m_surfaceView.getWidth()+1, numOfCams);
                params.gravity = Gravity.CENTER;
            }
            params.topMargin = playView.getTopMargin(index);
            params.leftMargin = playView.getLeftMargin(index);

            return params;
        }

        if (paisagem) {
            playView.setParam(m_surfaceView.getWidth(), m_surfaceView.getHeight(), numOfCams);
            params.topMargin = playView.getTopMargin(index);
        } else {
            if (numOfCams == 4 && (index == 1 || index == 3)){
                playView.setParam(m_surfaceView.getWidth()+2, m_surfaceView.getWidth(), numOfCams);
            } else if (numOfCams == 9 && (index == 2 || index == 5 || index == 8)){
                playView.setParam(m_surfaceView.getWidth()+3, m_surfaceView.getWidth(), numOfCams);
            } else if (numOfCams == 16 && (index == 3 || index == 7 || index == 11 || index == 15)){
                playView.setParam(m_surfaceView.getWidth()+4, m_surfaceView.getWidth(), numOfCams);
            } else {
                playView.setParam(m_surfaceView.getWidth(), m_surfaceView.getWidth(), numOfCams);
            }
            params.topMargin = (m_surfaceView.getHeight()/2 - m_surfaceView.getWidth()/2) + playView.getTopMargin(index);
        }
        params.leftMargin = playView.getLeftMargin(index);
        params.gravity = Gravity.TOP | Gravity.LEFT;

        return params;
    }

    /**
     * For API 12 to 18 the bars are hidden with plain flags; from API 19 on, sticky immersive mode
     * re-hides them after a swipe. The grid button panel is hidden in full screen and shown
     * otherwise; below API 12 only the panel changes.
     */
    public void setFullScreen(boolean fullScreen){
        if (fullScreen) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //for new api versions.
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

                decorView.setSystemUiVisibility(uiOptions);
            }
            btn_panel_l1.setVisibility(View.GONE);

        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //for new api versions.
                // In portrait only the layout flag stays set, which clears the immersive and hide
                // flags so the bars come back.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            btn_panel_l1.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Recomputes orientation from the display size, then repositions every existing tile once
     * m_surfaceView has its new size; playback is not restarted.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int newHeight = dm.heightPixels;
        final int newWidth = dm.widthPixels;

        if (newWidth > newHeight) {
            paisagem = true;
            setFullScreen(true);
        } else {
            paisagem = false;
            setFullScreen(false);
        }

        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // wait until the surface has taken the new orientation's size
                if ((paisagem && newHeight == m_surfaceView.getHeight()) ||  (!paisagem && newWidth == m_surfaceView.getWidth())) {

                    // Removed only once the size matches, so intermediate layout passes that still
                    // report the old size are ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // removeOnGlobalLayoutListener needs API 16
                        m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // Walks all 16 slots, not only the current grid, so any view still held is
                    // repositioned.
                    for (int index = 0; index < playView.length ; index++ ) {
                        if(playView[index] != null) {
                            FrameLayout.LayoutParams params = getParameters(playView[index], index);

                            playView[index].setLayoutParams(params);
                            playView[index].invalidate();

                        }
                    }

                    for (int index = 0; index < playImageView.length ; index++ ) {
                        if(playImageView[index] != null) {
                            FrameLayout.LayoutParams params = getParametersImageView(playImageView[index], index);

                            playImageView[index].setLayoutParams(params);
                            playImageView[index].invalidate();

                        }
                    }
                }
            }

        });

    }

    /**
     * Placeholder surface whose measured size is the area the tiles are fitted to. findViews
     * refreshes these fields after each setContentView.
     */
    private SurfaceView m_surfaceView   = null;
    private Button m_b1 = null;
    private Button m_b4 = null;
    private Button m_b9 = null;
    private Button m_b16 = null;
    /**
     * Panel holding the grid buttons; hidden in landscape.
     */
    private LinearLayout btn_panel_l1 = null;


    private boolean initActivity()
    {
        findViews();
        return true;
    }

    /**
     * Must run again after every setContentView, because re-inflating replaces these views and the
     * old references point at detached ones.
     */
    private void findViews()
    {
        m_surfaceView = findViewById(R.id.Sur_Player1);
        m_b1 = findViewById(R.id.b1);
        m_b4 = findViewById(R.id.b4);
        m_b9 = findViewById(R.id.b9);
        m_b16 = findViewById(R.id.b16);
        btn_panel_l1 = findViewById(R.id.btn_panel_l1);

    }

    /**
     * Stops playback on every non-null slot in both arrays, whatever the grid; isDestroy is passed
     * on to stopPreviewVLC.
     */
    private void stopCameras(int type, boolean isDestroy){

        for (int index = 0; index < playImageView.length; index++){
            if(playImageView[index] != null) {
                playImageView[index].stopPreview();
            }
        }

        for (int index = 0; index < playView.length; index++){
            if(playView[index] != null) {
                playView[index].stopPreviewVLC(isDestroy);
            }
        }

    }
    /**
     * Set once any image tile has been released and only ever set to true; from then on
     * stopSurfaces releases every surface view.
     */
    private boolean temCameraHttp = false;
    private int layoutE = 0;

    /**
     * Image tiles are always released. For surface tiles, type 0 releases all of them; otherwise,
     * with layoutE 0, those at position type or above are released. For example, switching to 4
     * keeps 0–3 for reuse by playVideo and releases 4–15.
     */
    private void stopSurfaces(int type){

        for (int index = 0; index < playImageView.length; index++){
            if(playImageView[index] != null) {
                playImageView[index].setVisibility(View.GONE);
                playImageView[index].setImageDrawable(null);
                playImageView[index] = null;
                temCameraHttp = true;
            }
        }


        for (int index = 0; index < playView.length; index++){
            if(playView[index] != null) {
                if (type != 0) {
                    // With layoutE 1 only the view at startIndex is kept; layoutE 2 or
                    // temCameraHttp releases every surface view.
                    if ((layoutE == 0 && index > type - 1) || (layoutE == 1 && index != startIndex) || layoutE == 2 || temCameraHttp) {
                        playView[index].setVisibility(View.GONE);
                        playView[index] = null;
                    }
                } else {
                    playView[index].setVisibility(View.GONE);
                    playView[index] = null;
                }
            }
        }

        // Re-inflating removes every view added with addContentView, including the kept ones,
        // which playVideo attaches again.
        setContentView(R.layout.activity_camera_video_l1);
    }

    /**
     * Order matters: playback stops before views are released, and findViews runs after
     * re-inflation so the buttons changed below are the new ones. All grid buttons are enabled,
     * then the one for type is disabled; type 0 leaves them all enabled.
     */
    private void stopLayout(int type, boolean isDestroy){

        stopCameras(type, isDestroy);
        stopSurfaces(type);

        findViews();

        m_b1.setClickable(true);
        m_b4.setClickable(true);
        m_b9.setClickable(true);
        m_b16.setClickable(true);

        switch (type){
            case 1:
                m_b1.setClickable(false);
                break;
            case 4:
                m_b4.setClickable(false);
                break;
            case 9:
                m_b9.setClickable(false);
                break;
            case 16:
                m_b16.setClickable(false);
                break;
            default:

                break;
        }
    }

    /**
     * Returns to single view on the first camera.
     */
    public void callLayout1(View view){
        startIndex = 0;
        stopLayout(1, false);
        findViews();
        // startView waits for a layout pass on the new surface, whose size is zero right after
        // re-inflation.
        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                startView(1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // removeOnGlobalLayoutListener needs API 16
                    m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });



    }

    /**
     * Same as callLayout1 but keeps startIndex as set by a tile tap, so the tapped camera is
     * shown.
     */
    public void callLayout1E(View view){


        stopLayout(1, false);
        findViews();
        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                startView(1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // removeOnGlobalLayoutListener needs API 16
                    m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });

    }

    /**
     * Four-tile grid starting at camera 0; positions past the end of the camera list leave their
     * tiles empty.
     */
    public void callLayout4(View view){
        startIndex = 0;
        stopLayout(4, false);
        findViews();

        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                startView(4);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // removeOnGlobalLayoutListener needs API 16
                    m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });

    }

    /**
     * Nine-tile grid starting at camera 0, with the same handling of missing cameras.
     */
    public void callLayout9(View view){
        startIndex = 0;
        stopLayout(9, false);
        findViews();

        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                startView(9);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // removeOnGlobalLayoutListener needs API 16
                    m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });

    }

    /**
     * Sixteen-tile grid starting at camera 0, the most the 16-slot view arrays hold.
     */
    public void callLayout16(View view){
        startIndex = 0;
        stopLayout(16, false);
        findViews();

        m_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                startView(16);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // removeOnGlobalLayoutListener needs API 16
                    m_surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    m_surfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });

    }


}
