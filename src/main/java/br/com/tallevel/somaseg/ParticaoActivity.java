/*
 * Shows the current account's alarm partitions, read as a JSON array from shared preferences, in a
 * list where each row has an arm or disarm button. A live button opens a password modal
 * (ModalArmarDesarmar), which hands the action to AcaoModal; AcaoModal maps it to a command code
 * for CriaServiceHttpArmarDesarmar, which either starts a WebSocketClient for a direct command or
 * starts HttpServiceAsync. While a command is pending, noParticaoTravada locks the affected rows
 * until liberaArmeDesarme clears it 20 seconds later. getDadosParticao rebuilds the list on each
 * resume, each arm-state broadcast and each lock change. Replies reach
 * trataRetornoComandoAutomacao, which turns the JSON status into a toast or a failure modal.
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
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.entity.Particao;
import br.com.tallevel.somaseg.utils.Security;
import br.com.tallevel.somaseg.utils.Utilitarios;
import br.com.tallevel.somaseg.webSocket.WebSocketClient;
import br.com.tallevel.somaseg.webSocket.WebSocketProcessListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements WebSocketProcessListener so the WebSocketClient started for a direct command can be
 * given this activity as its listener.
 */
public class ParticaoActivity extends DrawerActivity implements WebSocketProcessListener {

    /**
     * Both ids are read from the launching intent in onCreate and sent with every command and
     * duress request.
     */
    private String idEmpresa;
    private String idConta;

    /**
     * One receiver object is registered for two actions in onCreate and unregistered in onDestroy.
     */
    private HttpReceiver mHttpReceiver;

    private ArrayAdapter<Particao> mAdapter;
    /**
     * Backing list of the adapter below. getDadosParticao clears and refills it, so it always
     * mirrors the last load from preferences.
     */
    private ArrayList<Particao> itensLista;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView text_sem_registros;

    ArrayList<String> itensListaValorParticao;
    ArrayList<String> itensListaValorArmado;

    private DrawerLayout drawerLayout;

    /**
     * Row lock state: "" locks nothing, a partition number locks only that row, and "-255" locks
     * every row. The all-partition commands "6" and "7" use "-255".
     */
    private String noParticaoTravada = "";

    /**
     * Buttons are live only when this equals 1. It starts at 0 and changes only when the
     * preference key "temAutomacao" exists.
     */
    private int temAutomacao = 0;
    /**
     * Cleared by getDadosParticao as soon as any partition has zero or fewer users. The "all
     * partitions" checkbox in the modal is shown only while this stays true.
     */
    private boolean podeArmarDesarmarTodasParticoes = true;

    private int wrongPassword = 0;

    /** Runs the 20 s unlock of a sent command; its pending runs go at onDestroy. */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressBar = findViewById(R.id.progress_list_item);
        text_sem_registros = findViewById(R.id.text_sem_registros_list_item);
        listView = findViewById(R.id.list_view_list_item);
        drawerLayout = findViewById(R.id.drawer_layout);

        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");

        // The receiver also gets RECEIVE_HTTP_USUARIOS broadcasts, but onReceive acts only on the
        // arm/disarm read action, so those broadcasts have no effect here.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_USUARIOS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilter);

