/*
 * Receives broadcasts and, depending on the intent action, either restarts Pushy listening or
 * starts HttpServiceAsync to query the alarm's armed/disarmed state or the account information.
 * Both HTTP paths run the same steps in order: check connectivity, reload the login values from
 * AppPreferences into instance fields, and then copy them into intent extras for the service. The
 * preferences object is created at the start of each onReceive, so VerificaLoginSomaseg relies on
 * onReceive having run first. Any action other than the two named ones, including a null action,
 * falls through to the armed/disarmed query.
 */
package br.com.tallevel.somaseg;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.services.PushySocketService;

import net.grandcentrix.tray.AppPreferences;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Replaced on every onReceive; if VerificaLoginSomaseg ran before any onReceive, the null
     * reference would throw inside its try and land in its catch, leaving the login fields
     * unchanged.
     */
    private AppPreferences appPreferences;

    /**
     * Filled only by VerificaLoginSomaseg; a key absent from preferences leaves its field null on
     * a fresh instance, and that null is what goes into the intent extra.
     */
    private String idEmpresa;
    private String idConta;
    private String noParticaoAtual;
    private String token;
    private String registrationId;

    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        appPreferences = new AppPreferences(context);

        String action = intent.getAction();

        // The repeating alarm in ArmadoDesarmadoService targets this class with an intent that has
        // no action, so its null action skips both tests and reaches the final else.
        if (action != null && action.equals("VERIFY_BACKGROUND")) {
            // INICIA O PUSHY SE O SERVICO DE SOCKET NAO ESTIVER RODANDO
            if (!isMyServiceRunning(PushySocketService.class, context)) {
                Pushy.listen(context);
            }
        } else if (action != null && action.equals("VERIFY_BACKGROUND_INFO_CONTA")) {
            CriaServiceHttpInformacoesConta(context);
        } else {
            CriaServiceHttp(context);
        }
    }

    /**
     * Walks every running service ActivityManager reports and matches on the fully qualified class
     * name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    // Carrega as informações do auth do appPreferences
    public void VerificaLoginSomaseg(Context context) {
        // Each value is read only when its key exists, so a missing key keeps whatever the field
        // already held instead of overwriting it with "".
        try {
            if (appPreferences.contains("idEmpresa")) {
                idEmpresa = appPreferences.getString("idEmpresa", "");
            }

            if (appPreferences.contains("idConta")) {
                idConta = appPreferences.getString("idConta", "");
            }

            if (appPreferences.contains("noParticaoAtual")) {
                noParticaoAtual = appPreferences.getString("noParticaoAtual", "");
            }

            if (appPreferences.contains("token")) {
                token = appPreferences.getString("token", "");
            }

            if (appPreferences.contains("registration")) {
                registrationId = appPreferences.getString("registration", "");
            }
        } catch (Exception e) {
            System.out.println("Houve um erro ao recuperar as informações");
            System.out.println(e.getMessage());
        }
    }

    /**
     * False both when there is no active network and when the active one is not yet connected.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    // Chama o Http Rest para consultar o estado armado/desarmado
    private void CriaServiceHttp(Context context) {
        // VERIDICA SE EXISTE CONEXAO COM A INTERNET
        if (isOnline(context)) {
            VerificaLoginSomaseg(context);

            // The action string tells HttpServiceAsync which request to make;
            // ArmadoDesarmadoService registers its HttpAlarmReceiver for the matching
            // RECEIVE_HTTP_ARMADO_DESARMADO action.
            Intent serviceActivity = new Intent(context, HttpServiceAsync.class);
            serviceActivity.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_ARMADO_DESARMADO");
            serviceActivity.putExtra("background", "RUN_BACKGROUND");
            serviceActivity.putExtra("Url", Constants.URL_SOMASEG_ARMADO_DESARMADO);
            serviceActivity.putExtra("Host", "10.0.0.151");
            serviceActivity.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            serviceActivity.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            serviceActivity.putExtra("idEmpresa", idEmpresa);
            serviceActivity.putExtra("idConta", idConta);
            serviceActivity.putExtra("noParticao", noParticaoAtual);
            serviceActivity.putExtra("token", token);
            serviceActivity.putExtra("liberaArmeDesarme", "1");

            // From Android O a background app may not call startService, and a service started
            // this way must call startForeground soon after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceActivity);
            } else {
                context.startService(serviceActivity);
            }
        } else {
            System.out.println("Sem internet disponível no momento - Alarm");
        }
    }

    // Chama o Http Rest para consultar as informações das contas
    private void CriaServiceHttpInformacoesConta(Context context) {
        // VERIDICA SE EXISTE CONEXAO COM A INTERNET
        if (isOnline(context)) {
            VerificaLoginSomaseg(context);

            Intent serviceActivity = new Intent(context, HttpServiceAsync.class);
            // Same steps as CriaServiceHttp, but only token and registrationId are sent along with
            // the fixed connection extras.
            serviceActivity.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GET_ACCOUNTS");
            serviceActivity.putExtra("background", "RUN_BACKGROUND");
            serviceActivity.putExtra("Url", Constants.URL_GET_ACCOUNTS);
            serviceActivity.putExtra("Host", "10.0.0.151");
            serviceActivity.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            serviceActivity.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            serviceActivity.putExtra("token", token);
            serviceActivity.putExtra("registrationId", registrationId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceActivity);
            } else {
                context.startService(serviceActivity);
            }
        } else {
            System.out.println("Sem internet disponível no momento - Alarm");
        }
    }
}
