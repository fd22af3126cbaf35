/*
 * Runs the alarm-handling screen for one account and partition: it shows the account details, lets
 * the user postpone the alarm, arm the partition (or every partition), open automation or fetch
 * the account's cameras. Each action that reaches the server builds an Intent for HttpService or
 * HttpServiceAsync. Replies come back as local broadcasts to HttpReceiver, which is registered in
 * onCreate and unregistered in onDestroy. Arming first asks for a password in ModalSenhaArme and
 * then goes through AcaoModal to CriaServiceHttpArmar. That method either sends the command
 * through the server or, for direct-command accounts, through a WebSocketClient. Both arming paths
 * end in trataRetornoComandoAutomacao, which reads the JSON reply and calls FinalizarTratamento on
 * success.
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

/**
 * Account and partition values such as idContaPush, noParticao, token, password and appPreferences
 * are not declared here, so they are inherited from BaseAlarmeActivity. The methods below read and
 * write them as shared state.
 */
public class TratamentoActivity extends BaseAlarmeActivity implements WebSocketProcessListener{

    /**
     * Root layout whose background is replaced in onResume by a gradient built from the account's
     * colour.
     */
    private LinearLayout drawerLayout;




    /**
     * Prorrogation buttons, action buttons and progress view, which showProgress toggles as a
     * group so the user cannot start a second request while one is pending.
     */
    private View layoutProrrogar,layoutBotoes, tratamentoProgress;
    /**
     * Created anew for every arm command in CriaServiceHttpArmar and closed either there on local
     * failure, or in trataRetornoComandoAutomacao when a reply arrives; it is also handed to the
     * WebSocketClient.
     */
    private ProgressDialog progressDialog;

    /**
     * Postponement code set by AcaoProrrogar ("N", "30", "60" or "120") and read by
     * CriaServiceHttp as the "tempo" extra.
     */
    private String tempo;
    /**
     * Copied from the modal checkbox when the password is confirmed; it makes the arm command "6"
     * instead of "1".
     */
    private boolean todasParticoes = false;
    /**
     * Password dialog for arming; overwritten each time ModalSenhaArme runs, and dismissed by its
     * own buttons.
     */
    protected AlertDialog modalArmar;
    private Button buttonArmar;
    private TextView labelArmar,infoContaView, nomeEventoView;


    /**
     * Supplies this screen's layout through the base-class hook.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_tratamento;
    }

    /**
     * Single receiver instance for the prorrogation, arm/disarm and camera reply actions; the null
     * check in onCreate keeps it from being registered twice.
     */
    public HttpReceiver mHttpReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        layoutProrrogar =  findViewById(R.id.prorrogacao_layout);
        layoutBotoes =  findViewById(R.id.botoes_layout);
        tratamentoProgress = findViewById(R.id.tratamento_progress);
        drawerLayout = findViewById(R.id.drawer_layout);

        buttonArmar = findViewById(R.id.botao_armar_tratamento);
        labelArmar = findViewById(R.id.label_armar_tratamento);
        nomeEventoView = findViewById(R.id.nome_evento);
        infoContaView = findViewById(R.id.info_conta);



        // The arm button is active only when the inherited podeArmar flag is "1" and the current
        // partition has at least one user. For example, quantidadeUsuarioParticao 0 leaves it
        // disabled and drawn at half opacity.
        if (podeArmar.equals("1") && verificaSePodeArmarDesarmar()){
            buttonArmar.setClickable(true);
            buttonArmar.setEnabled(true);
            buttonArmar.setAlpha(1f);
        } else {
            buttonArmar.setClickable(false);
            buttonArmar.setEnabled(false);
            buttonArmar.setAlpha(0.5f);
        }

        // The partition line is appended only when noParticao is neither "-1" nor empty;
        // noParticao "2" gives a second line "Partição: 2 " followed by the partition name.
        String infoConta = "Conta: " + nomeConta + "\n";

        if (!noParticao.equals("-1") && noParticao.isEmpty() == false) {
            infoConta += "Partição: " + noParticao + " " + nomeParticao;
        }


        nomeEventoView.setText("Alarme não ativado");
        infoContaView.setText(infoConta);



        //Recebimentos do serviço HTTP
        if (mHttpReceiver == null) {

            // The same receiver is registered for three actions; onReceive tells them apart by the
            // Intent action string.
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_PRORROGACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);

