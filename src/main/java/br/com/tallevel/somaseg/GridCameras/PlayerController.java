/*
 * Shows one camera feed on a SurfaceView, in a mode chosen by the camera's class. RTSP cameras
 * stream through a LibVLC MediaPlayer attached to the surface. The other camera types are polled
 * once a second by a background thread, which launches an AsyncTask that fetches a snapshot over
 * HTTP and sets it as the surface background. startPreview stops the previous camera's mode before
 * switching, and setDadosCamera prepares the URL and credentials before polling starts. Requests
 * start with Basic authentication and switch to a computed Digest header after a 401 challenge.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.hikvision.Camera;
import br.com.tallevel.somaseg.hikvision.CameraDguard;
import br.com.tallevel.somaseg.hikvision.CameraHikvision;
import br.com.tallevel.somaseg.hikvision.CameraIntelbras;
import br.com.tallevel.somaseg.hikvision.CameraRtsp;
import br.com.tallevel.somaseg.utils.Utilitarios;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PlayerController extends SurfaceView implements IVLCVout.Callback, MediaPlayer.EventListener {


    private static final String TAG = "[PlaySurface2]";
    //VLC
    private int mWidth=0;
    private int mHeight=0;
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Last surface size seen by the layout listener; zero means no layout change has been seen
     * yet, so mWidth and mHeight are used instead.
     */
    private int mLastWidthChange=0;
    private int mLastHeightChange=0;
    private View.OnLayoutChangeListener mOnLayoutChangeListener;
    private Context mContext;
    private SurfaceView mSurfaceView;
    private ProgressBar mProgressBar;

    private Camera mCamera;

    /**
     * Read by the polling thread on every tick; once true, the loop exits after its current sleep.
     */
    private volatile boolean stop;
    /**
     * While true, the polling loop keeps running but starts no new request.
     */
    private volatile boolean pause;

    private Thread thread;
    /**
     * Set after a 401 so the next request sends the cached Digest header in auth instead of Basic
     * credentials.
     */
    private boolean tentarDigestAuthentication;
    /**
     * Count of failed fetches in a row; it is written by task callbacks and read by the polling
     * thread, and at 10 the loop stops.
     */
    private volatile int num_erro;
    /**
     * True when no snapshot request is in flight, so the loop never overlaps two requests to the
     * same camera.
     */
    private volatile boolean finalizeiRequisicao;
    private URL url;
    private String username;
    private String password;

    /**
     * Digest Authorization header built from the last 401 challenge and reused for the following
     * request.
     */
    private String auth;

    public PlayerController(Context context, SurfaceView player, ProgressBar progressBar) {
        super(context);

        mContext = context;
        mSurfaceView = player;
        mProgressBar = progressBar;
    }

    /**
     * The mode to stop is chosen from the previous camera before mCamera is replaced. On the first
     * call mCamera is null, which is not a CameraRtsp, so only the HTTP side is stopped.
     */
    public void startPreview(Camera camera, int width, int height){
        mWidth = width;
        mHeight = height;
        if(this.mCamera instanceof CameraRtsp) {
            stopPreviewVLC();
        } else {
            stopPreviewHttp();
        }

        mCamera = camera;
        play();
    }

    public void play()  {

        if(mCamera instanceof CameraRtsp) {
            //VLC
            mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            mSurfaceView.getHolder().setFormat(PixelFormat.OPAQUE);
            startPreviewVLC();
        } else {
            //HTTP
            startPreviewHttp();
        }
    }

    /**
     * For HTTP cameras, pausing only stops the loop from starting new requests, and the last image
     * stays shown. For RTSP the player is stopped and later replayed with the media it already
     * holds.
     */
    public void setPause(boolean pause){

        if(pause) {
            this.pause = true;   // PAUSE SET UP

            if(mCamera instanceof CameraRtsp && mMediaPlayer != null)
                mMediaPlayer.stop();

        } else {
            this.pause = false;  // RESUME SET UP

            if(mCamera instanceof CameraRtsp && mMediaPlayer != null)
                mMediaPlayer.play();
        }
    }

    /**
     * Runs both stops so it works whichever mode is active; stopPreviewVLC returns at once when no
     * player exists.
     */
    public void stop()
    {
        stopPreviewHttp();
        stopPreviewVLC();
    }

    public void startPreviewHttp()	{
        // A thread that is still alive is reused rather than replaced, so there is never more than
        // one polling loop. Clearing stop below also keeps a thread alive that had been told to
        // stop but has not yet left its sleep.
        if(thread == null || thread.getState() == Thread.State.TERMINATED) {
            System.out.println("[PlaySurface2] - CRIOU A THREAD");
            createThread();
        }

        // Resetting the counter and flags gives the new camera a fresh allowance of 10 failures
        // and lets the first tick start a request.
        num_erro = 0;
        stop = false;
        finalizeiRequisicao = true;

        try {
            // The URL must be in place before the thread starts, because the loop starts a request
            // on its first tick. Any failure here leaves url null, so each fetch returns null and
            // counts as an error.
            setDadosCamera(this.mCamera);
            System.out.println("[PlaySurface2] - SETOU OS DADOS");
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Only a freshly created thread is started; a reused thread is already running.
        if(thread.getState() == Thread.State.NEW)
            thread.start();
    }

    public void createThread() {
        thread = new Thread()
        {
            @Override
            public void run()
            {
                // Runs once a second. When a request takes longer than a tick, the ticks in
                // between are skipped because finalizeiRequisicao stays false until the task
                // finishes.
                while (!stop) {
                    if(!pause) {
                        // The limit is checked before launching, so once 10 failures have been
                        // counted no further request is made and the loop ends.
                        if(num_erro >= 10) {
                            stop = true;
                        }

                        if(finalizeiRequisicao && !stop) {
                            System.out.println("Rodando thread para INICIANDO LOADBITMAPS");

                            // LoadBitmaps clears finalizeiRequisicao in onPreExecute, which marks
                            // a request as in flight.
                            new LoadBitmaps().execute();
                        }
                    }

                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    public void stopPreviewHttp(){
        // Ends the polling loop and removes the last snapshot from the surface; the thread object
        // is kept and reused by startPreviewHttp.
        this.stop = true;
        mSurfaceView.setBackground(null);
        invalidate();
    }

    public void setDadosCamera(Camera camera) {
        // A camera whose address builds no valid URL leaves none, not the previous camera's.
        this.url = null;

        try {

            // The exact class is compared, so a subclass of one of these types matches no branch
            // and leaves url null.
            if(camera.getClass().equals(CameraDguard.class)) {
                String urlPath = "";
                CameraDguard cam = ((CameraDguard)camera);
                // No scheme is added here, so the stored IP must already include one. The query
                // always asks for a 640x480 jpg, and receiver and server are added only when they
                // are not empty.
                urlPath = cam.getIp().concat(":").concat(String.valueOf(cam.getPort())).concat("/camera.cgi?");
                urlPath += "resolucao=640x480&formato=jpg";
                if(!cam.getReceiver().equals(""))
                    urlPath += "&receiver=".concat(cam.getReceiver());
                if(!cam.getServer().equals(""))
                    urlPath += "&server=".concat(cam.getServer());

                urlPath += "&camera=".concat(cam.getChannel());

                // An invalid URL throws, which skips the credential assignment below. The catch at
                // the end then only logs the error.
                if(Utilitarios.urlEhValida(urlPath))
                    this.url = new URL(urlPath);
                else
                    throw new IllegalStateException("Url de câmera Inválida: " + urlPath);

                this.username = cam.getUsrName();
                this.password = cam.getPassword();
            }
            else if(camera.getClass().equals(CameraHikvision.class)) {
                String urlPath = "";
                String protocol = "http://";
                if(((CameraHikvision)camera).getIp().contains("http://") || ((CameraHikvision)camera).getIp().contains("https://"))
                    protocol = "";

                urlPath = protocol + ((CameraHikvision) camera).getIp().concat(":").concat(String.valueOf(((CameraHikvision) camera).getPort())).concat("/PSIA/Streaming/channels/");
                // The channel is followed by 01, so a channel of 1 gives the path
                // /PSIA/Streaming/channels/101/picture.
                urlPath += ((CameraHikvision) camera).getChannel().concat("01/picture");

                if(Utilitarios.urlEhValida(urlPath))
                    this.url = new URL(urlPath);
                else
                    throw new IllegalStateException("Url de câmera Inválida: " + urlPath);

                this.username = ((CameraHikvision) camera).getUsrName();
                this.password = ((CameraHikvision) camera).getPassword();
            }
            else if(camera.getClass().equals(CameraIntelbras.class)) {
                String urlPath = "";
                String protocol = "http://";
                if(((CameraIntelbras)camera).getIp().contains("http://") || ((CameraIntelbras)camera).getIp().contains("https://"))
                    protocol = "";

                urlPath = protocol + ((CameraIntelbras) camera).getIp().concat(":").concat(String.valueOf(((CameraIntelbras) camera).getPort()));

                // The channel is prefixed with 00, so a channel of 1 gives channel=001; subtype is
                // always 1.
                String channel = "00";
                channel += ((CameraIntelbras) camera).getChannel();
                String subtype = "1";
                urlPath += "/cgi-bin/snapshot.cgi?channel="+channel+"&subtype="+subtype;

                if(Utilitarios.urlEhValida(urlPath))
                    this.url = new URL(urlPath);
                else
                    throw new IllegalStateException("Url de câmera Inválida: " + urlPath);

                this.username = ((CameraIntelbras) camera).getUsrName();
                this.password = ((CameraIntelbras) camera).getPassword();
            }

        } catch (Exception ex) {
            System.out.println("[PlayerController][setDadosCamera] Erro -> " + ex.getMessage());
        }
    }

    // VLC
    public void startPreviewVLC(){
        try{
            mSurfaceView.setBackground(null);
            invalidate();

            // The cast throws for a camera that is not a CameraRtsp, and the catch below then
            // shows the error drawable.
            CameraRtsp rtspCam = ((CameraRtsp)this.mCamera);

                if(!Utilitarios.urlEhValida(rtspCam.getUrl()))
                    throw new IllegalStateException("Url de câmera Inválida: " + rtspCam.getUrl());

                // The player and its view binding are created only once, while there is no player.
                // Later calls reuse them and only replace the media, until stopPreviewVLC releases
                // the player.
                if(mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer(VLCInstance.get(mContext)); // create empty media player
                    mMediaPlayer.setAspectRatio("16:9");

                    System.out.println("[changeCameraPrincipal]2 - TAM: " + mWidth + " - H: " + mHeight);

                    // Uses the last recorded surface size when one exists, so a player recreated
                    // after a resize keeps the current size rather than the caller's.
                    mMediaPlayer.getVLCVout().setWindowSize(
                            (mLastWidthChange == 0) ? mWidth : mLastWidthChange,
                            (mLastHeightChange == 0) ? mHeight : mLastHeightChange);

                    mMediaPlayer.getVLCVout().setVideoView(mSurfaceView);
                    mMediaPlayer.getVLCVout().addCallback(this);
                    mMediaPlayer.getVLCVout().attachViews();


                    mMediaPlayer.setEventListener(this);


                    // The listener is built once and kept, so the same instance can be removed in
                    // stopPreviewVLC and added again when a new player is created.
                    if (mOnLayoutChangeListener == null) {

                        // acompanha o tamanho da surface para ajustar a janela do VLC
                        mOnLayoutChangeListener = new View.OnLayoutChangeListener() {

                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                                // Only a real change of bounds resizes the VLC window. For
                                // example, left 0 and right 640 record a width of 640.
                                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                                    mLastWidthChange = right - left;
                                    mLastHeightChange = bottom - top;

                                    System.out.println("[changeCameraPrincipal]3 - TAM: " + mWidth + " - H: " + mHeight);

                                    mMediaPlayer.getVLCVout().setWindowSize(mLastWidthChange, mLastHeightChange);
                                }
                            }
                        };
                    }
                    // Registered each time a player is created; stopPreviewVLC removes it, which
                    // keeps a single registration per player.
                    mSurfaceView.addOnLayoutChangeListener(mOnLayoutChangeListener);
                }

                Media media = new Media(VLCInstance.get(mContext), Uri.parse(rtspCam.getUrl()));

                //ACELERACAO DE HARDWARE
                media.setHWDecoderEnabled(true, false);
                // Both caching options give 1500 ms of buffering.
                media.addOption(":file-caching=1500");
                media.addOption(":network-caching=1500");
                media.addOption(":clock-jitter=0");
                media.addOption(":clock-synchro=0");

                mMediaPlayer.setMedia(media);
                mMediaPlayer.play();
                media.release();
        }
        catch (Exception ex) {
            // Any failure while starting hides the progress bar and shows the error drawable in
            // place of video.
            mProgressBar.setVisibility(View.GONE);
            mSurfaceView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.error));
            System.out.println("Erro preview VLC:"+ex.getMessage());
        }
    }

    /**
     * Does nothing when there is no player, so it can be called whenever the current camera is not
     * RTSP. Otherwise it stops playback, unbinds the view, releases the player and removes the
     * layout listener. Setting mMediaPlayer to null makes the next startPreviewVLC create a fresh
     * player.
     */
    public void stopPreviewVLC() {
        if(mMediaPlayer == null) return;

        mMediaPlayer.stop();
        mMediaPlayer.getVLCVout().removeCallback(this);
        mMediaPlayer.getVLCVout().detachViews();

        mMediaPlayer.setMedia(null);
        mMediaPlayer.release();
        mMediaPlayer.setEventListener(null);

        mSurfaceView.removeOnLayoutChangeListener(mOnLayoutChangeListener);

        mMediaPlayer = null;
    }

    /**
     * Tears the player down in two steps: playback is stopped in the background, then the view is
     * detached and the player and LibVLC instance are released in onPostExecute.
     */
    private class pararVlc extends AsyncTask<Boolean, Boolean, Boolean>{

        private Runnable run;

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            try {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
            }catch (Exception ex){
                System.out.println(ex.getMessage());
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if(mMediaPlayer != null) {
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.setEventListener(null);
                mSurfaceView.removeOnLayoutChangeListener(mOnLayoutChangeListener);

                mMediaPlayer.setMedia(null);
                mMediaPlayer.release();

                if(mLibVLC != null) {
                    mLibVLC.release();
                }

                mMediaPlayer = null;
                mLibVLC = null;
            }

            cancel(true);
        }

    }


    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        System.out.println("[PlaySurface2] - onSurfacesCreated2 ");
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        // The progress bar is hidden on the first video output or on an error, and an error also
        // shows the error drawable. Events that arrive after the player is cleared are ignored.
        if(mMediaPlayer != null) {
            switch (event.type) {
                case MediaPlayer.Event.EncounteredError:
                case MediaPlayer.Event.Vout:
                    mProgressBar.setVisibility(View.GONE);

                    if(event.type == MediaPlayer.Event.EncounteredError)
                        mSurfaceView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.error));
                    break;
            }
        }
    }


    private class LoadBitmaps extends AsyncTask<Void, Void, Bitmap>	{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Marks a request as in flight so the polling loop launches no other task until
            // onPostExecute.
            finalizeiRequisicao = false;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            HttpURLConnection connection = null;
            try {

                // Credentials of length 0 or 1 skip the request. The null result then counts as a
                // failure in onPostExecute.
                if(stop || url == null || url.equals("") || username.equals("") || username.length() <= 1
                        || password.equals("") || password.length() <= 1)
                    return null;

                System.out.println("Rodando thread para " + url);

                connection = getConnection(auth);
                connection.connect();

                int responseCode = connection.getResponseCode();

                Bitmap result = null;

                if(responseCode == HttpURLConnection.HTTP_OK ) {

                    // A success after a Digest attempt clears the flag, so the next request starts
                    // again with Basic. For a Digest-only camera, each Basic 401 counts one
                    // failure and the Digest success after it resets the count.
                    if(tentarDigestAuthentication) {

                        tentarDigestAuthentication = false;
                    }

                    InputStream input = connection.getInputStream();

                    if (input != null)
                        result = BitmapFactory.decodeStream(input);

                    input.close();
                } else if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Se é para tentar um digest authentication e qdo já tentou UMA VEZ, é para desistir, sai do metódo com nulo
                    if(!tentarDigestAuthentication) {
                        tentarDigestAuthentication = true;
                        auth =  this.getDigestAuth(connection);
                    } else {
                        tentarDigestAuthentication = false;
                    }
                }

                return result;

            } catch(IOException ex) {
                System.out.println("Erro 1 " + ex);
                ex.printStackTrace();
            } catch (NoSuchAlgorithmException ex) {
                System.out.println("Erro 2 " + ex);
                ex.printStackTrace();
            } catch (JSONException ex) {
                System.out.println("Erro 3 " + ex);
                ex.printStackTrace();
            } catch (URISyntaxException ex) {
                System.out.println("Erro 4 " + ex);
                ex.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap image) {
            // Reopens the loop for the next request, whether this one succeeded or not.
            finalizeiRequisicao = true;

            if(image != null) {
                mProgressBar.setVisibility(View.GONE);
                BitmapDrawable bg = new BitmapDrawable(getResources(), image);
                mSurfaceView.setBackground(bg);

                // A success resets the count only below the limit, so an error state already
                // reached at 10 is not undone.
                if(num_erro < 10)
                    num_erro = 0;
            }
            else {
                num_erro++;

                /// SOMENTE if o nro de erros 10x
                if(num_erro >= 10) {
                    mProgressBar.setVisibility(View.GONE);
                    mSurfaceView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.error));
                }
            }

            cancel(true);
        }

        public HttpURLConnection getConnection(String auth) throws IOException {
            HttpURLConnection urlConnection;

            if(!tentarDigestAuthentication) {
                // Basic credentials are the Base64 of user:password with no line wrapping. For
                // example, user ab and password cd give YWI6Y2Q=.
                String credentials = Base64.encodeToString(username.concat(":").concat(password).getBytes(), Base64.NO_WRAP);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", "Basic ".concat(credentials));
                urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36");
                urlConnection.setRequestProperty("Connection", "keep-alive");
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoInput(true);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", auth);
                urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
                urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.132 Safari/537.36");
                urlConnection.setRequestProperty("Connection", "keep-alive");
            }

            // This is a static, process-wide default of HttpURLConnection rather than a setting of
            // this connection.
            HttpURLConnection.setFollowRedirects(false);
            urlConnection.setUseCaches (false);
            // Connect and read each allow 15 s, so one stalled camera can hold the loop's single
            // in-flight slot for up to about 30 s.
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);

            return urlConnection;
        }

        // user é o seu login, realm é "log in to 192.168.0.53" nesse caso 192.168.0.53
        // nonce é um hash que voce envia para o servidor nas requisições e é recebido quando se tenta acessar a imagem
        private String getDigestAuth(HttpURLConnection con) throws IOException, NoSuchAlgorithmException, JSONException, URISyntaxException {
            StringBuilder outHeader = null;
            // Only a challenge that starts with Digest is handled; any other scheme or a missing
            // header returns null, and the next request then sends a null auth.
            String wwwAuthenticate = con.getHeaderField("WWW-Authenticate");

            // usado em desafios de uma autenticacao "Digest"
            if(wwwAuthenticate != null && wwwAuthenticate.startsWith("Digest ")) {
                String realm = null;
                // The offset 7 skips the key, the equals sign and the opening quote, since realm="
                // is seven characters. The value ends at the next quote followed by a comma, so a
                // value without a following comma leaves realm null and no header is built.
                int realmStart = wwwAuthenticate.indexOf("realm") + 7;
                int realmEnd = wwwAuthenticate.indexOf("\",", realmStart);

                if(realmStart > 0 && realmEnd > 0)
                    realm = wwwAuthenticate.substring(realmStart, realmEnd);

                String nonce = null;
                // Parsed the same way as realm, with nonce=" also seven characters long.
                int nonceStart = wwwAuthenticate.indexOf("nonce") + 7;
                int nonceEnd = wwwAuthenticate.indexOf("\",", nonceStart);
                if(nonceStart > 0 && nonceEnd > 0)
                    nonce = wwwAuthenticate.substring(nonceStart, nonceEnd);

                if(nonce != null && realm != null) {
                    MessageDigest mdd = MessageDigest.getInstance("MD5");
                    String user = username;
                    String passwd = password;
                    // The nonce count is always 00000001, and a new cnonce is made for each
                    // challenge.
                    String nc = "00000001";
                    String qop = "auth";
                    String method = con.getRequestMethod();
                    // The uri field uses the URL's path plus query, which must match the request
                    // sent, so the same URL is used for the Digest retry.
                    String urlPath = con.getURL().getFile();
                    String cnonce = createCnonce();
                    String nchash = nc.concat(":").concat(cnonce).concat(":").concat(qop);

                    String a1, hexA1, a2, hexA2, responseIn, response = null;

                    // gera a1
                    a1 = user.concat(":").concat(realm).concat(":").concat(passwd);
                    mdd.reset();
                    mdd.update(a1.getBytes());
                    hexA1 = bytesToHexString(mdd.digest());

                    // gera a2
                    a2 = method.concat(":").concat(urlPath);
                    mdd.reset();
                    mdd.update(a2.getBytes());
                    hexA2 = bytesToHexString(mdd.digest());

                    // gera a resposta
                    responseIn = hexA1.concat(":").concat(nonce).concat(":").concat(nchash).concat(":").concat(hexA2);
                    mdd.reset();
                    mdd.update(responseIn.getBytes());
                    response = bytesToHexString(mdd.digest());

                    // constroi o header
                    outHeader = new StringBuilder(128);
                    outHeader.append("Digest ");

                    String key = "username";
                    String value = user;
                    outHeader.append(key).append("=").append('"').append(value).append('"').append(",");

                    key = "realm";
                    value = realm;
                    outHeader.append(key).append("=").append('"').append(value).append('"').append(",");

                    key = "nonce";
                    value = nonce;
                    outHeader.append(key).append("=").append('"').append(value).append('"').append(",");

                    key = "uri";
                    value = urlPath;
                    outHeader.append(key).append("=").append('"').append(value).append('"').append(",");

                    key = "response";
                    value = response;
                    outHeader.append(key).append("=").append('"').append(value).append('"').append(",");

                    key = "qop";
                    value = qop;
                    outHeader.append(key).append("=").append('"').append(value).append('"').append(",");

                    key = "nc";
                    value = nc;
                    outHeader.append(key).append("=").append('"').append(value).append('"').append(",");

                    key = "cnonce";
                    value = cnonce;
                    // The last field has no trailing comma, which keeps the header list well
                    // formed.
                    outHeader.append(key).append("=").append('"').append(value).append('"');
                }
            }

            return outHeader != null ? outHeader.toString() : null;
        }

        /**
         * Writes each byte as two lowercase hex digits, high nibble first. For example, 0xA7 gives
         * a7: 0xA7 & 0xf0 is 0xA0, which shifts to 10 and gives a, and 0xA7 & 0x0f is 7. Masking
         * before the shift keeps negative bytes in the range 0 to 15.
         */
        private String bytesToHexString(byte[] source) {
            String letras = "0123456789abcdef";
            StringBuilder sb = new StringBuilder(source.length * 2);

            for (int i = 0; i < source.length; i++) {
                sb.append(letras.charAt((source[i] & 0xf0) >> 4)); // aplica a primeira máscara, get nibble, e mostra
                sb.append(letras.charAt((source[i] & 0x0f) >> 0)); // aplica a outra máscara, get nibble, e mostra
            }

            return sb.toString();
        }

        /**
         * Returns the 32-character MD5 hex of the current time in milliseconds, written in
         * decimal. If MD5 cannot be obtained, it returns an empty string.
         */
        public String createCnonce() {
            String cnoncehex = "";
            try {
                // usado para criação de nonces e encoded passwords
                MessageDigest mdd = MessageDigest.getInstance("MD5");

                // create the hex cnonce

                mdd.reset();	// reset the message digest

                // tempo atual em millisegundos
                long timeMillis = System.currentTimeMillis();

                // converte para string
                cnoncehex = Long.toString(timeMillis);

                // update the message digest hash
                mdd.update(cnoncehex.getBytes());	// update the MD5 hash with the string

                cnoncehex = bytesToHexString(mdd.digest());	// set the hex string cnonce

            } catch (Exception mde) {
                mde.getMessage();
            }

            return cnoncehex;
        }
    }
}
