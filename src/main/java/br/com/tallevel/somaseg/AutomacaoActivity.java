/*
 * Shows an account's programmable outputs and lets the user switch them on, off or pulse them
 * after typing a password. onCreate binds the adapter to itensLista, registers HttpReceiver for
 * two local broadcasts and sends a GET request whose reply fills the list. Each row button opens
 * ModalSenha, which stores the typed password in the password field and calls AcaoModal, which
 * sends a COMANDO through CriaServiceHttp. A command goes either to HttpService, whose reply
 * HttpReceiver handles, or through a WebSocketClient that reports back via
 * trataRetornoComandoAutomacao. progressDialog is shared by these paths, and wrongPassword counts
 * failures from both the local check and the server.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Security;
import br.com.tallevel.somaseg.utils.Utilitarios;
import br.com.tallevel.somaseg.webSocket.WebSocketClient;
import br.com.tallevel.somaseg.webSocket.WebSocketProcessListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutomacaoActivity extends DrawerActivity implements WebSocketProcessListener {

    private ProgressBar progressBar;
    private TextView text_sem_registros;
    private DrawerLayout drawerLayout;
    private ListView listView;
    /**
     * Renders each map in itensLista as a card row; notifyDataSetChanged must follow any change to
     * the list.
     */
    private ArrayAdapter<HashMap<String, String>> mAdapter;
    /**
     * Backing list of the adapter; each map holds the string keys nomePgm, noPgm and pulso copied
     * from a GET reply. Replies append to it and nothing here clears it.
     */
    private ArrayList<HashMap<String, String>> itensLista;
    /**
     * password is set by the password dialog before each command and read by CriaServiceHttp; it
     * is still null when onCreate sends the first GET.
     */
    private String idEmpresa, idConta, password;
    /**
     * The current password dialog, replaced on each ModalSenha call and dismissed by either of its
     * buttons.
     */
    private AlertDialog modalSenha;
    public HttpReceiver mHttpReceiver;
    /**
     * Created only for COMANDO requests and handed to WebSocketClient; whichever reply path runs
     * first closes it, so it can still point at an earlier command's dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Empty unless the intent carries the extra; when set, onResume takes the color from the
     * account linked to it instead of from preferences.
     */
    private String idTokenEmpresaContaFonePush = "";
    /**
     * Filled from the GET reply's modulo field.
     */
    private String moduloAutomacao = "";
    /**
     * Counts failed password attempts for this activity's lifetime; IncrementaSenhaErrada logs out
     * at 3, and no code here resets it.
     */
    private int wrongPassword = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBar = findViewById(R.id.progress_list_item);
        text_sem_registros = findViewById(R.id.text_sem_registros_list_item);
        listView = findViewById(R.id.list_view_list_item);
        drawerLayout = findViewById(R.id.drawer_layout);
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");
        if (getIntent().hasExtra("idTokenEmpresaContaFonePush")) {
            idTokenEmpresaContaFonePush = getIntent().getStringExtra("idTokenEmpresaContaFonePush");
        }
        itensLista = new ArrayList<>();

        // getView ignores convertView and inflates a fresh row each time, so each row's listeners
        // capture the noPgm of its own position.
        mAdapter =
                new ArrayAdapter<HashMap<String, String>>(this, R.layout.card_view_row_automacao, itensLista) {

                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = LayoutInflater.from(getContext()).inflate(R.layout.card_view_row_automacao, parent, false);
                        final View btGroup1 = view.findViewById(R.id.btGroup1_card_view_row_automacao);
                        final View btnGroup2 = view.findViewById(R.id.btGroup2_card_view_row_automacao);
                        TextView textNomePgm = view.findViewById(R.id.nomePgm_card_view_row_automacao);
                        Button btnLigarPgm = view.findViewById(R.id.btnLigarPgm_card_view_row_automacao);
                        Button btnDesligarPgm = view.findViewById(R.id.btnDesligarPgm_card_view_row_automacao);
                        Button btnAcionarPgm = view.findViewById(R.id.btnAcionarPgm_card_view_row_automacao);

                        HashMap<String, String> projeto = itensLista.get(position);
                        String nomePgm = projeto.get("nomePgm");
                        // nomePgm cannot be missing here, because the GET parsing uses getString,
                        // which throws instead of storing a null.
                        textNomePgm.setText(nomePgm.toUpperCase());
                        final String noPgm = projeto.get("noPgm");

                        // A pulso of "1" shows the second button group and hides the first, and
                        // any other value does the reverse; the row layout decides which buttons
                        // each group holds.
                        if (projeto.get("pulso").equals("1")) {
                            btGroup1.setVisibility(View.GONE);
                            btnGroup2.setVisibility(View.VISIBLE);
                        } else {
                            btGroup1.setVisibility(View.VISIBLE);
                            btnGroup2.setVisibility(View.GONE);
                        }

                        // The three buttons pass codes 4 (ligar), 5 (desligar) and 6 (acionar).
                        // ModalSenha sends 6 as 4, so 6 only changes the dialog title.
                        btnLigarPgm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ModalSenha(noPgm, 4);
                            }
                        });

                        btnDesligarPgm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ModalSenha(noPgm, 5);
                            }
                        });

                        btnAcionarPgm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ModalSenha(noPgm, 6);
                            }
                        });

                        return view;
                    }

                };
        listView.setAdapter(mAdapter);

        VerificaArmadoDesarmado();

        // The null check keeps the receiver from being registered twice. One receiver takes both
        // actions and is unregistered in onDestroy.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);

            IntentFilter filterStatus = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterStatus);
        }
        // The first GET sends "0" as both comando and parametro; HttpReceiver turns the reply into
        // list rows.
        CriaServiceHttp("GET", "0", "0");
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.list_item;
    }

    @Override
    protected void onResume() {
        super.onResume();
        String cor_app = "";
        // The push-linked account's color wins over the stored corApp preference, and an empty
        // result leaves the theme untouched. Color.parseColor throws IllegalArgumentException on a
        // malformed value such as "#12345".
        if (!idTokenEmpresaContaFonePush.equals("")) {
            cor_app = Utilitarios.getColorContaEmpresa(getApplicationContext(), idTokenEmpresaContaFonePush);
        } else if (!appPreferences.getString("corApp", "").equals("")) {
            cor_app = appPreferences.getString("corApp", "");
        }
        if (!cor_app.equals("")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(cor_app)));
            // setStatusBarColor exists only from API 21, so older devices get just the action bar
            // and background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.parseColor(cor_app));
            }
            drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(cor_app));
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns to MainActivity, clearing the activities above it, and then finishes this
        // one.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After unregistering, the field is set to null so a repeated call skips this block; an
        // IllegalStateException is only logged.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * acao is "GET" or "COMANDO", comando is the numeric code as text and parametro is the
     * output's noPgm. When offline, only a toast is shown and no progress indicator appears.
     */
    private void CriaServiceHttp(String acao, String comando, String parametro) {
        if (isOnline()) {
            // A command shows a blocking dialog that cannot be cancelled; a GET only swaps the
            // list for the progress bar.
            if (acao.equals("COMANDO")) {
                progressDialog = new ProgressDialog(AutomacaoActivity.this);
                progressDialog.setMessage("Enviando comando e aguardando resposta...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } else {
                showProgress(true);
            }

            // This intent is built for both paths. The direct path hands it to
            // WebSocketClient.start with the password unencrypted, while the HttpService path
            // replaces the password first.
            Intent intentService = new Intent(getApplicationContext(), HttpService.class);
            intentService.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_AUTOMACAO");
            intentService.putExtra("Url", Constants.URL_SOMASEG_AUTOMACAO);
            intentService.putExtra("Host", "10.0.0.151");
            intentService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intentService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intentService.putExtra("idEmpresa", idEmpresa);
            intentService.putExtra("idConta", idConta);
            intentService.putExtra("acao", acao);
            intentService.putExtra("comando", comando);
            intentService.putExtra("parametro", parametro);
            intentService.putExtra("token", token);
            intentService.putExtra("senha", password);
            intentService.putExtra("zonasBypass", "");
            intentService.putExtra("nomeContato", Utilitarios.getNomeContatoConta(getApplicationContext(), idConta));
            boolean okEnviaComando = false;
            // The direct path is taken only for a COMANDO whose account's direct-command setting
            // is "M" or "T". Every GET, and every other command, goes to HttpService.
            if (acao.equalsIgnoreCase("COMANDO") && Arrays.asList("M","T").contains(Utilitarios.getComandoDiretoConta(getApplicationContext(), idConta))) {
                String hostComandoDiretoConta = Utilitarios.getHostComandoDiretoConta(getApplicationContext(), idConta);
                int portaComandoDiretoConta = Utilitarios.getPortaComandoDiretoConta(getApplicationContext(), idConta);
                int portaComandoSSLDiretoConta = Utilitarios.getPortaComandoSSLDiretoConta(getApplicationContext(), idConta);
                // The local check tries type 2 first, then type 1, and either match lets the
                // command proceed. Only a type-2 match also starts HttpServiceAsync.
                if (Utilitarios.validaSenhaMobile(getApplicationContext(), password, 2)) {
                    okEnviaComando = true;
                    // envia mensagem de evento de coação para ser processada de forma assincrona
                    Intent intentServiceAsync = new Intent(getApplicationContext(), HttpServiceAsync.class);
                    intentServiceAsync.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GERA_EVENTO_COACAO");
                    intentServiceAsync.putExtra("Url", Constants.URL_SOMASEG_GERA_EVENTO_COACAO);
                    intentServiceAsync.putExtra("Host", "10.0.0.151");
                    intentServiceAsync.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                    intentServiceAsync.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                    intentServiceAsync.putExtra("idEmpresa", idEmpresa);
                    intentServiceAsync.putExtra("idConta", idConta);
                    intentServiceAsync.putExtra("token", token);
                    intentServiceAsync.putExtra("senha", password);
                    getApplicationContext().startService(intentServiceAsync);
                } else if (Utilitarios.validaSenhaMobile(getApplicationContext(), password, 1)) {
                    okEnviaComando = true;
                } else {
                    // On a mismatch the dialog is closed, the failure is counted (the third one
                    // logs out) and no request is sent.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog.hide();
                    }
                    IncrementaSenhaErrada();
                    ShowToastMessage("Senha incorreta, por favor tente novamente");
                }
                if (okEnviaComando==true) {
                    // The command needs a host and at least one positive port. For example, plain
                    // port 0 with SSL port 443 still connects, but both at 0 ends here with a
                    // toast.
                    if (hostComandoDiretoConta.isEmpty() || (portaComandoDiretoConta<=0 && portaComandoSSLDiretoConta<=0)) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog.hide();
                        }
                        ShowToastMessage("Falha ao enviar pedido de comando. Por favor, sincronize seu aplicativo e tente novamente");
                    } else {
                        // WebSocketClient receives the dialog so it can manage it, and this
                        // activity as listener, so its result comes back through
                        // trataRetornoComandoAutomacao.
                        WebSocketClient webSocketClient = new WebSocketClient(this, progressDialog);
                        webSocketClient.setHost(hostComandoDiretoConta);
                        webSocketClient.setPorta(portaComandoDiretoConta);
                        webSocketClient.setPortaSSL(portaComandoSSLDiretoConta);
                        webSocketClient.setWebSocketProcessListener(this);
                        webSocketClient.start(intentService);
                    }
                }
            } else {
                // Only this HttpService path replaces the senha extra with the output of
                // Security.encrypt before starting the service.
                intentService.removeExtra("senha");
                intentService.putExtra("senha", Security.encrypt(password));
                getApplicationContext().startService(intentService);
            }
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Shows either the list or the progress bar, never both.
     */
    private void showProgress(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds and shows the password dialog. The title follows the code: 4 means ligar, 6 means
     * acionar and any other value means desligar.
     */
    protected void ModalSenha(String noPgm, int Acao) {
        View modal = getLayoutInflater().inflate(R.layout.modal_senha, null);
        // Buttons are tinted only from the corApp preference, not from the push-linked account
        // color that onResume may use.
        if (!appPreferences.getString("corApp", "").equals("")) {
            Utilitarios.personalizaButtonsModal(modal, appPreferences.getString("corApp", ""));
        }
        final String pgm = noPgm;
        final int comando = Acao;


        View.OnClickListener enviarButton = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean cancel = false;
                // The password field is looked up from the clicked button's root view, which is
                // the dialog's content.
                View focusView = v.getRootView().findViewById(R.id.senha_modal);

                EditText senhaText = (EditText) focusView;
                String senha_modal = senhaText.getText().toString();

                // Check for a valid senha.
                if (TextUtils.isEmpty(senha_modal)) {
                    senhaText.setError("Este campo é obrigatório");
                    cancel = true;
                } else if (senha_modal.length() < 4) {
                    senhaText.setError("A senha deve conter 4 dígitos");
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The dialog is closed before sending, so the command's progress dialog is the
                    // only one on screen.
                    modalSenha.dismiss();

                    // The password is kept in the field because CriaServiceHttp reads it from
                    // there instead of taking it as a parameter.
                    password = senhaText.getText().toString();
                    if (comando == 6) {
                        AcaoModal(pgm, 4);
                    } else {
                        AcaoModal(pgm, comando);
                    }
                }
            }
        };

        modal.findViewById(R.id.enviar_button_modal).setOnClickListener(enviarButton);

        modal.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalSenha.dismiss();
            }
        });
        TextView tituloModal = modal.findViewById(R.id.titulo_modal_senha);
        tituloModal.setVisibility(View.VISIBLE);
        if (comando == 4) {
            tituloModal.setText("CONFIRMAR AÇÃO DE LIGAR");
        } else if (comando == 6) {
            tituloModal.setText("CONFIRMAR AÇÃO DE ACIONAR");
        } else {
            tituloModal.setText("CONFIRMAR AÇÃO DE DESLIGAR");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(modal);
        modalSenha = builder.create();
        modalSenha.show();
    }

    /**
     * An empty noPgm yields a toast instead of a request; otherwise the code is sent as text, so 5
     * becomes "5".
     */
    private void AcaoModal(String noPgm, int Acao) {
        if (!noPgm.equals("")) {
            String comando = String.valueOf(Acao);
            CriaServiceHttp("COMANDO", comando, noPgm);
        } else {
            ShowToastMessage("Não há dispositivos cadastrados");
        }
    }

    @Override
    public void trataRetornoComandoAutomacao(String httpResult) {
        final String result = httpResult;
        AutomacaoActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.hide();
                }
                if (result.isEmpty()) {
                    ShowToastMessage("Comando enviado com sucesso");
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("descricao")) {
                            ShowToastMessage(json.getString("descricao"));
                        }
                    } catch (Exception e) {
                        Log.d("androidGoSecurity", "retorno automacao: "+result+" - Exc: "+e.getMessage());
                        ShowToastMessage(result);
                    }
                }
            }
        });
    }

    /**
     * Every failure from the third onward calls Logout; local mismatches and server WRONG_PASSWORD
     * replies both count.
     */
    private void IncrementaSenhaErrada() {
        wrongPassword++;
        if (wrongPassword >= 3) {
            Logout();
        }
    }

    /**
     * Handles the automation reply broadcast and the armed/disarmed refresh broadcast, both
     * registered in onCreate.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO".equals(action)) {
                // Any automation reply, success or not, puts the list back in place of the
                // progress bar.
                showProgress(false);
                // Every reply closes a command's dialog, whatever its message.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String result = intent.getStringExtra("HttpResult");
                // A null or empty HttpResult falls to the error toast, and shows the empty state
                // when there are no rows yet.
                if (result != null && !result.isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String jsonMessage = json.getString("message");
                        // The message field picks the branch. If it is missing, getString throws
                        // and the catch block shows the generic error.
                        if (jsonMessage.equals("OK")) {
                            String acao = json.getString("acao");
                            if (acao.equals("GET")) {
                                moduloAutomacao = json.getString("modulo");
                                JSONObject pgmJson;
                                // The loop trusts countPgm. If pgms has fewer entries,
                                // getJSONObject throws and the catch block reports an error
                                // without adding any rows.
                                int countPgm = json.getInt("countPgm");
                                HashMap<String, String> item;
                                List<HashMap<String, String>> lista = new ArrayList<>();
                                if (countPgm > 0) {
                                    JSONArray arrayObject = json.getJSONArray("pgms");
                                    for (int i = 0; i < countPgm; i++) {
                                        item = new HashMap<>();
                                        pgmJson = arrayObject.getJSONObject(i);
                                        item.put("nomePgm", pgmJson.getString("nomePgm"));
                                        item.put("noPgm", pgmJson.getString("noPgm"));
                                        item.put("pulso", pgmJson.getString("pulso"));
                                        lista.add(i, item);
                                    }
                                    itensLista.addAll(lista);
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    // A countPgm of 0 or less shows the empty-state text instead
                                    // of the list.
                                    ShowNenhumResultado(true);
                                }
                            } else if (acao.equals("COMANDO")) {
                                String descricao = "";
                                if (json.has("descricao")) {
                                    descricao = json.getString("descricao");
                                }
                                // A COMANDO reply without descricao passes an empty string, which
                                // the handler reports as success.
                                trataRetornoComandoAutomacao(descricao);
                            }
                        } else if (jsonMessage.equals("WRONG_PASSWORD")) {
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        } else if (jsonMessage.equals("COACAO_PASSWORD")) {
                            // A coercion reply is shown to the user as an ordinary success, and
                            // the activity then closes.
                            ShowToastMessage("Comando enviado com sucesso");
                            finish();
                        } else if (jsonMessage.equals("REDIRECT")) {
                            // A REDIRECT reply saves the server data it carries so the next
                            // attempt can use it, then asks the user to retry.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            if (itensLista == null || itensLista.size() == 0) {
                                ShowNenhumResultado(true);
                            }
                        } else if (jsonMessage.equals("MIGRANDO")) {
                            // A motivo field in the reply replaces the default unavailability
                            // message.
                            String erroMessage = "No momento seu acesso está indisponível";
                            if (json.has("motivo")) {
                                erroMessage = json.getString("motivo");
                            }
                            ShowToastMessage(erroMessage);
                            System.out.println(erroMessage);
                            if (itensLista == null || itensLista.size() == 0) {
                                ShowNenhumResultado(true);
                            }
                        } else {
                            if (itensLista == null || itensLista.size() == 0) {
                                ShowNenhumResultado(true);
                            }
                            ShowToastMessage("Erro ao enviar comando");
                        }
                    } catch (Exception e) {
                        // Any parse or field error lands here; the empty state is shown only if no
                        // rows were loaded.
                        if (itensLista == null || itensLista.size() == 0) {
                            ShowNenhumResultado(true);
                        }
                        ShowToastMessage("Erro ao enviar comando");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    if (itensLista == null || itensLista.size() == 0) {
                        ShowNenhumResultado(true);
                    }
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }
            } else if ("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // The armed/disarmed broadcast only re-runs the status check and leaves the list
                // alone.
                VerificaArmadoDesarmado();
            }
        }
    }

    /**
     * Shows either the list or the empty-state text, never both.
     */
    private void ShowNenhumResultado(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