            filter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);

            filter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CAMERA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);

        }

    }



    /*
        OnResume
     */
    @Override
    protected void onResume() {
        super.onResume();




        // When VerificaAlarme reports no active alarm, the screen hands over to MainActivity with
        // a cleared task and finishes. Otherwise an inspector response takes precedence, and a
        // pending message modal is shown only when there is none.
        if (!VerificaAlarme()) {
            Intent activity = new Intent(getApplicationContext(), MainActivity.class);
            activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(activity);
            finish();
        } else {
            if (VerificaInspetor())
                TrataInspetor(tipoResposta);
            else {
                if (VerificaMensagem())
                   TrataMensagem(mensagemModal);
            }
        }

        // One account colour string drives the action bar, status bar and background gradient;
        // Color.parseColor throws IllegalArgumentException if the stored value is not a valid
        // colour.
        String corFundo = Utilitarios.getColorContaEmpresa(getApplicationContext(), idTokenEmpresaContaFonePush);

        //Personaliza action bar
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(corFundo)));
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_center, null),
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Relies on the action_bar_center layout having a LinearLayout root whose first child is a
        // TextView; any other structure makes this cast fail.
        TextView title = (TextView) ((LinearLayout)actionBar.getCustomView()).getChildAt(0);
        title.setText(this.getTitle());

        //Personaliza barra de status
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(corFundo));
        }

        drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(corFundo));


    }

    /**
     * Unregistering here pairs with the registration in onCreate, so a destroyed activity stops
     * receiving replies.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        //Fecha recebedor do broadcast
        if (mHttpReceiver != null)
        {
            // If unregistering throws IllegalStateException, the message is printed and
            // mHttpReceiver keeps its reference.
            try
            {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch (IllegalStateException e)
            {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }

        }
    }


    /*
        Chama service para enviar http post para servidor
     */
    private void CriaServiceHttp() {
        // Sends the postponement request with the chosen tempo and encrypted password. It hides
        // the buttons behind the progress view until HttpReceiver handles RECEIVE_HTTP_PRORROGACAO
        // and restores them with showProgress(false). When offline it only shows a toast.
        if (isOnline()) {

            showProgress(true);
            // Uses HttpService; the arm path below uses HttpServiceAsync, and each reply arrives
            // under the matching RECEIVE action.
            Intent HIntent = new Intent(getApplicationContext(), HttpService.class);
            HIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_PRORROGACAO");
            HIntent.putExtra("Url", Constants.URL_SOMASEG_PRORROGACAO);
            HIntent.putExtra("Host", "10.0.0.151");
            HIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            HIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            HIntent.putExtra("idEmpresa", idEmpresaPush);
            HIntent.putExtra("idConta", idContaPush);
            HIntent.putExtra("tempo", tempo);
            HIntent.putExtra("idMsg", idMsg);
            HIntent.putExtra("token", token);
            HIntent.putExtra("senha", Security.encrypt(password));
            getApplicationContext().startService(HIntent);
        }
        else
        {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }


    /*
        Chama service para enviar http post para servidor
     */

    private void CriaServiceHttpArmar() {
        // Builds the arm command and sends it by one of two routes chosen by the account's
        // direct-command setting. In both routes the "armadoDesarmadoLiberado" preference is
        // cleared at the end, whatever the outcome.
        if (isOnline()) {

            // The dialog opens before any route is chosen; every branch that sends nothing must
            // dismiss it, as the wrong-password and no-host branches do.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Enviando comando e aguardando resposta da central...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            String acao = "COMANDO";
            Intent HIntent = new Intent(getApplicationContext(), HttpServiceAsync.class);
            HIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            HIntent.putExtra("Url", Constants.URL_SOMASEG_AUTOMACAO);
            HIntent.putExtra("Host", "10.0.0.151");
            HIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            HIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            HIntent.putExtra("idEmpresa", idEmpresaPush);
            HIntent.putExtra("idConta", idContaPush);
            HIntent.putExtra("acao", acao);
            // "6" is sent when the user ticked arm-all-partitions, "1" otherwise; parametro always
            // carries the current partition number.
            HIntent.putExtra("comando", todasParticoes ? "6" : "1");
            HIntent.putExtra("parametro", noParticao);
            HIntent.putExtra("token",token);
            HIntent.putExtra("senha", password);
            HIntent.putExtra("zonasBypass","");
            HIntent.putExtra("idMsg", idMsg);


            try {
                // Integer.valueOf throws NumberFormatException for a non-numeric noParticao; the
                // catch then prints a message and the command is still sent without numeroUsuario
                // or nomeContato.
                HIntent.putExtra("numeroUsuario", Utilitarios.getNumeroUsuarioParticao(getApplicationContext(), idContaPush, Integer.valueOf(noParticao)));
                HIntent.putExtra("nomeContato", Utilitarios.getNomeContatoConta(getApplicationContext(), idContaPush));
            }
            catch(Exception e)
            {
                System.out.println("Falha ao obter o numero do usuário");
            }

            boolean enviou = false;

            // Accounts whose direct-command mode is "M" or "T" go through the WebSocket route; any
            // other value, including empty, uses the server route in the else branch.
            if (Arrays.asList("M","T").contains(Utilitarios.getComandoDiretoConta(getApplicationContext(),idContaPush))) {

                String comandoDiretoHost = Utilitarios.getHostComandoDiretoConta(getApplicationContext(), idContaPush);
                int comandoDiretoPorta = Utilitarios.getPortaComandoDiretoConta(getApplicationContext(), idContaPush);
                int comandoDiretoPortaSSL = Utilitarios.getPortaComandoSSLDiretoConta(getApplicationContext(), idContaPush);



                // The password is checked against type 2 before type 1, so a password valid for
                // both follows the coercion-event branch. Only these two outcomes set enviou and
                // allow the WebSocket command to go out.
                if (Utilitarios.validaSenhaMobile(getApplicationContext(), password, 2)) {


                    Intent dIntent = new Intent(getApplicationContext(), HttpServiceAsync.class);
                    dIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GERA_EVENTO_COACAO");
                    dIntent.putExtra("Url", Constants.URL_SOMASEG_GERA_EVENTO_COACAO);
                    dIntent.putExtra("Host", "10.0.0.151");
                    dIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    dIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                    dIntent.putExtra("idEmpresa", idEmpresaPush);
                    dIntent.putExtra("idConta", idContaPush);
                    dIntent.putExtra("token", token);
                    dIntent.putExtra("senha", password);
                    getApplicationContext().startService(dIntent);

                    enviou = true;
                } else if (Utilitarios.validaSenhaMobile(getApplicationContext(), password, 1)) {

                    Intent dIntent = new Intent(getApplicationContext(), HttpServiceAsync.class);
                    dIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_CONCLUIR_EVENTO");
                    dIntent.putExtra("Url", Constants.URL_SOMASEG_CONCLUIR_EVENTO);
                    dIntent.putExtra("Host", "10.0.0.151");
                    dIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    dIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                    dIntent.putExtra("idEmpresa", idEmpresaPush);
                    dIntent.putExtra("idConta", idContaPush);
                    dIntent.putExtra("token", token);
                    dIntent.putExtra("senha", password);
                    dIntent.putExtra("idMsg", idMsg);
                    getApplicationContext().startService(dIntent);

                    enviou = true;
                } else {


                    // A password matching neither type closes the dialog, counts a local wrong
                    // attempt and sends nothing.
                    if (progressDialog != null && progressDialog.isShowing()) {

                        progressDialog.dismiss();
                        progressDialog.hide();
                    }

                    //incrementa a quantidade de senha errada localmente
                    IncrementaSenhaErrada();

                    ShowToastMessage("Senha incorreta, por favor tente novamente");

                }


                if (enviou == true) {

                    // The WebSocket needs a non-empty host and at least one positive port. For
                    // example, host set with port 0 and SSL port 0 ends in the "sincronize" toast
                    // instead.
                    if (!comandoDiretoHost.isEmpty() && (comandoDiretoPorta > 0 || comandoDiretoPortaSSL > 0)) {


                        // The client receives the open progress dialog and this activity as its
                        // WebSocketProcessListener. It is started with HIntent, which at this
                        // point still carries the unencrypted password extra.
                        WebSocketClient webSocketClient = new WebSocketClient(this, progressDialog);
                        webSocketClient.setHost(comandoDiretoHost);
                        webSocketClient.setPorta(comandoDiretoPorta);
                        webSocketClient.setPortaSSL(comandoDiretoPortaSSL);
                        webSocketClient.setWebSocketProcessListener(this);
                        webSocketClient.start(HIntent);

                    } else {

                        if (progressDialog != null && progressDialog.isShowing()) {

                            progressDialog.dismiss();
                            progressDialog.hide();

                        }
                        ShowToastMessage("Falha ao enviar pedido de comando. Por favor, sincronize seu aplicativo e tente novamente");
                    }

                }


            }
            else
            {
                // The server route swaps the plain "senha" extra for Security.encrypt(password)
                // before starting the service. Its reply returns as
                // RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO.
                HIntent.removeExtra("senha");
                HIntent.putExtra("senha", Security.encrypt(password));
                getApplicationContext().startService(HIntent);
            }


            try {
                // Any failure writing the preference is swallowed, so it never stops the command
                // flow.
                appPreferences.put("armadoDesarmadoLiberado", false);
            }
            catch(Exception e)
            {

            }
        }
        else
        {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /*
        Actions Prorrogações
     */
    public void ProrrogarHojeNao(View v)
    {
        // Each of these button handlers only picks a postponement code and defers to
        // AcaoProrrogar.
        AcaoProrrogar("N");
    }

    public void Prorrogar30(View v)
    {
        AcaoProrrogar("30");
    }

    public void Prorrogar60(View v)
    {
        AcaoProrrogar("60");
    }

    public void Prorrogar120(View v)
    {
        AcaoProrrogar("120");
    }


    private void AcaoProrrogar(String t)
    {
        // The code must be stored before the password modal opens, because CriaServiceHttp reads
        // tempo once action 1 is confirmed.
        tempo = t;

        ModalSenha(1);
    }


    /*
        Ações da modal
     */
    @Override
    protected void AcaoModal(int acao) {
        // Action 1 is postponement, from ModalSenha(1), and action 2 is arming, from
        // ModalSenhaArme(2); any other value does nothing.
        if (acao == 1) {
            CriaServiceHttp();
        } else if (acao == 2) {
            CriaServiceHttpArmar();
        }
    }

    /**
     * Mostra o progresso e oculta os botões de prorrogação e ações.
     */
    private void showProgress(final boolean show) {

        // The progress view and both button groups are always set to opposite states, so exactly
        // one of them is visible.
        tratamentoProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        layoutProrrogar.setVisibility(show ? View.GONE : View.VISIBLE);
        layoutBotoes.setVisibility(show ? View.GONE : View.VISIBLE);

    }

    /**
     * Shows the arming password dialog and passes the confirmed action number to AcaoModal. The
     * all-partitions checkbox is made visible only for the "intelbras" module when every partition
     * of the account has users. Its checked state is read on confirm either way.
     */
    protected void ModalSenhaArme(int acao) {
        final String moduloAutomacao = getModuloAutomacao();
        View viewAlarme = getLayoutInflater().inflate(R.layout.modal_senha, null);

        String corFundo = Utilitarios.getColorContaEmpresa(getApplicationContext(), idTokenEmpresaContaFonePush);
        Utilitarios.personalizaButtonsModal(viewAlarme,corFundo);

        if (moduloAutomacao.equals("intelbras") && verificaSePodeArmarDesarmarTodasParticoes())
        {
            CheckBox checkBox = viewAlarme.findViewById(R.id.checkbox_modal_senha);

            checkBox.setVisibility(View.VISIBLE);
            checkBox.setText("Armar todas as partições?");
        }


        View enviarBtn = viewAlarme.findViewById(R.id.enviar_button_modal);
        enviarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are found through the clicked view's root, which is the dialog's view
                // tree, not the activity layout.
                EditText senhaModal  = (EditText) v.getRootView().findViewById(R.id.senha_modal);
                CheckBox checkBox  = (CheckBox) v.getRootView().findViewById(R.id.checkbox_modal_senha);

                // Validation rejects an empty password and one shorter than 4 characters. For
                // example, "123" is refused, while "1234" or a longer string passes, since only
                // the minimum is checked.
                boolean cancel = false;
                View focusView = null;

                // Verifica campos obrigatórios
                if (TextUtils.isEmpty(senhaModal.getText().toString())) {
                    senhaModal.setError("Este campo é obrigatório");
                    focusView = senhaModal;
                    cancel = true;
                }
                else if (senhaModal.getText().toString().length() < 4){
                    senhaModal.setError("A senha deve conter 4 dígitos");
                    focusView = senhaModal;
                    cancel = true;
                }

                if (cancel) {
                    // Focus nos erros.
                    focusView.requestFocus();
                } else {

                    // The dialog closes before the shared password and todasParticoes are set, and
                    // both must be set before AcaoModal runs because CriaServiceHttpArmar reads
                    // them.
                    modalArmar.dismiss();
                    password = senhaModal.getText().toString();
                    todasParticoes = checkBox.isChecked();
                    AcaoModal(acao);

                }
            }
        });
        View cancelarBtn = viewAlarme.findViewById(R.id.cancelar_button_modal);
        cancelarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                modalArmar.dismiss();
            }
        });



        // A new dialog is built on every call, and modalArmar is reassigned so the click listeners
        // dismiss the current one.
        AlertDialog.Builder alarme = new AlertDialog.Builder(this);
        alarme.setTitle("Confirmar arme");
        alarme.setView(viewAlarme);


        modalArmar = alarme.create();
        modalArmar.show();

    }

    public void Armar(View v) {

        // Action 2 routes the confirmed password to CriaServiceHttpArmar.
        ModalSenhaArme(2);
    }

    public void CallAutomacaoActivity(View v) {
        // The automation screen receives the account identifiers it needs through extras.
        Intent activity =  new Intent(this,AutomacaoActivity.class);
        activity.putExtra("idEmpresa", idEmpresaPush);
        activity.putExtra("idConta", idContaPush);
        activity.putExtra("idTokenEmpresaContaFonePush", idTokenEmpresaContaFonePush);

        startActivity(activity);

    }

    public void CallCameraActivity(View v) {


        // Only requests the camera list; the screen opens later, when HttpReceiver gets
        // RECEIVE_HTTP_CAMERA with at least one camera.
        if (isOnline()) {

            //Inicia o serviço para buscar as câmeras da conta
            Intent HIntent = new Intent(getApplicationContext(), HttpService.class);
            HIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_CAMERA");
            HIntent.putExtra("Url", Constants.URL_SOMASEG_CAMERA);
            HIntent.putExtra("Host", "10.0.0.151");
            HIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            HIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            HIntent.putExtra("idEmpresa", idEmpresaPush);
            HIntent.putExtra("idConta", idContaPush);

            getApplicationContext().startService(HIntent);

        }
        else
        {
            ShowToastMessage("Sem internet disponível no momento");
        }

    }

    public String getModuloAutomacao() {

        // Returns the stored module name, or "" when the key is absent, which never matches
        // "intelbras".
        if (appPreferences.contains("moduloAutomacao")) {
            return appPreferences.getString("moduloAutomacao", "");
        }

        return "";
    }

    /**
     * Looks through the cached "Contas" JSON for the current account and partition. It returns
     * true only if that partition has quantidadeUsuarioParticao above 0. An absent or unparsable
     * cache throws, shows the toast and returns false; a missing account or partition also gives
     * false.
     */
    public boolean verificaSePodeArmarDesarmar() {

        boolean podeArmarDesarmar = false;

        try
        {
            JSONArray Empresas = new JSONArray(appPreferences.getString("Contas", ""));

            if (Empresas.length() > 0) {

                for (int i = 0; i < Empresas.length(); i++) {

                    JSONObject item = Empresas.getJSONObject(i);

                    if (item.getString("idConta").equals(idContaPush)) {


                        JSONArray particoes = item.getJSONArray("particoes");

                        for (int j = 0; j < particoes.length(); j++) {

                            JSONObject particao = particoes.getJSONObject(j);

                            // Partitions are matched by comparing noParticao strings, so "02"
                            // would not match "2".
                            if (particao.getString("noParticao").equals(noParticao)) {

                                if (particao.has("quantidadeUsuarioParticao")) {
                                    if (particao.getInt("quantidadeUsuarioParticao") > 0)
                                        podeArmarDesarmar = true;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            ShowToastMessage("Falha ao obter permissão de arme/desarme");

        }

        return podeArmarDesarmar;
    }


    /**
     * Starts from true and clears the flag for any partition of the account that lacks
     * quantidadeUsuarioParticao or has it at 0 or below. An account that is not found, or has no
     * partitions, therefore yields true. On a parse exception it returns whatever value had been
     * reached, which is true if the failure came before any partition was checked.
     */
    public boolean verificaSePodeArmarDesarmarTodasParticoes() {

        boolean podeArmarDesarmar = true;

        try
        {
            JSONArray Empresas = new JSONArray(appPreferences.getString("Contas", ""));

            if (Empresas.length() > 0) {

                for (int i = 0; i < Empresas.length(); i++) {

                    JSONObject item = Empresas.getJSONObject(i);

                    if (item.getString("idConta").equals(idContaPush)) {


                        JSONArray particoes = item.getJSONArray("particoes");

                        for (int j = 0; j < particoes.length(); j++) {

                            JSONObject particao = particoes.getJSONObject(j);

                            if (particao.has("quantidadeUsuarioParticao")) {
                                if (particao.getInt("quantidadeUsuarioParticao") > 0) {
                                } else podeArmarDesarmar = false;
                            } else podeArmarDesarmar = false;


                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            ShowToastMessage("Falha ao obter permissão de arme/desarme total");

        }

        return podeArmarDesarmar;
    }


    /**
     * Handles the arm/disarm reply from either route; the work is posted with runOnUiThread so the
     * dialog and toasts run on the main thread whichever thread calls in.
     */
    @Override
    public void trataRetornoComandoAutomacao(String result) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The dialog is closed first so it never stays open, whatever the reply contains.
                if (progressDialog != null && progressDialog.isShowing()) {

                    progressDialog.dismiss();
                    progressDialog.hide();


                }

                if (!"".equals(result)) {
                    try {
                        JSONObject resultJSON = new JSONObject(result);

                        String resultMessage = resultJSON.getString("message");
                        if (resultMessage.equals("OK")) {
                            // An "OK" reply finishes treatment when there is no descricao, or when
                            // descricao is exactly "Central acatou o comando". Any other descricao
                            // is only shown as a toast and the screen stays open.
                            if (resultJSON.has("descricao")) {
                                if (resultJSON.getString("descricao").equals("Central acatou o comando")) {

                                    try
                                    {
                                        appPreferences.put("armadoDesarmadoLiberado", false);
                                        System.out.println("TRAMANDTENTO 1");
                                        // The broadcast asks other listeners to reload the
                                        // armed/disarmed state after the preference flag is
                                        // cleared.
                                        Intent intent = new Intent("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
                                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                    }
                                    catch(Exception e)
                                    {
                                        System.out.println("Houve um erro ao salvar as informações - Service");
                                        System.out.println(e.getMessage());
                                    }

                                    FinalizarTratamento();

                                } else
                                    ShowToastMessage(resultJSON.getString("descricao"));

                            } else {
                                ShowToastMessage("Comando enviado com sucesso");

                                try
                                {
                                    appPreferences.put("armadoDesarmadoLiberado", false);
                                    System.out.println("TRAMANDTENTO 2");
                                    Intent intent = new Intent("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                }
                                catch(Exception e)
                                {
                                    System.out.println("Houve um erro ao salvar as informações - Service");
                                    System.out.println(e.getMessage());
                                }


                                FinalizarTratamento();
                            }

                        } else if (resultMessage.equals("WRONG_PASSWORD")) {

                            ShowToastMessage("Senha incorreta, por favor tente novamente");

                        }
                        else
                        if (resultMessage.equals("COACAO_PASSWORD")) {

                            ShowToastMessage("Comando enviado com sucesso");
                        }
                        else if (resultMessage.equals("ERROR")) {
                            if (resultJSON.has("descricao"))
                                ShowToastMessage(resultJSON.getString("descricao"));
                            else
                                ShowToastMessage("Erro ao enviar comando");
                        } else if (resultMessage.equals("REDIRECT")) {

                            // A REDIRECT reply stores the server data it carries, and the user is
                            // asked to retry so the next request uses it.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), resultJSON);

                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");

                        } else if (resultMessage.equals("MIGRANDO")) {

                            // A MIGRANDO reply shows the server's motivo when present, otherwise a
                            // fixed unavailability text.
                            String motivo = "No momento seu acesso está indisponível";
                            if (resultJSON.has("motivo")) {
                                motivo = resultJSON.getString("motivo");
                            }

                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else
                            ShowToastMessage("Erro ao enviar comando");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao recuperar informações da conta");
                        System.out.println(ex.getMessage());

                    }
                } else
                    ShowToastMessage("Erro ao recuperar informações da conta");

            }
        });

    }

    /**
     * Opens the camera grid, passing the camera array as a JSON string with its count. toMain is 0
     * and the company token is included for the screen's colours.
     */
    public void startCameras(JSONArray cameras, int countCameras){
        Intent cIntent;
        cIntent = new Intent(getApplicationContext(), GridCamerasActivity.class);
        cIntent.putExtra("cameras", cameras.toString());
        cIntent.putExtra("sizeCameras", countCameras);
        cIntent.putExtra("toMain", 0);
        cIntent.putExtra("idTokenEmpresaContaFonePush", idTokenEmpresaContaFonePush);

        startActivity(cIntent);

    }

    /**
     * Dispatches the three registered reply actions. Each carries its JSON in the "HttpResult"
     * extra, and an empty result gets an error toast.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() { }

        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_PRORROGACAO".equals(action)) {

                // Restores the buttons before parsing so they come back on success, failure or
                // exception alike.
                showProgress(false);

                final String httpResult = intent.getStringExtra("HttpResult");
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject resultJSON = new JSONObject(httpResult);

                        String msg = resultJSON.getString("message");
                        // Both "OK" and COACAO_PASSWORD finish treatment, while WRONG_PASSWORD
                        // also increments the local wrong-password count before the toast.
                        if (msg.equals("OK")) {
                            FinalizarTratamento();
                        } else if (msg.equals("WRONG_PASSWORD")) {
                            //incrementa a quantidade de senha errada localmente
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");

                        }
                        else
                        if (msg.equals("COACAO_PASSWORD")) {

                            FinalizarTratamento();
                        }
                        else if (msg.equals("REDIRECT")) {

                            Utilitarios.salvarDadosServidor(getApplicationContext(), resultJSON);

                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");

                        } else if (msg.equals("MIGRANDO")) {

                            String motivo = "No momento seu acesso está indisponível";
                            if (resultJSON.has("motivo")) {
                                motivo = resultJSON.getString("motivo");
                            }

                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else
                            ShowToastMessage("Erro ao enviar ação, por favor tente novamente");

                    } catch (Exception ex) {
                        ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        System.out.println(ex.getMessage());
                    }
                } else
                    ShowToastMessage("Erro ao enviar ação, por favor tente novamente");

            }
            else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO".equals(action)) {
                final String httpResult = intent.getStringExtra("HttpResult");

                // Arm replies from the server route share trataRetornoComandoAutomacao with the
                // WebSocket route, so both are interpreted the same way.
                trataRetornoComandoAutomacao(httpResult);

            }
            else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CAMERA".equals(action)) {
                final String httpResult = intent.getStringExtra("HttpResult");
                if (!"".equals(httpResult)) {
                    try {
                        JSONObject resultJSON = new JSONObject(httpResult);

                        String msg = resultJSON.getString("message");
                        if (msg.equals("OK")) {

                            // The camera screen opens only when countCameras is above 0; for
                            // example, 0 shows the no-cameras toast and reads no "cameras" array.
                            int countCameras = resultJSON.getInt("countCameras");

                            if (countCameras > 0){
                                JSONArray cameras = resultJSON.getJSONArray("cameras");

                                startCameras(cameras, countCameras);

                            }
                            else{
                                ShowToastMessage("Não existem cameras vinculadas a esta conta");
                            }

                        } else if (msg.equals("REDIRECT")) {

                            Utilitarios.salvarDadosServidor(getApplicationContext(), resultJSON);

                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");

                        } else if (msg.equals("MIGRANDO")) {

                            String motivo = "No momento seu acesso está indisponível";
                            if (resultJSON.has("motivo")) {
                                motivo = resultJSON.getString("motivo");
                            }

                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else
                            ShowToastMessage("Não foi possível carregar as câmeras");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao carregar as cameras");
                        System.out.println(ex.getMessage());
                    }



                }
                else
                    ShowToastMessage("Não foi possível carregar as câmeras");
            }


        }
    }



}
