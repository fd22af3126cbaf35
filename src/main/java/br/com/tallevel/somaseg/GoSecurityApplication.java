/*
 * Before any Activity is created, registers one MyLifecycleHandler so its foreground count covers
 * every screen of the app.
 */
package br.com.tallevel.somaseg;

import android.app.Application;

/**
 * The app's Application: registers MyLifecycleHandler for every Activity.
 */
public class GoSecurityApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }
}
