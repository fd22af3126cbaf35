/*
 * Tracks whether any of the app's Activities is visible by counting lifecycle starts and stops in
 * two static counters; only the start and stop callbacks do anything. The counts are process-wide,
 * so any class can query them without a reference to the handler.
 */
package br.com.tallevel.somaseg;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started Activities, so that receivers and services can tell whether the user
 * has a screen of the app in front. GoSecurityApplication registers it for every Activity.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Both counters only grow, and their difference is the number of started Activities not yet
     * stopped. Example: A starts (1,0), B starts (2,0), A stops (2,1), so the app is still in the
     * foreground.
     */
    private static int started;
    private static int stopped;

    public static boolean isApplicationInForeground() {
        return started > stopped;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
