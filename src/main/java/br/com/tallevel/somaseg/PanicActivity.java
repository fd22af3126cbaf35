/*
 * Sends a panic alarm for the company and account ids passed in the launching intent. onCreate
 * registers one local receiver for the GPS and HTTP reply actions, then asks for fine-location
 * permission. Once permission is granted, enviarEmergencia shows a blocking dialog and asks
 * GetLocationGPSReceiver for a fix tagged with origem "PanicActivity". The tagged RECEIVE_GPS_HTTP
 * reply is forwarded with its coordinates to HttpService. The RECEIVE_HTTP reply closes the dialog
 * and parses the server JSON; on "OK" it stores the message id, starts PanicoService if it is not
 * running, and finishes. The inherited progressDialog field is shared by enviarEmergencia and the
 * receiver.
 */
package br.com.tallevel.somaseg;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Utilitarios;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PanicActivity extends DrawerActivity {
    private View mProgressView;
    private View mButtonView;
    /**
     * Set and registered in onCreate, then unregistered and nulled in onDestroy. The null check in
     * onCreate keeps a single instance registered for both actions.
     */
    public HttpGpsReceiver mHttpGpsReceiver;

    /**
     * Read from the launching intent in onCreate and sent with the alarm request. These stay null
     * if the intent lacks the extras.
     */
    private String idEmpresa;
    private String idConta;

    private DrawerLayout drawerLayout;
    /**
     * Set only when the launching intent carries this extra. When it is non-empty, onResume
     * derives the theme color from it instead of the stored corApp preference.
     */
    private String idTokenEmpresaContaFonePush;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mProgressView = findViewById(R.id.panic_progress);
        mButtonView = findViewById(R.id.panic_button);

        drawerLayout = findViewById(R.id.drawer_layout);

        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");

        if(getIntent().hasExtra("idTokenEmpresaContaFonePush")) {
            idTokenEmpresaContaFonePush = getIntent().getStringExtra("idTokenEmpresaContaFonePush");
        }

        // One receiver serves both actions, and onReceive tells them apart by getAction. Because
        // it is registered with LocalBroadcastManager, only broadcasts sent through that manager
        // in this process reach it.
        if(mHttpGpsReceiver == null) {
            mHttpGpsReceiver = new HttpGpsReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpGpsReceiver, intentFilter);
            IntentFilter intentFilter2 = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_GPS_HTTP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpGpsReceiver, intentFilter2);
        }

        // The permission check starts the panic flow as soon as the screen is created.
        CallPermissionUser();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_panic;
    }

    @Override
    public void onResume() {

        super.onResume();

        // An empty value means no color is applied. A value such as "#D32F2F" would tint the
        // action bar, the status bar and the drawer gradient. Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        String corApp = "";

        if (idTokenEmpresaContaFonePush != null && !idTokenEmpresaContaFonePush.equals("")) {

            corApp = Utilitarios.getColorContaEmpresa(getApplicationContext(), idTokenEmpresaContaFonePush);

        } else if (!appPreferences.getString("corApp", "").equals("")) {

            corApp = appPreferences.getString("corApp", "");
        }

        if (!corApp.equals("")) {

            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(corApp)));

            // setStatusBarColor exists only from API 21, so older devices keep their default
            // status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                getWindow().setStatusBarColor(Color.parseColor(corApp));
            }

            this.drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(corApp));
        }
    }

    @Override
    public void CallPermissionUser() {

        // The emergency is sent only when permission is granted. A plain denial does nothing. A
        // permanent denial shows a toast and opens the app settings instead.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {

                        enviarEmergencia();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {

                        if (response.isPermanentlyDenied()) {

                            ShowToastMessage("Entre nas configurações de permissões e habilite a utilização da localização");
                            // open device settings when the permission is
                            // denied permanently
                            openSettings();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {

                        // Continuing at once lets the system permission prompt appear without
                        // showing an extra explanation first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    public void enviarEmergencia() {

        // The dialog is not cancelable, so it stays up until the RECEIVE_HTTP reply closes it, or
        // until the fix arrives with no connection to send it.
        progressDialog = new ProgressDialog(PanicActivity.this);
        progressDialog.setMessage("Obtendo localização");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // This is an explicit broadcast to GetLocationGPSReceiver. The origem tag lets this
        // activity recognize the RECEIVE_GPS_HTTP reply, because PanicoService listens to the same
        // action and uses its own tag.
        Intent intent = new Intent(getApplicationContext(), GetLocationGPSReceiver.class);
        intent.putExtra("origem", "PanicActivity");
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering stops replies from reaching a destroyed activity. If unregisterReceiver
        // throws IllegalStateException, the error is logged and the field keeps its value.
        if(mHttpGpsReceiver != null){
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpGpsReceiver);
                mHttpGpsReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Swaps the button and the spinner, so exactly one of them is visible. The receiver calls it
     * only with false, to bring the button back.
     */
    private void showProgress(final boolean show) {

        mButtonView.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles both reply actions. A tagged GPS fix or an untagged relay is turned into a SEND_HTTP
     * request to HttpService, and the HTTP reply is interpreted into a toast and the follow-up
     * steps.
     */
    private class HttpGpsReceiver extends BroadcastReceiver {

        public HttpGpsReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("br.com.tallevel.gosecurity.action.RECEIVE_GPS_HTTP".equals(action)) {

                if(intent.hasExtra("origem")){

                    // Only fixes requested by this activity are used here. Fixes tagged for
                    // another origin, such as PanicoService, are ignored.
                    if(intent.getStringExtra("origem").equals("PanicActivity")) {

                        if(isOnline()) {

                            // Reuses the dialog opened by enviarEmergencia and changes its
                            // message. A new dialog is built only if none exists.
                            if (progressDialog == null)
                                progressDialog = new ProgressDialog(getApplicationContext());

                            progressDialog.setMessage("Enviando pânico");
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // If the fix carries no coordinates, 0.0 is sent for both.
                            double latitude = intent.getDoubleExtra("latitude", 0.0);
                            double longitude = intent.getDoubleExtra("longitude", 0.0);

                            Intent intentHttp = new Intent(getApplicationContext(), HttpService.class);
                            intentHttp.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP");
                            intentHttp.putExtra("Url", Constants.URL_SOMASEG_GERA_ALARME);

                            // Each request carries fixed connection values together with the ids
                            // read in onCreate and the inherited token.
                            intentHttp.putExtra("Host", "10.0.0.151");
                            intentHttp.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                            intentHttp.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                            intentHttp.putExtra("idEmpresa", idEmpresa);
                            intentHttp.putExtra("idConta", idConta);
                            // An empty idPainel is sent, because this screen raises the alarm
                            // without a panel.
                            intentHttp.putExtra("idPainel", "");
                            intentHttp.putExtra("latitude", latitude);
                            intentHttp.putExtra("longitude", longitude);
                            intentHttp.putExtra("token", token);

                            getApplicationContext().startService(intentHttp);

                        }else{
                            // No reply will come to close the "Obtendo localização" dialog.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            ShowToastMessage("Não há conexão com a internet disponível no momento");
                        }
                    }

                }else{

                    // A broadcast without origem is relayed as is: every extra it carries is
                    // copied into the HttpService request, and the coordinates default to 0.0.
                    if (isOnline()) {

                        Intent intentHttp = new Intent(getApplicationContext(), HttpService.class);
                        intentHttp.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP");
                        intentHttp.putExtra("Url", intent.getStringExtra("Url"));

                        intentHttp.putExtra("Host", intent.getStringExtra("Host"));
                        intentHttp.putExtra("DbUsername", intent.getStringExtra("DbUsername"));
                        intentHttp.putExtra("DbPassword", intent.getStringExtra("DbPassword"));
                        intentHttp.putExtra("idEmpresa", intent.getStringExtra("idEmpresa"));
                        intentHttp.putExtra("idConta", intent.getStringExtra("idConta"));
                        intentHttp.putExtra("idPainel", intent.getStringExtra("idPainel"));
                        intentHttp.putExtra("latitude", intent.getDoubleExtra("latitude", 0.0));
                        intentHttp.putExtra("longitude", intent.getDoubleExtra("longitude", 0.0));
                        intentHttp.putExtra("token", intent.getStringExtra("token"));

                        getApplicationContext().startService(intentHttp);

                    } else {
                        ShowToastMessage("Não há conexão com a internet disponível no momento");
                    }
                }

            } else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP".equals(action)) {

                // Reply from HttpService to the request built above.
                String strHttpResult = intent.getStringExtra("HttpResult");

                // The dialog is closed whatever the outcome, so a failed send never leaves the
                // screen blocked.
                if (progressDialog != null && progressDialog.isShowing()) {

                    progressDialog.hide();
                    progressDialog.dismiss();
                }

                showProgress(false);

                if (strHttpResult != "") {

                    try {
                        // A JSONException, raised for example by malformed text or a missing
                        // "message" key, lands in the catch block below with the generic failure
                        // toast.
                        JSONObject jsonobj = new JSONObject(strHttpResult);
                        String message = jsonobj.getString("message");

                        if (message.equals("OK")) {

                            String msgExibir = "Pânico enviado com sucesso";

                            // For example, {"message":"OK","semLocalizacao":"1"} produces the
                            // toast "Pânico enviado com sucesso, porém, sem localização".
                            if(jsonobj.has("semLocalizacao") && jsonobj.getString("semLocalizacao").equals("1")){

                                msgExibir += ", porém, sem localização";
                            }

                            ShowToastMessage(msgExibir);

                            // The stored id is what PanicoService reads through getInfoPanico each
                            // cycle to keep updating this alarm's location. On API 26 and later,
                            // that service must be started as a foreground service.
                            if(jsonobj.has("idMessage")) {

                                inserirInfoPanico(jsonobj.getString("idMessage"));

                                if (!isMyServiceRunning(PanicoService.class)) {

                                    Intent intentServiceAlarme = new Intent(getApplicationContext(), PanicoService.class);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                        getApplicationContext().startForegroundService(intentServiceAlarme);

                                    } else {

                                        getApplicationContext().startService(intentServiceAlarme);
                                    }
                                }
                            }

                            if (VerificaAlarme()) {
                                ApagarInfoAlarme();
                            }

                            // Only the OK reply closes the screen. Every other outcome leaves it
                            // open after a toast.
                            finish();

                        }else if(message.equals("REDIRECT")){

                            // A REDIRECT reply has its server data saved by
                            // Utilitarios.salvarDadosServidor, and the user is asked to try again.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jsonobj);

                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");

                        } else if(message.equals("MIGRANDO")){

                            String txtExibir = "No momento seu acesso está indisponível";

                            // A "motivo" sent by the server replaces the default unavailability
                            // text.
                            if(jsonobj.has("motivo")){

                                txtExibir = jsonobj.getString("motivo");
                            }

                            ShowToastMessage(txtExibir);

                            System.out.println(txtExibir);

                        }else{
                            ShowToastMessage("Não foi possível enviar o alarme");
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();

                        ShowToastMessage("Não foi possível enviar o alarme");
                    }

                }else{
                    ShowToastMessage("Não foi possível enviar o alarme");

                }
            }
        }
    }

    /**
     * Compares fully qualified class names against the running-services list. From Android O
     * onward, that list covers only the caller's own services, which is enough here because
     * PanicoService belongs to this app.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.getName().equals(service.service.getClassName())) {

                return true;
            }
        }

        return false;
    }

    /**
     * Stores under idMessagePanico the key that PanicoService.getInfoPanico reads and
     * apagarInfoPanico blanks. A failure to write only shows a toast.
     */
    @Override
    protected void  inserirInfoPanico(String idMessage){

        try{

            appPreferences.put("idMessagePanico", idMessage);

        }catch (Exception e){
            ShowToastMessage("Houve um erro ao inserir as informações - PanicActivity");
        }
    }

}
