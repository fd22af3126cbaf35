/*
 * Holds the process-wide LibVLC and guards its creation. get() first checks, once per process,
 * that the native libraries load, then builds the instance with fixed streaming options; stop()
 * releases it. Both methods are synchronized, so players on different threads never create two
 * instances at once.
 */
package br.com.tallevel.somaseg.GridCameras;

import android.content.Context;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;

/**
 * The one LibVLC shared by every player of the camera wall. It is created on first use and
 * released by stop() (GridCamerasActivity.onDestroy); a later get() creates a new one.
 */
public final class VLCInstance {

    /**
     * Null before the first get() and after stop(); get() also replaces an instance that was
     * released elsewhere.
     */
    private static LibVLC sLibVLC;
    /**
     * Null while untried, true once the libraries loaded, false after a failure. Being static, a
     * false value makes every later get() throw without retrying, for the life of the process.
     */
    private static Boolean sNativeOk;

    private VLCInstance() {
    }

    /**
     * Returns the shared LibVLC, creating it if needed.
     *
     * @throws IllegalStateException when libVLC's native libraries cannot be loaded (as on the
     *     JVM under Robolectric). LibVLC itself calls System.exit(1) in that case, so the libraries
     *     are tried here first; PlayerController catches the exception and shows the error image.
     */
    public static synchronized LibVLC get(Context context) {
        if (sLibVLC == null || sLibVLC.isReleased()) {
            if (!nativeLibrariesLoad()) {
                throw new IllegalStateException("libVLC indisponível neste dispositivo");
            }
            try {
                // The application context is used, so the shared instance does not keep the
                // calling Activity alive.
                sLibVLC = new LibVLC(context.getApplicationContext(), opcoes());
            } catch (LinkageError e) {
                // A native method missing from the loaded libraries.
                sNativeOk = false;
                throw new IllegalStateException("libVLC indisponível neste dispositivo", e);
            }
        }
        return sLibVLC;
    }

    /** Releases the shared LibVLC, if any. Players that still hold it keep their own reference. */
    public static synchronized void stop() {
        if (sLibVLC != null) {
            // The isReleased check avoids a second release when the instance was already released
            // elsewhere.
            if (!sLibVLC.isReleased()) {
                sLibVLC.release();
            }
            // The field is cleared in both cases, so the next get() builds a fresh instance.
            sLibVLC = null;
        }
    }

    /**
     * Options for live camera streams: RTSP over TCP (works through NAT and firewalls), a short
     * network buffer, no clock smoothing, late frames dropped instead of waiting, and no audio
     * (the wall plays up to five cameras at once). Each Media adds its own caching options on
     * top (PlayerController).
     */
    private static ArrayList<String> opcoes() {
        ArrayList<String> opcoes = new ArrayList<>();
        opcoes.add("--rtsp-tcp");
        opcoes.add("--network-caching=300");
        opcoes.add("--clock-jitter=0");
        opcoes.add("--clock-synchro=0");
        opcoes.add("--drop-late-frames");
        opcoes.add("--skip-frames");
        opcoes.add("--no-audio");
        opcoes.add("--no-stats");
        return opcoes;
    }

    /** Loads the same libraries as LibVLC.loadLibraries, once, without exiting on failure. */
    private static boolean nativeLibrariesLoad() {
        if (sNativeOk == null) {
            try {
                // Loaded in dependency order, with the C++ runtime before the libraries that link
                // against it.
                System.loadLibrary("c++_shared");
                System.loadLibrary("vlc");
                System.loadLibrary("vlcjni");
                sNativeOk = true;
            } catch (Throwable t) {
                System.out.println("[VLCInstance] Bibliotecas do libVLC indisponíveis: " + t);
                sNativeOk = false;
            }
        }
        return sNativeOk;
    }
}
