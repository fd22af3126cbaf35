/*
 * Shared base for drawer screens: it builds the navigation drawer, runs the arm/disarm button, and
 * handles the replies to HTTP requests it starts. Each request is an Intent sent to HttpService,
 * HttpServiceAsync or a WebSocketClient. The reply comes back as a local broadcast carrying an
 * HttpResult JSON string, which DrawerReceiver parses by its message field, writing to
 * AppPreferences and refreshing the UI. The receiver, the dialogs and the inherited account fields
 * are shared state across these paths. The receiver is registered in onCreate, onRestart and
 * onResume, and unregistered in onStop and onDestroy. createListMenu must run in onCreate so
 * onPostCreate can sync the toggle.
 */
package br.com.tallevel.somaseg;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;
import br.com.tallevel.somaseg.utils.Security;
import br.com.tallevel.somaseg.utils.Utilitarios;
import br.com.tallevel.somaseg.webSocket.WebSocketClient;
import br.com.tallevel.somaseg.webSocket.WebSocketProcessListener;
import br.com.tallevel.somaseg.zonas.ModalZonas;

import com.google.android.material.navigation.NavigationView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every subclass layout needs drawer_layout and drawer_navigation, because createListMenu always
 * runs. Layouts other than activity_camera_video_l1 also get the arm/disarm button lookup and
 * toggle syncing. As a WebSocketProcessListener, the activity receives command results through
 * trataRetornoComandoAutomacao, the same method the HTTP automation reply uses.
 */
abstract public class DrawerActivity extends BaseActivity implements WebSocketProcessListener {

    private DrawerLayout mDrawerLayout;
    public ActionBarDrawerToggle mDrawerToggle;
    /**
     * A null value means "not registered". registerDrawerReceive uses this as its guard, and
     * onStop/onDestroy reset it to null after unregistering, so the next onRestart or onResume
     * registers a fresh instance.
     */
    public DrawerReceiver mDrawerReceiver;
    /**
     * Only CancelAlarm assigns this field and alarmIntent below, each time rebuilding the
     * PendingIntent it cancels.
     */
    public AlarmManager alarmMgrB;
    public PendingIntent alarmIntent;

    /**
     * Starts at -1. This class only reads it, copying it into modalZonas when the user confirms
     * the failed-arm dialog.
     */
    protected int noParticaoSelecionada = -1;
    /**
     * Holds the password last typed for an arm/disarm command, so the zones modal can reuse it
     * after a failed arm. It is cleared when the local password check rejects the password.
     */
    protected String senhaComando = "";
    /**
     * These two views may be null on layouts without the button. VerificaArmadoDesarmado checks
     * both before touching them.
     */
    protected ImageButton imgArmarDesarmar;
    protected TextView txArmarDesarmar;
    /**
     * Built at the end of onCreate from a snapshot of the account fields, and destroyed in
     * onDestroy.
     */
    protected  ModalZonas modalZonas;
    /**
     * The click listeners inside the dialog dismiss it through this field, so it must be assigned
     * before the dialog is shown.
     */
    protected AlertDialog modalArmarDesarmar;
    /**
     * The non-cancelable update dialog. onResume skips a new version query while it is showing,
     * and onDestroy dismisses it so its window is not leaked.
     */
    protected AlertDialog modalAtualizacao;
    protected AlertDialog modalAvisoArmeFalhou;

    /**
     * Created in onCreate from the application context. Every receiver branch and most helpers
     * read and write account state through it, so it must exist before the first broadcast
     * arrives.
     */
    public AppPreferences appPreferences;

    private NavigationView navView;

    /**
     * Set to PANICO, MEDICA or VEICULAR before the location permission check. enviarEmergencia
     * reads it to pick the origem tag, then resets it to "".
     */
    public String tipoEmergencia = "";

    /**
     * Order matters here: appPreferences must exist before registerDrawerReceive and
     * ajustaParticaoAtual, since both the receiver and the button painting read it. modalZonas is
     * created last, from account fields already loaded by the superclass.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPreferences = new AppPreferences(this.getApplicationContext());

        registerDrawerReceive();

        // The camera video layout has neither the arm button nor the login check, so both are
        // skipped for it.
        if(getLayoutResourceId() != R.layout.activity_camera_video_l1) {
            imgArmarDesarmar = findViewById(R.id.bt_armadodesarmado);
            txArmarDesarmar = findViewById(R.id.tx_armadodesarmado);
            // The partition handling runs only when the layout really contains the arm button.
            if(imgArmarDesarmar != null){
                ajustaParticaoAtual();
            }
            // VerificaLoginSomaseg returns a boolean that is discarded here.
            // consultaInformacoesConta uses the same call as a gate.
            VerificaLoginSomaseg();
        }
        // Runs for every layout, so mDrawerToggle always exists. The toggle-related overrides
        // below still skip it for the camera video layout.
        createListMenu();
        // This is a string snapshot of the account taken once per activity; temAutomacao 1 becomes
        // "1". A later sync that changes prefs does not reach modalZonas until the activity is
        // recreated.
        HashMap<String, String> pContas = new HashMap<String, String>();

        pContas.put("idEmpresa", idEmpresa);
        pContas.put("idConta", idConta);
        pContas.put("moduloAutomacao", moduloAutomacao);
        pContas.put("temAutomacao", String.valueOf(temAutomacao));
        pContas.put("token", token);

        modalZonas = new ModalZonas(this, pContas);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The null guard makes this a no-op if the receiver is still registered, for example when
        // onStop did not unregister it.
        registerDrawerReceive();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again here covers the case where onStop unregistered the receiver.
        // Broadcasts sent while the activity was stopped are not replayed.
        registerDrawerReceive();
        // The version query runs only with a non-empty token, and never while the update dialog is
        // already up, so dialogs don't stack on each resume.
        if (token != null && !token.equals("")) {
            if (modalAtualizacao == null || !modalAtualizacao.isShowing()) {
                ConsultaVersaoApp();
            }
        }
        // Called on every resume, but IntervaloInformacoesConta throttles the real request to one
        // per ten minutes.
        consultaInformacoesConta();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After unregistering, the field is set to null so registerDrawerReceive creates a new
        // receiver later. IllegalStateException is caught and only logged.
        if (mDrawerReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mDrawerReceiver);
                mDrawerReceiver = null;
            } catch (IllegalStateException ise) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so their windows are not leaked by the destroyed activity.
        if (modalAtualizacao != null) {
            if(modalAtualizacao.isShowing()) {
                modalAtualizacao.dismiss();
            }
        }

        if (modalAvisoArmeFalhou != null) {
            if(modalAvisoArmeFalhou.isShowing()) {
                modalAvisoArmeFalhou.dismiss();
            }
        }

        if(modalZonas != null){
            modalZonas.destroy();
        }

        // Usually onStop has already unregistered the receiver and nulled the field, so this only
        // acts if onStop did not.
        if (mDrawerReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mDrawerReceiver);
                mDrawerReceiver = null;
            } catch (IllegalStateException ise) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncing after state restore makes the home icon match whether the drawer was restored
        // open or closed.
        if(getLayoutResourceId() != R.layout.activity_camera_video_l1) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle

        if(getLayoutResourceId() != R.layout.activity_camera_video_l1) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(getLayoutResourceId() != R.layout.activity_camera_video_l1) {
            // A true result means the toggle handled the home button by opening or closing the
            // drawer, so the event must not fall through to the superclass.
            if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * One receiver instance listens to every action; each registerReceiver call adds one more
     * filter to it. The null guard prevents a second registration, which would deliver each
     * broadcast twice. The action strings must match the senders exactly.
     */
    public void registerDrawerReceive() {
        if (mDrawerReceiver == null) {
            mDrawerReceiver = new DrawerReceiver();

            final IntentFilter intentFilterArmadoDesarmado = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, intentFilterArmadoDesarmado);

            final IntentFilter intentFilterEntradaAssistida = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ENTRADA_ASSISTIDA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, intentFilterEntradaAssistida);

