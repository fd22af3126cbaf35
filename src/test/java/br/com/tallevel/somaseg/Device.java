package br.com.tallevel.somaseg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part around the app under Robolectric, and no more: it opens the Activities
 * the app starts (closing those it finishes or a cleared task drops), runs the app's own Services
 * it starts (destroying those that stop themselves), and idles the main looper so replies and
 * explicit broadcasts are delivered. Time moves only when a caller advances it, and the app's
 * alarms go off then. A test holds one as a rule (inside the stand-in's).
 */
public final class Device extends ExternalResource {

    private Application app;
    private ShadowApplication shadowApp;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private ActivityController<? extends Activity> resumed;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ServiceController<? extends Service>> workers = new ArrayList<>();
    private final List<Intent> otherApps = new ArrayList<>();

    /**
     * Installs the app in a new process: the static caches that a real process would not carry
     * over from the previous test go, and the normal permissions of the manifest are granted
     * (location is asked at run time).
     */
    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        novoProcesso(me.pushy.sdk.util.PushySingleton.class, "mSettings");
        novoProcesso(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance");
        for (String permissao : app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (!permissao.contains("LOCATION")) {
                shadowApp.grantPermissions(permissao);
            }
        }
    }

    private static void novoProcesso(Class<?> classe, String campo) throws ReflectiveOperationException {
        java.lang.reflect.Field estatico = classe.getDeclaredField(campo);
        estatico.setAccessible(true);
        estatico.set(null, null);
    }

    /** Ends the process: every screen and service is closed and the background work ends. */
    @Override
    protected void after() {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller == resumed) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        for (ServiceController<? extends Service> worker : workers) {
            worker.destroy();
        }
        java.util.concurrent.ThreadPoolExecutor fundo = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long limite = System.currentTimeMillis() + 10000;
        while ((fundo.getActiveCount() > 0 || !fundo.getQueue().isEmpty()) && System.currentTimeMillis() < limite) {
            pause();
        }
    }

    /** Starts the app as its launcher icon does and lets it settle. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher);
        settle();
        return front();
    }

    /** The Activity in front, or null when the app shows none. */
    public Activity front() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T front(Class<T> type) {
        Activity activity = front();
        if (!type.isInstance(activity)) {
            throw new AssertionError("Em frente: " + (activity == null ? "nada" : activity.getClass().getSimpleName())
                    + ", esperado " + type.getSimpleName() + "\n" + screen());
        }
        return (T) activity;
    }

    /** The Intents the app started for other apps' screens (a map...), oldest first. */
    public List<Intent> otherApps() {
        return otherApps;
    }

    /** The running instance of one of the app's Services, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs what is due until nothing new happens for a short while (at most 20 s). */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long limit = quietSince + 20000;
        while (System.currentTimeMillis() < limit) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 400) {
                return;
            } else {
                pause();
            }
        }
    }

    /** Runs what is due until the condition holds (at most 20 s); fails otherwise. */
    public void settleUntil(String what, BooleanSupplier condition) {
        settleUntil(what, Duration.ofSeconds(20), condition);
    }

    /** The same, for work the app paces by real time (a thread's sleep), up to this long. */
    public void settleUntil(String what, Duration most, BooleanSupplier condition) {
        long limit = System.currentTimeMillis() + most.toMillis();
        while (System.currentTimeMillis() < limit) {
            step();
            if (condition.getAsBoolean()) {
                step();
                return;
            }
            pause();
        }
        throw new AssertionError("Não aconteceu: " + what + "\n" + screen());
    }

    /**
     * Lets time pass on the device's clock, running what falls due, then settles. The app's alarms
     * (on the elapsed-realtime clock) go off as their time comes: their PendingIntent is sent.
     */
    public void advance(Duration duration) {
        long fim = SystemClock.elapsedRealtime() + duration.toMillis();
        ShadowAlarmManager alarmes = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarme;
        while ((alarme = alarmes.peekNextScheduledAlarm()) != null && alarme.triggerAtTime <= fim) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, alarme.triggerAtTime - SystemClock.elapsedRealtime())));
            alarmes.fireAlarm(alarme);
            settle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fim - SystemClock.elapsedRealtime()));
        settle();
    }

    private boolean step() {
        boolean happened = false;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        if (!main.isIdle()) {
            main.idle();
            happened = true;
        }
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            stop(intent.getComponent());
            happened = true;
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            run(intent);
            happened = true;
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                it.remove(); // stopSelf: the platform destroys the service.
                controller.destroy();
                happened = true;
            }
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent);
            } else {
                otherApps.add(intent); // Another app's screen (a map...) is not played.
            }
            happened = true;
        }
        happened |= closeFinished();
        happened |= turn();
        return happened;
    }

    /**
     * Turns the device when the Activity in front asks for landscape or portrait (the camera
     * screens' full screen), as the user holding it would: the configuration changes and the
     * Activity hears of it.
     */
    private boolean turn() {
        if (resumed == null) {
            return false;
        }
        int asked = resumed.get().getRequestedOrientation();
        boolean landscape = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        boolean portrait = asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || asked == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        int now = app.getResources().getConfiguration().orientation;
        if ((landscape && now != Configuration.ORIENTATION_LANDSCAPE) || (portrait && now != Configuration.ORIENTATION_PORTRAIT)) {
            RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
            resumed.configurationChange(app.getResources().getConfiguration());
            return true;
        }
        return false;
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The user leaves the app (Home) and comes back to it: the screen in front stops, then resumes. */
    public void leaveAndReturn() {
        resumed.pause().stop();
        resumed.restart().resume();
        settle();
    }

    /** Opens an Activity as the app would start it. */
    public void open(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : activities) {
                controller.get().finish();
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            boolean acima = false;
            for (ActivityController<? extends Activity> controller : activities) {
                acima |= controller.get().getClass().getName().equals(intent.getComponent().getClassName());
                if (acima) {
                    controller.get().finish();
                }
            }
        }
        ActivityController<? extends Activity> previous = resumed;
        if (previous != null) {
            previous.pause();
        }
        resumed = Robolectric.buildActivity(classOf(intent.getComponent(), Activity.class), intent);
        activities.add(resumed);
        resumed.setup();
        if (previous != null) {
            previous.stop();
        }
    }

    private boolean closeFinished() {
        boolean closed = false;
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            if (controller.get().isFinishing()) {
                it.remove();
                if (controller == resumed) {
                    controller.pause().stop();
                    resumed = null;
                }
                controller.destroy();
                closed = true;
            }
        }
        if (resumed == null && !activities.isEmpty()) {
            resumed = activities.get(activities.size() - 1);
            resumed.restart().resume();
        }
        return closed;
    }

    private void run(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getClassName().startsWith(R.class.getPackage().getName())) {
            return; // Only the app's own services are played; Pushy's socket is not.
        }
        Class<? extends Service> type = classOf(component, Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            ServiceController<? extends Service> worker = Robolectric.buildService(type, intent).create();
            workers.add(worker);
            worker.startCommand(0, 1);
            return;
        }
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type.getName(), controller);
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void stop(ComponentName component) {
        ServiceController<? extends Service> controller = services.remove(component.getClassName());
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> classOf(ComponentName component, Class<T> base) {
        try {
            return (Class<? extends T>) Class.forName(component.getClassName()).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The screen as text: the front Activity's title, its visible texts, a dialog and a toast. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = front();
        if (activity == null) {
            return "(nenhuma tela)";
        }
        out.append("== ").append(activity.getClass().getSimpleName()).append(": ").append(activity.getTitle()).append('\n');
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- diálogo\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("-- aviso: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.append(text.getText()).append('\n');
            } else if (view instanceof EditText && text.getHint() != null) {
                out.append('[').append(text.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the front Activity's window into a PNG file (needs the native graphics mode). */
    public void screenshot(File file) throws Exception {
        View root = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
