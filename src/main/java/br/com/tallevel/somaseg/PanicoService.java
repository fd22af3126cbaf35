/*
 * Keeps reporting the position of an open panic until the server answers that it is concluded.
 * onCreate goes foreground on Android O and later, registers a local receiver and starts a thread.
 * While stop is false, that thread broadcasts to GetLocationGPSReceiver every 30 seconds with
 * origem "PanicoService". Each tagged RECEIVE_GPS_HTTP fix reloads the ids from preferences and is
 * forwarded to HttpServiceAsync. A reply whose message is "CONCLUIDO" blanks the stored message
 * id, sets stop and stops the service.
 */
package br.com.tallevel.somaseg;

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
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

public class PanicoService extends Service {

    private String idEmpresa;
    private String idConta;

    private String idMessagePanico;
    /**
     * Registered for two actions in onCreate and unregistered in onDestroy.
     */
    public HttpAlarmReceiver mHttpReceiver;
    public AppPreferences appPreferences;
    public Context context;
    /**
     * Written on the main thread and read by the loop thread, hence volatile. Once it is true, the
     * loop exits after its current sleep, which can take up to 30 seconds.
     */
    public volatile boolean stop = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // PanicActivity starts this service with startForegroundService on API 26 and later. On
        // those versions it must call startForeground soon after creation, or the system stops the
        // app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = "br.com.tallevel.gosecurity.BACKGROUND";
            String channelName = "Atualizar informações em segundo plano";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // A null sound keeps the persistent notification silent.
            chan.setSound(null, null);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

            Notification notification = notificationBuilder.setSmallIcon(getNotificationIcon(getApplicationContext()))
                    .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                    .setContentText("Atualizando informações")
                    .setAutoCancel(true)
                    .build();

            startForeground(100, notification);
        }

        // Both fields must be set before callReceiver starts the thread, because the loop sends
        // through context and getInfoPanico reads appPreferences.
        appPreferences = new AppPreferences(getApplicationContext());

        context = getApplicationContext();

        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpAlarmReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);
            IntentFilter gpsIntentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, gpsIntentFilter);
        }

        callReceiver();
    }

    public class HttpAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("br.com.tallevel.gosecurity.action.RECEIVE_GPS_HTTP".equals(action)) {

                // Unlike PanicActivity, untagged broadcasts are ignored here, and so are fixes
                // tagged for other origins.
                if(intent.hasExtra("origem")) {

                    if (intent.getStringExtra("origem").equals("PanicoService")) {

                        if (isOnline(getApplicationContext())) {

                            // The ids are reloaded on every fix, so a message id stored after the
                            // service started is still picked up.
                            getInfoPanico();

                            // Sent on as 1/0 rather than as a boolean
                            int apenasVerificaStatusProvidencia = intent.getBooleanExtra("apenasVerificaStatusProvidencia", true) ? 1 : 0;

                            double latitude = intent.getDoubleExtra("latitude", 0.0);
                            double longitude = intent.getDoubleExtra("longitude", 0.0);

                            Intent intentHttp = new Intent(getApplicationContext(), HttpServiceAsync.class);
                            intentHttp.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO");
                            intentHttp.putExtra("Url", Constants.URL_ATUALIZA_LOCALIZACAO_PANICO);

                            intentHttp.putExtra("Host", "10.0.0.151");
                            intentHttp.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                            intentHttp.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                            intentHttp.putExtra("idEmpresa", idEmpresa);
                            intentHttp.putExtra("idConta", idConta);
                            intentHttp.putExtra("idMessagePanico", idMessagePanico);
                            intentHttp.putExtra("latitude", latitude);
                            intentHttp.putExtra("longitude", longitude);
                            intentHttp.putExtra("apenasVerificaStatusProvidencia", apenasVerificaStatusProvidencia);
                            intentHttp.putExtra("background", "RUN_BACKGROUND");

                            // On API 26 and later the request service is started as a foreground
                            // service, as this one is.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                getApplicationContext().startForegroundService(intentHttp);

                            } else {

                                getApplicationContext().startService(intentHttp);
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.app_name) + " - Sem internet no momento", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }else if("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO".equals(action)){

                String strHttpResult = intent.getStringExtra("HttpResult");

                // Any reply that is not empty is parsed. A failure to parse, or a missing
                // "message" key, is only logged by the outer catch.
                if (!"".equals(strHttpResult)) {

                    try {

                        JSONObject jsonobj = new JSONObject(strHttpResult);
                        String message = jsonobj.getString("message");

                        // Replies other than CONCLUIDO are ignored, so reporting goes on at the
                        // next cycle.
                        if (message.equals("CONCLUIDO")) {

                            try {

                                apagarInfoPanico();

                                // Setting stop ends the location loop, and stopSelf then lets
                                // onDestroy unregister the receiver.
                                stop = true;
                                stopSelf();

                            }catch (Exception e){

                                System.out.println("Não foi possível parar o PanicoService");
                            }

                        }
                    }catch (Exception ex){
                        System.out.println(ex.getMessage());
                        System.out.println("Erro ao atualizar localização do panico (Exception)");
                    }
                }else{
                    System.out.println("Erro ao atualizar localização do panico (Resposta vazia)");
                }
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY lets the system recreate the service after it is killed. onCreate then
        // starts a new loop, and the possibly null intent is not read.
        return Service.START_STICKY;
    }

    public void callReceiver() {

        // Each pass requests a fix and sleeps 30 seconds. The reply arrives asynchronously through
        // HttpAlarmReceiver.
        Thread threadLocalizacao = new Thread() {
            public void run() {

                while (!stop) {

                    Intent intentBroadcast = new Intent(context, GetLocationGPSReceiver.class);
                    intentBroadcast.putExtra("origem", "PanicoService");
                    context.sendBroadcast(intentBroadcast);

                    try {
                        sleep(30000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // If stop is already true, the thread is never started.
        if (!stop) {

            threadLocalizacao.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Also sets stop below, so the loop ends when the system destroys the service.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver [PanicoService]");
            }
        }

        stop = true;
    }

    /**
     * Reads the three ids from preferences. A key that is absent leaves the previous value in
     * place, which is null on the first call.
     */
    public void getInfoPanico() {

        try {

            if (appPreferences.contains("idEmpresa")) {

                idEmpresa = appPreferences.getString("idEmpresa", "");
            }

            if(appPreferences.contains("idMessagePanico")){
                idMessagePanico = appPreferences.getString("idMessagePanico", "");
            }

            if(appPreferences.contains("idConta")){

                idConta = appPreferences.getString("idConta", "");
            }

        } catch (Exception e) {

            System.out.println("Houve um erro ao recuperar as informações");
            System.out.println(e.getMessage());
        }
    }


    public void apagarInfoPanico(){

        try{

            // Writes an empty string rather than removing the key, so later calls to getInfoPanico
            // read "" as the message id.
            appPreferences.put("idMessagePanico", "");

        }catch (Exception e){
            System.out.println("Houve um erro ao apagar as informações - PanicoService");
        }
    }

    private int getNotificationIcon(Context ct) {
        // getIdentifier returns 0 when no drawable named ic_notification exists, and the launcher
        // icon is used instead.
        int icon = ct.getResources().getIdentifier("ic_notification", "drawable", ct.getPackageName());
        if (icon != 0)
            return icon;
        else
            return R.mipmap.ic_launcher;
    }

    /**
     * Returns true only when an active network exists and reports itself as connected. With no
     * active network, the NetworkInfo is null and the result is false.
     */
    private boolean isOnline(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected())
            return true;

        return false;
    }


}
