/*
 * Runs as a sticky started service that keeps the armed/disarmed state refreshed in the
 * background. On creation it shows a foreground notification on Android O and later, registers a
 * local receiver for HTTP results, and schedules a repeating alarm that broadcasts to
 * AlarmReceiver, which in turn starts the HTTP request. Each result broadcast is parsed as JSON:
 * "OK" stores the state and the arm/disarm permission in AppPreferences and then announces the
 * change locally, while "REDIRECT" hands the response to Utilitarios.salvarDadosServidor.
 * onDestroy undoes the registration and cancels the alarm.
 */
package br.com.tallevel.somaseg;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Utilitarios;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

public class ArmadoDesarmadoService extends Service {
    // Variáveis Alarm Service
    public AlarmManager alarmMgr;
    /**
     * Kept so onDestroy can cancel exactly the PendingIntent the alarm was scheduled with.
     */
    public PendingIntent alarmIntent;
    /**
     * A non-static inner class, so the receiver can use this service's appPreferences and
     * application context.
     */
    public HttpAlarmReceiver mHttpReceiver;

    public AppPreferences appPreferences;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appPreferences = new AppPreferences(getApplicationContext());

        // SE FOR OREO OU SUPERIOR
        int NOTIFICATION_ID = 100;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "br.com.tallevel.gosecurity.BACKGROUND";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Atualizar informações em segundo plano",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            // Clearing the sound keeps the channel's notifications silent despite the default
            // importance.
            channel.setSound(null, null);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
            notification.setSmallIcon(getNotificationIcon(getApplicationContext()));
            notification.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name));
            notification.setContentText("Atualizando informações");
            notification.setAutoCancel(true);

            // Only on O and later; on earlier versions the service runs without a foreground
            // notification.
            startForeground(NOTIFICATION_ID, notification.build());
        }

        if (mHttpReceiver == null) {
            mHttpReceiver = new ArmadoDesarmadoService.HttpAlarmReceiver();
            IntentFilter mStatusIntentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ARMADO_DESARMADO");
            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mStatusIntentFilter);
        }

        if (alarmMgr == null) {
            // ALARME A CADA 5 MINUTOS CHAMANDO O AlarmReceiver
            alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent for an equal
            // intent and updates its extras, so the alarm and cancel refer to one instance.
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first trigger is the current elapsed time, so it fires at once, then every
            // 300000 ms (300 s, five minutes), waking the device if it is asleep.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 300000, alarmIntent);   // 300.000
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the incoming
        // intent is not used.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                // Cleared only after a successful unregister, so a failed attempt leaves the
                // reference in place.
                mHttpReceiver = null;
            } catch (IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }

        if (alarmMgr != null) {
            // Cancels every alarm matching alarmIntent.
            alarmMgr.cancel(alarmIntent);
        }
    }

    public class HttpAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ARMADO_DESARMADO".equals(action)) {
                String result = intent.getStringExtra("HttpResult");

                // Only an empty string is screened out here; a null extra goes on to parsing and
                // fails there.
                if (!"".equals(result)) {
                    JSONObject mainObject;

                    try {
                        mainObject = new JSONObject(result);
                        // A missing "message" key throws and is handled by the outer catch.
                        String message = mainObject.getString("message");

                        if (message.equals("OK")) {
                            try {
                                String liberaArmeDesarme = mainObject.getString("liberaArmeDesarme");
                                // Both values are read before anything is stored, so a missing or
                                // non-numeric field reaches the inner catch with no preference
                                // changed; for example
                                // {"message":"OK","liberaArmeDesarme":"1","armadoDesarmado":1}
                                // stores ArmadoDesarmado = 1 and armadoDesarmadoLiberado = true.
                                int estadoArmado = mainObject.getInt("armadoDesarmado");

                                // ATUALIZA ARMADO/DESARMADO
                                appPreferences.put("ArmadoDesarmado", estadoArmado);

                                // "1" frees arming and disarming; any other value locks them.
                                appPreferences.put("armadoDesarmadoLiberado", liberaArmeDesarme.equals("1"));

                                // BROADCAST AVISANDO A ATUALIZACAO DO ESTADO
                                System.out.println("RECEIVER ARMADO DESARMAD");
                                // The broadcast carries no extras, so listeners must read the new
                                // state back from the preferences written just above.
                                Intent intentreg = new Intent("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentreg);
                            } catch (Exception e) {
                                System.out.println("Houve um erro ao salvar as informações - Service");
                                System.out.println(e.getMessage());
                            }
                        } else {
                            if (message.equals("REDIRECT")) {
                                // SALVA OS DADOS DO SERVIDOR RECEBIDOS NA RESPOSTA
                                Utilitarios.salvarDadosServidor(getApplicationContext(), mainObject);
                            } else {
                                // Any message other than "OK" or "REDIRECT" only logs and changes
                                // nothing.
                                System.out.println("Chegou NAO OK");
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                        System.out.println("Erro ao consultar ARMADO/DESARMADO (Exception)");
                    }

                } else {
                    System.out.println("Erro ao consultar ARMADO/DESARMADO (Resposta vazia)");
                }
            }
        }
    }

    private int getNotificationIcon(Context context) {
        // getIdentifier returns 0 when no drawable named ic_notification exists, and the launcher
        // icon is used instead.
        int resId = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        return resId != 0 ? resId : R.mipmap.ic_launcher;
    }
}
