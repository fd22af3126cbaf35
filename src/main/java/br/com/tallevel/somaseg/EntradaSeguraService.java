/*
 * Runs a countdown for an entry check and, when it runs out, hands the device's position to
 * HttpService for a request. onStartCommand stores the company, account, token and remaining time,
 * then starts a CountDownTimer that broadcasts the time left every second. When the timer
 * finishes, the service asks GetLocationGPSReceiver for a location. The reply comes back to the
 * inner HttpAlarmReceiver, which then starts the HTTP request with the stored fields. The HTTP
 * reply reaches the same receiver, which reports FIM, MIGRANDO or ERRO and, except on FIM, starts
 * the countdown again.
 */
package br.com.tallevel.somaseg;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Utilitarios;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class EntradaSeguraService extends Service {

    /**
     * Registered in onCreate for both the HTTP reply and the GPS reply actions, and unregistered
     * and set to null in onDestroy. The null check in onCreate keeps it from being registered
     * twice.
     */
    public HttpAlarmReceiver mHttpReceiver;
    public Context context;
    /**
     * Holds the timer most recently started by IniciarCronometro. onDestroy cancels it.
     */
    private CountDownTimer cronometro;
    /**
     * Milliseconds left. It comes from the start intent, is overwritten on each tick and goes out
     * with every callReceiver broadcast, so a restarted countdown begins from the last tick's
     * value, not from the length first given.
     */
    private long tempoRestante;
    private String idEmpresa;
    private String idConta;
    private String token;


    /**
     * Coordinates from the last GPS reply meant for this service. They stay 0 until one arrives
     * and are sent with each HTTP request.
     */
    private double latitudeAtual = 0, longitudeAtual = 0;

    public EntradaSeguraService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // From Android 8.0 on, startForeground needs a notification channel, so both the channel
        // and the foreground notification are created only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "br.com.tallevel.gosecurity.BACKGROUND";
            String channelName = "Atualizar informações em segundo plano";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Silences the channel so the ongoing status notification makes no sound.
            chan.setSound(null, null);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

            int notificationId = 100;

            notificationBuilder.setSmallIcon(getNotificationIcon(getApplicationContext()))
                    .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                    .setContentText("Atualizando informações")
                    .setAutoCancel(true);

            startForeground(notificationId, notificationBuilder.build());
        }

        context = getApplicationContext();

        // Both actions go to the same receiver, which tells them apart by action in onReceive.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpAlarmReceiver();
            IntentFilter mIntentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ENTRADA_NAOSEGURA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);

            mIntentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);
        }
    }


    private void IniciarCronometro() {
        // Counts down from tempoRestante with one tick per second, starting as soon as it is
        // built.
        cronometro = new CountDownTimer(tempoRestante, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tempoRestante = millisUntilFinished;
                // Keeps minutes within the hour and seconds within the minute. For example, 125000
                // ms gives 2 minutes and 125 % 60 = 5 seconds, so the text is "02:05".
                @SuppressLint("DefaultLocale") String hms = String.format(Locale.US, "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));

                callReceiver(hms);
            }

            @Override
            public void onFinish() {
                // Reports zero, then starts the location request. The flow continues in
                // HttpAlarmReceiver when RECEIVE_GPS_HTTP comes back.
                callReceiver("00:00");
                getLocalizacaoAtual();
            }
        }.start();
    }

    /**
     * True only if an active network exists and reports itself connected. CriaServiceHttp uses it
     * to choose between sending the request and reporting ERRO.
     */
    protected boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    protected void getLocalizacaoAtual() {

        // The receiver sends this same intent back as its reply, so origem returns with it, and
        // HttpAlarmReceiver checks origem to pick out its own replies.
        Intent intent = new Intent(context,GetLocationGPSReceiver.class);
        intent.putExtra("origem","EntradaSeguraService");
        context.sendBroadcast(intent);
    }

    /**
     * The reply arrives as RECEIVE_HTTP_ENTRADA_NAOSEGURA. When offline this reports "ERRO"
     * and restarts the countdown, as a failed reply does.
     */
    private void CriaServiceHttp() {

        if (isOnline()) {
            String url = Constants.URL_SOMASEG_ENTRADA_SEGURA;

            Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
            mIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_ENTRADA_NAOSEGURA");
            mIntent.putExtra("Url",url);
            mIntent.putExtra("Host","10.0.0.151");
            mIntent.putExtra("DbUsername","vS0vQB0Ia/AYFw+XT68BMA==");
            mIntent.putExtra("DbPassword","dEkPOXBji0QRP950QBNN3s==");
            mIntent.putExtra("idEmpresa",idEmpresa);
            mIntent.putExtra("idConta",idConta);
            mIntent.putExtra("token",token);
            mIntent.putExtra("senha","");
            mIntent.putExtra("latitude",latitudeAtual);
            mIntent.putExtra("longitude",longitudeAtual);
            mIntent.putExtra("acao","NAOSEGURO");

            getApplicationContext().startService(mIntent);
        } else {
            callReceiver("ERRO");
            IniciarCronometro();
        }

    }

    /**
     * Sends locally, in tempo, either the mm:ss time or a status word (ERRO, FIM, MIGRANDO),
     * together with the current tempoRestante, to listeners of RECEIVE_TEMPO_ENTRADA_SEGURA.
     */
    public void callReceiver(String tempo) {
        Intent intent = new Intent("br.com.tallevel.gosecurity.action.RECEIVE_TEMPO_ENTRADA_SEGURA");
        intent.putExtra("tempo", tempo);
        intent.putExtra("tempoRestante",tempoRestante);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        cronometro.cancel();

        // An IllegalStateException is logged so teardown goes on. In that case mHttpReceiver stays
        // set.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Kept in fields because the request is built only later, after the countdown and the GPS
        // round trip.
        idEmpresa = intent.getStringExtra("idEmpresa");
        idConta = intent.getStringExtra("idConta");
        token = intent.getStringExtra("token");
        // Without this extra the countdown lasts 180000 ms, which is three minutes.
        tempoRestante = intent.getLongExtra("tempoRestante",180000);


        IniciarCronometro();

        // A restart after the process is killed gets this intent again, never a null one.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * getIdentifier returns 0 when the app has no drawable named ic_notification. In that case the
     * launcher icon is used.
     */
    private int getNotificationIcon(Context context) {
        int identifier = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        if (identifier != 0)
            return identifier;
        else
            return R.mipmap.ic_launcher;
    }

    /**
     * Handles two local actions: the HTTP reply, parsed as JSON with a message field, and the GPS
     * reply, which triggers the HTTP request.
     */
    public class HttpAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ENTRADA_NAOSEGURA".equals(action)) {
                String result = intent.getStringExtra("HttpResult");
                if (result != "") {
                    try {

                        JSONObject json = new JSONObject(result);
                        // getString throws when message is absent. The catch below then treats
                        // this as an error.
                        String ret = json.getString("message");

                        // OK and COACAO_PASSWORD both end the flow with FIM and start no new
                        // countdown.
                        if(ret.equals("OK")) {
                            callReceiver("FIM");
                        }
                        else if(ret.equals("COACAO_PASSWORD")) {
                            callReceiver("FIM");
                        }
                        else if(ret.equals("REDIRECT")) {
                            // REDIRECT passes the reply to Utilitarios.salvarDadosServidor and
                            // sends the same request again with the stored ids and coordinates,
                            // without a new GPS fix.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), json);

                            CriaServiceHttp();
                        }
                        else if(ret.equals("MIGRANDO")) {
                            // MIGRANDO and any unknown message restart the countdown, so a new
                            // location and request follow when it ends.
                            callReceiver("MIGRANDO");
                            IniciarCronometro();
                        }
                        else {
                            callReceiver("ERRO");
                            IniciarCronometro();
                        }


                    } catch (Exception e) {
                        // Malformed JSON or a missing message field lands here. It is reported as
                        // ERRO and the countdown restarts.
                        e.printStackTrace();
                        callReceiver("ERRO");

                        System.out.println(e.getMessage());
                        IniciarCronometro();
                    }
                } else {
                    callReceiver("ERRO");
                    IniciarCronometro();
                }
            }
            else if("br.com.tallevel.gosecurity.action.RECEIVE_GPS_HTTP".equals(action)) {
                // Only replies whose origem is EntradaSeguraService are acted on. GpsService
                // broadcasts the same action for other senders.
                if(intent.hasExtra("origem") && intent.getStringExtra("origem").equals("EntradaSeguraService")) {
                    // 0 is kept for either coordinate the reply leaves out.
                    latitudeAtual = intent.getDoubleExtra("latitude",0);
                    longitudeAtual = intent.getDoubleExtra("longitude",0);

                    CriaServiceHttp();
                }
            }

        }

    }

}
