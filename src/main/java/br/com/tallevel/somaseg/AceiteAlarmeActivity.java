/*
 * Shows one incoming alarm to the operator and lets them accept it, ignore it or open a service
 * order for it. Each choice is sent to HttpService as an intent, and the reply is handled when it
 * comes back. onCreate picks the title, detail text and button behaviour from tipoAlarme, may ask
 * the server for extra detail at once, and registers one HttpReceiver for five local reply
 * actions. onResume sends the user elsewhere when the alarm is already accepted or none is
 * pending, then colours the screen. The fields geraOs and motivoOs, set in onCreate, decide what
 * Aceitar and Ignorar send. The text infoConta and the coordinate strings are shared by onCreate,
 * getDadosPushPanico, the receiver and Localizacao.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.entity.Alarme;
import br.com.tallevel.somaseg.utils.Utilitarios;

import org.json.JSONObject;

/**
 * Extends BaseAlarmeActivity, from which it inherits the alarm fields (tipoAlarme, nomeConta, the
 * zone and partition values, the ids and token), alarmeManager and helpers such as isOnline,
 * ShowToastMessage and ApagarInfoAlarme; none of these are assigned here.
 */
public class AceiteAlarmeActivity extends BaseAlarmeActivity {

    private Button buttonAceitar;
    private Button buttonIgnorar;
    private TextView nomeAlarme;
    private TextView detalhesAlarme;
    private LinearLayout drawerLayout;
    private ProgressDialog progressDialog;
    /**
     * When true, Aceitar sends a service-order request instead of an accept, and Ignorar asks the
     * server to ignore the alarm instead of only deleting it on the device. Only the BATERIABAIXA,
     * AC and FALHACOMUNICACAO branches of onCreate set it to true.
     */
    private boolean geraOs = false;
    /**
     * The coordinates are kept as text, and an empty value means no location: getDouble turns text
     * it cannot parse into 0.0, and Localizacao treats 0.0 as missing. infoConta holds the detail
     * text, which starts as the account line and is extended by each alarm type.
     */
    private String latitudeCliente = "", longitudeCliente = "", infoConta = "";
    /**
     * Registered once in onCreate for all five reply actions and unregistered in onDestroy; the
     * null check in each place stops a second registration or a second removal.
     */
    public HttpReceiver mHttpReceiver;
    /**
     * Reason sent as the "motivo" extra of the service-order request. It is set only in the
     * branches that also set geraOs, so it is never sent as null.
     */
    private String motivoOs;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_aceite_alarme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below reads inherited state such as tipoAlarme, nomeConta and noParticao,
        // which this class never assigns, and looks up views in the layout named by
        // getLayoutResourceId.
        super.onCreate(savedInstanceState);

        buttonAceitar = findViewById(R.id.button_aceitar);
        buttonIgnorar = findViewById(R.id.button_ignorar);
        nomeAlarme = findViewById(R.id.nome_alarme);
        detalhesAlarme = findViewById(R.id.detalhes_alarme);
        drawerLayout = findViewById(R.id.drawer_layout);
        // One dialog is shared by every request. Because it cannot be cancelled by the user, only
        // code in this class closes it: the offline branches of the request methods, or the reply
        // handlers.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Enviando informação");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        // Resets the detail text to the account line, which ends in a newline so the per-type text
        // below starts on a new line.
        infoConta = "Conta: " + nomeConta + "\n";

