/*
 * Fetches a single snapshot from an HTTP camera and decodes it to a Bitmap. startLoad runs
 * carregar on AsyncTask's shared pool: acesso builds the camera type's address and login, and
 * abrir sends a GET with a Basic header. On a 401 with a Digest challenge, digest builds a second
 * header for one retry. Every failure becomes a null bitmap rather than an exception, and the
 * callback always runs once on the main thread.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import br.com.tallevel.somaseg.hikvision.Camera;
import br.com.tallevel.somaseg.hikvision.CameraDguard;
import br.com.tallevel.somaseg.hikvision.CameraHikvision;
import br.com.tallevel.somaseg.hikvision.CameraHttp;
import br.com.tallevel.somaseg.utils.Utilitarios;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One snapshot of an HTTP camera (Hikvision, Intelbras, D-Guard), from the same address
 * PlayerController polls, with Basic auth and, when the camera answers 401 with a Digest
 * challenge, once more with Digest auth. startLoad() fetches it off the main thread and hands the
 * bitmap (null when the camera has no valid address or login, refuses it or cannot be reached)
 * to the callback on the main thread, with the position it was asked for.
 */
public class LoadThumbFromWeb {

    public interface Callback {
        void onLoad(Bitmap bitmap, int position);
    }

    /**
     * Applied to both connect and read on each request; with the Digest retry, a single load can
     * wait on two requests.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * Matches name=value pairs of a challenge, with a quoted value in group 2 (quotes dropped) or
     * a bare value in group 3. For example, realm="cam", qop="auth", algorithm=MD5 gives
     * realm→cam, qop→auth and algorithm→MD5.
     */
    private static final Pattern PARAMETRO = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final Context mContext;
    private final Camera mCamera;
    private final int mPosition;
    private final Callback mCallback;

    public LoadThumbFromWeb(Context context, Camera camera, int position, Callback callback) {
        mContext = context;
        mCamera = camera;
        mPosition = position;
        mCallback = callback;
    }

