/*
 * A process-wide singleton default uncaught-exception handler. getInstance creates it lazily, and
 * init records the package name and puts this handler in front of whatever default was set before.
 * uncaughtException logs the error with the thread name and then hands it on to that earlier
 * handler.
 */
package br.com.tallevel.somaseg.hikvision;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception of the camera screens (with the app's package) before the handler
 * that was in place handles it as usual. init() installs it once per process.
 */
public class CrashUtil implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashUtil";
    private static CrashUtil instance;

    private Thread.UncaughtExceptionHandler anterior;
    private String pacote = "";

    private CrashUtil() {
    }

    public static synchronized CrashUtil getInstance() {
        if (instance == null) {
            instance = new CrashUtil();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        pacote = context.getPackageName();
        // Comparing with this stops a second init from saving this handler as anterior, which
        // would make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            anterior = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "Erro não tratado em " + pacote + " (thread " + thread.getName() + ")", ex);
        // When no default handler was set before init, the exception is only logged.
        if (anterior != null) {
            anterior.uncaughtException(thread, ex);
        }
    }
}