        // Chooses what the screen shows. NARM and NDES add the partition. The two out-of-hours
        // types and VIOLACAO ask the server for extra detail straight away. The three fault types
        // switch to service-order mode. PANICOFORABASE rewires the accept button. Any other value
        // gets generic text and sends nothing. A null tipoAlarme would throw here.
        if (tipoAlarme.equals("NARM")){
            nomeAlarme.setText("Alarme não ativado");
            // The partition is added only when its number is neither "-1" nor empty. For example,
            // noParticao "2" and nomeParticao "Loja" add "Partição: 2 Loja".
            if (!noParticao.equals("-1") && !noParticao.isEmpty()){
                infoConta +=  "Partição: " + noParticao + " " + nomeParticao;
            }
            detalhesAlarme.setText(infoConta);
        }else if(tipoAlarme.equals("NDES")){
            nomeAlarme.setText("Alarme não desativado");
            if (!noParticao.equals("-1") && !noParticao.isEmpty()){
                infoConta +=  "Partição: " + noParticao + " " + nomeParticao;
            }
            detalhesAlarme.setText(infoConta);
        }else if(tipoAlarme.equals("DESARMADOFORAHORA")){
            nomeAlarme.setText("Desarmado fora de hora");
            detalhesAlarme.setText(infoConta);
            // Option 2 sends the GETDESARMADO request. Its reply is appended under the current
            // detail text by the RECEIVE_HTTP_DISPARO branch of HttpReceiver.
            CriaServiceHttpDados(2);
        }else if(tipoAlarme.equals("ARMADOFORAHORA")){
            nomeAlarme.setText("Armado fora de hora");
            detalhesAlarme.setText(infoConta);
            CriaServiceHttpDados(2);
        }else if(tipoAlarme.equals("VIOLACAO")){
            nomeAlarme.setText("Violação");
            // The zone line is added only when the zone number is non-empty and not "255" and a
            // zone name exists. For example, zone "3" named "Porta" adds "Disparo na zona:"
            // followed by "3 Porta".
            if (noZona.length() > 0 && !noZona.equals("255") && nomeZona.length()>0){
                infoConta +=  "\nDisparo na zona:\n" + noZona + " " + nomeZona;
            }
            detalhesAlarme.setText(infoConta);
            // Option 1 sends the GETZONAS request. Its reply appends the list of violated zones
            // below this text.
            CriaServiceHttpDados(1);
        }else if(tipoAlarme.equals("BATERIABAIXA")){
            nomeAlarme.setText("Bateria baixa");
            detalhesAlarme.setText(infoConta);
            // Only the label changes here. Aceitar checks geraOs, so the same button now sends the
            // service-order request with motivoOs as its reason.
            buttonAceitar.setText("Abrir OS");
            geraOs = true;
            motivoOs = "BATERIA BAIXA";
        }else if(tipoAlarme.equals("AC")){
            nomeAlarme.setText("Falha de energia elétrica");
            detalhesAlarme.setText(infoConta);
            buttonAceitar.setText("Abrir OS");
            geraOs = true;
            motivoOs = "FALHA ENERGIA ELÉTRICA";
        }else if(tipoAlarme.equals("FALHACOMUNICACAO")){
            nomeAlarme.setText("Sem comunicação com a central");
            detalhesAlarme.setText(infoConta);
            buttonAceitar.setText("Abrir OS");
            geraOs = true;
            motivoOs = "FALHA COMUNICAÇÃO";
        }else if(tipoAlarme.equals("PANICOFORABASE")){
            // For a panic alarm, the title and details come from the push data. The accept button
            // is given a listener in code that replaces its click handling: it asks the server for
            // the contact's latest location, and the reply handler then opens the map.
            geraOs = false;
            getDadosPushPanico();
            buttonAceitar.setText("Localização");
            buttonAceitar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CriaServiceHttpDados(3);

                }
            });
        }else{
            // With an unknown type, geraOs stays false, so Aceitar sends a plain accept and
            // Ignorar only deletes the alarm on the device.
            nomeAlarme.setText("Alarme não identificado");
            detalhesAlarme.setText("Nenhum detalhe informado.");
        }

        // The same receiver object serves all five actions, and onReceive tells them apart by the
        // action string. Because it is registered through LocalBroadcastManager, only broadcasts
        // sent inside this app process reach it.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ACEITAR_ALARME");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver,
                    filter);
            filter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_IGNORAR_ALARME");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver,
                    filter);
            filter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GERAR_OS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver,
                    filter);
            filter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_DISPARO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver,
                    filter);
            filter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver,
                    filter);
        }
    }

    @Override
    protected void AcaoModal(int acao) {

    }

    @Override
    protected void onResume(){
        // Runs each time the screen comes to the front, including when it is first opened, so an
        // alarm accepted earlier (flag set and saved by the accept reply) skips straight to its
        // treatment screen. The type-to-screen mapping is the same as in the accept reply. An
        // accepted alarm of any other type stays on this screen.
        super.onResume();

        if (alarmeManager.getAlarmeTratamento().alarmeAceito == 1){
            if (tipoAlarme.equals("NARM")) {
                Intent intent = new Intent(getApplicationContext(), TratamentoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if(tipoAlarme.equals("NDES")) {
                Intent intent = new Intent(getApplicationContext(), Tratamento2Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (tipoAlarme.equals("VIOLACAO") || tipoAlarme.equals("DESARMADOFORAHORA") || tipoAlarme.equals("ARMADOFORAHORA")) {
                Intent intent = new Intent(getApplicationContext(), DisparoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        } else {
            // When the alarm is not yet accepted and no alarm remains pending, the screen returns
            // to MainActivity. Each redirect clears the task, so Back cannot return to this
            // screen.
            if(!alarmeManager.temAlarme()) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }

        // One colour taken from the company of the account drives the action bar, the status bar,
        // the background gradient and both buttons. Color.parseColor throws
        // IllegalArgumentException if the string is not a valid colour.
        String color = Utilitarios.getColorContaEmpresa(getApplicationContext(), idTokenEmpresaContaFonePush);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));

        ActionBar mCustomActionBar = getSupportActionBar();
        mCustomActionBar.setDisplayShowCustomEnabled(true);
        mCustomActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        LayoutInflater inflator = getLayoutInflater();
        // Replaces the action bar title with a centred custom view. The cast below assumes the
        // root of action_bar_center is a LinearLayout whose first child is a TextView.
        View v = inflator.inflate(R.layout.action_bar_center, null);
        mCustomActionBar.setCustomView(v, new ActionBar.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.CENTER ));
        LinearLayout layout = (LinearLayout) mCustomActionBar.getCustomView();

        TextView actionBarTitle = (TextView) layout.getChildAt(0);
        actionBarTitle.setText(getTitle());

        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(color));
        }
        drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(color));
        Utilitarios.personalizaButton(buttonAceitar, color, 1);
        Utilitarios.personalizaButton(buttonIgnorar, color, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If unregistering throws IllegalStateException, the message is logged and mHttpReceiver
        // stays non-null. It is set to null only when unregistering succeeds.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(
                        mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }

        }
    }

    /**
     * The dialog cannot be cancelled by the user. It is closed when HttpReceiver handles the reply,
     * or at once when there is no connection and nothing is sent.
     */
    public void Aceitar(View view){
        progressDialog.show();
        // Both request methods check the connection first, and when offline they close the dialog
        // shown above themselves, because no reply will come to close it.
        if (!geraOs){
            CriaServiceHttp();
        }else{
            CriaServiceHttpOS();
        }
    }

    public void Ignorar(View view){

        // In service-order mode the server is asked to ignore the alarm, and the reply decides
        // what comes next. Otherwise the alarm is deleted on the device with no request, and the
        // next screen is picked straight away.
        if (geraOs){
            progressDialog.show();
            CriaServiceHttpIgnorar();
        }else{
            ApagarInfoAlarme();

            // This screen is restarted with clear-task flags when alarms remain, so a fresh
            // instance is built from the state alarmeManager now holds. When none remain, the user
            // goes back to MainActivity.
            if(!alarmeManager.temAlarme()) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }else{
                Intent intent = new Intent(getApplicationContext(), AceiteAlarmeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }

    }

    /**
     * Opens the map only when both coordinates parse to non-zero numbers. For example, "-23.5" and
     * "-46.6" build "geo:-23.5,-46.6?q=-23.5,-46.6" followed by the encoded label. A coordinate of
     * exactly 0, or text that does not parse, counts as missing.
     */
    public void Localizacao(){

        if (getDouble(latitudeCliente) != 0.0 && getDouble(longitudeCliente) != 0.0) {
            // Only the label is URI-encoded; the coordinate text goes into the URI as stored.
            String uri = "geo:" + this.latitudeCliente + "," + this.longitudeCliente + "?q=" + this.latitudeCliente + "," + this.longitudeCliente + Uri.encode("(Localização estimada)");
            Uri gmmIntentUri = Uri.parse(uri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // The intent is limited to one maps package. resolveActivity returns null when that
            // package cannot handle it, and the user is then asked to install it.
            mapIntent.setPackage("com.google.android.apps.maps");

            if (mapIntent.resolveActivity(getPackageManager()) == null) {
                ShowToastMessage("Instale o aplicativo Google Maps");
            } else {
                startActivity(mapIntent);
            }
        } else {
            ShowToastMessage("O Cliente não possui latitude / longitude informada!");
        }
    }

    /**
     * Reads the panic data PushReceiver kept in the alarm being handled. The message replaces the
     * title only if the push carried one.
     */
    public void getDadosPushPanico() {

        try {
            // The isEmpty calls throw if the alarm or any of these fields is null. The catch below
            // then shows a toast, and any text already set stays on screen.
            Alarme alarme = alarmeManager.getAlarmeTratamento();
            if (!alarme.mensagem.isEmpty()) {
                nomeAlarme.setText(alarme.mensagem);
            }

            // The address is shown only when the push carried all five address fields. If any one
            // is missing, the whole block is left out.
            if (!alarme.ruaEstimadaPanico.isEmpty() && !alarme.numeroEstimadoPanico.isEmpty() && !alarme.bairroEstimadoPanico.isEmpty() && !alarme.cidadeEstimadaPanico.isEmpty() && !alarme.estadoEstimadoPanico.isEmpty()) {
                infoConta += "Endereço ESTIMADO: \n";
                infoConta += "\r\rRua: " + alarme.ruaEstimadaPanico + "\n";
                infoConta += "\r\rNúmero: " + alarme.numeroEstimadoPanico + "\n";
                infoConta += "\r\rBairro: " + alarme.bairroEstimadoPanico + "\n";
                infoConta += "\r\rCidade: " + alarme.cidadeEstimadaPanico + "\n";
                infoConta += "\r\rEstado: " + alarme.estadoEstimadoPanico + "\n";
            }

            // Set even when the address block was skipped, so the details always show at least the
            // account line.
            detalhesAlarme.setText(infoConta);

            // Coordinates are kept as text and are taken only when the push carried both. They
            // are parsed later through getDouble.
            if (!alarme.latitudePanico.isEmpty() && !alarme.longitudePanico.isEmpty()) {
                latitudeCliente = alarme.latitudePanico;
                longitudeCliente = alarme.longitudePanico;
            }
        } catch (Exception e) {
            ShowToastMessage("Falha ao buscar dados da push");
            System.out.println("Falha ao buscar dados da push");
            System.out.println(e);
        }
    }

    //Service Http
    private void CriaServiceHttp(){
        // The ids and token tell the server which alarm and account are meant; the same connection
        // extras are repeated in every request in this class. The answer comes back as
        // RECEIVE_HTTP_ACEITAR_ALARME.
        if (isOnline()) {
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_ACEITAR_ALARME");
            intent.putExtra("Url",Constants.URL_ACEITAR_ALARME);
            intent.putExtra("Host","10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("idEmpresa", idEmpresaPush);
            intent.putExtra("idMsg", idMsg);
            intent.putExtra("idConta", idContaPush);
            intent.putExtra("token", token);
            getApplicationContext().startService(intent);
        }else{
            progressDialog.dismiss();
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void CriaServiceHttpOS(){
        // Same as the accept request, plus the "motivo" extra. The answer comes back as
        // RECEIVE_HTTP_GERAR_OS.
        if (isOnline()) {
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GERAR_OS");
            intent.putExtra("Url",Constants.URL_GERAR_OS);
            intent.putExtra("Host","10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("idEmpresa", idEmpresaPush);
            intent.putExtra("idMsg", idMsg);
            intent.putExtra("idConta", idContaPush);
            intent.putExtra("token", token);
            intent.putExtra("motivo", motivoOs);
            getApplicationContext().startService(intent);
        }else{
            progressDialog.dismiss();
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void CriaServiceHttpIgnorar(){
        // Same extras as the accept request, sent to the ignore URL. The answer comes back as
        // RECEIVE_HTTP_IGNORAR_ALARME.
        if (isOnline()) {
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_IGNORAR_ALARME");
            intent.putExtra("Url",Constants.URL_IGNORAR_ALARME);
            intent.putExtra("Host","10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("idEmpresa", idEmpresaPush);
            intent.putExtra("idMsg", idMsg);
            intent.putExtra("idConta", idContaPush);
            intent.putExtra("token", token);
            getApplicationContext().startService(intent);
        }else{
            progressDialog.dismiss();
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private void CriaServiceHttpDados(int opcao){
        // Options 1 and 2 both go to the disparo URL and differ only in the "acao" extra, GETZONAS
        // or GETDESARMADO. The RECEIVE_HTTP_DISPARO handler reads "acao" from the reply to know
        // which text to append. They run in the background from onCreate and show no dialog.
        // Option 3 shows the dialog with a location message. Any other value does nothing.
        if (opcao == 1){
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_DISPARO");
            intent.putExtra("Url",Constants.URL_SOMASEG_DISPARO);
            intent.putExtra("Host","10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("idEmpresa", idEmpresaPush);
            intent.putExtra("idConta", idContaPush);
            intent.putExtra("idMsg", idMsg);
            intent.putExtra("acao","GETZONAS");
            intent.putExtra("token", token);
            intent.putExtra("senha", "");
            getApplicationContext().startService(intent);
        }else if (opcao == 2){
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_DISPARO");
            intent.putExtra("Url",Constants.URL_SOMASEG_DISPARO);
            intent.putExtra("Host","10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("idEmpresa", idEmpresaPush);
            intent.putExtra("idConta", idContaPush);
            intent.putExtra("idMsg", idMsg);
            intent.putExtra("acao","GETDESARMADO");
            intent.putExtra("token", token);
            intent.putExtra("senha", "");
            getApplicationContext().startService(intent);
        } else if (opcao == 3) {
            progressDialog.setMessage("Obtendo última localização do contato");
            progressDialog.show();
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO");
            intent.putExtra("Url",Constants.URL_SOMASEG_GET_ULTIMA_LOCALIZACAO_PANICO);
            intent.putExtra("Host","10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("idEmpresa", idEmpresaPush);
            intent.putExtra("idConta", idContaPush);
            intent.putExtra("idMsg", idMsg);
            getApplicationContext().startService(intent);
        }
    }


    /**
     * Every reply carries the server's body as JSON text in the "HttpResult" extra, and its
     * "message" field picks the outcome. OK means success. IGNORAR means another user is handling
     * the alarm, so it is deleted here. REDIRECT saves new server data through Utilitarios and
     * asks the user to try again. MIGRANDO shows the reply's "motivo" or a default text.
     */
    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ACEITAR_ALARME".equals(action)) {
                String result;
                String mensagem;
                JSONObject jsonObject;
                // The dialog is closed before parsing, so every outcome, including a parse
                // exception, leaves the screen usable.
                progressDialog.hide();
                progressDialog.dismiss();

                result = intent.getStringExtra("HttpResult");

                if (result != "") {
                    try {

                        jsonObject = new JSONObject(result);
                        mensagem = jsonObject.getString("message");

                        if (mensagem.equals("OK")) {
                            // The accepted flag is saved before navigating. If this screen is
                            // shown again, onResume then goes straight to treatment instead of
                            // asking again.
                            alarmeManager.getAlarmeTratamento().alarmeAceito = 1;
                            alarmeManager.salvarDados();

                            // NARM goes to TratamentoActivity, NDES to Tratamento2Activity, and
                            // VIOLACAO and the two out-of-hours types to DisparoActivity. For any
                            // other type the flag is saved but the screen stays where it is.
                            if (tipoAlarme.equals("NARM")) {
                                Intent nextIntent = new Intent(getApplicationContext(), TratamentoActivity.class);
                                nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(nextIntent);
                                finish();
                            } else if(tipoAlarme.equals("NDES")) {
                                Intent nextIntent = new Intent(getApplicationContext(), Tratamento2Activity.class);
                                nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(nextIntent);
                                finish();
                            } else if (tipoAlarme.equals("VIOLACAO") || tipoAlarme.equals("DESARMADOFORAHORA") || tipoAlarme.equals("ARMADOFORAHORA")) {
                                Intent nextIntent = new Intent(getApplicationContext(), DisparoActivity.class);
                                nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(nextIntent);
                                finish();
                            }
                        } else if(mensagem.equals("IGNORAR")) {
                            // The server has given the alarm to another operator, so it is removed
                            // on the device and the next pending alarm, if any, is shown.
                            ShowToastMessage("Alarme já está em tratamento por outro usuário");

                            ApagarInfoAlarme();

                            if(alarmeManager.temAlarme()) {
                                Intent acaoIntent = new Intent(getApplicationContext(), AceiteAlarmeActivity.class);
                                acaoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(acaoIntent);
                                finish();
                            } else {
                                Intent acaoIntent = new Intent(getApplicationContext(), MainActivity.class);
                                acaoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(acaoIntent);
                                finish();
                            }
                        } else if (mensagem.equals("REDIRECT")) {
                            // Nothing is resent automatically; the user has to tap the button
                            // again, and the request then uses the data saved here.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (mensagem.equals("MIGRANDO")) {
                            String motivo;
                            if (jsonObject.has("motivo")) {
                                motivo = jsonObject.getString("motivo");
                            } else {
                                motivo = "No momento seu acesso está indisponível";
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            ShowToastMessage("Erro ao enviar informações");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                }

            } else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_IGNORAR_ALARME".equals(action)) {
                String result;
                String mensagem;
                JSONObject jsonObject;
                progressDialog.hide();
                progressDialog.dismiss();

                result = intent.getStringExtra("HttpResult");

                if (result != "") {
                    try {

                        jsonObject = new JSONObject(result);
                        mensagem = jsonObject.getString("message");

                        // In the ignore reply, OK and IGNORAR both delete the alarm on the device
                        // and move to the next alarm or to MainActivity; only the toast differs.
                        if (mensagem.equals("OK")) {
                            ShowToastMessage("Alarme ignorado com sucesso");

                            ApagarInfoAlarme();

                            if(alarmeManager.temAlarme()) {
                                Intent acaoIntent = new Intent(getApplicationContext(), AceiteAlarmeActivity.class);
                                acaoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(acaoIntent);
                                finish();
                            } else {
                                Intent acaoIntent = new Intent(getApplicationContext(), MainActivity.class);
                                acaoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(acaoIntent);
                                finish();
                            }
                        } else if(mensagem.equals("IGNORAR")) {
                            ShowToastMessage("Alarme já está em tratamento por outro usuário");

                            ApagarInfoAlarme();

                            if(alarmeManager.temAlarme()) {
                                Intent acaoIntent = new Intent(getApplicationContext(), AceiteAlarmeActivity.class);
                                acaoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(acaoIntent);
                                finish();
                            } else {
                                Intent acaoIntent = new Intent(getApplicationContext(), MainActivity.class);
                                acaoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(acaoIntent);
                                finish();
                            }
                        } else if (mensagem.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (mensagem.equals("MIGRANDO")) {
                            String motivo;
                            if (jsonObject.has("motivo")) {
                                motivo = jsonObject.getString("motivo");
                            } else {
                                motivo = "No momento seu acesso está indisponível";
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            ShowToastMessage("Erro ao enviar informações");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                }

            } else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GERAR_OS".equals(action)) {
                String result, mensagem;
                JSONObject jsonObject;
                progressDialog.hide();
                progressDialog.dismiss();

                result = intent.getStringExtra("HttpResult");

                if (result != "") {
                    try {
                        jsonObject = new JSONObject(result);

                        mensagem = jsonObject.getString("message");

                        // Once the service-order request is taken, the alarm is deleted on the
                        // device, as with an ignore.
                        if (mensagem.equals("OK")) {
                            ShowToastMessage("Pedido de Ordem de Serviço encaminhado com sucesso.");
                            ApagarInfoAlarme();
                            if(alarmeManager.temAlarme()) {
                                Intent acaoIntent = new Intent(getApplicationContext(), AceiteAlarmeActivity.class);
                                acaoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(acaoIntent);
                                finish();
                            } else {
                                Intent acaoIntent = new Intent(getApplicationContext(), MainActivity.class);
                                acaoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(acaoIntent);
                                finish();
                            }
                        } else if(mensagem.equals("IGNORAR")) {
                            ShowToastMessage("Alarme já está em tratamento por outro usuário");
                            ApagarInfoAlarme();
                            if(alarmeManager.temAlarme()) {
                                Intent acaoIntent = new Intent(getApplicationContext(), AceiteAlarmeActivity.class);
                                acaoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(acaoIntent);
                                finish();
                            } else {
                                Intent acaoIntent = new Intent(getApplicationContext(), MainActivity.class);
                                acaoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(acaoIntent);
                                finish();
                            }
                        } else if (mensagem.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (mensagem.equals("MIGRANDO")) {
                            String motivo;
                            if (jsonObject.has("motivo")) {
                                motivo = jsonObject.getString("motivo");
                            } else {
                                motivo = "No momento seu acesso está indisponível";
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        }else{
                            ShowToastMessage("Erro ao enviar informações");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }

                }else{
                    ShowToastMessage("Erro ao recuperar informações, por favor tente novamente");
                }

            } else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_DISPARO".equals(action)) {
                // The dialog is not touched here, because options 1 and 2 never show it. Replies
                // other than OK are silently dropped.
                String result;
                JSONObject jsonObject;
                String mensagem;

                result = intent.getStringExtra("HttpResult");

                if (result != "") {
                    try {

                        jsonObject = new JSONObject(result);

                        mensagem = jsonObject.getString("message");

                        if (mensagem.equals("OK")){

                            String acao = jsonObject.getString("acao");
                            if (acao.equals("GETZONAS")) {
                                String zonas = jsonObject.getString("zonas");
                                // append keeps the text already shown. For example, a reply with
                                // zonas "1 Sala" adds a blank line, "Zonas violadas:" and "1 Sala"
                                // below the account and zone lines.
                                detalhesAlarme.append("\n\nZonas violadas:\n" + zonas);
                            } else if (acao.equals("GETDESARMADO")) {
                                String desarmado = jsonObject.getString("desarmado");
                                detalhesAlarme.append("\n" + desarmado);
                            }

                        }

                    } catch (Exception e) {
                        ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                }else{
                    ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                }

            } else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO".equals(action)) {
                String result;
                String mensagem;
                JSONObject jsonObject;
                // Closes the dialog that option 3 showed, if it is still up.
                if (progressDialog.isShowing()) {
                    progressDialog.hide();
                }

                result = intent.getStringExtra("HttpResult");

                if (result != "") {
                    try {
                        jsonObject = new JSONObject(result);
                        mensagem = jsonObject.getString("message");
                        if (mensagem.equals("OK")) {
                            // Each axis is decided on its own. A stored coordinate is kept unless
                            // it is missing or the server sends a non-zero value. For example,
                            // push latitude "-23.5" with server latitude "0" keeps "-23.5", while
                            // an empty push latitude with server "0" becomes "0", which still
                            // counts as missing.
                            if (getDouble(latitudeCliente) == 0.0 || getDouble(jsonObject.getString("latitude")) != 0.0) {
                                latitudeCliente = jsonObject.getString("latitude");
                            }
                            if (getDouble(longitudeCliente) == 0.0 || getDouble(jsonObject.getString("longitude")) != 0.0) {
                                longitudeCliente = jsonObject.getString("longitude");
                            }
                            // When either server coordinate is non-zero, the detail text is
                            // rebuilt from the account line and replaces the address from the
                            // push. getString throws if any of the five address keys is absent,
                            // and the catch below reports it.
                            if (getDouble(jsonObject.getString("latitude")) != 0.0 || getDouble(jsonObject.getString("longitude")) != 0.0) {
                                infoConta = "Conta: " + nomeConta + "\n";
                                infoConta += "Endereço ESTIMADO: \n";
                                infoConta += "\r\rRua: " + jsonObject.getString("ruaEstimada") + "\n";
                                infoConta += "\r\rNúmero: " + jsonObject.getString("numeroEstimado") + "\n";
                                infoConta += "\r\rBairro: " + jsonObject.getString("bairroEstimado") + "\n";
                                infoConta += "\r\rCidade: " + jsonObject.getString("cidadeEstimada") + "\n";
                                infoConta += "\r\rEstado: " + jsonObject.getString("estadoEstimado") + "\n";
                                detalhesAlarme.setText(infoConta);
                            }
                        } else if (mensagem.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (mensagem.equals("MIGRANDO")) {
                            String motivo;
                            if (jsonObject.has("motivo")) {
                                motivo = jsonObject.getString("motivo");
                            } else {
                                motivo = "No momento seu acesso está indisponível";
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            ShowToastMessage("Não foi possível obter uma localização mais recente para este alarme");
                        }
                    } catch (Exception e) {
                        ShowToastMessage("Erro ao tentar obter uma localização mais recente para este alarme, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao tentar obter uma localização mais recente para este alarme, por favor tente novamente");
                }

                // Called after every reply to this action, failures included, so the map can still
                // open with the push coordinates when the server had nothing newer.
                Localizacao();
            }
        }
    }

    /**
     * Returns 0.0 for null, empty or non-numeric text, since parseDouble throws
     * NullPointerException or NumberFormatException and both are caught. 0.0 therefore also means
     * no coordinate. For example, "" gives 0.0 and "-23.55" gives -23.55.
     */
    public double getDouble(String coordenada) {
        try {
            return Double.parseDouble(coordenada);
        } catch (Exception e) {

        }
        return 0.0;
    }
}