    public void startLoad() {
        final Handler principal = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final Bitmap bitmap = carregar();
            principal.post(() -> mCallback.onLoad(bitmap, mPosition));
        });
    }

    private Bitmap carregar() {
        String[] acesso = acesso(mCamera);
        // A username or password of zero or one character is rejected before any request, so user
        // "a" yields null.
        if (acesso == null || acesso[1].length() <= 1 || acesso[2].length() <= 1) {
            return null;
        }
        HttpURLConnection conexao = null;
        try {
            URL url = new URL(acesso[0]);
            // NO_WRAP keeps the encoding on one line; the default flags would add line breaks that
            // break the header.
            String basic = Base64.encodeToString((acesso[1] + ":" + acesso[2]).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            conexao = abrir(url, "Basic " + basic);
            // getResponseCode is what sends the request, and a 401 is the only answer that leads
            // to a retry.
            if (conexao.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String desafio = conexao.getHeaderField("WWW-Authenticate");
                // The first connection is closed and cleared here, so the finally block has
                // nothing left to disconnect if the method returns below.
                conexao.disconnect();
                conexao = null;
                // Only a Digest challenge is retried; a 401 asking for Basic means the login was
                // refused.
                if (desafio == null || !desafio.startsWith("Digest ")) {
                    return null;
                }
                conexao = abrir(url, digest(desafio, url, acesso[1], acesso[2]));
            }
            // Any answer other than 200, including a redirect (not followed) or a second 401,
            // gives null.
            if (conexao.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conexao.getInputStream()) {
                // decodeStream returns null when the body is not an image, such as an HTML page
                // sent with status 200.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            System.out.println("[LoadThumbFromWeb] " + mCamera.getNome() + ": " + e);
            return null;
        } finally {
            if (conexao != null) {
                conexao.disconnect();
            }
        }
    }

    /**
     * The snapshot address, username and password of an HTTP camera, built as PlayerController
     * builds them; null for a stream camera or an invalid address.
     */
    static String[] acesso(Camera camera) {
        if (!(camera instanceof CameraHttp)) {
            return null;
        }
        CameraHttp cam = (CameraHttp) camera;
        String url;
        if (camera instanceof CameraDguard) {
            CameraDguard dguard = (CameraDguard) camera;
            // No scheme is added here, unlike the other two branches, and receiver and server are
            // appended only when not "". Example: ip "srv", port 8080, channel "3", receiver "",
            // server "s1" gives
            // "srv:8080/camera.cgi?resolucao=640x480&formato=jpg&server=s1&camera=3".
            url = cam.getIp() + ":" + cam.getPort() + "/camera.cgi?resolucao=640x480&formato=jpg"
                    + (dguard.getReceiver().equals("") ? "" : "&receiver=" + dguard.getReceiver())
                    + (dguard.getServer().equals("") ? "" : "&server=" + dguard.getServer())
                    + "&camera=" + cam.getChannel();
        } else if (camera instanceof CameraHikvision) {
            url = esquema(cam.getIp()) + cam.getIp() + ":" + cam.getPort() + "/PSIA/Streaming/channels/" + cam.getChannel() + "01/picture";
        } else {
            // Every other CameraHttp lands here, with the channel prefixed by "00": channel "2"
            // gives "channel=002&subtype=1".
            url = esquema(cam.getIp()) + cam.getIp() + ":" + cam.getPort() + "/cgi-bin/snapshot.cgi?channel=00" + cam.getChannel() + "&subtype=1";
        }
        // The order is address, username, password; carregar reads them by index 0, 1 and 2.
        return Utilitarios.urlEhValida(url) ? new String[]{url, cam.getUsrName(), cam.getPassword()} : null;
    }

    private static String esquema(String ip) {
        return ip.contains("http://") || ip.contains("https://") ? "" : "http://";
    }

    private static HttpURLConnection abrir(URL url, String autorizacao) throws IOException {
        HttpURLConnection conexao = (HttpURLConnection) url.openConnection();
        conexao.setRequestMethod("GET");
        // Redirects are not followed, so a 3xx status reaches carregar as a non-200 code.
        conexao.setInstanceFollowRedirects(false);
        // Caches are off, so each call fetches a fresh snapshot.
        conexao.setUseCaches(false);
        conexao.setConnectTimeout(TIMEOUT_MS);
        conexao.setReadTimeout(TIMEOUT_MS);
        // Only the header is set here; nothing is sent until carregar asks for the response code.
        conexao.setRequestProperty("Authorization", autorizacao);
        return conexao;
    }

    /** The Authorization header answering a Digest challenge (RFC 2617, MD5, qop auth if offered). */
    static String digest(String desafio, URL url, String usuario, String senha) throws NoSuchAlgorithmException {
        Map<String, String> campos = new HashMap<>();
        // carregar has already checked the "Digest " prefix, which is cut off before parsing.
        // Parameters such as algorithm are stored but not used, since the hash is always MD5.
        Matcher m = PARAMETRO.matcher(desafio.substring("Digest ".length()));
        while (m.find()) {
            // If a parameter name repeats, its last value wins.
            campos.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        String realm = valor(campos, "realm");
        String nonce = valor(campos, "nonce");
        // getFile is the path plus the query, such as
        // "/cgi-bin/snapshot.cgi?channel=002&subtype=1"; the same text goes into HA2 and into the
        // uri field, which must match.
        String uri = url.getFile();
        // A missing realm or nonce becomes "" through valor, so a header is still built.
        String ha1 = md5(usuario + ":" + realm + ":" + senha);
        String ha2 = md5("GET:" + uri);
        StringBuilder header = new StringBuilder("Digest username=\"").append(usuario)
                .append("\", realm=\"").append(realm)
                .append("\", nonce=\"").append(nonce)
                .append("\", uri=\"").append(uri).append('"');
        // An offer such as "auth,auth-int" is answered with qop=auth, whose response hashes the
        // nonce, nc, cnonce and "auth" between HA1 and HA2.
        if (valor(campos, "qop").contains("auth")) {
            // The cnonce is the first 16 hex characters of the MD5 of the current nanoTime, so it
            // differs on each call.
            String cnonce = md5(String.valueOf(System.nanoTime())).substring(0, 16);
            // Each header answers one fresh challenge once, so the request count nc is always 1.
            String nc = "00000001";
            header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce)
                    .append("\", response=\"").append(md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
        } else {
            // Without qop the response is MD5(HA1:nonce:HA2).
            header.append(", response=\"").append(md5(ha1 + ":" + nonce + ":" + ha2)).append('"');
        }
        // opaque is echoed back unchanged whenever the server sent one.
        if (campos.containsKey("opaque")) {
            header.append(", opaque=\"").append(campos.get("opaque")).append('"');
        }
        return header.toString();
    }

    private static String valor(Map<String, String> campos, String nome) {
        String valor = campos.get(nome);
        return valor == null ? "" : valor;
    }

    private static String md5(String texto) throws NoSuchAlgorithmException {
        // A NoSuchAlgorithmException from getInstance propagates up to carregar's catch.
        byte[] hash = MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // %02x writes each byte, negative ones included, as two lowercase hex digits (−1
            // becomes "ff"), so the result is always 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