            final IntentFilter intentFilterSyncAccounts = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_SYNC_ACCOUNTS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, intentFilterSyncAccounts);

            final IntentFilter intentFilterAjustarNotificacao = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AJUSTAR_NOTIFICACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, intentFilterAjustarNotificacao);

            final IntentFilter intentFilterEmergencia = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_EMERGENCIA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, intentFilterEmergencia);

            final IntentFilter intentFilterPush = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_RECEIVE_PUSH");
            LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, intentFilterPush);

            final IntentFilter intentFilterVersaoApp = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP");
            LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, intentFilterVersaoApp);

            final IntentFilter intentFilterAutomacao = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, intentFilterAutomacao);

            // PanicActivity handles its own location fix and panic reply (HttpGpsReceiver).
            if (!(this instanceof PanicActivity)) {
                final IntentFilter intentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP");
                LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, intentFilter);

                final IntentFilter intentFilterGps = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_GPS_HTTP");
                LocalBroadcastManager.getInstance(this).registerReceiver(mDrawerReceiver, intentFilterGps);
            }
        }
    }

    /**
     * An inner, non-static class, so it reads and writes the activity's fields and dialogs
     * directly. LocalBroadcastManager delivers on the main thread, which makes UI work here safe
     * to do directly. Most branches parse HttpResult and switch on its message: OK means success,
     * REDIRECT saves the server data with salvarDadosServidor and asks for a retry, and MIGRANDO
     * shows the optional motivo or a default text.
     */
    public class DrawerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The version reply may also carry a statusParticao object, which is applied before
            // the version itself is compared.
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP".equals(action)) {
                String HttpResult = intent.getStringExtra("HttpResult");
                if (!HttpResult.equals("")) {
                    try {
                        JSONObject jSonRetorno = new JSONObject(HttpResult);

                        // Inner try, so a missing or malformed statusParticao object does not stop
                        // the version check that follows.
                        try{
                            JSONObject jSonRetornoStatusParticao = jSonRetorno.getJSONObject("statusParticao");
                            if (jSonRetornoStatusParticao.length() > 0) {
                                String messageStatusParticao = jSonRetornoStatusParticao.getString("message");
                                if (messageStatusParticao.equals("OK")) {
                                    // The numeric armed state is stored as-is. liberaArmeDesarme
                                    // becomes a boolean, where "1" is true and anything else is
                                    // false.
                                    int armadoDesarmado = jSonRetornoStatusParticao.getInt("armadoDesarmado");
                                    String liberaArmeDesarme = jSonRetornoStatusParticao.getString("liberaArmeDesarme");
                                    try{
                                        appPreferences.put("ArmadoDesarmado", armadoDesarmado);
                                        appPreferences.put("armadoDesarmadoLiberado", liberaArmeDesarme.equals("1"));
                                        Intent intentAcao = new Intent("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
                                        // This broadcast comes back into this same receiver as
                                        // ACTION_READ_ARMADO_DESARMADO, which repaints the button
                                        // through VerificaArmadoDesarmado.
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentAcao);
                                    }
                                    catch (Exception ex) {
                                        System.out.println("Houve um erro ao salvar as informações da particao");
                                        System.out.println(ex.getMessage());
                                    }
                                }
                                else if (messageStatusParticao.equals("REDIRECT")) {
                                    // A REDIRECT inside statusParticao stores the whole response
                                    // object, not just the nested one.
                                    Utilitarios.salvarDadosServidor(getApplicationContext(), jSonRetorno);
                                }
                            }
                        }
                        catch (Exception ex) {
                            System.out.println("Houve um erro ao salvar as informações da particao");
                            System.out.println(ex.getMessage());
                        }

                        // getString throws when message is missing. The outer catch then logs the
                        // error and no dialog appears.
                        String message = jSonRetorno.getString("message");
                        if (message.equals("OK")) {
                            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            String ultimaVersao = jSonRetorno.getString("ultimaVersao");
                            // The comparison is skipped when either version string is empty.
                            if (!ultimaVersao.isEmpty() && packageInfo.versionName != null && !packageInfo.versionName.isEmpty()) {
                                // Compared part by part as numbers, so 1.10 is newer than 1.9
                                // and 4.4.1 newer than 4.4.
                                String[] versaoServidor = ultimaVersao.split("\\.");
                                String[] versaoLocal = packageInfo.versionName.split("\\.");
                                int comparacao = 0;
                                // Worked example: server "4.10" against local "4.9.2". At i=0, 4
                                // equals 4 and gives 0. At i=1, 10 is greater than 9 and gives 1,
                                // which stops the loop. A part that is not a number, such as
                                // "0-beta", throws NumberFormatException, which the outer catch
                                // logs.
                                for (int i = 0; comparacao == 0 && i < Math.max(versaoServidor.length, versaoLocal.length); i++) {
                                    comparacao = Integer.compare(i < versaoServidor.length ? Integer.parseInt(versaoServidor[i]) : 0,
                                            i < versaoLocal.length ? Integer.parseInt(versaoLocal[i]) : 0);
                                }

                                // Only a strictly newer server version opens the dialog. Equal or
                                // older versions do nothing.
                                if (comparacao > 0) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(DrawerActivity.this);
                                    alertDialog.setTitle("Uma nova versão do app está disponível!");
                                    alertDialog.setMessage("Para continuar, é necessário atualizar o aplicativo.");
                                    alertDialog.setPositiveButton("Abrir Play Store", new android.content.DialogInterface.OnClickListener() {
                                        public void onClick(android.content.DialogInterface dialog, int which) {
                                            try {
                                                // The market: URI is tried first. If no app handles
                                                // it, the web store page is tried, and a toast
                                                // appears only if both fail.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                            } catch (Exception exception) {
                                                try {
                                                    System.out.println("Não foi possível abrir a Play Store");
                                                    System.out.println(exception.getMessage());
                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                                                } catch (Exception ex) {
                                                    ShowToastMessage("Não foi possível abrir a Play Store");
                                                    System.out.println("Não foi possível abrir a Play Store");
                                                    System.out.println(exception.getMessage());
                                                }
                                            }
                                        }
                                    });
                                    // Back and outside taps cannot close the dialog. Its only
                                    // button closes it, and the next onResume asks the server
                                    // again.
                                    alertDialog.setCancelable(false);
                                    // Stored so onResume and onDestroy can see whether it is
                                    // showing.
                                    modalAtualizacao = alertDialog.create();
                                    modalAtualizacao.show();
                                }
                            }
                        } else {
                            System.out.println("Erro ao obter informações da versão");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("Erro ao obter informações da versão");
                        System.out.println(e.getMessage());
                    }
                } else {
                    System.out.println("Erro ao obter informações da versão");
                }
            }
            else if("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO".equals(action)){
                System.out.println("APÒS - FIM");
                String HttpResult = intent.getStringExtra("HttpResult");
                // The HTTP automation reply goes to the same handler as WebSocket results, so both
                // command transports show identical messages.
                trataRetornoComandoAutomacao(HttpResult);
            }
            else if ("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // Only repaints the button from stored prefs; no request is made.
                VerificaArmadoDesarmado();
            }
            else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ENTRADA_ASSISTIDA".equals(action)) {
                progressDialog.hide();
                progressDialog.dismiss();
                String HttpResult = intent.getStringExtra("HttpResult");
                if (HttpResult != "") {
                    try {
                        JSONObject jSonRetorno = new JSONObject(HttpResult);
                        String message = jSonRetorno.getString("message");
                        if (message.equals("OK")) {
                            ShowToastMessage("Entrada assistida solicitada com sucesso");
                            // On OK, history screens are told through a local broadcast to reload,
                            // since the request adds a new entry.
                            Intent intentAtualizaHistorico = new Intent("br.com.tallevel.gosecurity.action.ACTION_ATUALIZA_HISTORICO");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentAtualizaHistorico);
                        }
                        else if (message.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jSonRetorno);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }
                        else if (message.equals("MIGRANDO")) {
                            // When the server gives no motivo, the default text says access is
                            // unavailable.
                            String motivoRetorno = "No momento seu acesso está indisponível";
                            if(jSonRetorno.has("motivo")){
                                motivoRetorno = jSonRetorno.getString("motivo");
                            }
                            ShowToastMessage(motivoRetorno);
                            System.out.println(motivoRetorno);
                        }
                        else {
                            ShowToastMessage("Erro ao solicitar entrada assistida");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao solicitar entrada assistida");
                        System.out.println(e.getMessage());
                    }
                }
                else{
                    ShowToastMessage("Erro ao solicitar entrada assistida");
                }
            }
            else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AJUSTAR_NOTIFICACAO".equals(action)) {
                if (progressDialog != null) {
                    if(progressDialog.isShowing()) {
                        progressDialog.hide();
                        progressDialog.dismiss();
                    }
                }
                String HttpResult = intent.getStringExtra("HttpResult");
                if (HttpResult != "") {
                    try {
                        JSONObject jSonRetorno = new JSONObject(HttpResult);
                        String message = jSonRetorno.getString("message");
                        // situacao is read before message is checked, so any reply without it
                        // lands in the catch and shows the failure toast, whatever its message.
                        int situacao = jSonRetorno.getInt("situacao");

                        System.out.println("DRAWER - RESULT " + jSonRetorno);
                        if (message.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jSonRetorno);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }
                        else if (message.equals("MIGRANDO")) {
                            String motivoRetorno = "No momento seu acesso está indisponível";
                            if(jSonRetorno.has("motivo")){
                                motivoRetorno = jSonRetorno.getString("motivo");
                            }
                            ShowToastMessage(motivoRetorno);
                            System.out.println(motivoRetorno);
                        }
                        else if(!message.equals("OK")) {
                            ShowToastMessage("Não foi possível alterar a configuração de notificação. Favor tentar novamente.");
                        }
                        else{
                            // situacao 0 maps to notifications now on, and any other value to off.
                            // Both the stored pushAtiva and the field are updated, so
                            // validaModulos swaps the enable/disable menu items the next time the
                            // drawer moves.
                            if(situacao == 0){
                                appPreferences.put("pushAtiva", 1);
                                pushAtiva = 1;
                                ShowToastMessage("A notificação foi ativada.");
                            }
                            else{
                                appPreferences.put("pushAtiva", 0);
                                pushAtiva = 0;
                                ShowToastMessage("A notificação foi desativada.");
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Não foi possível alterar a configuração de notificação. Favor tentar novamente.");
                        System.out.println(e.getMessage());
                    }
                }
                else{
                    ShowToastMessage("Não foi possível alterar a configuração de notificação. Favor tentar novamente.");
                }

            }
            else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_EMERGENCIA".equals(action)) {
                if(progressDialog != null) {
                    if(progressDialog.isShowing()) {
                        // Here the progress dialog is only hidden, not dismissed, so the same
                        // instance stays in progressDialog.
                        progressDialog.hide();
                    }
                }
                String HttpResult = intent.getStringExtra("HttpResult");
                if (HttpResult != "") {
                    try {
                        String acao = "";
                        JSONObject jSonRetorno = new JSONObject(HttpResult);
                        String message = jSonRetorno.getString("message");
                        // acao is optional and stays "" when absent, which selects the generic
                        // emergency wording below.
                        if (jSonRetorno.has("acao")) {
                            acao = jSonRetorno.getString("acao");
                        }

                        if (message.equals("OK")) {
                            String textoMensagem = "Emergência enviada com sucesso";
                            // Worked example: acao MEDICA with semLocalizacao "1" produces
                            // "Emergência médica enviada com sucesso, porém, sem localização".
                            if(acao.equals("MEDICA")) {
                                textoMensagem = "Emergência médica enviada com sucesso";
                            }
                            else if(acao.equals("VEICULAR")) {
                                textoMensagem = "Pane de veículo enviada com sucesso";
                            }
                            if (jSonRetorno.has("semLocalizacao")) {
                                String semLocalizacao = jSonRetorno.getString("semLocalizacao");
                                if (semLocalizacao.equals("1")) {
                                    textoMensagem = textoMensagem.concat(", porém, sem localização");
                                }
                            }
                            ShowToastMessage(textoMensagem);
                            Intent intentAtualizaHistorico = new Intent("br.com.tallevel.gosecurity.action.ACTION_ATUALIZA_HISTORICO");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentAtualizaHistorico);
                        }
                        else if (message.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jSonRetorno);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }
                        else if (message.equals("MIGRANDO")) {
                            String motivoRetorno = "No momento seu acesso está indisponível";
                            if(jSonRetorno.has("motivo")){
                                motivoRetorno = jSonRetorno.getString("motivo");
                            }
                            ShowToastMessage(motivoRetorno);
                            System.out.println(motivoRetorno);
                        }
                        else {
                            // The failure text follows the same acao mapping as the success text.
                            if(acao.equals("MEDICA")) {
                                ShowToastMessage("Erro ao enviar emergência médica");
                            }
                            else if(acao.equals("VEICULAR")) {
                                ShowToastMessage("Erro ao enviar pane de veículo");
                            }
                            else{
                                ShowToastMessage("Erro ao enviar emergência");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao enviar emergência");
                        System.out.println(e.getMessage());
                    }
                }
                else{
                    ShowToastMessage("Erro ao enviar emergência");
                }
            }
            else if ("br.com.tallevel.gosecurity.action.RECEIVE_GPS_HTTP".equals(action)) {

                // With an origem extra, this branch builds a new request of the matching kind from
                // the location. Without one, it relays the incoming extras unchanged.
                if(intent.hasExtra("origem")){
                    if(intent.getStringExtra("origem").equals("callPanicActivity")) {
                        // An existing dialog is reused and retitled; it is normally the "Obtendo
                        // localização" one opened by enviarEmergencia. Missing coordinates default
                        // to 0.
                        if (isOnline()) {
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(getApplicationContext());
                            }
                            progressDialog.setMessage("Enviando alarme de pânico");
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            double latitude = intent.getDoubleExtra("latitude", 0);
                            double longitude = intent.getDoubleExtra("longitude", 0);

                            // A panic goes out as SEND_HTTP with an empty idPainel. The
                            // RECEIVE_HTTP branch below handles the panic reply texts.
                            final Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);

                            httpIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP");
                            httpIntent.putExtra("Url", Constants.URL_SOMASEG_GERA_ALARME);
                            httpIntent.putExtra("Host", "10.0.0.151");
                            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                            httpIntent.putExtra("idEmpresa", idEmpresa);
                            httpIntent.putExtra("idConta", idConta);
                            httpIntent.putExtra("idPainel", "");
                            httpIntent.putExtra("latitude", latitude);
                            httpIntent.putExtra("longitude", longitude);
                            httpIntent.putExtra("token", token);

                            getApplicationContext().startService(httpIntent);
                        }
                        else {
                            // Offline means the location dialog is closed and nothing is sent.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            ShowToastMessage("Sem internet disponível no momento");
                        }
                    }
                    else if(intent.getStringExtra("origem").equals("callEmergenciaMedica")){
                        // Medical and vehicle emergencies share SEND_HTTP_EMERGENCIA and differ
                        // only in the acao extra. The RECEIVE_HTTP_EMERGENCIA branch reads acao
                        // back to choose its wording.
                        if (isOnline()) {
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(getApplicationContext());
                            }
                            progressDialog.setMessage("Enviando emergência médica");
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            double latitude = intent.getDoubleExtra("latitude", 0);
                            double longitude = intent.getDoubleExtra("longitude", 0);

                            final Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);

                            httpIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_EMERGENCIA");
                            httpIntent.putExtra("Url", Constants.URL_SOMASEG_EMERGENCIA);
                            httpIntent.putExtra("Host", "10.0.0.151");
                            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                            httpIntent.putExtra("idEmpresa", idEmpresa);
                            httpIntent.putExtra("idConta", idConta);
                            httpIntent.putExtra("token", token);
                            httpIntent.putExtra("acao", "MEDICA");
                            httpIntent.putExtra("latitude", latitude);
                            httpIntent.putExtra("longitude", longitude);

                            getApplicationContext().startService(httpIntent);
                        }
                        else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            ShowToastMessage("Sem internet disponível no momento");
                        }
                    }
                    else if(intent.getStringExtra("origem").equals("callEmergenciaVeicular")){
                        // Same as the medical case, but with acao VEICULAR.
                        if (isOnline()) {
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(getApplicationContext());
                            }
                            progressDialog.setMessage("Enviando pane veicular");
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            double latitude = intent.getDoubleExtra("latitude", 0);
                            double longitude = intent.getDoubleExtra("longitude", 0);

                            final Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);

                            httpIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_EMERGENCIA");
                            httpIntent.putExtra("Url", Constants.URL_SOMASEG_EMERGENCIA);
                            httpIntent.putExtra("Host", "10.0.0.151");
                            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                            httpIntent.putExtra("idEmpresa", idEmpresa);
                            httpIntent.putExtra("idConta", idConta);
                            httpIntent.putExtra("token", token);
                            httpIntent.putExtra("acao", "VEICULAR");
                            httpIntent.putExtra("latitude", latitude);
                            httpIntent.putExtra("longitude", longitude);

                            getApplicationContext().startService(httpIntent);
                        }
                        else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            ShowToastMessage("Sem internet disponível no momento");
                        }
                    }
                }
                else{
                    // The relay copies every expected extra from the incoming intent, so the
                    // sender must supply Url, token and the rest. Absent string extras pass
                    // through as null, and absent coordinates as 0.
                    final Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);

                    httpIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP");
                    httpIntent.putExtra("Url", intent.getStringExtra("Url"));
                    httpIntent.putExtra("Host", intent.getStringExtra("Host"));
                    httpIntent.putExtra("DbUsername", intent.getStringExtra("DbUsername"));
                    httpIntent.putExtra("DbPassword", intent.getStringExtra("DbPassword"));
                    httpIntent.putExtra("idEmpresa", intent.getStringExtra("idEmpresa"));
                    httpIntent.putExtra("idConta", intent.getStringExtra("idConta"));
                    httpIntent.putExtra("idPainel", intent.getStringExtra("idPainel"));
                    httpIntent.putExtra("latitude", intent.getDoubleExtra("latitude",0));
                    httpIntent.putExtra("longitude", intent.getDoubleExtra("longitude",0));
                    httpIntent.putExtra("token", intent.getStringExtra("token"));

                    getApplicationContext().startService(httpIntent);
                }

            }
            else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP".equals(action)) {
                // The dialog is closed before parsing, so it never stays up whatever the reply
                // holds.
                if(progressDialog != null) {
                    if(progressDialog.isShowing()) {
                        progressDialog.hide();
                        progressDialog.dismiss();
                    }
                }

                String httpResult = intent.getStringExtra("HttpResult");
                if (httpResult != "") {
                    try {

                        JSONObject mainObject = new JSONObject(httpResult);
                        String message = mainObject.getString("message");

                        if(message.equals("OK")){
                            String textoMensagem = "Pânico enviado com sucesso";
                            if(mainObject.has("semLocalizacao")){
                                String semLocalizacao = mainObject.getString("semLocalizacao");
                                if(semLocalizacao.equals("1")){
                                    textoMensagem = textoMensagem.concat(", porém, sem localização");
                                }
                            }
                            ShowToastMessage(textoMensagem);
                            // An idMessage is saved as idMessagePanico, and PanicoService is
                            // started only if it is not already running, so repeated panics don't
                            // start it twice.
                            if(mainObject.has("idMessage")) {
                                String idMessage = mainObject.getString("idMessage");
                                inserirInfoPanico(idMessage);
                                if (!isMyServiceRunning(PanicoService.class)) {
                                    Intent i = new Intent(getApplicationContext(), PanicoService.class);

                                    // From Android 8 on, starting a service from a
                                    // background-capable context needs startForegroundService, and
                                    // that service must then call startForeground soon after.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        getApplicationContext().startForegroundService(i);
                                    } else {
                                        getApplicationContext().startService(i);
                                    }
                                }
                            }
                            // When VerificaAlarme reports true, the stored alarm info is removed
                            // through ApagarInfoAlarme.
                            if(VerificaAlarme() == true){
                                ApagarInfoAlarme();
                            }
                            Intent intentAtualizaHistorico = new Intent("br.com.tallevel.gosecurity.action.ACTION_ATUALIZA_HISTORICO");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentAtualizaHistorico);
                        }
                        else if (message.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), mainObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }
                        else if (message.equals("MIGRANDO")) {
                            String motivoRetorno = "No momento seu acesso está indisponível";
                            if(mainObject.has("motivo")){
                                motivoRetorno = mainObject.getString("motivo");
                            }

                            ShowToastMessage(motivoRetorno);
                            System.out.println(motivoRetorno);
                        }
                        else{
                            ShowToastMessage("Não foi possível enviar o alarme");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        ShowToastMessage("Não foi possível enviar o alarme");
                    }
                }
                else{
                    ShowToastMessage("Não foi possível enviar o alarme");
                }

            }
            else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_SYNC_ACCOUNTS".equals(action)) {
                //Obtem o resultado
                String HttpResult = intent.getStringExtra("HttpResult");
                if (HttpResult != "") {
                    try {
                        JSONObject jSonRetorno = new JSONObject(HttpResult);
                        String message = jSonRetorno.getString("message");
                        if (message.equals("OK")) {
                            // "-1" marks "no principal account". It is also written before the
                            // search, so a failure partway through leaves -1 stored.
                            String idTokenEmpresaContaFonePrincipal = "-1";
                            try {
                                JSONArray jSonArrayResultContas = jSonRetorno.getJSONArray("contas");
                                appPreferences.put("Contas", jSonArrayResultContas.toString());
                                appPreferences.put("idTokenEmpresaContaFonePrincipal", "-1");
                                if (jSonArrayResultContas.length() > 0) {

                                    //Verifica qual é a conta principal
                                    for (int i = 0; i < jSonArrayResultContas.length(); i++) {
                                        JSONObject jSonSubRetorno = jSonArrayResultContas.getJSONObject(i);
                                        if (jSonSubRetorno.has("contaPrincipal")) {
                                            if (jSonSubRetorno.getInt("contaPrincipal") == 1) {
                                                idTokenEmpresaContaFonePrincipal = jSonSubRetorno.getString("idTokenEmpresaContaFone");
                                                break;
                                            }
                                        }

                                    }
                                    appPreferences.put("idTokenEmpresaContaFonePrincipal", idTokenEmpresaContaFonePrincipal);


                                    String idTokenEmpresaContaFoneConfigurado = "";
                                    if(appPreferences.contains("idTokenEmpresaContaFone")) {
                                        idTokenEmpresaContaFoneConfigurado = appPreferences.getString("idTokenEmpresaContaFone", "");
                                    }

                                    boolean achouContaAtivaConfigurada = false;
                                    // Without a stored idTokenEmpresaContaFone there is nothing to
                                    // match, and the fallback below picks index 0.
                                    if (!idTokenEmpresaContaFoneConfigurado.equals("")) {
                                        for (int i = 0; i < jSonArrayResultContas.length(); i++) {
                                            JSONObject jSonSubRetorno = jSonArrayResultContas.getJSONObject(i);
                                            // Every entry needs idTokenEmpresaContaFone. A missing
                                            // key throws, which aborts the whole sync into the
                                            // catch below, with earlier puts already written.
                                            if (jSonSubRetorno.getString("idTokenEmpresaContaFone").equals(idTokenEmpresaContaFoneConfigurado)) {

                                                // Example: a stored token that matches the third
                                                // entry makes indexContaAtiva 2.
                                                appPreferences.put("indexContaAtiva", i);
                                                appPreferences.put("nomeConta", jSonSubRetorno.getString("nomeConta"));
                                                appPreferences.put("idEmpresa", jSonSubRetorno.getString("idEmpresa"));
                                                appPreferences.put("corApp", jSonSubRetorno.getString("corAppMobile"));
                                                appPreferences.put("logoApp", jSonSubRetorno.getString("logoAppMobile"));
                                                appPreferences.put("idTokenEmpresaContaFone", jSonSubRetorno.getString("idTokenEmpresaContaFone"));
                                                // These flags are required ints. If one is missing,
                                                // getInt throws partway through, and the flags
                                                // before it are already saved.
                                                appPreferences.put("temMakaw", jSonSubRetorno.getInt("temMakaw"));
                                                appPreferences.put("temPanico", jSonSubRetorno.getInt("temPanico"));
                                                appPreferences.put("temCamera", jSonSubRetorno.getInt("temCamera"));
                                                appPreferences.put("temOs", jSonSubRetorno.getInt("temOs"));
                                                appPreferences.put("temHistorico", jSonSubRetorno.getInt("temHistorico"));
                                                appPreferences.put("temBoleto", jSonSubRetorno.getInt("temBoleto"));
                                                appPreferences.put("temSac", jSonSubRetorno.getInt("temSac"));
                                                appPreferences.put("temPlano", jSonSubRetorno.getInt("temPlano"));
                                                appPreferences.put("temAutomacao", jSonSubRetorno.getInt("temAutomacao"));
                                                appPreferences.put("temPgm", jSonSubRetorno.getInt("temPgm"));
                                                appPreferences.put("temComercial", jSonSubRetorno.getInt("temComercial"));
                                                appPreferences.put("temEmergencia", jSonSubRetorno.getInt("temEmergencia"));
                                                appPreferences.put("temPaneVeicular", jSonSubRetorno.getInt("temPaneVeicular"));
                                                appPreferences.put("temEntradaSegura", jSonSubRetorno.getInt("temEntradaSegura"));
                                                appPreferences.put("temEntradaAssistida", jSonSubRetorno.getInt("temEntradaAssistida"));
                                                appPreferences.put("temContrato", jSonSubRetorno.getInt("temContrato"));
                                                appPreferences.put("pushAtiva", jSonSubRetorno.getInt("pushAtiva"));
                                                appPreferences.put("temProvidencia", jSonSubRetorno.getInt("temProvidencia"));
                                                appPreferences.put("temUsuario", jSonSubRetorno.getInt("temUsuario"));
                                                appPreferences.put("temZona", jSonSubRetorno.getInt("temZona"));
                                                appPreferences.put("temFoto", jSonSubRetorno.getInt("temFoto"));
                                                appPreferences.put("moduloAutomacao", jSonSubRetorno.getString("moduloAutomacao"));
                                                appPreferences.put("sistemaAberturaOS", jSonSubRetorno.getString("sistemaAberturaOS"));
                                                appPreferences.put("metodoTratamentoOS", jSonSubRetorno.getString("metodoTratamentoOS"));

                                                // Optional keys are written only when present, so
                                                // values from an earlier sync survive when the
                                                // server omits them.
                                                if(jSonSubRetorno.has("nomeContato")) {
                                                    appPreferences.put("nomeContato", jSonSubRetorno.getString("nomeContato"));
                                                }

                                                if(jSonSubRetorno.has("senhaMobile")) {
                                                    appPreferences.put("senhaMobile", jSonSubRetorno.getString("senhaMobile"));
                                                }

                                                if(jSonSubRetorno.has("senhaMobileCoacao")) {
                                                    appPreferences.put("senhaMobileCoacao", jSonSubRetorno.getString("senhaMobileCoacao"));
                                                }

                                                if(jSonSubRetorno.has("senhaMobileHash")) {
                                                    appPreferences.put("senhaMobileHash", jSonSubRetorno.getString("senhaMobileHash"));
                                                }

                                                if(jSonSubRetorno.has("senhaMobileCoacaoHash")) {
                                                    appPreferences.put("senhaMobileCoacaoHash", jSonSubRetorno.getString("senhaMobileCoacaoHash"));
                                                }

                                                if(jSonSubRetorno.has("comandoDireto")) {
                                                    appPreferences.put("comandoDireto", jSonSubRetorno.getString("comandoDireto"));
                                                }

                                                if(jSonSubRetorno.has("hostSocket")){
                                                    appPreferences.put("hostSocket", jSonSubRetorno.getString("hostSocket"));
                                                }

                                                if(jSonSubRetorno.has("portaSocket")){
                                                    appPreferences.put("portaSocket", jSonSubRetorno.getString("portaSocket"));
                                                }

                                                if(jSonSubRetorno.has("portaSocketSSL")){
                                                    appPreferences.put("portaSocketSSL", jSonSubRetorno.getString("portaSocketSSL"));
                                                }

                                                //Trabalhando com partições
                                                JSONArray jSonArrayParticoes = jSonSubRetorno.getJSONArray("particoes");
                                                if (jSonArrayParticoes.length() > 0) {


                                                    //Verifica se já tinha a partição configurada para consultar se ainda existe na lista ou não
                                                    String noParticaoAtualAppPreferences = "";
                                                    // The previously selected partition number is kept
                                                    // if it still appears in the new list.
                                                    if(appPreferences.contains("noParticaoAtual")) {
                                                        noParticaoAtualAppPreferences = appPreferences.getString("noParticaoAtual", "");
                                                    }

                                                    boolean achouParticaoAtual = false;
                                                    appPreferences.put("ParticoesContaAtual", jSonArrayParticoes.toString());

                                                    if (noParticaoAtualAppPreferences != null && !noParticaoAtualAppPreferences.equals("")) {
                                                        for (int j = 0; j < jSonArrayParticoes.length(); j++) {
                                                            // Once a match is found, the else branch breaks out,
                                                            // so only the first matching partition is applied.
                                                            if (!achouParticaoAtual) {
                                                                JSONObject jSonSubRetornoParticoes = jSonArrayParticoes.getJSONObject(j);
                                                                if (noParticaoAtualAppPreferences.equals(jSonSubRetornoParticoes.getString("noParticao"))) {
                                                                    achouParticaoAtual = true;
                                                                    appPreferences.put("nomeParticaoAtual", jSonSubRetornoParticoes.getString("nome"));
                                                                    appPreferences.put("noParticaoAtual", jSonSubRetornoParticoes.getString("noParticao"));
                                                                    // Numbers arrive as strings and are parsed, so "1"
                                                                    // becomes 1. A non-numeric value throws into the
                                                                    // sync catch.
                                                                    appPreferences.put("ArmadoDesarmado", Integer.parseInt(jSonSubRetornoParticoes.getString("armadoDesarmado")));

                                                                    if (jSonSubRetornoParticoes.has("quantidadeUsuarioParticao")) {
                                                                        appPreferences.put("quantidadeUsuarioParticao", Integer.parseInt(jSonSubRetornoParticoes.getString("quantidadeUsuarioParticao")));
                                                                    }
                                                                    else{
                                                                        // A missing count is stored as 0, which makes
                                                                        // VerificaArmadoDesarmado disable the button in
                                                                        // single-partition mode.
                                                                        appPreferences.put("quantidadeUsuarioParticao", 0);
                                                                    }
                                                                    // numeroUsuario is overwritten only when present.
                                                                    // CriaServiceHttpArmarDesarmar sends whatever value
                                                                    // is stored.
                                                                    if(jSonSubRetornoParticoes.has("numeroUsuario")){
                                                                        appPreferences.put("numeroUsuario", Integer.parseInt(jSonSubRetornoParticoes.getString("numeroUsuario")));
                                                                    }
                                                                }

                                                            }
                                                            else {
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    // When the old partition is gone or none was set,
                                                    // the first partition of the list becomes current.
                                                    if (!achouParticaoAtual) {
                                                        JSONObject jSonSubRetornoParticoes = jSonArrayParticoes.getJSONObject(0);
                                                        appPreferences.put("nomeParticaoAtual", jSonSubRetornoParticoes.getString("nome"));
                                                        appPreferences.put("noParticaoAtual", jSonSubRetornoParticoes.getString("noParticao"));
                                                        appPreferences.put("ArmadoDesarmado", Integer.parseInt(jSonSubRetornoParticoes.getString("armadoDesarmado")));

                                                        if (jSonSubRetornoParticoes.has("quantidadeUsuarioParticao")) {
                                                            appPreferences.put("quantidadeUsuarioParticao", Integer.parseInt(jSonSubRetornoParticoes.getString("quantidadeUsuarioParticao")));
                                                        }
                                                        else{
                                                            appPreferences.put("quantidadeUsuarioParticao", 0);
                                                        }
                                                        if(jSonSubRetornoParticoes.has("numeroUsuario")){
                                                            appPreferences.put("numeroUsuario", Integer.parseInt(jSonSubRetornoParticoes.getString("numeroUsuario")));
                                                        }
                                                    }

                                                }

                                                //Trabalhando com as cameras
                                                JSONArray jSonArrayCameras = jSonSubRetorno.getJSONArray("cameras");
                                                if (jSonArrayCameras.length() > 0) {
                                                    appPreferences.put("CamerasContaAtual", jSonArrayCameras.toString());
                                                } else {
                                                    if (appPreferences.contains("CamerasContaAtual")) {
                                                        appPreferences.remove("CamerasContaAtual");
                                                    }
                                                }

                                                achouContaAtivaConfigurada = true;
                                                break;
                                            }
                                        }
                                    }

                                    // Reached only inside the non-empty check, so getJSONObject(0)
                                    // always has an entry. Unlike the match branch above, this one
                                    // also writes idConta.
                                    if (idTokenEmpresaContaFoneConfigurado.equals("") || !achouContaAtivaConfigurada) { //não tinha o idToken salvo ou a conta ativa anteriormente não se encontra mais na lista pegar a 0

                                        JSONObject jSonSubRetorno = null;
                                        appPreferences.put("indexContaAtiva", 0);
                                        jSonSubRetorno = jSonArrayResultContas.getJSONObject(0);

                                        appPreferences.put("nomeConta", jSonSubRetorno.getString("nomeConta"));
                                        appPreferences.put("idConta", jSonSubRetorno.getString("idConta"));
                                        appPreferences.put("idEmpresa", jSonSubRetorno.getString("idEmpresa"));
                                        appPreferences.put("corApp", jSonSubRetorno.getString("corAppMobile"));
                                        appPreferences.put("logoApp", jSonSubRetorno.getString("logoAppMobile"));
                                        appPreferences.put("idTokenEmpresaContaFone", jSonSubRetorno.getString("idTokenEmpresaContaFone"));
                                        appPreferences.put("temMakaw", jSonSubRetorno.getInt("temMakaw"));
                                        appPreferences.put("temPanico", jSonSubRetorno.getInt("temPanico"));
                                        appPreferences.put("temCamera", jSonSubRetorno.getInt("temCamera"));
                                        appPreferences.put("temOs", jSonSubRetorno.getInt("temOs"));
                                        appPreferences.put("temHistorico", jSonSubRetorno.getInt("temHistorico"));
                                        appPreferences.put("temBoleto", jSonSubRetorno.getInt("temBoleto"));
                                        appPreferences.put("temSac", jSonSubRetorno.getInt("temSac"));
                                        appPreferences.put("temPlano", jSonSubRetorno.getInt("temPlano"));
                                        appPreferences.put("temAutomacao", jSonSubRetorno.getInt("temAutomacao"));
                                        appPreferences.put("temPgm", jSonSubRetorno.getInt("temPgm"));
                                        appPreferences.put("temComercial", jSonSubRetorno.getInt("temComercial"));
                                        appPreferences.put("temEmergencia", jSonSubRetorno.getInt("temEmergencia"));
                                        appPreferences.put("temPaneVeicular", jSonSubRetorno.getInt("temPaneVeicular"));
                                        appPreferences.put("temEntradaSegura", jSonSubRetorno.getInt("temEntradaSegura"));
                                        appPreferences.put("temEntradaAssistida", jSonSubRetorno.getInt("temEntradaAssistida"));
                                        appPreferences.put("temContrato", jSonSubRetorno.getInt("temContrato"));
                                        appPreferences.put("pushAtiva", jSonSubRetorno.getInt("pushAtiva"));
                                        appPreferences.put("temProvidencia", jSonSubRetorno.getInt("temProvidencia"));
                                        appPreferences.put("temUsuario", jSonSubRetorno.getInt("temUsuario"));
                                        appPreferences.put("temZona", jSonSubRetorno.getInt("temZona"));
                                        appPreferences.put("temFoto", jSonSubRetorno.getInt("temFoto"));
                                        appPreferences.put("moduloAutomacao", jSonSubRetorno.getString("moduloAutomacao"));
                                        appPreferences.put("sistemaAberturaOS", jSonSubRetorno.getString("sistemaAberturaOS"));
                                        appPreferences.put("metodoTratamentoOS", jSonSubRetorno.getString("metodoTratamentoOS"));

                                        if(jSonSubRetorno.has("nomeContato")) {
                                            appPreferences.put("nomeContato", jSonSubRetorno.getString("nomeContato"));
                                        }

                                        if(jSonSubRetorno.has("senhaMobile")) {
                                            appPreferences.put("senhaMobile", jSonSubRetorno.getString("senhaMobile"));
                                        }

                                        if(jSonSubRetorno.has("senhaMobileCoacao")) {
                                            appPreferences.put("senhaMobileCoacao", jSonSubRetorno.getString("senhaMobileCoacao"));
                                        }

                                        if(jSonSubRetorno.has("senhaMobileHash")) {
                                            appPreferences.put("senhaMobileHash", jSonSubRetorno.getString("senhaMobileHash"));
                                        }

                                        if(jSonSubRetorno.has("senhaMobileCoacaoHash")) {
                                            appPreferences.put("senhaMobileCoacaoHash", jSonSubRetorno.getString("senhaMobileCoacaoHash"));
                                        }

                                        if(jSonSubRetorno.has("comandoDireto")) {
                                            appPreferences.put("comandoDireto", jSonSubRetorno.getString("comandoDireto"));
                                        }

                                        if(jSonSubRetorno.has("hostSocket")){
                                            appPreferences.put("hostSocket", jSonSubRetorno.getString("hostSocket"));
                                        }

                                        if(jSonSubRetorno.has("portaSocket")){
                                            appPreferences.put("portaSocket", jSonSubRetorno.getString("portaSocket"));
                                        }

                                        if(jSonSubRetorno.has("portaSocketSSL")){
                                            appPreferences.put("portaSocketSSL", jSonSubRetorno.getString("portaSocketSSL"));
                                        }

                                        //Trabalhando com partições
                                        JSONArray jSonArrayParticoes = jSonSubRetorno.getJSONArray("particoes");
                                        // With no partitions, the partition prefs from before are
                                        // left as they were.
                                        if (jSonArrayParticoes.length() > 0) {

                                            //Seleciona a primeira partição da lista
                                            appPreferences.put("ParticoesContaAtual", jSonArrayParticoes.toString());
                                            JSONObject jSonSubRetornoParticoes = jSonArrayParticoes.getJSONObject(0);
                                            appPreferences.put("nomeParticaoAtual", jSonSubRetornoParticoes.getString("nome"));
                                            appPreferences.put("noParticaoAtual", jSonSubRetornoParticoes.getString("noParticao"));
                                            appPreferences.put("ArmadoDesarmado", Integer.parseInt(jSonSubRetornoParticoes.getString("armadoDesarmado")));

                                            if (jSonSubRetornoParticoes.has("quantidadeUsuarioParticao")) {
                                                appPreferences.put("quantidadeUsuarioParticao", Integer.parseInt(jSonSubRetornoParticoes.getString("quantidadeUsuarioParticao")));
                                            }
                                            else{
                                                appPreferences.put("quantidadeUsuarioParticao", 0);
                                            }
                                            if(jSonSubRetornoParticoes.has("numeroUsuario")){
                                                appPreferences.put("numeroUsuario", Integer.parseInt(jSonSubRetornoParticoes.getString("numeroUsuario")));
                                            }
                                        }

                                        //Trabalhando com as cameras
                                        JSONArray jSonArrayCameras = jSonSubRetorno.getJSONArray("cameras");
                                        if (jSonArrayCameras.length() > 0) {
                                            appPreferences.put("CamerasContaAtual", jSonArrayCameras.toString());
                                        } else {
                                            if (appPreferences.contains("CamerasContaAtual")) {
                                                appPreferences.remove("CamerasContaAtual");
                                            }

                                        }
                                    }
                                }
                                // Runs after a successful parse, including when the account list
                                // is empty.
                                Utilitarios.downloadLogosEmpresa(getApplicationContext(), 0);
                            } catch (Exception e) {
                                // Any failure while applying accounts closes the progress dialog
                                // and only logs.
                                if (progressDialog != null) {
                                    if(progressDialog.isShowing()) {
                                        progressDialog.hide();
                                        progressDialog.dismiss();
                                    }
                                }
                                e.printStackTrace();
                                System.out.println(e.getMessage());
                                System.out.println("Erro ao sincronizar App (Exception)");
                            }
                        }
                        else if (message.equalsIgnoreCase("TOKEN_INEXISTENTE")) {

                            if (progressDialog != null) {
                                if(progressDialog.isShowing()) {
                                    progressDialog.hide();
                                    progressDialog.dismiss();
                                }
                            }
                            // A token the server no longer knows wipes every stored pref and
                            // cancels the background alarm. It also stops both polling services,
                            // then restarts at TokenActivity as the only task.
                            limpaInformacoesMobile(true);
                            CancelAlarm();
                            if (isMyServiceRunning(ArmadoDesarmadoService.class)) {
                                Intent i = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
                                stopService(i);
                            }

                            if (isMyServiceRunning(InformacoesContaService.class)) {
                                Intent i = new Intent(getApplicationContext(), InformacoesContaService.class);
                                stopService(i);
                            }
                            Intent tokenIntent = new Intent(getApplicationContext(), TokenActivity.class);
                            // CLEAR_TASK with NEW_TASK leaves TokenActivity as the sole activity,
                            // so Back cannot return to account screens.
                            tokenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(tokenIntent);
                            finish();
                        }
                        else if (message.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jSonRetorno);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            if (progressDialog != null) {
                                if(progressDialog.isShowing()) {
                                    progressDialog.hide();
                                    progressDialog.dismiss();
                                }
                            }
                        }
                        else if (message.equals("MIGRANDO")) {
                            String motivoRetorno = "No momento seu acesso está indisponível";
                            if(jSonRetorno.has("motivo")){
                                motivoRetorno = jSonRetorno.getString("motivo");
                            }
                            ShowToastMessage(motivoRetorno);
                            System.out.println(motivoRetorno);

                            if (progressDialog != null) {
                                if(progressDialog.isShowing()) {
                                    progressDialog.hide();
                                    progressDialog.dismiss();
                                }
                            }

                        }
                        else {
                            if (progressDialog != null) {
                                if(progressDialog.isShowing()) {
                                    progressDialog.hide();
                                    progressDialog.dismiss();
                                }
                            }
                            System.out.println("Erro ao receber informações da conta");
                        }
                    } catch (Exception e) {
                        if (progressDialog != null) {
                            if(progressDialog.isShowing()) {
                                progressDialog.hide();
                                progressDialog.dismiss();
                            }
                        }
                        System.out.println(e.getMessage());
                        System.out.println("Erro ao consultar informações da conta (Exception)");
                    }
                }
                else{
                    if(progressDialog != null) {
                        if(progressDialog.isShowing()) {
                            progressDialog.hide();
                            progressDialog.dismiss();
                        }
                    }
                    System.out.println("Erro ao receber informações da conta: Resposta vazia");
                }
            }
        }

    }

    public void createListMenu(){
        // Both ids must exist in the layout; setNavigationItemSelectedListener would otherwise
        // throw on a null view.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        navView = findViewById(R.id.drawer_navigation);

        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                selectItem(menuItem);
                // Returning false keeps the item from showing as selected, and selectItem unchecks
                // it as well.
                return false;
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_drawer_description, R.string.close_drawer_description) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);
            }

            // Re-evaluating module flags on every drawer state change makes the menu reflect
            // values changed since the last open, such as pushAtiva after the notification toggle.
            @Override
            public void onDrawerStateChanged(int newState) {
                validaModulos(navView.getMenu());

                mDrawerLayout.invalidate();
                navView.invalidate();

            }

        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // Some themes have no action bar, so the home-as-up setup is guarded.
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Maps account flags to menu visibility. Most items need their flag to equal 1. Automation
     * also needs temPgm, and boleto, comercial and sac also need temMakaw. Items with no case here
     * are always shown.
     */
    public void validaModulos(Menu menu){
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId()){
                case R.id.drawer_anular: {
                    if (temZona == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_zonas: {
                    if (temZona == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_ativar_notificacao: {
                    // pushAtiva 0 shows "activate" and hides "deactivate", and 1 does the reverse.
                    // Any other value leaves both items as they were.
                    if (pushAtiva == 0) {
                        item.setVisible(true);
                    }
                    else if (pushAtiva == 1) {
                        item.setVisible(false);
                    }

                    break;
                }
                case R.id.drawer_automacao: {
                    if (temAutomacao == 1 && temPgm == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_boleto: {
                    if (temMakaw == 1 && temBoleto == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_camera: {
                    if (temCamera == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_comercial: {
                    if (temMakaw == 1 && temComercial == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_desativar_notificacao: {
                    if (pushAtiva == 1) {
                        item.setVisible(true);
                    }
                    else if (pushAtiva == 0) {
                        item.setVisible(false);
                    }

                    break;
                }
                case R.id.drawer_emergencia_medica: {
                    if (temEmergencia == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_entrada_assistida: {
                    if (temEntradaAssistida == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_entrada_segura: {
                    if (temEntradaSegura == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_fotos: {
                    if (temFoto == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_historico: {
                    if (temHistorico == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_pane_veicular: {
                    if (temPaneVeicular == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_panico: {
                    if (temPanico == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_sac: {
                    if (temMakaw == 1 && temSac == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_usuarios: {
                    if (temUsuario == 1) {
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                case R.id.drawer_versao_app: {
                    // The version item is always disabled, so taps do nothing; it is hidden when
                    // no version name can be read.
                    item.setEnabled(false);
                    String versao = getVersionApp();
                    if (!versao.equals("")){
                        item.setTitle("Versão " + versao);
                        item.setVisible(true);
                    }
                    else{
                        item.setVisible(false);
                    }
                    break;
                }
                default:{
                    item.setVisible(true);
                    break;
                }
            }
        }
    }

    /**
     * Dispatches a drawer item to its action. The notification items pass 0 to activate and 1 to
     * deactivate.
     */
    protected void selectItem(MenuItem item) {
        switch(item.getItemId()){
            case R.id.drawer_anular: {
                callAnularZonaActivity(null);
                break;
            }
            case R.id.drawer_ativar_contas: {
                callAtivarContasActivity(null);
                break;
            }
            case R.id.drawer_ativar_notificacao: {
                callHabilitaDesabilitaNotificacaoActivity(0);
                break;
            }
            case R.id.drawer_automacao: {
                callAutomacaoActivity(null);
                break;
            }
            case R.id.drawer_boleto: {
                callBoletoActivity(null);
                break;
            }
            case R.id.drawer_camera: {
                callCameraActivity(null);
                break;
            }
            case R.id.drawer_comercial: {
                callComercialActivity(null);
                break;
            }
            case R.id.drawer_desativar_notificacao: {
                callHabilitaDesabilitaNotificacaoActivity(1);
                break;
            }
            case R.id.drawer_emergencia_medica: {
                callEmergenciaMedica(null);
                break;
            }
            case R.id.drawer_entrada_assistida: {
                callEntradaAssistida(null);
                break;
            }
            case R.id.drawer_entrada_segura: {
                callEntradaSeguraActivity(null);
                break;
            }
            case R.id.drawer_fotos: {
                callImagemActivity(null);
                break;
            }
            case R.id.drawer_historico: {
                callHistoricoActivity(null);
                break;
            }
            case R.id.drawer_inicio: {
                // Clears the flag that consultaInformacoesConta sets, so callHomeActivity is not
                // suppressed by an earlier background sync.
                naoRedirecionaHome = false;
                callHomeActivity(null);
                break;
            }
            case R.id.drawer_ordem_servico: {
                callSomaOsActivity(null);
                break;
            }
            case R.id.drawer_pane_veicular: {
                callEmergenciaVeicular(null);
                break;
            }
            case R.id.drawer_panico: {
                callPanicActivity(null);
                break;
            }
            case R.id.drawer_sac: {
                callSacActivity(null);
                break;
            }
            case R.id.drawer_sincronizar_app: {
                naoRedirecionaHome = false;
                callSincronizarApp(null);
                break;
            }
            case R.id.drawer_trocar_senha: {
                callValidarSenhaActivity(null);
                break;
            }
            case R.id.drawer_usuarios: {
                callUsuarioActivity(null);
                break;
            }
            case R.id.drawer_zonas: {
                callZonaActivity(null);
                break;
            }
            default:{
                break;
            }
        }

        // Every item is unchecked and the drawer closed, even when the chosen action has already
        // called finish.
        item.setChecked(false);
        // Close the navigation drawer
        mDrawerLayout.closeDrawers();
    }

    /**
     * Returns "" when the version name is null or empty or the package cannot be found.
     * validaModulos hides the version item on "".
     */
    public String getVersionApp(){
        String version = "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            if (pInfo.versionName != null && !pInfo.versionName.isEmpty()) {
                version = pInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }
        return version;
    }

    public void callHomeActivity(View view) {
        // When naoRedirecionaHome is true, nothing happens. Otherwise MainActivity becomes the
        // only activity in a fresh task.
        if(!naoRedirecionaHome) {
            Intent HomeIntent = new Intent(getApplicationContext(), MainActivity.class);
            HomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(HomeIntent);
            finish();

        }
    }

    public void callSincronizarApp(View view) {
        if(isOnline()) {
            // A new non-cancelable dialog is stored in progressDialog. The
            // RECEIVE_HTTP_SYNC_ACCOUNTS branch closes it on error paths.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Sincronizando informações");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            final Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
            httpIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_SYNC_ACCOUNTS");
            httpIntent.putExtra("Url", Constants.URL_GET_ACCOUNTS);
            httpIntent.putExtra("Host", "10.0.0.151");
            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpIntent.putExtra("token", token);
            httpIntent.putExtra("registrationId", registrationId);

            getApplicationContext().startService(httpIntent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    public void callValidarSenhaActivity(View view){
        Intent ValidarSenhaIntent = new Intent(getApplicationContext(), ValidarSenhaActivity.class);
        ValidarSenhaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(ValidarSenhaIntent);
        finish();
    }

    public void callHabilitaDesabilitaNotificacaoActivity(Integer acao) {
        if(isOnline()) {
            progressDialog = new ProgressDialog(this);
            String ativaDesativa = "";
            // acao 1 (the deactivate item) sends ativaDesativa "0"; any other value sends "1".
            if(acao.intValue() == 1){
                progressDialog.setMessage("Desativando notificação");
                ativaDesativa = "0";
            }
            else{
                progressDialog.setMessage("Ativando notificação");
                ativaDesativa = "1";
            }
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            final Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
            httpIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_AJUSTAR_NOTIFICACAO");
            httpIntent.putExtra("Url", Constants.URL_AJUSTAR_NOTIFICACAO);
            httpIntent.putExtra("Host", "10.0.0.151");
            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpIntent.putExtra("idEmpresa", idEmpresa);
            httpIntent.putExtra("idConta", idConta);
            httpIntent.putExtra("token", token);
            httpIntent.putExtra("ativaDesativa", ativaDesativa);

            getApplicationContext().startService(httpIntent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Like most call* methods here, it finishes this screen after starting the next, so the back
     * stack does not pile up drawer screens.
     */
    public void callParticaoActivity(View view) {
        Intent ParticaoIntent = new Intent(getApplicationContext(), ParticaoActivity.class);
        ParticaoIntent.putExtra("idEmpresa", idEmpresa);
        ParticaoIntent.putExtra("idConta", idConta);
        startActivity(ParticaoIntent);
        finish();
    }

    public void callHistoricoActivity(View view) {
        Intent HistoricoIntent = new Intent(getApplicationContext(), HistoricoActivity.class);
        HistoricoIntent.putExtra("idEmpresa", idEmpresa);
        HistoricoIntent.putExtra("idConta", idConta);
        HistoricoIntent.putExtra("toMain", 1);
        startActivity(HistoricoIntent);
        finish();
    }

    /**
     * OS opening depends on metodoTratamentoOS, compared without case. "email" always opens. "os"
     * is refused only when sistemaAberturaOS is M, temMakaw is nonzero, and temMakaw and
     * temContrato are not both 1. For example, temMakaw 1, temContrato 0 and "m" gives the
     * contract toast.
     */
    public void callSomaOsActivity(View view) {
        //Abertura de OS por e-mail
        if(metodoTratamentoOS.equalsIgnoreCase("email")){ // e-mail
            Intent SomaOSIntent = new Intent(getApplicationContext(), SomaOsActivity.class);
            SomaOSIntent.putExtra("idEmpresa", idEmpresa);
            SomaOSIntent.putExtra("idConta", idConta);
            SomaOSIntent.putExtra("toMain", 1);
            startActivity(SomaOSIntent);
            finish();
        }
        else if(metodoTratamentoOS.equalsIgnoreCase("os")){
            if(((temMakaw == 1 && temContrato == 1) && sistemaAberturaOS.equalsIgnoreCase("M")) || (temMakaw == 0) || !sistemaAberturaOS.equalsIgnoreCase("M")) {
                Intent SomaOSIntent = new Intent(getApplicationContext(), SomaOsActivity.class);
                SomaOSIntent.putExtra("idEmpresa", idEmpresa);
                SomaOSIntent.putExtra("idConta", idConta);
                SomaOSIntent.putExtra("toMain", 1);
                startActivity(SomaOSIntent);
                finish();
            } else {
                ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Acmegest");
            }
        }
        else{
            ShowToastMessage("A empresa da conta ativa no momento não possui método de abertura de OS configurado");
        }
    }

    public void callSacActivity(View view) {
        // Opens only when both temMakaw and temContrato are 1; otherwise a toast says the account
        // has no linked contract.
        if(temMakaw == 1 && temContrato == 1){
            Intent SacIntent = new Intent(getApplicationContext(), SacActivity.class);
            startActivity(SacIntent);
            finish();
        }
        else{
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Acmegest");
        }
    }

    public void callComercialActivity(View view) {
        if(temMakaw == 1 && temContrato == 1){
            Intent ComercialIntent = new Intent(getApplicationContext(), ComercialActivity.class);
            startActivity(ComercialIntent);
            finish();
        }
        else{
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Acmegest");
        }
    }

    public void callBoletoActivity(View view) {
        if(temMakaw == 1 && temContrato == 1){
            Intent BoletoIntent = new Intent(getApplicationContext(), BoletoActivity.class);
            startActivity(BoletoIntent);
            finish();
        }
        else{
            ShowToastMessage("A conta ativa no momento não possui contrato vinculado ao Acmegest");
        }
    }

    public void callAutomacaoActivity(View view) {
        Intent AutomacaoIntent = new Intent(getApplicationContext(), AutomacaoActivity.class);
        AutomacaoIntent.putExtra("idEmpresa", idEmpresa);
        AutomacaoIntent.putExtra("idConta", idConta);
        startActivity(AutomacaoIntent);
        finish();
    }

    /**
     * Records the type and asks for location permission; the send itself continues in
     * enviarEmergencia once permission is granted.
     */
    public void callPanicActivity(View view) {
        tipoEmergencia = "PANICO";
        CallPermissionUser();
    }

    public void callCameraActivity(View view) {
        try {
            // A missing key and an empty array both give the "no cameras" toast. Invalid stored
            // JSON is only printed.
            if(appPreferences.contains("CamerasContaAtual")) {
                String strCameras = appPreferences.getString("CamerasContaAtual", "");
                JSONArray jSonArrayCameras = new JSONArray(strCameras);
                if (jSonArrayCameras.length() > 0) {
                    startCameras(jSonArrayCameras, jSonArrayCameras.length());
                } else {
                    ShowToastMessage("Não existem cameras vinculadas a esta conta");
                }
            }
            else{
                ShowToastMessage("Não existem cameras vinculadas a esta conta");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void callEntradaAssistida(View view) {
        CriaServiceHttpEntradaAssistida();
    }

    public void callEntradaSeguraActivity(View view) {
        Intent EntradaSeguraIntent = new Intent(getApplicationContext(), EntradaSeguraActivity.class);
        EntradaSeguraIntent.putExtra("idEmpresa", idEmpresa);
        EntradaSeguraIntent.putExtra("idConta", idConta);
        EntradaSeguraIntent.putExtra("token", token);
        startActivity(EntradaSeguraIntent);
        finish();
    }

    public void callUsuarioActivity(View view) {
        Intent UsuarioIntent = new Intent(getApplicationContext(), UsuarioActivity.class);
        UsuarioIntent.putExtra("idEmpresa", idEmpresa);
        UsuarioIntent.putExtra("idConta", idConta);
        startActivity(UsuarioIntent);
        finish();
    }

    public void callZonaActivity(View view) {
        Intent ZonaIntent = new Intent(getApplicationContext(), ZonaActivity.class);
        ZonaIntent.putExtra("idEmpresa", idEmpresa);
        ZonaIntent.putExtra("idConta", idConta);
        ZonaIntent.putExtra("moduloAutomacao", moduloAutomacao);
        ZonaIntent.putExtra("temAutomacao", temAutomacao);
        startActivity(ZonaIntent);
        finish();
    }

    public void callAnularZonaActivity(View view) {
        Intent AnularZonaIntent = new Intent(getApplicationContext(), AnularZonaActivity.class);
        AnularZonaIntent.putExtra("idEmpresa", idEmpresa);
        AnularZonaIntent.putExtra("idConta", idConta);
        AnularZonaIntent.putExtra("moduloAutomacao", moduloAutomacao);
        AnularZonaIntent.putExtra("temAutomacao", temAutomacao);
        startActivity(AnularZonaIntent);
        finish();
    }

    public void callAtivarContasActivity(View view) {
        Intent ativarContasIntent = new Intent(getApplicationContext(), AtivarContasActivity.class);
        ativarContasIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(ativarContasIntent);
        finish();
    }

    public void callImagemActivity(View view) {
        Intent ImagemIntent = new Intent(getApplicationContext(), ImagemActivity.class);
        ImagemIntent.putExtra("idEmpresa", idEmpresa);
        ImagemIntent.putExtra("idConta", idConta);
        startActivity(ImagemIntent);
        finish();
    }

    /**
     * The array goes as a JSON string because Intent extras cannot carry a JSONArray; its length
     * is sent alongside it.
     */
    public void startCameras(JSONArray cameras, int sizeCameras) {
        Intent startCamerasIntent = new Intent(getApplicationContext(), GridCamerasActivity.class);
        startCamerasIntent.putExtra("cameras", cameras.toString());
        startCamerasIntent.putExtra("sizeCameras", sizeCameras);
        startCamerasIntent.putExtra("toMain", 1);
        startActivity(startCamerasIntent);
        finish();
    }

    public void callEmergenciaMedica(View view) {
        tipoEmergencia = "MEDICA";
        CallPermissionUser();
    }

    public void callEmergenciaVeicular(View view) {
        tipoEmergencia = "VEICULAR";
        CallPermissionUser();
    }

    /**
     * A grant proceeds to enviarEmergencia. A permanent denial shows a toast and opens app
     * settings. A plain denial does nothing, and the rationale callback continues the request
     * without showing any explanation.
     */
    public void CallPermissionUser() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        enviarEmergencia();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // check for permanent denial of any permission
                        if (response.isPermanentlyDenied()) {
                            // navigate user to app settings
                            ShowToastMessage("Entre nas configurações de permissões e habilite a utilização da localização");
                            openSettings();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    public void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings screen opened is the one for the fixed package string given here, not
        // getPackageName().
        Uri uri = Uri.fromParts("package", "br.com.tallevel.gosecurity", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Shows the location dialog and broadcasts an explicit intent to GetLocationGPSReceiver tagged
     * with origem. The RECEIVE_GPS_HTTP branch matches the same three origem values and retitles
     * this dialog.
     */
    public void enviarEmergencia(){
        progressDialog = new ProgressDialog(DrawerActivity.this);
        progressDialog.setMessage("Obtendo localização");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        if(tipoEmergencia == "PANICO") {
            Intent i = new Intent(getApplicationContext(), GetLocationGPSReceiver.class);
            i.putExtra("origem", "callPanicActivity");
            getApplicationContext().sendBroadcast(i);
        }
        else{
            Intent i = new Intent(getApplicationContext(), GetLocationGPSReceiver.class);
            // MEDICA maps to callEmergenciaMedica; any other non-panic type maps to
            // callEmergenciaVeicular.
            i.putExtra("origem", tipoEmergencia == "MEDICA" ? "callEmergenciaMedica" : "callEmergenciaVeicular");
            getApplicationContext().sendBroadcast(i);
        }

        // Resetting the type means a later send cannot reuse a stale type.
        tipoEmergencia = "";
    }

    private void CriaServiceHttpEntradaAssistida() {
        if(isOnline()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Solicitando entrada assistida");
            progressDialog.setCanceledOnTouchOutside(false);
            // setCancelable is not called here, so Back can close this dialog though outside taps
            // cannot. The reply is handled in the RECEIVE_HTTP_ENTRADA_ASSISTIDA branch.
            progressDialog.show();

            final Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
            httpIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_ENTRADA_ASSISTIDA");
            httpIntent.putExtra("Url", Constants.URL_SOMASEG_ENTRADA_ASSISTIDA);
            httpIntent.putExtra("Host", "10.0.0.151");
            httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpIntent.putExtra("idEmpresa", idEmpresa);
            httpIntent.putExtra("idConta", idConta);
            httpIntent.putExtra("token", token);

            getApplicationContext().startService(httpIntent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * The button is painted first, then its click action is set from the inherited noParticaoAtual
     * field. Any value other than "-1" opens the partition list. "-1" toggles directly: stored
     * state 1 (armed) asks to disarm (2), anything else asks to arm (1). A null field attaches no
     * listener.
     */
    protected void ajustaParticaoAtual(){
        VerificaArmadoDesarmado();
        if(noParticaoAtual != null) {
            if (!noParticaoAtual.equals("-1")) {
                imgArmarDesarmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callParticaoActivity(null);
                    }
                });
            } else {
                imgArmarDesarmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no stored state yet, the tap does nothing.
                        if (appPreferences.contains("ArmadoDesarmado")) {
                            if (appPreferences.getInt("ArmadoDesarmado", 0) == 1) { //armado
                                ArmarDesarmar(2);
                            } else {
                                ArmarDesarmar(1);
                            }
                        }
                    }
                });
            }
        }
    }

    protected void CancelAlarm(){
        // AlarmManager.cancel matches by Intent equality (action, component, data), not extras,
        // plus the request code. So this AlarmReceiver intent with action VERIFY_BACKGROUND and
        // code 1 must match the one used to schedule the alarm.
        alarmMgrB = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction("VERIFY_BACKGROUND");
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgrB.cancel(alarmIntent);
    }

    protected void VerificaArmadoDesarmado(){
        try {
            if(imgArmarDesarmar != null && txArmarDesarmar != null) {
                // This local variable shadows the field and reads the value from prefs, so it
                // reflects the latest sync even when the field is older.
                String noParticaoAtual = appPreferences.getString("noParticaoAtual", "");

                // Partition mode, where noParticaoAtual is not "-1": the button is always enabled
                // and labelled for the partition list.
                if (!noParticaoAtual.equals("-1")) {
                    imgArmarDesarmar.setEnabled(true);
                    imgArmarDesarmar.setClickable(true);
                    imgArmarDesarmar.setAlpha(1f);
                    imgArmarDesarmar.setImageResource(R.drawable.w_particao);
                    txArmarDesarmar.setText("Partições");
                } else {
                    // Single mode needs arming allowed (default true when unset) and at least one
                    // partition user. habilitaArmadoDesarmado additionally needs temAutomacao 1.
                    // For example, allowed, 2 users and temAutomacao 0 gives a button disabled at
                    // alpha 0.5.
                    if(appPreferences.getBoolean("armadoDesarmadoLiberado", true) && appPreferences.getInt("quantidadeUsuarioParticao", 0) > 0) {
                        habilitaArmadoDesarmado(true);
                    }
                    else{
                        habilitaArmadoDesarmado(false);
                    }

                    // Without a stored state, the icon and label are left as they were.
                    if (appPreferences.contains("ArmadoDesarmado")) {
                        if (appPreferences.getInt("ArmadoDesarmado", 0) == 1) { //armado
                            imgArmarDesarmar.setImageResource(R.drawable.w_armado);
                            txArmarDesarmar.setText("Armado");
                        } else { //desarmado
                            imgArmarDesarmar.setImageResource(R.drawable.w_desarmado);
                            txArmarDesarmar.setText("Desarmado");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Houve um erro ao recuperar as informações (Exception)");
            System.out.println(ex.getMessage());
        }
    }

    /**
     * The button is enabled only when callService is true and temAutomacao equals 1; every other
     * case greys it out at half alpha.
     */
    public void habilitaArmadoDesarmado(boolean callService) {
        if(!callService || temAutomacao != 1) {
            imgArmarDesarmar.setEnabled(false);
            imgArmarDesarmar.setClickable(false);
            imgArmarDesarmar.setAlpha(0.5f);
        }
        else{
            imgArmarDesarmar.setEnabled(true);
            imgArmarDesarmar.setClickable(true);
            imgArmarDesarmar.setAlpha(1f);
        }
    }

    /**
     * Passing true (used when the token is gone) clears the whole store. Passing false (used by
     * Logout) removes only the listed account keys, so keys such as noParticaoAtual,
     * ParticoesContaAtual and CamerasContaAtual survive. The in-memory fields are reset either
     * way.
     */
    public void limpaInformacoesMobile(boolean limpaPorToken) {
        if(limpaPorToken){
            appPreferences.clear();
        }
        else {
            appPreferences.remove("Contas");
            appPreferences.remove("indexContaAtiva");
            appPreferences.remove("nomeConta");
            appPreferences.remove("idConta");
            appPreferences.remove("idEmpresa");
            appPreferences.remove("corApp");
            appPreferences.remove("logoApp");
            appPreferences.remove("idTokenEmpresaContaFone");
            appPreferences.remove("idTokenEmpresaContaFonePrincipal");
            appPreferences.remove("temMakaw");
            appPreferences.remove("temPanico");
            appPreferences.remove("temCamera");
            appPreferences.remove("temOs");
            appPreferences.remove("temHistorico");
            appPreferences.remove("temBoleto");
            appPreferences.remove("temSac");
            appPreferences.remove("temPlano");
            appPreferences.remove("temAutomacao");
            appPreferences.remove("temPgm");
            appPreferences.remove("temComercial");
            appPreferences.remove("temEmergencia");
            appPreferences.remove("temPaneVeicular");
            appPreferences.remove("temEntradaSegura");
            appPreferences.remove("temEntradaAssistida");
            appPreferences.remove("temContrato");
            appPreferences.remove("pushAtiva");
            appPreferences.remove("idMessagePanico");
            appPreferences.remove("temProvidencia");
            appPreferences.remove("temUsuario");
            appPreferences.remove("temZona");
            appPreferences.remove("temFoto");
            appPreferences.remove("moduloAutomacao");
            appPreferences.remove("sistemaAberturaOS");
            appPreferences.remove("metodoTratamentoOS");
        }
        idConta = "";
        nomeConta = "";
        idEmpresa = "";
        idTokenEmpresaContaFone = "";
        temMakaw = 0;
        nomeParticaoAtual = "";
        noParticaoAtual = "";
        temPanico = 0;
        temCamera = 0;
        temOs = 0;
        temHistorico = 0;
        temBoleto = 0;
        temSac = 0;
        temPlano = 0;
        temAutomacao = 0;
        temPgm = 0;
        temComercial = 0;
        temEmergencia = 0;
        temPaneVeicular = 0;
        temEntradaSegura = 0;
        temEntradaAssistida = 0;
        temContrato = 0;
        pushAtiva = 0;
        temProvidencia = 0;
        temUsuario = 0;
        temZona = 0;
        temFoto = 0;
        moduloAutomacao = "";
        sistemaAberturaOS = "";
        metodoTratamentoOS = "";
    }

    /**
     * Removes only the account keys, cancels the background alarm and restarts at LoginActivity as
     * the only task.
     */
    public void Logout() {
        limpaInformacoesMobile(false);
        CancelAlarm();

        Intent in = new Intent(getApplicationContext(), LoginActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
        finish();
    }

    protected void ConsultaArmadoDesarmado() {
        try {
            if (isOnline()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Obtendo informações");
                // This dialog can be closed by an outside tap, unlike the command dialogs, because
                // it is only a status query.
                progressDialog.setCanceledOnTouchOutside(true);
                progressDialog.show();

                final Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
                httpIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_ARMADO_DESARMADO");
                httpIntent.putExtra("Url", Constants.URL_SOMASEG_ARMADO_DESARMADO);
                httpIntent.putExtra("Host", "10.0.0.151");
                httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                httpIntent.putExtra("idEmpresa", idEmpresa);
                httpIntent.putExtra("idConta", idConta);
                httpIntent.putExtra("noParticao", noParticaoAtual);
                httpIntent.putExtra("token", token);

                startService(httpIntent);
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
        catch (Exception ex) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }
    }

    /**
     * 1 arms and 2 disarms; any other value is ignored.
     */
    protected void ArmarDesarmar(int parametro) {
        if(parametro == 1) {
            ModalArmarDesarmar(1);
        }
        else if(parametro == 2) {
            ModalArmarDesarmar(2);
        }
    }

    /**
     * Shown when arming fails with open zones. Its OK button passes the selected partition and the
     * last password to modalZonas, then reopens the zones modal so the user can deal with the
     * zones.
     */
    protected void ModalAvisoArmeFalhou(String mensagem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Falha ao armar partição");
        builder.setMessage(mensagem);

        // Configure the positive button
        builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(modalZonas != null) {
                    modalZonas.noParticaoSelecionada = noParticaoSelecionada;
                    modalZonas.senhaComando = senhaComando;
                    modalZonas.ShowModal();
                }
            }
        });

        modalAvisoArmeFalhou = builder.create();
        modalAvisoArmeFalhou.show();
    }

    /**
     * Builds the password dialog for arm (1) or disarm (2), tinted with corApp when set. The "all
     * partitions" checkbox is shown only for the intelbras module when Utilitarios allows it;
     * otherwise it stays hidden and its checked state is passed on anyway.
     */
    protected void ModalArmarDesarmar(int acao) {
        final View layout = getLayoutInflater().inflate(R.layout.modal_senha, null);

        if (!appPreferences.getString("corApp", "").equals("")) {
            Utilitarios.personalizaButtonsModal(layout, appPreferences.getString("corApp", ""));
        }

        if(moduloAutomacao.equals("intelbras") && Utilitarios.verificaSePodeArmarDesarmarTodasParticoes(getApplicationContext(), idConta)){
            CheckBox checkbox_modal_senha = layout.findViewById(R.id.checkbox_modal_senha);
            checkbox_modal_senha.setVisibility(View.VISIBLE);
            if(acao == 1) {
                checkbox_modal_senha.setText("Armar todas as partições?");
            }
            else{
                checkbox_modal_senha.setText("Desarmar todas as partições?");
            }
        }

        layout.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Views are found from the clicked button's root view, which is the dialog content
                // holding both the password field and the checkbox.
                View modal_senha_view = view.getRootView().findViewById(R.id.senha_modal);
                View checkbox_modal_senha_view = view.getRootView().findViewById(R.id.checkbox_modal_senha);

                final EditText senha = (EditText) modal_senha_view;
                final CheckBox checkbox_modal_senha = (CheckBox) checkbox_modal_senha_view;

                boolean cancel = false;
                View focusView = null;

                // An empty password and one shorter than 4 characters are both rejected with an
                // error on the field. For example, "123" gets the 4-digit error and the dialog
                // stays open.
                if (TextUtils.isEmpty(senha.getText().toString())) {
                    senha.setError("Este campo é obrigatório");
                    focusView = senha;
                    cancel = true;
                } else if (senha.getText().toString().length() < 4) {
                    senha.setError("A senha deve conter 4 dígitos");
                    focusView = senha;
                    cancel = true;
                }

                //se algum campo estiver vazio exibe mensagem de erro
                if (cancel) {
                    focusView.requestFocus();
                } else {

                    // The dialog closes before the command starts, so the progress dialog is not
                    // drawn beneath it.
                    modalArmarDesarmar.dismiss();
                    AcaoModal(acao, senha.getText().toString(), checkbox_modal_senha.isChecked());
                }
            }
        });
        layout.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalArmarDesarmar.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmar ação de " + (acao == 1 ? "armar" : "desarmar"));
        builder.setView(layout);
        modalArmarDesarmar = builder.create();
        modalArmarDesarmar.show();

    }

    /**
     * Maps the dialog choice to a command code sent as COMANDO: single partition arm "1" or disarm
     * "2", all partitions arm "6" or disarm "7".
     */
    private void AcaoModal(int acao, String senha, boolean todasAsParticoes) {
        if(todasAsParticoes){
            if(acao == 1) {
                CriaServiceHttpArmarDesarmar("COMANDO", "6", senha);
            }
            else if(acao == 2) {
                CriaServiceHttpArmarDesarmar("COMANDO", "7", senha);
            }
        }
        else {
            if (acao == 1) {
                CriaServiceHttpArmarDesarmar("COMANDO", "1", senha);
            } else if (acao == 2) {
                CriaServiceHttpArmarDesarmar("COMANDO", "2", senha);
            }
        }
    }

    /**
     * Sends an arm/disarm command for the current partition. Accounts set to direct commands ("M"
     * or "T") go over a WebSocket after a local password check; all others go through
     * HttpServiceAsync. Either way, the button is then locked for 20 seconds.
     */
    private void CriaServiceHttpArmarDesarmar(String acao, String parametro, String senha) {
        if(isOnline()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Enviando comando e aguardando resposta...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Without a current partition, no request is built and only a toast appears.
            if(!noParticaoAtual.equals("")) {
                System.out.println("APÒS - INICIANDO");
                final Intent httpIntent = new Intent(getApplicationContext(), HttpServiceAsync.class); // utilizar HttpServiceAsync para chamar a classe que utiliza o Async
                httpIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO");
                httpIntent.putExtra("Url", Constants.URL_SOMASEG_AUTOMACAO);
                httpIntent.putExtra("Host", "10.0.0.151");
                httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                httpIntent.putExtra("idEmpresa", idEmpresa);
                httpIntent.putExtra("idConta", idConta);
                httpIntent.putExtra("acao", acao);
                httpIntent.putExtra("comando", parametro);
                httpIntent.putExtra("parametro", noParticaoAtual);
                httpIntent.putExtra("token", token);
                httpIntent.putExtra("senha", senha);
                httpIntent.putExtra("zonasBypass", "");
                httpIntent.putExtra("nomeContato", Utilitarios.getNomeContatoConta(getApplicationContext(),idConta));
                if (appPreferences.contains("numeroUsuario")) {
                    httpIntent.putExtra("numeroUsuario", appPreferences.getInt("numeroUsuario", 0));
                }

                // Kept so the failed-arm dialog can hand the same password to the zones modal.
                this.senhaComando = senha;

                boolean enviarPorAcessoDireto = false;
                // acao is always "COMANDO" here, since AcaoModal is the only caller, so in
                // practice the comandoDireto value alone decides the transport.
                if(((acao.equalsIgnoreCase("COMANDO") && Arrays.asList("M", "T").contains(Utilitarios.getComandoDiretoConta(getApplicationContext(), idConta)) ))) {
                    enviarPorAcessoDireto = true;
                }

                if(enviarPorAcessoDireto) {

                    String hostSocket = Utilitarios.getHostComandoDiretoConta(getApplicationContext(), idConta);
                    int portaSocket = Utilitarios.getPortaComandoDiretoConta(getApplicationContext(), idConta);
                    int portaSocketSSL = Utilitarios.getPortaComandoSSLDiretoConta(getApplicationContext(), idConta);

                    boolean semConexao = false;

                    // The duress check (type 2) runs first. A duress password also fires a
                    // separate SEND_HTTP_GERA_EVENTO_COACAO request and then still sends the
                    // command, so it is never rejected by the type 1 check.
                    if(Utilitarios.validaSenhaMobile(getApplicationContext(), senha, 2)){ // coação

                        final Intent httpIntentCoacao = new Intent(getApplicationContext(), HttpServiceAsync.class); // utilizar HttpServiceAsync para chamar a classe que utiliza o Async
                        httpIntentCoacao.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GERA_EVENTO_COACAO");
                        httpIntentCoacao.putExtra("Url", Constants.URL_SOMASEG_GERA_EVENTO_COACAO);
                        httpIntentCoacao.putExtra("Host", "10.0.0.151");
                        httpIntentCoacao.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                        httpIntentCoacao.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                        httpIntentCoacao.putExtra("idEmpresa", idEmpresa);
                        httpIntentCoacao.putExtra("idConta", idConta);
                        httpIntentCoacao.putExtra("token", token);
                        httpIntentCoacao.putExtra("senha", senha);

                        getApplicationContext().startService(httpIntentCoacao);

                    }
                    else if(!Utilitarios.validaSenhaMobile(getApplicationContext(), senha, 1)){ //senha incorreta
                        if (progressDialog != null) {
                            if(progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog.hide();
                            }
                        }

                        senhaComando = "";

                        semConexao = true;
                        ShowToastMessage("Senha incorreta, por favor tente novamente");
                    }

                    if(!semConexao) {
                        // The direct path needs a host and at least one port above 0; otherwise
                        // the user is told to sync and retry.
                        if (!hostSocket.isEmpty() && (portaSocket > 0 || portaSocketSSL > 0)) {

                            // The client receives the progress dialog and this activity as
                            // listener, so its result reaches trataRetornoComandoAutomacao.
                            WebSocketClient webSocket = new WebSocketClient(this, progressDialog);
                            webSocket.setHost(hostSocket);
                            webSocket.setPorta(portaSocket);
                            webSocket.setPortaSSL(portaSocketSSL);
                            webSocket.setWebSocketProcessListener(this);
                            webSocket.start(httpIntent);
                        } else {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }
                            }

                            ShowToastMessage("Falha ao enviar pedido de comando. Por favor, sincronize seu aplicativo e tente novamente");
                        }
                    }
                }
                else {

                    // On the HTTP path, the password extra is replaced with the output of
                    // Security.encrypt before the service starts.
                    httpIntent.removeExtra("senha");
                    httpIntent.putExtra("senha", Security.encrypt(senha));
                    getApplicationContext().startService(httpIntent);
                }

                try {
                    // The lock applies after every attempt that reaches here, including a rejected
                    // password. armadoDesarmadoLiberado becomes false and the button greys out,
                    // and after 20000 ms liberaArmeDesarme re-enables it. Handler() binds to the
                    // main looper because this runs on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            liberaArmeDesarme();
                        }
                    }, 20000);

                    appPreferences.put("armadoDesarmadoLiberado", false);
                    habilitaArmadoDesarmado(false);
                }
                catch (Exception ex){

                }
            }
            else{
                ShowToastMessage("Não foi possível recuperar a partição atual");
            }
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Re-allows arming and broadcasts ACTION_READ_ARMADO_DESARMADO, so the receiver repaints the
     * button from prefs.
     */
    protected void liberaArmeDesarme() {
        appPreferences.put("armadoDesarmadoLiberado", true);
        Intent intentAcao = new Intent("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentAcao);
    }

    /**
     * Sends the package name and platform for the version check, plus the current partition, so
     * the reply can include statusParticao. The receiver's version branch handles the reply.
     */
    protected void ConsultaVersaoApp() {
        try {
            if (isOnline()) {
                final Intent httpIntent = new Intent(getApplicationContext(), HttpServiceAsync.class); // utilizar HttpServiceAsync para chamar a classe que utiliza o Async
                httpIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_CONSULTAR_VERSAO_APP");
                httpIntent.putExtra("Url", Constants.URL_CONSULTAR_VERSAO_APP);
                httpIntent.putExtra("packageName", getPackageName());
                httpIntent.putExtra("sistemaOperacional", "ANDROID");
                httpIntent.putExtra("Host", "10.0.0.151");
                httpIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                httpIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                httpIntent.putExtra("idEmpresa", idEmpresa);
                httpIntent.putExtra("idConta", idConta);
                httpIntent.putExtra("noParticao", noParticaoAtual);
                httpIntent.putExtra("token", token);

                startService(httpIntent);
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        } catch (Exception ex) {
            ShowToastMessage("Houve um erro ao recuperar as informações da versão");
        }
    }

    protected void consultaInformacoesConta() {
        try {
            if (isOnline()) {
                // Short-circuit order: VerificaLoginSomaseg is not called unless the ten-minute
                // interval has passed.
                if (IntervaloInformacoesConta() && VerificaLoginSomaseg()) {
                    final Intent httpIntentHistorico = new Intent(getApplicationContext(), HttpServiceAsync.class); // utilizar HttpServiceAsync para chamar a classe que utiliza o Async
                    httpIntentHistorico.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GET_ACCOUNTS");
                    httpIntentHistorico.putExtra("background", "RUN_BACKGROUND");
                    httpIntentHistorico.putExtra("Url", Constants.URL_GET_ACCOUNTS);
                    httpIntentHistorico.putExtra("Host", "10.0.0.151");
                    httpIntentHistorico.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    httpIntentHistorico.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                    httpIntentHistorico.putExtra("token", token);
                    httpIntentHistorico.putExtra("registrationId", registrationId);

                    // The flag is raised before the background account fetch starts, and
                    // selectItem clears it again for the home and sync items.
                    naoRedirecionaHome = true;

                    startService(httpIntentHistorico);
                }

            } else {
                // This request is automatic from onResume, so being offline is only logged, not
                // shown.
                System.out.println("[consultaInformacoesConta] Sem internet disponível no momento");
            }
        } catch (Exception ex) {
            System.out.println("[consultaInformacoesConta] Houve um erro ao recuperar as informações da conta");
        }
    }

    /**
     * Returns false when "logado" is absent. The first call with no stored time saves the current
     * time and returns true. Later calls return true once at least 10 whole minutes have passed,
     * and only then move the stored time forward.
     */
    protected boolean IntervaloInformacoesConta(){
        try {
            boolean retorno = false;

            if (appPreferences.contains("logado")) {
                final String agora = Utilitarios.getCurrentDateString();

                String dataUltimaConsulta = "";
                if(appPreferences.contains("ultimaConsultaInfoConta")) {
                    dataUltimaConsulta = appPreferences.getString("ultimaConsultaInfoConta", "");
                }

                if(dataUltimaConsulta.isEmpty()) {
                    appPreferences.put("ultimaConsultaInfoConta", agora);
                    return true;
                }
                // Se as datas não puderem ser lidas, a consulta é liberada
                retorno = true;
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date d1 = sdf.parse(dataUltimaConsulta);
                    Date d2 = sdf.parse(agora);

                    long milliseconds = d2.getTime() - d1.getTime();
                    // Integer division truncates. Example: last 10:00:00 and now 10:09:59 gives
                    // 599000 ms, which is 9 minutes, so false; 10:10:00 gives 10, so true. A clock
                    // set backwards gives negative minutes, so false.
                    long minutes = milliseconds / 60000L;

                    boolean passouIntervalo = false;
                    if(minutes >= 10) { //10 minutos
                        appPreferences.put("ultimaConsultaInfoConta", agora);
                        passouIntervalo = true;
                    }
                    retorno = passouIntervalo;

                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            return  retorno;
        }
        catch (Exception ex){
            return false;
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // From Android 8 on, getRunningServices reports only the caller's own services, which is
        // enough for checking this app's services by class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    protected void inserirInfoPanico(String idMessage){
        try {

            appPreferences.put("idMessagePanico", idMessage);
        }
        catch (Exception ex){
            ShowToastMessage("Houve um erro ao inserir as informações - PanicActivity");
        }
    }

    /**
     * Can be called from the WebSocket client as well as the receiver, so all UI work is posted to
     * the main thread. OK shows descricao (and refreshes history) or a generic success text.
     * COACAO_PASSWORD shows the normal success text. An ERROR whose descricao mentions open zones
     * opens the failed-arm dialog; other errors only toast.
     */
    @Override
    public void trataRetornoComandoAutomacao(String result){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.hide();
                        progressDialog.dismiss();
                    }
                }

                Log.d("androidGoSecurity", "run: " + result);
                // Any exception while parsing shows the account-information error toast instead of
                // a command error.
                if (result != "") {
                    try {

                        JSONObject mainObject = new JSONObject(result);
                        String message = mainObject.getString("message");

                        if(message.equals("OK")){
                            if(mainObject.has("descricao")){
                                ShowToastMessage(mainObject.getString("descricao"));
                                Intent intentAtualizaHistorico = new Intent("br.com.tallevel.gosecurity.action.ACTION_ATUALIZA_HISTORICO");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentAtualizaHistorico);
                            }
                            else {
                                ShowToastMessage("Comando enviado com sucesso");
                            }
                        }
                        else if(message.equals("WRONG_PASSWORD")){
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        }
                        else if(message.equals("COACAO_PASSWORD")) {
                            ShowToastMessage("Comando enviado com sucesso");
                        }
                        else if (message.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), mainObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }
                        else if (message.equals("MIGRANDO")) {
                            String motivoRetorno = "No momento seu acesso está indisponível";
                            if(mainObject.has("motivo")){
                                motivoRetorno = mainObject.getString("motivo");
                            }

                            ShowToastMessage(motivoRetorno);
                            System.out.println(motivoRetorno);
                        }
                        else if(message.equals("ERROR")) {
                            if(mainObject.has("descricao")){
                                String msg = mainObject.getString("descricao");
                                // Only an error whose descricao contains "Zonas abertas:" opens
                                // the failed-arm dialog, which leads to the zones modal; other
                                // descriptions are shown as a toast.
                                if(msg.contains("Zonas abertas:")){
                                    ModalAvisoArmeFalhou(msg);
                                }
                                else {
                                    ShowToastMessage(msg);
                                }
                            }
                            else{
                                ShowToastMessage("Erro ao enviar comando");
                            }
                        }
                        else{
                            ShowToastMessage("Erro ao enviar comando");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações da conta");
                        System.out.println(e.getMessage());
                    }
                }
                else {
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }
            }
        });
    }
}
