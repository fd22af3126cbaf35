/*
 * Shows an alarm event that was not deactivated for one account and partition, and lets the user
 * postpone handling it, disarm the partition or all partitions, open automation, or load the
 * account's cameras. The postpone buttons store a time in tempo, the disarm button opens
 * ModalSenhaArme, and AcaoModal routes id 1 to CriaServiceHttp and id 2 to CriaServiceHttpArmar.
 * Those methods hand the request to an HTTP service or to a WebSocketClient. Answers come back
 * either as local broadcasts caught by HttpReceiver or through the trataRetornoComandoAutomacao
 * listener callback, and both parse a JSON "message" field. The receiver is registered in onCreate
 * and unregistered in onDestroy, and the password, tempo and todasParticoes fields must be set
 * before the request methods read them.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;
import br.com.tallevel.somaseg.utils.Security;
import br.com.tallevel.somaseg.utils.Utilitarios;
import br.com.tallevel.somaseg.webSocket.WebSocketClient;
import br.com.tallevel.somaseg.webSocket.WebSocketProcessListener;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tratamento2Activity extends BaseAlarmeActivity implements WebSocketProcessListener{

    /**
     * Postponement value chosen by AcaoProrrogar ("N", "30", "60" or "120"), sent later by
     * CriaServiceHttp after the password is confirmed.
     */
    private String tempo;

    // UI references.
    private View mProgressView;
    private View layoutProrrogar;

    /**
     * Non-null only while registered: onCreate registers it only when null, and onDestroy clears
     * it after a successful unregister.
     */
    public HttpReceiver mHttpReceiver;

    /**
     * Kept as a field so the send and cancel listeners built in ModalSenhaArme can dismiss the
     * dialog that holds them.
     */
    protected AlertDialog modalArmar;
    /**
     * Created by CriaServiceHttpArmar and also handed to WebSocketClient; closed on a wrong
     * password, on missing websocket settings or when a command result arrives.
     */
    private ProgressDialog progressDialog;

    private LinearLayout drawerLayout;

    private Button buttonDesarmar;
    private TextView labelDesarmar, nomeEventoView, infoContaView;

    /**
     * Set from the modal checkbox; when true the disarm command sent is "7" instead of "2".
     */
    private boolean todasParticoes = false;

    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_tratamento2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layoutProrrogar = findViewById(R.id.prorrogacao_layout);

        mProgressView = findViewById(R.id.tratamento_progress);
        drawerLayout = findViewById(R.id.drawer_layout);

        buttonDesarmar = findViewById(R.id.botao_desarmar_tratamento);
        labelDesarmar = findViewById(R.id.label_desarmar_tratamento);
        nomeEventoView = findViewById(R.id.nome_evento);
        infoContaView = findViewById(R.id.info_conta);

        //Verifica se o usuario tem permissao de armar/desarmar para liberar o botão
        if(podeArmar.equals("1") && verificaSePodeArmarDesarmar()){
            buttonDesarmar.setClickable(true);
            buttonDesarmar.setEnabled(true);
            buttonDesarmar.setAlpha(1f);
        }else {
            buttonDesarmar.setClickable(false);
            buttonDesarmar.setEnabled(false);
            buttonDesarmar.setAlpha(0.5f);
        }

        String infoCompleta = "Conta: " + nomeConta + "\n";
        // The partition line is added only for a real partition, e.g. noParticao "2" and
        // nomeParticao "Garagem" give "Conta: X" followed by "Partição: 2 Garagem"; "-1" or ""
        // shows only the account.
        if(!noParticao.equals("-1") && !noParticao.isEmpty()) {
            infoCompleta += "Partição: " + noParticao + " " + nomeParticao;
        }

        nomeEventoView.setText("Alarme não desativado");
        infoContaView.setText(infoCompleta);

        // One receiver instance is registered for three actions, so HttpReceiver.onReceive has to
        // tell the answers apart by action string.
        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filterProrrogacao = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_PRORROGACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterProrrogacao);

            IntentFilter filterAutomacao = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterAutomacao);

            IntentFilter filterCamera = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CAMERA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterCamera);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When VerificaAlarme returns false the task is cleared and restarted at MainActivity and
        // this activity finishes; the theming below still runs in that case because there is no
        // return.
        if (!VerificaAlarme())
        {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(i);
            finish();
        }else{
            // Inspector handling takes precedence, so at most one of the two handlers runs on each
            // resume.
            if(VerificaInspetor()){
                TrataInspetor(tipoResposta);
            }else if(VerificaMensagem()){
                TrataMensagem(mensagemModal);
            }
        }

        // Color.parseColor throws IllegalArgumentException for an unrecognized color string; the
        // same color is reused for the action bar, the status bar and the drawer gradient.
        String cor = Utilitarios.getColorContaEmpresa(getApplicationContext(), idTokenEmpresaContaFonePush);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(cor)));

        //Titulo centralizado na action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_center, null),
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ((TextView) ((LinearLayout) actionBar.getCustomView()).getChildAt(0)).setText(getTitle());

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(cor));
        }

        drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(cor));

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared only when unregistering succeeds; an IllegalStateException is
        // logged and the reference is kept.
        if(mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch (IllegalStateException e){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }



    /**
     * Sends the postponement request to HttpService with tempo, the message id, the token and the
     * encrypted password. showProgress(true) hides the buttons until the RECEIVE_HTTP_PRORROGACAO
     * broadcast calls showProgress(false). When offline nothing is sent and only a toast is shown.
     */
    private void CriaServiceHttp()
    {
        if(isOnline()){
            showProgress(true);

            Intent msgIntent = new Intent(getApplicationContext(), HttpService.class);
            msgIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_PRORROGACAO");
            msgIntent.putExtra("Url",Constants.URL_SOMASEG_PRORROGACAO);
            msgIntent.putExtra("Host", "10.0.0.151");
            msgIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            msgIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            msgIntent.putExtra("idEmpresa", idEmpresaPush);
            msgIntent.putExtra("idConta", idContaPush);
            msgIntent.putExtra("tempo", tempo);
            msgIntent.putExtra("idMsg", idMsg);
            msgIntent.putExtra("token", token);
            msgIntent.putExtra("senha", Security.encrypt(password));

            getApplicationContext().startService(msgIntent);
        }else{
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Sends the disarm command. Accounts whose direct-command mode is "M" or "T" check the
     * password locally and go through a WebSocketClient. All other accounts send the intent to
     * HttpServiceAsync with the encrypted password. The progress dialog is shown before either
     * route, and each failure path has to close it.
     */
    private void CriaServiceHttpArmar()
    {
        if(isOnline()){

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Enviando comando e aguardando resposta da central...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            Intent msgIntent = new Intent(getApplicationContext(), HttpServiceAsync.class);
            msgIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            msgIntent.putExtra("Url",Constants.URL_SOMASEG_AUTOMACAO);
            msgIntent.putExtra("Host", "10.0.0.151");
            msgIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            msgIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            msgIntent.putExtra("idEmpresa", idEmpresaPush);
            msgIntent.putExtra("idConta", idContaPush);
            msgIntent.putExtra("acao", "COMANDO");
            // "7" asks for all partitions and "2" for the current one; parametro carries
            // noParticao in both cases.
            msgIntent.putExtra("comando", todasParticoes ? "7" : "2");
            msgIntent.putExtra("parametro", noParticao);
            msgIntent.putExtra("token", token);
            // Plain password at this point: the websocket route sends it as is, while the HTTP
            // route below replaces it with the encrypted value.
            msgIntent.putExtra("senha", password);
            msgIntent.putExtra("zonasBypass", "");
            msgIntent.putExtra("idMsg", idMsg);

            try{
                // Integer.valueOf throws on an empty or non-numeric partition. nomeContato is put
                // first, so such a failure leaves out only numeroUsuario.
                msgIntent.putExtra("nomeContato",Utilitarios.getNomeContatoConta(getApplicationContext(), idContaPush));

                // Integer.valueOf("2") gives 2, but "-1" parses too and is passed on unchanged.
                msgIntent.putExtra("numeroUsuario",Utilitarios.getNumeroUsuarioParticao(getApplicationContext(), idContaPush,Integer.valueOf(noParticao)));
            }catch (Exception e){
                System.out.println("Falha ao obter o numero do usuário");
            }

            //Verifica se o comando deve ser enviado via websocket
            if(Arrays.asList(new String[]{"M", "T"}).contains(Utilitarios.getComandoDiretoConta(getApplicationContext(),idContaPush))) {

                String hostWebSocket = Utilitarios.getHostComandoDiretoConta(getApplicationContext(), idContaPush);
                int porta = Utilitarios.getPortaComandoDiretoConta(getApplicationContext(), idContaPush);
                int portaSSL = Utilitarios.getPortaComandoSSLDiretoConta(getApplicationContext(), idContaPush);
                boolean enviarComando = false;

                //Valida se a senha EH A SENHA DE COACAO DO USUARIO
                if(Utilitarios.validaSenhaMobile(getApplicationContext(),password, 2)){

                    Intent msgIntentCoacao = new Intent(getApplicationContext(), HttpServiceAsync.class);
                    msgIntentCoacao.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GERA_EVENTO_COACAO");
                    msgIntentCoacao.putExtra("Url", Constants.URL_SOMASEG_GERA_EVENTO_COACAO);
                    msgIntentCoacao.putExtra("Host", "10.0.0.151");
                    msgIntentCoacao.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    msgIntentCoacao.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                    msgIntentCoacao.putExtra("idEmpresa", idEmpresaPush);
                    msgIntentCoacao.putExtra("idConta", idContaPush);
                    msgIntentCoacao.putExtra("token", token);
                    msgIntentCoacao.putExtra("senha", password);

                    getApplicationContext().startService(msgIntentCoacao);
                    enviarComando = true;

                //Valida se a senha EH A SENHA CORRETA DO USUARIO
                }else if (!Utilitarios.validaSenhaMobile(getApplicationContext(),password,1)) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog.hide();
                    }

                    IncrementaSenhaErrada();

                    ShowToastMessage("Senha incorreta, por favor tente novamente");

                }else{
                    //Senha correta: conclui o evento antes de enviar o comando
                    Intent msgIntentAuxiliar = new Intent(getApplicationContext(), HttpServiceAsync.class);
                    msgIntentAuxiliar.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_CONCLUIR_EVENTO");
                    msgIntentAuxiliar.putExtra("Url", Constants.URL_SOMASEG_CONCLUIR_EVENTO);
                    msgIntentAuxiliar.putExtra("Host", "10.0.0.151");
                    msgIntentAuxiliar.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    msgIntentAuxiliar.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                    msgIntentAuxiliar.putExtra("idEmpresa", idEmpresaPush);
                    msgIntentAuxiliar.putExtra("idConta", idContaPush);
                    msgIntentAuxiliar.putExtra("token", token);
                    msgIntentAuxiliar.putExtra("senha", password);
                    msgIntentAuxiliar.putExtra("idMsg", idMsg);

                    getApplicationContext().startService(msgIntentAuxiliar);

                    enviarComando = true;

                }

                // True only after a coercion or a correct password; by then the coercion or
                // conclude request has already been started, even if the websocket settings below
                // turn out to be missing.
                if(enviarComando) {

                    // Needs a non-empty host and at least one positive port, e.g. porta 0 with
                    // portaSSL 443 passes, while 0 and 0 stop with the sync message.
                    if (hostWebSocket.isEmpty() || (porta <= 0 && portaSSL <= 0)) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog.hide();
                        }
                        ShowToastMessage("Falha ao enviar pedido de comando. Por favor, sincronize seu aplicativo e tente novamente");
                    } else {
                        // The client gets the progress dialog and this activity as listener, so
                        // its result arrives through trataRetornoComandoAutomacao just as the HTTP
                        // answer does.
                        WebSocketClient webSocketClient = new WebSocketClient(this, progressDialog);
                        webSocketClient.setHost(hostWebSocket);
                        webSocketClient.setPorta(porta);
                        webSocketClient.setPortaSSL(portaSSL);
                        webSocketClient.setWebSocketProcessListener(this);
                        webSocketClient.start(msgIntent);
                    }
                }

            }else {

                // HTTP route: the encrypted password replaces the plain one, and the answer comes
                // back as the RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO broadcast.
                msgIntent.removeExtra("senha");
                msgIntent.putExtra("senha", Security.encrypt(password));

                getApplicationContext().startService(msgIntent);
            }

            try{
                // Runs after both routes, including the wrong-password branch where no command was
                // sent.
                appPreferences.put("armadoDesarmadoLiberado", false);
            }catch (Exception e){
                // Falha ao salvar a preferencia e ignorada
            }

        }else{
            ShowToastMessage("Sem internet disponível no momento");
        }
    }


    public void ProrrogarHojeNao(View botao)
    {
        // Passes "N" instead of a minute count; the server receives it unchanged as the tempo
        // extra.
        AcaoProrrogar("N");
    }

    public void Prorrogar30(View botao)
    {
        AcaoProrrogar("30");
    }

    public void Prorrogar60(View botao)
    {
        AcaoProrrogar("60");
    }

    public void Prorrogar120(View botao)
    {
        AcaoProrrogar("120");
    }

    /**
     * Stores the value in the field and then opens the base password modal with id 1; AcaoModal
     * maps id 1 to CriaServiceHttp, which reads this field.
     */
    private void AcaoProrrogar(String tempo)
    {
        this.tempo = tempo;
        ModalSenha(1);
    }

    @Override
    protected void AcaoModal(int id){
        // Any id other than 1 or 2 is ignored.
        if(id == 1)
            CriaServiceHttp();
        else if(id == 2)
            CriaServiceHttpArmar();
    }


    /**
     * Exibe o progresso e oculta os layouts de prorrogação e de botões.
     */
    private void showProgress(final boolean show) {
        // Progress and the action layouts are mutually exclusive: showing one hides the other two.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

        layoutProrrogar.setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.botoes_layout).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the disarm password dialog. The all-partitions checkbox is shown only for the
     * "intelbras" automation module when every partition of the account has users. The checkbox is
     * read whether or not it was made visible.
     */
    protected void ModalSenhaArme(final int idAcao) {
        final String modulo = getModuloAutomacao();

        LayoutInflater inflaterUser = getLayoutInflater();
        View viewDialogSenha = inflaterUser.inflate(R.layout.modal_senha, null);

        Utilitarios.personalizaButtonsModal(viewDialogSenha, Utilitarios.getColorContaEmpresa(getApplicationContext(), idTokenEmpresaContaFonePush));

        if(modulo.equals("intelbras") && verificaSePodeArmarDesarmarTodasParticoes()){
            CheckBox checkBox = viewDialogSenha.findViewById(R.id.checkbox_modal_senha);
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText("Desarmar todas as partições?");
        }

        viewDialogSenha.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText senhaView = v.getRootView().findViewById(R.id.senha_modal);
                CheckBox checkboxArmar = v.getRootView().findViewById(R.id.checkbox_modal_senha);

                final String senha = senhaView.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check for a valid password, if the user entered one.
                if (TextUtils.isEmpty(senha) ) {
                    senhaView.setError("Este campo é obrigatório");
                    focusView = senhaView;
                    cancel = true;
                }else if(senhaView.getText().toString().length() < 4){
                    senhaView.setError("A senha deve conter 4 dígitos");
                    focusView = senhaView;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; focus the field with the error.
                    focusView.requestFocus();
                } else {
                    // The modal is dismissed before password and todasParticoes are stored and
                    // AcaoModal runs, so the progress dialog from CriaServiceHttpArmar appears on
                    // its own.
                    modalArmar.dismiss();

                    password = senhaView.getText().toString();
                    todasParticoes = checkboxArmar.isChecked();

                    AcaoModal(idAcao);
                }
            }
        });

        viewDialogSenha.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalArmar.dismiss();
            }
        });

        AlertDialog.Builder modal = new AlertDialog.Builder(this);
        modal.setTitle("Confirmar desarme");
        modal.setView(viewDialogSenha);

        modalArmar = modal.create();
        modalArmar.show();

    }

    public void Desarmar(View botao)
    {
        // Id 2 makes the modal's AcaoModal call reach CriaServiceHttpArmar.
        ModalSenhaArme(2);
    }


    public void CallAutomacaoActivity(View botao){
        // Opens automation for the same account; no result is awaited here.
        Intent it = new Intent(this, AutomacaoActivity.class);
        it.putExtra("idEmpresa",idEmpresaPush);
        it.putExtra("idConta",idContaPush);
        it.putExtra("idTokenEmpresaContaFonePush",idTokenEmpresaContaFonePush);

        startActivity(it);
    }

    public void CallCameraActivity(View botao){
        // Requests the camera list; the RECEIVE_HTTP_CAMERA branch of HttpReceiver opens the grid
        // through startCameras. No progress indicator is shown meanwhile.
        if(isOnline()) {

            Intent msgIntent = new Intent(getApplicationContext(), HttpService.class);
            msgIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_CAMERA");
            msgIntent.putExtra("Url", Constants.URL_SOMASEG_CAMERA);
            msgIntent.putExtra("Host", "10.0.0.151");
            msgIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            msgIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            msgIntent.putExtra("idEmpresa", idEmpresaPush);
            msgIntent.putExtra("idConta", idContaPush);

            getApplicationContext().startService(msgIntent);

        }else{
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    public String getModuloAutomacao(){
        // Returns an empty string when the key is absent, so callers can compare with equals
        // without a null check.
        return appPreferences.contains("moduloAutomacao") ? appPreferences.getString("moduloAutomacao","") : "";
    }

    /**
     * Returns true only when the stored "Contas" array has an entry with idConta equal to
     * idContaPush and a partition with noParticao equal to the current one whose
     * quantidadeUsuarioParticao is above 0. For example,
     * [{"idConta":"5","particoes":[{"noParticao":"1","quantidadeUsuarioParticao":2}]}] with
     * account "5" and partition "1" gives true. A missing or malformed "Contas" value throws while
     * parsing, which shows a toast and returns false.
     */
    public boolean verificaSePodeArmarDesarmar(){
        boolean retorno = false;
        try {
            JSONArray contas = new JSONArray(appPreferences.getString("Contas", ""));
            if (contas.length() > 0) {
                for (int i = 0; i < contas.length(); i++) {
                    JSONObject conta = contas.getJSONObject(i);
                    if (conta.getString("idConta").equals(idContaPush)) {

                        //Recupera as particoes da conta
                        JSONArray particoes = conta.getJSONArray("particoes");

                        for (int p = 0; p < particoes.length(); p++) {
                            JSONObject particao = particoes.getJSONObject(p);
                            if (particao.getString("noParticao").equals(noParticao)) {
                                if (particao.has("quantidadeUsuarioParticao") && particao.getInt("quantidadeUsuarioParticao") > 0) {
                                    retorno = true;
                                }
                            }

                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            ShowToastMessage("Falha ao obter permissão de arme/desarme");
        }

        return retorno;
    }
    /**
     * Starts at true and turns false when any partition of the matching account has no
     * quantidadeUsuarioParticao or a value of 0 or less, e.g. counts 2 and 0 give false.
     */
    public boolean verificaSePodeArmarDesarmarTodasParticoes(){
        boolean retorno = true;
        try {
            JSONArray contas = new JSONArray(appPreferences.getString("Contas", ""));
            if (contas.length() > 0) {
                for (int i = 0; i < contas.length(); i++) {
                    JSONObject conta = contas.getJSONObject(i);
                    if (conta.getString("idConta").equals(idContaPush)) {

                        //Recupera as particoes da conta
                        JSONArray particoes = conta.getJSONArray("particoes");

                        for (int p = 0; p < particoes.length(); p++) {
                            JSONObject particao = particoes.getJSONObject(p);
                            if (!particao.has("quantidadeUsuarioParticao") || particao.getInt("quantidadeUsuarioParticao") <= 0) {
                                retorno = false;
                            }

                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            ShowToastMessage("Falha ao obter permissão de arme/desarme total");
        }

        return retorno;
    }

    /**
     * May be called by WebSocketClient as well as by HttpReceiver, so all work is posted to the UI
     * thread, where the dialog and toasts can be touched.
     */
    @Override
    public void trataRetornoComandoAutomacao(final String result) {

        runOnUiThread(new Runnable() {
            public void run() {
                String mensagemMigrando = "No momento seu acesso está indisponível";
                String mensagem;

                if (progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                    progressDialog.hide();
                }

                if(!TextUtils.isEmpty(result)){
                    try
                    {
                        JSONObject resposta = new JSONObject(result);
                        String message = resposta.getString("message");

                        // For "OK" with a descricao, only the exact text "Central acatou o
                        // comando" clears the flag, broadcasts the state reread and ends the
                        // event. Any other descricao is shown as a toast and the event stays open.
                        // "OK" without a descricao counts as success.
                        if (message.equals("OK")) {

                            if(resposta.has("descricao")){
                                if (resposta.getString("descricao").equals("Central acatou o comando")){

                                    try{
                                        // The broadcast asks listeners of
                                        // ACTION_READ_ARMADO_DESARMADO to read the state again; a
                                        // failure here is logged and does not stop
                                        // FinalizarTratamento.
                                        appPreferences.put("armadoDesarmadoLiberado", false);
                                        System.out.println("TRAMANDTENTO 1");
                                        Intent msgIntent = new Intent("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgIntent);
                                    }catch (Exception e){
                                        System.out.println("Houve um erro ao salvar as informações - Service");
                                        System.out.println(e.getMessage());
                                    }

                                    FinalizarTratamento();
                                }else{
                                    ShowToastMessage(resposta.getString("descricao"));
                                }
                            }else{
                                ShowToastMessage("Comando enviado com sucesso");

                                try{
                                    appPreferences.put("armadoDesarmadoLiberado", false);
                                    System.out.println("TRAMANDTENTO 2");
                                    Intent msgIntent = new Intent("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(msgIntent);
                                }catch (Exception e){
                                    System.out.println("Houve um erro ao salvar as informações - Service");
                                    System.out.println(e.getMessage());
                                }

                                FinalizarTratamento();
                            }

                        }else if(message.equals("WRONG_PASSWORD")){
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        }
                        else if(message.equals("COACAO_PASSWORD")){
                            ShowToastMessage("Comando enviado com sucesso");
                        }else if (message.equals("ERROR")) {
                            if(resposta.has("descricao"))
                                ShowToastMessage(resposta.getString("descricao"));
                            else
                                ShowToastMessage("Erro ao enviar comando");
                        }else if (message.equals("REDIRECT")) {
                            // Stores the server data carried by the response and asks the user to
                            // retry, so the next attempt is sent with the saved data.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), resposta);

                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }else if (message.equals("MIGRANDO")){
                            mensagem = mensagemMigrando;
                            // A "motivo" field replaces the default unavailability text.
                            if (resposta.has("motivo"))
                                mensagem  = resposta.getString("motivo");
                            ShowToastMessage(mensagem);
                            System.out.println(mensagem);
                        }else {
                            ShowToastMessage("Erro ao enviar comando");
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações da conta");
                        System.out.println(e.getMessage());
                    }
                }else{
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }
            }
        });
    }

    /**
     * Cameras travel as a JSON string because the intent extra cannot hold a JSONArray; toMain is
     * set to 0.
     */
    public void startCameras(JSONArray cameras, int sizeCameras){

        Intent intent = new Intent(getApplicationContext(), GridCamerasActivity.class);
        intent.putExtra("cameras", cameras.toString());
        intent.putExtra("sizeCameras", sizeCameras);
        intent.putExtra("toMain",0);
        intent.putExtra("idTokenEmpresaContaFonePush", idTokenEmpresaContaFonePush);
        startActivity(intent);
    }

    /**
     * Dispatches by action string among the three registered actions; each answer is a JSON string
     * in the "HttpResult" extra.
     */
    private class HttpReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String mensagemMigrando = "No momento seu acesso está indisponível";
            String mensagem;

            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_PRORROGACAO".equals(action)) {
                // Restores the buttons before parsing, so they come back whatever the outcome.
                showProgress(false);

                String httpResult = intent.getStringExtra("HttpResult");

                if(!TextUtils.isEmpty(httpResult)){
                    try
                    {
                        JSONObject resposta = new JSONObject(httpResult);
                        String message = resposta.getString("message");

                        // "OK" and "COACAO_PASSWORD" both end the event; only "WRONG_PASSWORD"
                        // counts a failed attempt.
                        if (message.equals("OK")) {
                            FinalizarTratamento();
                        }else if(message.equals("WRONG_PASSWORD")){
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        }
                        else if(message.equals("COACAO_PASSWORD")){
                            FinalizarTratamento();
                        }else if (message.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), resposta);

                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }else if (message.equals("MIGRANDO")){
                            mensagem = mensagemMigrando;
                            if (resposta.has("motivo"))
                                mensagem  = resposta.getString("motivo");
                            ShowToastMessage(mensagem);
                            System.out.println(mensagem);
                        }else {
                            ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        }
                    }catch(Exception e){
                        ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                }else{
                    ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                }
            }else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO".equals(action)) {

                String httpResult = intent.getStringExtra("HttpResult");

                // Uses the same handler as the websocket route, so both routes give the same
                // messages and follow-up.
                trataRetornoComandoAutomacao(httpResult);
            }else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CAMERA".equals(action)) {

                String httpResult = intent.getStringExtra("HttpResult");

                if(!TextUtils.isEmpty(httpResult)){
                    try
                    {
                        JSONObject resposta = new JSONObject(httpResult);
                        String message = resposta.getString("message");

                        if (message.equals("OK")) {

                            // The array is read only when countCameras is above 0; a count of 0
                            // shows the no-cameras toast without touching "cameras".
                            int countCameras = resposta.getInt("countCameras");

                            if(countCameras > 0) {

                                JSONArray cameras = resposta.getJSONArray("cameras");
                                startCameras(cameras, countCameras);

                            }else{
                                ShowToastMessage("Não existem cameras vinculadas a esta conta");
                            }
                        } else if (message.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), resposta);

                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }else if (message.equals("MIGRANDO")){
                            mensagem = mensagemMigrando;
                            if (resposta.has("motivo"))
                                mensagem  = resposta.getString("motivo");
                            ShowToastMessage(mensagem);
                            System.out.println(mensagem);
                        }else{
                            ShowToastMessage("Não foi possível carregar as câmeras");
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                        ShowToastMessage("Erro ao carregar as cameras");
                        System.out.println(e.getMessage());
                    }
                }else{
                    ShowToastMessage("Não foi possível carregar as câmeras");
                }
            }
        }
    }
}