            IntentFilter intentFilterArmeDesarme = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilterArmeDesarme);

            // The command reply (RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO) comes through the
            // inherited DrawerReceiver, which calls trataRetornoComandoAutomacao below.
        }

        itensLista = new ArrayList<Particao>();

        // Custom row binding. Colour, enabled state and click target all depend on fields of this
        // activity, so a getDadosParticao call that ends in notifyDataSetChanged is what refreshes
        // the buttons.
        mAdapter = new ArrayAdapter<Particao>(this, R.layout.card_view_row_particao, itensLista) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A new row is inflated on every call instead of reusing convertView, so no
                // listener or alpha from an earlier binding can carry over.
                View row = getLayoutInflater().inflate(R.layout.card_view_row_particao, parent, false);

                TextView titulo = row.findViewById(R.id.particao_card_view_row_nome);
                ImageButton btnArmarDesarmar = row.findViewById(R.id.particao_card_view_row_button);

                final Particao particaoAtual = itensLista.get(position);

                // "1" means armed, so the button offers disarm (acao 2). Any other value is drawn
                // as disarmed and offers arm (acao 1).
                if (particaoAtual.getArmadoDesarmado().equals("1")) {
                    // The row locks if any one of these holds: it is the pending partition, all
                    // rows are locked, automation is off, or the partition has no users. Example:
                    // with noParticaoTravada "3", only row "3" locks and the other rows stay
                    // clickable.
                    if(noParticaoTravada.equals(particaoAtual.getNoParticao()) || noParticaoTravada.equals("-255") || temAutomacao != 1 || particaoAtual.getQuantidadeUsuarioParticao() <= 0) {
                        btnArmarDesarmar.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.green_armado_bloqueado));
                        btnArmarDesarmar.setClickable(false);
                        btnArmarDesarmar.setEnabled(false);
                        btnArmarDesarmar.setAlpha(0.5f);

                        // The listener is removed as well as the button being disabled, so a
                        // locked row can't open the modal.
                        btnArmarDesarmar.setOnClickListener(null);
                    } else {
                        btnArmarDesarmar.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.green_armado));
                        btnArmarDesarmar.setClickable(true);
                        btnArmarDesarmar.setEnabled(true);
                        btnArmarDesarmar.setAlpha(1.0f);

                        btnArmarDesarmar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ModalArmarDesarmar(2, particaoAtual.getNoParticao(), particaoAtual.getNumeroUsuario());
                            }
                        });
                    }
                } else {
                    // Same four lock conditions as for armed rows, here with the disarmed icons.
                    if(noParticaoTravada.equals(particaoAtual.getNoParticao()) || noParticaoTravada.equals("-255") || temAutomacao != 1 || particaoAtual.getQuantidadeUsuarioParticao() <= 0) {

                        btnArmarDesarmar.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.red_desarmado_bloqueado));
                        btnArmarDesarmar.setClickable(false);
                        btnArmarDesarmar.setEnabled(false);
                        btnArmarDesarmar.setAlpha(0.5f);

                        btnArmarDesarmar.setOnClickListener(null);

                    } else {
                        btnArmarDesarmar.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.red_desarmado));

                        btnArmarDesarmar.setClickable(true);
                        btnArmarDesarmar.setEnabled(true);
                        btnArmarDesarmar.setAlpha(1.0f);

                        btnArmarDesarmar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ModalArmarDesarmar(1, particaoAtual.getNoParticao(), particaoAtual.getNumeroUsuario());
                            }
                        });
                    }
                }

                // Title reads partition number then name, for example "3 - Portaria".
                titulo.setText(particaoAtual.getNoParticao() + " - " + particaoAtual.getNome());

                return row;
            }
        };

        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // corApp must be a string that Color.parseColor accepts, such as "#1A2B3C". An empty value
        // keeps the default theme for the action bar, status bar and drawer background.
        if (!appPreferences.getString("corApp", "").equals("")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appPreferences.getString("corApp", ""))));

            // setStatusBarColor exists only from API 21, so older devices keep their status bar
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.parseColor(appPreferences.getString("corApp", "")));
            }

            drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(appPreferences.getString("corApp", "")));
        }

        // Reloading on every resume picks up partition data written to preferences while the
        // screen was paused.
        getDadosParticao();

    }

    @Override
    public void onBackPressed() {
        // Back always returns to MainActivity with the task cleared instead of popping to the
        // previous screen.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.list_item;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending 20 s unlock so liberaArmeDesarme never runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // Setting the field to null after unregistering keeps a second pass from unregistering
        // again. An IllegalStateException is only logged.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    public void getDadosParticao() {
        try {

            // The adapter is backed by itensLista, so both calls empty the same data. Rows appear
            // only after the notifyDataSetChanged call at the end.
            itensLista.clear();
            mAdapter.clear();

            System.out.println("GET DADOS PARTICAO");

            // Without this key the list stays empty and temAutomacao is still refreshed below.
            if (appPreferences.contains("ParticoesContaAtual")) {

                String jsonparticao = appPreferences.getString("ParticoesContaAtual", "");

                // Invalid JSON, or an entry missing noParticao, nome or armadoDesarmado, throws
                // and jumps to the catch. That skips notifyDataSetChanged and shows the error
                // toast.
                JSONArray JData = new JSONArray(jsonparticao);

                int dataSize = JData.length();

                // Reset on each load so the flag reflects only the current data. Example: user
                // counts [2, 0] leave it false, while [2, 1] keep it true.
                podeArmarDesarmarTodasParticoes = true;

                for (int i = 0; i < dataSize; i++) {
                    JSONObject objectValue = JData.getJSONObject(i);

                    System.out.println("PARTICOES: " + JData);

                    Particao particaoInfo = new Particao();

                    particaoInfo.setNoParticao(objectValue.getString("noParticao"));
                    particaoInfo.setNome(objectValue.getString("nome"));
                    particaoInfo.setArmadoDesarmado(objectValue.getString("armadoDesarmado"));

                    // A missing count becomes 0, which both locks the row and clears
                    // podeArmarDesarmarTodasParticoes.
                    if (objectValue.has("quantidadeUsuarioParticao")) {
                        particaoInfo.setQuantidadeUsuarioParticao(objectValue.getInt("quantidadeUsuarioParticao"));
                    } else {
                        particaoInfo.setQuantidadeUsuarioParticao(0);
                    }

                    // A missing user number becomes 0 and is still sent with the command as
                    // numeroUsuario.
                    if (objectValue.has("numeroUsuario")) {
                        particaoInfo.setNumeroUsuario(objectValue.getInt("numeroUsuario"));
                    } else {
                        particaoInfo.setNumeroUsuario(0);
                    }

                    if(particaoInfo.getQuantidadeUsuarioParticao() <= 0) {
                        podeArmarDesarmarTodasParticoes = false;
                    }

                    itensLista.add(particaoInfo);
                }
            }

            // Read after the partition loop but before notifyDataSetChanged, so the rows are drawn
            // with the current automation flag.
            if (appPreferences.contains("temAutomacao")) {
                temAutomacao = appPreferences.getInt("temAutomacao", 0);
            }

            mAdapter.notifyDataSetChanged();

        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            System.out.println(e.getMessage());
        }
    }




    private void showProgress(boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void ShowNenhumResultado(boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // VerificaArmadoDesarmado runs before the partition reload. Any other action received
            // here is ignored.
            if ("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {

                VerificaArmadoDesarmado();

                getDadosParticao();

            }

        }
    }

    // Modal
    protected void ModalArmarDesarmar(final int acao, final String noParticaoComando, final int numeroUsuario) {
        // acao 1 arms and acao 2 disarms. The partition number and user number are captured by the
        // listeners and passed on when the user confirms.
        View view = getLayoutInflater().inflate(R.layout.modal_senha, null);

        if (!appPreferences.getString("corApp", "").equals("")) {
            Utilitarios.personalizaButtonsModal(view, appPreferences.getString("corApp", ""));
        }

        // The "all partitions" checkbox is made visible only for one specific automation module
        // value, and only when every partition has at least one user. Its text follows the action.
        if (moduloAutomacao.equals("intelbras") && podeArmarDesarmarTodasParticoes) {
            CheckBox checkboxTodasParticoes = view.findViewById(R.id.checkbox_modal_senha);
            checkboxTodasParticoes.setVisibility(View.VISIBLE);

            if (acao == 1) {
                checkboxTodasParticoes.setText("Armar todas as partições?");
            } else {
                checkboxTodasParticoes.setText("Desarmar todas as partições?");
            }
        }

        view.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                View focusView;

                // The fields are looked up from the clicked button's root view, which is the
                // modal's content.
                EditText senha = (EditText) v.getRootView().findViewById(R.id.senha_modal);
                CheckBox checkboxTodasParticoes = (CheckBox) v.getRootView().findViewById(R.id.checkbox_modal_senha);

                boolean cancel = false;
                focusView = null;

                // The password must be non-empty and at least 4 characters long, with no upper
                // limit. "12" gets the 4-digit error, while "12345" passes.
                if (TextUtils.isEmpty(senha.getText().toString())) {
                    senha.setError("Este campo é obrigatório");
                    // there was an error
                    focusView = senha;
                    cancel = true;
                } else if (senha.getText().toString().length() < 4) {
                    senha.setError("A senha deve conter 4 dígitos");
                    // there was an error
                    focusView = senha;
                    cancel = true;
                }


                if (cancel) {
                    // There was an error; focus the form field with an error.
                    focusView.requestFocus();
                } else {
                    // The modal closes before the command starts, so the progress dialog opened by
                    // CriaServiceHttpArmarDesarmar is what stays on screen.
                    modalArmarDesarmar.dismiss();

                    String senhaStr = senha.getText().toString();

                    // The checkbox state is read even when the checkbox was never made visible.
                    AcaoModal(acao, senhaStr, checkboxTodasParticoes.isChecked(), noParticaoComando, numeroUsuario);
                }
            }
        });

        view.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                modalArmarDesarmar.dismiss();

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (acao == 1) {
            builder.setTitle("Confirmar ação de armar");
        } else {
            builder.setTitle("Confirmar ação de desarmar");
        }

        builder.setView(view);

        // The dialog is stored in the inherited field because both button listeners dismiss it
        // through that field.
        modalArmarDesarmar = builder.create();

        modalArmarDesarmar.show();
    }

    private void AcaoModal(int acao, String senhaStr, boolean checkboxTodasParticoes, String noParticaoComando, int numeroUsuario) {
        // Command codes: single arm "1", single disarm "2", arm all "6", disarm all "7". Any acao
        // other than 1 or 2 sends nothing, and the partition number is passed even for the
        // all-partition codes.
        if (checkboxTodasParticoes) {
            if (acao == 1) {
                CriaServiceHttpArmarDesarmar("COMANDO", "6", senhaStr, noParticaoComando, numeroUsuario);

            } else if (acao == 2) {
                CriaServiceHttpArmarDesarmar("COMANDO", "7", senhaStr, noParticaoComando, numeroUsuario);

            }
        } else {
            if (acao == 1) {
                CriaServiceHttpArmarDesarmar("COMANDO", "1", senhaStr, noParticaoComando, numeroUsuario);

            } else if (acao == 2) {
                CriaServiceHttpArmarDesarmar("COMANDO", "2", senhaStr, noParticaoComando, numeroUsuario);

            }
        }
    }

    private void CriaServiceHttpArmarDesarmar(String acao, String comando, String senhaComando, String parametro, int numeroUsuario) {

        // Offline, the method only shows a toast: no dialog opens and no lock is set.
        if (isOnline()) {

            // The dialog can't be cancelled by the user. It closes in trataRetornoComandoAutomacao
            // or in the failure branches below.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Enviando comando e aguardando resposta...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // An empty partition number sends nothing, closes the dialog and shows the message at
            // the end of this method.
            if (!parametro.equals("")) {

                System.out.println("APÒS - INICIANDO");

                Intent mServiceHttp = new Intent(getApplicationContext(), HttpServiceAsync.class);
                mServiceHttp.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO");

                mServiceHttp.putExtra("Url", Constants.URL_SOMASEG_AUTOMACAO);
                mServiceHttp.putExtra("Host", "10.0.0.151");
                mServiceHttp.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                mServiceHttp.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                mServiceHttp.putExtra("idEmpresa", idEmpresa);
                mServiceHttp.putExtra("idConta", idConta);
                mServiceHttp.putExtra("acao", acao);
                mServiceHttp.putExtra("comando", comando);
                mServiceHttp.putExtra("parametro", parametro);
                mServiceHttp.putExtra("token", token);
                mServiceHttp.putExtra("senha", senhaComando);
                mServiceHttp.putExtra("zonasBypass", "");
                mServiceHttp.putExtra("nomeContato", Utilitarios.getNomeContatoConta(getApplicationContext(), idConta));
                mServiceHttp.putExtra("numeroUsuario", numeroUsuario);

                // parametro must be a decimal integer string, because parseInt runs outside any
                // try here. The partition number and the password are kept in inherited fields.
                noParticaoSelecionada = Integer.parseInt(parametro);
                this.senhaComando = senhaComando;

                // habilitando o comando direto
                boolean canSendCommandDirect = false;

                if (acao.equalsIgnoreCase("COMANDO")) {
                    // The direct path is used only when the account's direct-command type is "M"
                    // or "T". Any other value sends through HttpServiceAsync.
                    List<String> types = Arrays.asList("M", "T");

                    if (types.contains(Utilitarios.getComandoDiretoConta(getApplicationContext(), idConta))) {
                        String host = Utilitarios.getHostComandoDiretoConta(getApplicationContext(), idConta);
                        int porta = Utilitarios.getPortaComandoDiretoConta(getApplicationContext(), idConta);
                        int portaSSL = Utilitarios.getPortaComandoSSLDiretoConta(getApplicationContext(), idConta);

                        // valida a senha caso ela seja a senha de coacao a aplicacao deve enviar um alarme de coacao
                        if (Utilitarios.validaSenhaMobile(getApplicationContext(), senhaComando, 2)) {
                            // A duress password starts the coercion-event service and then still
                            // lets the command go out directly, just as a normal password does.
                            Intent geraCoacao = new Intent(getApplicationContext(), HttpServiceAsync.class);
                            geraCoacao.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GERA_EVENTO_COACAO");

                            geraCoacao.putExtra("Url", Constants.URL_SOMASEG_GERA_EVENTO_COACAO);
                            geraCoacao.putExtra("Host", "10.0.0.151");
                            geraCoacao.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                            geraCoacao.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                            geraCoacao.putExtra("idEmpresa", idEmpresa);
                            geraCoacao.putExtra("idConta", idConta);
                            geraCoacao.putExtra("token", token);
                            geraCoacao.putExtra("senha", senhaComando);

                            getApplicationContext().startService(geraCoacao);

                            canSendCommandDirect = true;
                        }else{
                            // A password that is neither type 2 nor type 1 sends nothing. The
                            // dialog closes and the stored password is cleared, but the lock and
                            // the 20 s timer below are still set.
                            if(Utilitarios.validaSenhaMobile(getApplicationContext(), senhaComando, 1)){
                                canSendCommandDirect = true;
                            }else{
                                if(progressDialog != null && progressDialog.isShowing()){
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }

                                this.senhaComando = "";

                                ShowToastMessage("Senha incorreta, por favor tente novamente");
                            }

                        }

                        if (canSendCommandDirect) {
                            // A host and at least one positive port are required. Example: porta 0
                            // with portaSSL 443 is accepted, while an empty host always fails.
                            if (!host.isEmpty() && (porta > 0 || portaSSL > 0)) {

                                // The client receives the open progress dialog together with the
                                // prepared service intent.
                                WebSocketClient webSocketClient = new WebSocketClient(this, progressDialog);
                                webSocketClient.setHost(host);
                                webSocketClient.setPorta(porta);
                                webSocketClient.setPortaSSL(portaSSL);
                                webSocketClient.setWebSocketProcessListener(this);
                                webSocketClient.start(mServiceHttp);

                            } else {

                                if(progressDialog != null && progressDialog.isShowing()){
                                    progressDialog.dismiss();
                                    progressDialog.hide();
                                }

                                ShowToastMessage("Falha ao enviar pedido de comando. Por favor, sincronize seu aplicativo e tente novamente");
                            }
                        }
                    } else {
                        // Before HttpServiceAsync is started, the password extra is replaced by
                        // the value returned from Security.encrypt.
                        mServiceHttp.removeExtra("senha");
                        mServiceHttp.putExtra("senha", Security.encrypt(senhaComando));
                        getApplicationContext().startService(mServiceHttp);
                    }
                } else {
                    mServiceHttp.removeExtra("senha");
                    mServiceHttp.putExtra("senha", Security.encrypt(senhaComando));
                    getApplicationContext().startService(mServiceHttp);
                }

                try{
                    // The unlock fires 20 000 ms later whether or not a reply has arrived, and
                    // onDestroy removes it if the screen closes first.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("APÒS DELAY");
                            liberaArmeDesarme();
                        }
                    }, 20000L);

                    // Codes "1" and "2" lock only the commanded row. Codes "6" and "7" lock every
                    // row through "-255".
                    if(comando.equals("1") || comando.equals("2")) {
                        noParticaoTravada = parametro;
                    } else {
                        noParticaoTravada = "-255";
                    }

                    // Reloading makes getView redraw the rows with the new lock applied.
                    getDadosParticao();

                    // The inherited arm/disarm image and text views are disabled too. Because the
                    // lock was already set above, an exception here leaves the lock in place.
                    imgArmarDesarmar.setEnabled(false);
                    imgArmarDesarmar.setClickable(false);
                    imgArmarDesarmar.setAlpha(0.5f);

                    txArmarDesarmar.setEnabled(false);
                    txArmarDesarmar.setClickable(false);
                    txArmarDesarmar.setAlpha(0.5f);
                } catch (Exception e) {
                }
            } else {
                progressDialog.dismiss();
                ShowToastMessage("Não foi possível recuperar a partição atual");
            }
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    @Override
    protected void liberaArmeDesarme(){
        // Only the pending-command lock is cleared. Rows locked because automation is off or
        // because they have no users stay locked after the reload.
        noParticaoTravada = "";

        getDadosParticao();
    }

    @Override
    public void trataRetornoComandoAutomacao(String result){

        String mesagem = "";

        Log.d("androidGoSecurity", "finalizaExecucao: FINALIZOU EXECUCAO");

        // This may run off the UI thread, so the dialog is closed and every toast is shown through
        // runOnUiThread.
        if(progressDialog != null && progressDialog.isShowing()){

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.hide();
                    progressDialog.dismiss();
                }
            });
        }

        if (result != "") {
            try {
                JSONObject JData = new JSONObject(result);

                // The status comes from "message" if present, otherwise from "resultado". If
                // neither key is present it stays "" and falls to the generic error branch.
                if(JData.has("message")){
                    mesagem = JData.getString("message");
                } else if(JData.has("resultado")){
                    mesagem = JData.getString("resultado");
                }

                // On OK, the server's "descricao" is shown when present, otherwise a fixed success
                // text.
                if(mesagem.equals("OK")){
                    if(JData.has("descricao")){
                        String descricao = JData.getString("descricao");
                        ShowToastMessageUiThread(descricao);
                    }else{
                        mesagem = "Comando enviado com sucesso";
                        ShowToastMessageUiThread(mesagem);
                    }

                }else if (mesagem.equals("WRONG_PASSWORD")) {
                    mesagem = "Senha incorreta, por favor tente novamente";
                    ShowToastMessageUiThread(mesagem);

                }else if (mesagem.equals("COACAO_PASSWORD")) {
                    mesagem = "Comando enviado com sucesso";
                    ShowToastMessageUiThread(mesagem);

                }else if (mesagem.equals("ERROR")) {

                    if(JData.has("descricao")){
                        final String descricao = JData.getString("descricao");

                        // Only a description containing "Zonas abertas:" opens the failure modal.
                        // Any other description is shown as a toast.
                        if(descricao.contains("Zonas abertas:")) {
                            this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ModalAvisoArmeFalhou(descricao);
                                }
                            });
                        }else{
                            ShowToastMessageUiThread(descricao);
                        }
                    }else{
                        mesagem = "Erro ao enviar comando";
                        ShowToastMessageUiThread(mesagem);
                    }

                }else if (mesagem.equals("REDIRECT")) {
                    mesagem = "Falha ao enviar requisição. Por favor, tente novamente!";

                    //Salva novo servidor
                    Utilitarios.salvarDadosServidor(getApplicationContext(), JData);

                    ShowToastMessageUiThread(mesagem);

                }else if (mesagem.equals("MIGRANDO")) {
                    mesagem = "No momento seu acesso está indisponível";

                    // A "motivo" field replaces the default unavailability text.
                    if (JData.has("motivo")) {
                        mesagem = JData.getString("motivo");
                    }

                    ShowToastMessageUiThread(mesagem);

                    System.out.println(mesagem);
                }else{
                    mesagem = "Erro ao enviar comando";
                    ShowToastMessageUiThread(mesagem);
                }

            } catch (Exception e) {
                e.printStackTrace();

                mesagem = "Erro ao recuperar informações da conta";

                ShowToastMessageUiThread(mesagem);

                System.out.println(e.getMessage());
            }

        } else {
            mesagem = "Erro ao recuperar informações da conta";

            ShowToastMessageUiThread(mesagem);
        }
    }

    /**
     * Lets background callbacks show a toast by posting ShowToastMessage to the UI thread.
     */
    public void ShowToastMessageUiThread(final String texto) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShowToastMessage(texto);
            }
        });
    }

}
