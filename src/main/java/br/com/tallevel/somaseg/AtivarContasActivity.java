/*
 * Lets the user choose which company accounts to activate on this device, then runs the chain of
 * HTTP requests that completes the login. Each request is an Intent sent to HttpService with a
 * SEND action and extras. Each result arrives as a local broadcast that the inner HttpReceiver
 * handles, switching on the matching RECEIVE action and reading the JSON in the "HttpResult"
 * extra. On success the chain is: activate the accounts, register with Pushy if no registration is
 * stored and send that registration, fetch the account details into AppPreferences, download the
 * logos, and finally open TrocarSenhaActivity. One shared ProgressDialog stays up across these
 * steps and is hidden when a step fails or the chain ends. Some failures go to MainActivity, and a
 * NOTOKEN result clears the preferences and returns to TokenActivity.
 */
package br.com.tallevel.somaseg;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.adapter.ListAtivarContasAdapter;
import br.com.tallevel.somaseg.entity.EmpresaContas;
import br.com.tallevel.somaseg.utils.Utilitarios;

import java.util.ArrayList;

import me.pushy.sdk.Pushy;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state is split between the adapter's rows, the preference store and a few fields. The
 * receiver and the background push task read and write those fields, so it matters which step runs
 * first.
 */
public class AtivarContasActivity extends AppCompatActivity {
    private AppPreferences appPreferences;
    /**
     * token is read once in onCreate and sent with every request. registration_Id is filled either
     * from the stored "registration" key or by the Pushy task, and CriaServiceHttpRegistration
     * reads it later.
     */
    private String token, registration_Id;
    private Button btnSalvar;
    private RecyclerView listaEmpresasContasRecyclerView;
    private TextView labelTableEmpresa;
    private ListAtivarContasAdapter listaAtivarContasAdapter;
    private ProgressDialog progressDialog;
    /**
     * Kept as a field so the Save and Cancel listeners built before the dialog exists can still
     * dismiss it when clicked.
     */
    protected AlertDialog modalSelecionarContaPrincipal;

    /**
     * Decides what happens after a successful activation. When false, the app registers with Pushy
     * first and starts its services only after the server accepts the registration. When true, it
     * starts the services straight away.
     */
    private boolean temRegistro = false;

    /**
     * One receiver instance serves all five RECEIVE actions. onDestroy unregisters it once and
     * sets it to null.
     */
    public HttpReceiver mHttpReceiver;
    /**
     * Set only by CreateAlarme. The null check there on alarmMgrB stops this activity instance
     * from scheduling the alarm twice.
     */
    public PendingIntent alarmIntent;
    public AlarmManager alarmMgrB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ativar_contas);

        this.btnSalvar = findViewById(R.id.activity_ativar_contas_btn_salvar);
        this.listaEmpresasContasRecyclerView = findViewById(R.id.activity_ativar_contas_list_empresa_conta);
        this.labelTableEmpresa = findViewById(R.id.activity_ativar_contas_label_table_empresa);

        // The same receiver is registered once per action, so it ends up with five filters.
        // LocalBroadcastManager.unregisterReceiver in onDestroy removes all of them in one call.
        if (this.mHttpReceiver == null) {
            this.mHttpReceiver = new AtivarContasActivity.HttpReceiver();
            IntentFilter ifilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ATIVAR_CONTAS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, ifilter);

            ifilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_REGISTRATION");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, ifilter);

            ifilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_ACCOUNTS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, ifilter);

            ifilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_CONTAS_ATIVACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, ifilter);

            ifilter = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_FINISHED_DOWNLOAD_LOGOS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, ifilter);
        }

        // If no token is stored, the empty default is sent as is. The server's NOTOKEN reply is
        // handled in the receiver.
        appPreferences = new AppPreferences(this.getApplicationContext());
        this.token = appPreferences.getString("token", "");
        this.btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enviaPedidoAtivacaoContas();
            }
        });

        // The adapter starts with an empty list, and rows are only added through insertItem. Its
        // list is the one enviaPedidoAtivacaoContas later scans for rows marked active.
        listaAtivarContasAdapter = new ListAtivarContasAdapter(new ArrayList<EmpresaContas>(), this);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        listaEmpresasContasRecyclerView.setLayoutManager(mLayoutManager);
        listaEmpresasContasRecyclerView.setAdapter(listaAtivarContasAdapter);
        listaAtivarContasAdapter.notifyDataSetChanged();

        Intent intent = getIntent();
        // The rows come from one of two places. If the caller passed the list as a JSON string
        // extra, it is parsed here with no network call. Otherwise the list is requested from the
        // server and filled in by the receiver.
        if (intent.hasExtra("empresasContas")) {
            try {
                JSONArray empresasContasFromCode = new JSONArray(getIntent().getStringExtra("empresasContas"));
                for (int i = 0; i < empresasContasFromCode.length(); ++i) {
                    JSONObject rec = empresasContasFromCode.getJSONObject(i);
                    EmpresaContas empresaContaModel = new EmpresaContas();
                    empresaContaModel.setCabecalho(rec.getBoolean("cabecalho"));
                    // Rows from the extra always start unselected. Rows from the server take their
                    // initial state from "jaAtiva".
                    empresaContaModel.setAtiva(false);
                    empresaContaModel.setIdEmpresa(rec.getString("idEmpresa"));
                    empresaContaModel.setIdTokenEmpresaContaFone(rec.getString("idTokenEmpresaContaFone"));
                    empresaContaModel.setIdConta(rec.getString("idConta"));
                    empresaContaModel.setIdPainel(rec.getString("idPainel"));
                    empresaContaModel.setNomeConta(rec.getString("nomeConta"));
                    empresaContaModel.setNomeEmpresa(rec.getString("nomeEmpresa"));
                    listaAtivarContasAdapter.insertItem(empresaContaModel);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("[AtivarContasActivity][empresasContasFromCode]: " + e.getMessage());
            }
        } else {
            // This dialog stays visible until the GET_CONTAS_ATIVACAO branch of the receiver hides
            // it or leaves the screen.
            this.showProgress(true, "Obtendo lista de contas");
            CriaServiceHttpGetContasAtivacao();
        }

        // This must run after appPreferences is created, because it reads the stored registration
        // and also sets registration_Id.
        if (VerificaRegistration()) {
            temRegistro = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The try guards against an IllegalStateException during unregistering. Setting the field
        // to null keeps a second onDestroy call from unregistering again.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException ie) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Collects the rows the user marked active and branches on how many there are. With none, it
     * only shows a toast. With one, that row's id is sent both as the activation list and as the
     * principal account, so a selected id "42" is sent as "42" and "42". With two or more, the
     * user must first choose the principal account in a dialog.
     */
    public void enviaPedidoAtivacaoContas() {
        ArrayList<EmpresaContas> empresasContasAtivas = new ArrayList<>();
        for (EmpresaContas es : listaAtivarContasAdapter.getListItens()) {
            if (es.getAtiva()) {
                empresasContasAtivas.add(es);
            }
        }

        if (empresasContasAtivas.isEmpty()) {
            ShowToastMessage("Escolha pelo menos uma conta para continuar!");
        } else if (empresasContasAtivas.size() == 1) {
            CriaServiceHttp(
                String.valueOf(empresasContasAtivas.get(0).getIdTokenEmpresaContaFone()),
                empresasContasAtivas.get(0).getIdTokenEmpresaContaFone()
            );
        } else {
            this.showModalSelecionarContaPrincipal(empresasContasAtivas);
        }
    }

    /**
     * Builds the principal-account dialog. Each spinner label is "idPainel - nomeConta", and the
     * activation ids are joined with ", " in list order. For example, active rows with ids "7" and
     * "9" produce "7, 9", and either id can be chosen as the principal.
     */
    public void showModalSelecionarContaPrincipal(ArrayList<EmpresaContas> empresaContasAtivas) {
        View viewInflated = getLayoutInflater().inflate(R.layout.modal_selecionar_conta_principal, null);
        ArrayList<String> listaSpinner = new ArrayList<>();
        String idsTokenEmpresaContaFoneAtivacao = "";

        for (EmpresaContas es : empresaContasAtivas) {
            listaSpinner.add(es.getIdPainel().concat(" - ").concat(es.getNomeConta()));

            // The separator goes in only after the first id, so the string has no leading or
            // trailing comma.
            if (!idsTokenEmpresaContaFoneAtivacao.equals("")) {
                idsTokenEmpresaContaFoneAtivacao = idsTokenEmpresaContaFoneAtivacao.concat(", ");
            }
            idsTokenEmpresaContaFoneAtivacao = idsTokenEmpresaContaFoneAtivacao.concat(String.valueOf(es.getIdTokenEmpresaContaFone()));
        }

        // The loop keeps reassigning the accumulator, so the anonymous click listener needs this
        // final copy to capture it.
        final String finalIdsTokenEmpresaContaFoneAtivacao = idsTokenEmpresaContaFoneAtivacao;

        Spinner contasPrincipaisSpinner = viewInflated.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listaSpinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        contasPrincipaisSpinner.setAdapter(adapter);
        Button salvarButton = viewInflated.findViewById(R.id.salvar_button_modal);
        salvarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the label of the selected view and the selected position. It trusts the
                // position only if the label at that index matches the text. Otherwise it scans
                // every row by label, and if labels repeat, the last match wins. "-1" is the
                // no-match sentinel checked below.
                String textoSelecionado = ((TextView)((Spinner)viewInflated.findViewById(R.id.spinner)).getSelectedView()).getText().toString();
                int indice = ((Spinner)viewInflated.findViewById(R.id.spinner)).getSelectedItemPosition();
                String idTokenEmpresaContaFone = "-1";
                if (empresaContasAtivas.get(indice).getIdPainel().concat(" - ").concat(empresaContasAtivas.get(indice).getNomeConta()).equals(textoSelecionado)) {
                    idTokenEmpresaContaFone = empresaContasAtivas.get(indice).getIdTokenEmpresaContaFone();
                } else {
                    for (EmpresaContas es : empresaContasAtivas) {
                        if (es.getIdPainel().concat(" - ").concat(es.getNomeConta()).equals(textoSelecionado)) {
                            idTokenEmpresaContaFone = es.getIdTokenEmpresaContaFone();
                        }
                    }
                }
                // The dialog is closed whether or not a match was found. Only a match sends the
                // request, and the other case shows a toast.
                modalSelecionarContaPrincipal.dismiss();
                if (!idTokenEmpresaContaFone.equals("-1")) {
                    CriaServiceHttp(finalIdsTokenEmpresaContaFoneAtivacao, idTokenEmpresaContaFone);
                } else {
                    ShowToastMessage("Falha ao salvar conta principal");
                }
            }
        });

        Button cancelarButton = viewInflated.findViewById(R.id.cancelar_button_modal);
        cancelarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalSelecionarContaPrincipal.dismiss();
            }
        });

        // The dialog is created after both listeners are attached. They read the
        // modalSelecionarContaPrincipal field when clicked, and by then the field is already set.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selecione a conta padrão");
        builder.setView(viewInflated);
        modalSelecionarContaPrincipal = builder.create();
        modalSelecionarContaPrincipal.show();
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network, so the null check comes
     * before isConnected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the activation step. The progress text set here stays on screen through the next
     * steps until the chain ends or a step hides it. The comma-joined id list and the principal id
     * go out as separate extras, along with the same fixed connection extras the other requests
     * use.
     */
    private void CriaServiceHttp(String idsTokenEmpresaContaFoneAtivacao, String idTokenEmpresaContaFonePrincipal) {
        this.showProgress(true, "Ativando contas...");
        Intent intent = new Intent(this.getApplicationContext(), HttpService.class);
        intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_ATIVAR_CONTAS");
        intent.putExtra("Url", Constants.URL_SOMASEG_ATIVAR_CONTAS);
        intent.putExtra("Host", "10.0.0.151");
        intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        intent.putExtra("token", token);
        intent.putExtra("idsTokenEmpresaContaFoneAtivacao", idsTokenEmpresaContaFoneAtivacao);
        intent.putExtra("idTokenEmpresaContaFonePrincipal", idTokenEmpresaContaFonePrincipal);
        this.getApplicationContext().startService(intent);
    }

    /**
     * Sends the Pushy device token stored in registration_Id. It does not show progress itself,
     * because it runs after the push task has already put the dialog on screen.
     */
    private void CriaServiceHttpRegistration() {
        Intent intent = new Intent(this.getApplicationContext(), HttpService.class);
        intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_REGISTRATION");
        intent.putExtra("Url", Constants.URL_SOMASEG_REGISTRATION);
        intent.putExtra("Host", "10.0.0.151");
        intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        intent.putExtra("token", token);
        intent.putExtra("registrationId", this.registration_Id);
        this.getApplicationContext().startService(intent);
    }

    /**
     * Called from onCreate when the list is not passed in. The receiver calls it again after a
     * REDIRECT reply has saved new server data.
     */
    private void CriaServiceHttpGetContasAtivacao() {
        Intent intent = new Intent(this.getApplicationContext(), HttpService.class);
        intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GET_CONTAS_ATIVACAO");
        intent.putExtra("Url", Constants.URL_SOMASEG_GET_CONTAS_ATIVACAO);
        intent.putExtra("Host", "10.0.0.151");
        intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        intent.putExtra("token", token);
        this.getApplicationContext().startService(intent);
    }

    /**
     * Marks the session as logged in and records the app's versionName when it can be read. If
     * reading the version fails, it only logs the error and still returns true. It returns false
     * only if storing "logado" throws.
     */
    public boolean setLogado() {
        try {
            appPreferences.put("logado", 1);
            try {
                PackageManager manager = this.getPackageManager();
                PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                if (info != null && info.versionName != null && !info.versionName.isEmpty()) {
                    appPreferences.put("versaoApp", info.versionName);
                }
            } catch (Exception e) {
                System.out.println("[AtivarContas] - Falha ao obter a versao do app: " + e.getMessage());
            }
            return true;
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao salvar as informações");
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
            return false;
        }
    }

    /**
     * Clears every preference, not only the token. That includes "registration", so after this the
     * next activation registers with Pushy again.
     */
    private void removeToken() {
        appPreferences.clear();
    }

    /**
     * Compares fully qualified class names against the list from getRunningServices. The receiver
     * uses it so it only stops running services and only starts stopped ones.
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
     * Schedules the VERIFY_BACKGROUND broadcast to AlarmReceiver. It fires at once and then every
     * 30000 ms (30 s) on the elapsed-realtime clock, and it wakes the device. Request code 1 with
     * FLAG_UPDATE_CURRENT makes repeat scheduling reuse the same PendingIntent.
     */
    private void CreateAlarme() {
        if (this.alarmMgrB == null) {
            this.alarmMgrB = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            intent.setAction("VERIFY_BACKGROUND");
            this.alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            this.alarmMgrB.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 30000L, alarmIntent);
        }
    }

    /**
     * Creates the single dialog on first use. When showing, it always updates the message, so a
     * later step relabels the dialog already on screen instead of opening a second one. It cannot
     * be cancelled by touch or back. When hiding, it only dismisses if the dialog is showing, so
     * repeated hide calls do nothing.
     */
    private void showProgress(boolean show, String mensagem) {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }

        if (show) {
            this.progressDialog.setMessage(mensagem);
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }
        } else {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
    }

    /**
     * Wraps showProgress so code off the main thread, such as the push task's doInBackground, can
     * post dialog changes through runOnUiThread.
     */
    private Runnable createRunnable(final boolean show, final String msg) {
        return new Runnable() {
            @Override
            public void run() {
                showProgress(show, msg);
            }
        };
    }

    private void ShowToastMessage(String msg) {
        Toast toast = Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Copies the stored registration into registration_Id and returns true when the key exists. It
     * returns false if the key is absent or reading fails, and a failed read also shows a toast.
     */
    public boolean VerificaRegistration() {
        try {
            if (appPreferences.contains("registration")) {
                String reg = appPreferences.getString("registration", "");
                if (reg != "") {
                    this.registration_Id = reg;
                    return true;
                }
            }
        } catch (Exception exception) {
            this.ShowToastMessage("Houve um erro ao recuperar as informações - CodeActivity");
        }
        return false;
    }

    /**
     * Requests the full account details for the logged-in device. When offline it only shows a
     * toast and sends nothing.
     */
    private void obtemInformacoesContas() {
        if (isOnline()) {
            Intent intent = new Intent(this.getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GET_ACCOUNTS");
            intent.putExtra("Url", Constants.URL_GET_ACCOUNTS);
            intent.putExtra("Host", "10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("token", token);
            intent.putExtra("registrationId", this.registration_Id);
            this.getApplicationContext().startService(intent);
        } else {
            this.ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Gets a Pushy device token off the main thread, because Pushy.register blocks on the network.
     * Any exception is returned instead of thrown, so onPostExecute can report it on the UI
     * thread.
     */
    private class registerForPushNotificationsAsync extends AsyncTask<Void, Void, Exception> {
        private Runnable run;
        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // doInBackground runs off the main thread, so the dialog change has to be posted
                // back to it.
                run = createRunnable(true, "Registrando informações...");
                runOnUiThread(run);

                // Registra o dispositivo no Pushy e retorna o token do dispositivo
                String deviceToken = Pushy.register(getApplicationContext());
                System.out.println("Registration id: " + deviceToken);

                // Stored in the activity field so CriaServiceHttpRegistration can send it. It is
                // only saved to preferences after the server replies OK in the REGISTRATION
                // branch.
                registration_Id = deviceToken;
            } catch (Exception exc) {
                // Retorna exceção para ser tratada na UI thread
                return exc;
            }
            // Registrou com sucesso
            return null;
        }
        /**
         * Runs on the UI thread. On failure it reports the exception, hides the dialog and stops
         * the chain. On success it sends the new token to the server.
         */
        @Override
        protected void onPostExecute(Exception exc) {
            // Falha ao registrar?
            if (exc != null) {
                // Mostra mensagem de erro com o conteúdo da exceção
                Toast.makeText(getApplicationContext(), "Falha ao registrar o serviço de notificação:" + exc.toString(), Toast.LENGTH_LONG).show();

                run = createRunnable(false, "");
                runOnUiThread(run);

                return;
            }
            CriaServiceHttpRegistration();
        }
    }

    /**
     * Handles the reply to every request this screen sends. Each branch parses "HttpResult" as
     * JSON and switches on its "message" value, which can be OK, REDIRECT, MIGRANDO or NOTOKEN. A
     * parse error or a missing key lands in that branch's catch.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reply to the account-list request from onCreate. It fills the adapter or, when there
            // is nothing to activate, leaves for MainActivity.
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_CONTAS_ATIVACAO".equals(action)) {
                String httpResult = intent.getStringExtra("HttpResult");
                if (httpResult != "") {
                    try {
                        JSONObject obj = new JSONObject(httpResult);
                        String result = obj.getString("message");
                        if (result.equals("OK")) {
                            JSONArray contasAtivacao = obj.getJSONArray("EmpresasContas");
                            if (contasAtivacao.length() > 0) {
                                for (int i = 0; i < contasAtivacao.length(); ++i) {
                                    JSONObject rec = contasAtivacao.getJSONObject(i);
                                    EmpresaContas empresaContaModel = new EmpresaContas();
                                    empresaContaModel.setCabecalho(rec.getBoolean("cabecalho"));
                                    empresaContaModel.setIdEmpresa(rec.getString("idEmpresa"));
                                    empresaContaModel.setIdTokenEmpresaContaFone(rec.getString("idTokenEmpresaContaFone"));
                                    empresaContaModel.setIdConta(rec.getString("idConta"));
                                    empresaContaModel.setIdPainel(rec.getString("idPainel"));
                                    empresaContaModel.setNomeConta(rec.getString("nomeConta"));
                                    empresaContaModel.setNomeEmpresa(rec.getString("nomeEmpresa"));
                                    // Accounts the server already has active for this device start
                                    // out selected.
                                    empresaContaModel.setAtiva(rec.getBoolean("jaAtiva"));
                                    listaAtivarContasAdapter.insertItem(empresaContaModel);
                                }
                                showProgress(false, "");
                            } else {
                                showProgress(false, "");
                                ShowToastMessage("Não há contas para ativação.");

                                Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(myIntent);
                                finish();
                            }
                        } else if (result.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), obj);
                            CriaServiceHttpGetContasAtivacao();
                        } else if (result.equals("MIGRANDO")) {
                            String str = "No momento seu acesso está indisponível";
                            // A "motivo" from the server replaces the default unavailable message.
                            if (obj.has("motivo")) {
                                str = obj.getString("motivo");
                            }
                            ShowToastMessage(str);

                            showProgress(false, "");
                            Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(myIntent);
                            finish();
                        } else {
                            // Any other result shows "Token inválido." first. NOTOKEN then stops
                            // both services, wipes all preferences and returns to TokenActivity.
                            // Other unknown results go to MainActivity.
                            showProgress(false, "");
                            ShowToastMessage("Token inválido.");
                            if (result.equals("NOTOKEN")) {
                                if (isMyServiceRunning(ArmadoDesarmadoService.class)) {
                                    Intent intentArmadoDesarmado = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
                                    stopService(intentArmadoDesarmado);
                                }

                                if (isMyServiceRunning(InformacoesContaService.class)) {
                                    Intent intentInfomacoesConta = new Intent(getApplicationContext(), InformacoesContaService.class);
                                    stopService(intentInfomacoesConta);
                                }

                                removeToken();
                                Intent myIntent = new Intent(getApplicationContext(), TokenActivity.class);
                                startActivity(myIntent);
                                finish();
                            } else {
                                Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(myIntent);
                                finish();
                            }
                        }
                    } catch (Exception e) {
                        showProgress(false, "");
                        ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                        System.out.println(e.getMessage());

                        Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(myIntent);
                        finish();
                    }
                } else {
                    showProgress(false, "");
                    ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente[1020]");

                    Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(myIntent);
                    finish();
                }
            } else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ATIVAR_CONTAS".equals(action)) {
                String httpResult = intent.getStringExtra("HttpResult");
                if (httpResult != "") {
                    try {
                        JSONObject obj = new JSONObject(httpResult);
                        String result = obj.getString("message");
                        if (result.equals("OK")) {
                            // Salva o estado de logado
                            if (setLogado()) {
                                // Without a stored registration, starting the services and
                                // fetching accounts wait for the REGISTRATION branch below. With a
                                // registration, the same steps run here directly.
                                if (!temRegistro) {
                                    registerForPushNotificationsAsync task = new registerForPushNotificationsAsync();
                                    task.execute();
                                } else {
                                    if (!isMyServiceRunning(ArmadoDesarmadoService.class)) {
                                        Intent intentArmadoDesarmado = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
                                        // On Android 8.0 (API 26) and later, the foreground start
                                        // call is used, which requires the service to call
                                        // startForeground soon after it starts.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            getApplicationContext().startForegroundService(intentArmadoDesarmado);
                                        } else {
                                            getApplicationContext().startService(intentArmadoDesarmado);
                                        }
                                    }
                                    if (!isMyServiceRunning(InformacoesContaService.class)) {
                                        Intent intentInformacoesConta = new Intent(getApplicationContext(), InformacoesContaService.class);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            getApplicationContext().startForegroundService(intentInformacoesConta);
                                        } else {
                                            getApplicationContext().startService(intentInformacoesConta);
                                        }
                                    }
                                    // The alarm is scheduled before the account fetch. The dialog
                                    // stays on until the logo download finishes or a later step
                                    // hides it.
                                    CreateAlarme();
                                    obtemInformacoesContas();
                                }
                            }
                        } else {
                            // In every non-OK branch, the final "Código inválido." toast comes
                            // after any branch-specific message, including REDIRECT, MIGRANDO and
                            // NOTOKEN.
                            showProgress(false, "");
                            if (result.equals("REDIRECT")) {
                                Utilitarios.salvarDadosServidor(getApplicationContext(), obj);
                                ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            } else if (result.equals("MIGRANDO")) {
                                String str = "No momento seu acesso está indisponível";
                                if (obj.has("motivo")) {
                                    str = obj.getString("motivo");
                                }
                                ShowToastMessage(str);
                                System.out.println(str);
                            } else if (result.equals("NOTOKEN")) {
                                if (isMyServiceRunning(ArmadoDesarmadoService.class)) {
                                    Intent intentArmadoDesarmado = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
                                    stopService(intentArmadoDesarmado);
                                }

                                if (isMyServiceRunning(InformacoesContaService.class)) {
                                    Intent intentInformacoesConta = new Intent(getApplicationContext(), InformacoesContaService.class);
                                    stopService(intentInformacoesConta);
                                }

                                removeToken();
                                Intent myIntent = new Intent(getApplicationContext(), TokenActivity.class);
                                startActivity(myIntent);
                                finish();
                            }
                            ShowToastMessage("Código inválido.");
                        }
                    } catch (Exception e) {
                        showProgress(false, "");
                        ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    showProgress(false, "");
                    ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                }
            } else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_REGISTRATION".equals(action)) {
                String httpResult = intent.getStringExtra("HttpResult");
                if (httpResult != "") {
                    try {
                        JSONObject obj = new JSONObject(httpResult);
                        String result = obj.getString("message");

                        if (result.equals("OK")) {
                            try {
                                // Saving the token here means VerificaRegistration finds it next
                                // time, so the Pushy step is skipped on later activations.
                                appPreferences.put("registration", registration_Id);
                            } catch (Exception e) {
                                ShowToastMessage("Houve um erro ao salvar as informações");
                                System.out.println("Houve um erro ao salvar as informações");
                            }

                            if (!isMyServiceRunning(ArmadoDesarmadoService.class)) {
                                Intent intentArmadoDesarmado = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    getApplicationContext().startForegroundService(intentArmadoDesarmado);
                                } else {
                                    getApplicationContext().startService(intentArmadoDesarmado);
                                }
                            }

                            if (!isMyServiceRunning(InformacoesContaService.class)) {
                                Intent intentInformacoesConta = new Intent(getApplicationContext(), InformacoesContaService.class);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    getApplicationContext().startForegroundService(intentInformacoesConta);
                                } else {
                                    getApplicationContext().startService(intentInformacoesConta);
                                }
                            }
                            CreateAlarme();
                            obtemInformacoesContas();
                        } else {
                            showProgress(false, "");
                            if (result.equals("REDIRECT")) {
                                Utilitarios.salvarDadosServidor(getApplicationContext(), obj);
                                ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            } else if (result.equals("MIGRANDO")) {
                                String str = "No momento seu acesso está indisponível";
                                if (obj.has("motivo")) {
                                    str = obj.getString("motivo");
                                }
                                ShowToastMessage(str);
                                System.out.println(str);
                            }
                            // A rejected registration undoes setLogado and drops the saved company
                            // and accounts, so the app does not treat the device as logged in.
                            appPreferences.put("logado", 0);
                            appPreferences.remove("idEmpresa");
                            appPreferences.remove("Contas");
                        }
                    } catch (Exception e) {
                        showProgress(false, "");
                        ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    showProgress(false, "");
                    ShowToastMessage("Erro ao efetuar login, por favor tente novamente");
                }
            } else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_ACCOUNTS".equals(action)) {
                String httpResult = intent.getStringExtra("HttpResult");
                if (httpResult != "") {
                    try {
                        JSONObject obj = new JSONObject(httpResult);
                        String result = obj.getString("message");
                        if (result.equals("OK")) {
                            try {
                                // Defaults written before parsing: index 0 and principal "-1".
                                // These stay stored if "contas" is empty.
                                appPreferences.put("indexContaAtiva", 0);
                                appPreferences.put("idTokenEmpresaContaFonePrincipal", "-1");
                                JSONArray contas = obj.getJSONArray("contas");
                                appPreferences.put("Contas", contas.toString());

                                if (contas.length() > 0) {
                                    // Picks the first account with contaPrincipal equal to 1. For
                                    // example, with three accounts where only the second is
                                    // flagged, the index becomes 1 and the principal becomes that
                                    // account's idTokenEmpresaContaFone. If no account is flagged,
                                    // the index stays 0 and the principal stays "-1".
                                    int selectedIndexAtual = 0;
                                    String contaPrincipalPainel = "-1";
                                    for (int i = 0; i < contas.length(); ++i) {
                                        JSONObject conta = contas.getJSONObject(i);
                                        if (conta.has("contaPrincipal") && conta.getInt("contaPrincipal") == 1) {
                                            contaPrincipalPainel = conta.getString("idTokenEmpresaContaFone");
                                            selectedIndexAtual = i;
                                            break;
                                        }
                                    }

                                    appPreferences.put("indexContaAtiva", selectedIndexAtual);
                                    appPreferences.put("idTokenEmpresaContaFonePrincipal", contaPrincipalPainel);

                                    // Each getString or getInt throws if its key is missing, which
                                    // jumps to the catch below. Keys written before the failure
                                    // stay saved and the ones after it are skipped.
                                    JSONObject contaAtual = contas.getJSONObject(selectedIndexAtual);
                                    appPreferences.put("nomeConta", contaAtual.getString("nomeConta"));
                                    appPreferences.put("idConta", contaAtual.getString("idConta"));
                                    appPreferences.put("idEmpresa", contaAtual.getString("idEmpresa"));
                                    appPreferences.put("corApp", contaAtual.getString("corAppMobile"));
                                    appPreferences.put("logoApp", contaAtual.getString("logoAppMobile"));
                                    appPreferences.put("idTokenEmpresaContaFone", contaAtual.getString("idTokenEmpresaContaFone"));
                                    appPreferences.put("temMakaw", contaAtual.getInt("temMakaw"));
                                    appPreferences.put("temPanico", contaAtual.getInt("temPanico"));
                                    appPreferences.put("temCamera", contaAtual.getInt("temCamera"));
                                    appPreferences.put("temOs", contaAtual.getInt("temOs"));
                                    appPreferences.put("temHistorico", contaAtual.getInt("temHistorico"));
                                    appPreferences.put("temBoleto", contaAtual.getInt("temBoleto"));
                                    appPreferences.put("temSac", contaAtual.getInt("temSac"));
                                    appPreferences.put("temPlano", contaAtual.getInt("temPlano"));
                                    appPreferences.put("temAutomacao", contaAtual.getInt("temAutomacao"));
                                    appPreferences.put("temPgm", contaAtual.getInt("temPgm"));
                                    appPreferences.put("temComercial", contaAtual.getInt("temComercial"));
                                    appPreferences.put("temEmergencia", contaAtual.getInt("temEmergencia"));
                                    appPreferences.put("temPaneVeicular", contaAtual.getInt("temPaneVeicular"));
                                    appPreferences.put("temEntradaSegura", contaAtual.getInt("temEntradaSegura"));
                                    appPreferences.put("temEntradaAssistida", contaAtual.getInt("temEntradaAssistida"));
                                    appPreferences.put("temContrato", contaAtual.getInt("temContrato"));
                                    appPreferences.put("pushAtiva", contaAtual.getInt("pushAtiva"));
                                    appPreferences.put("temProvidencia", contaAtual.getInt("temProvidencia"));
                                    appPreferences.put("temUsuario", contaAtual.getInt("temUsuario"));
                                    appPreferences.put("temZona", contaAtual.getInt("temZona"));
                                    appPreferences.put("temFoto", contaAtual.getInt("temFoto"));
                                    appPreferences.put("moduloAutomacao", contaAtual.getString("moduloAutomacao"));
                                    appPreferences.put("sistemaAberturaOS", contaAtual.getString("sistemaAberturaOS"));
                                    appPreferences.put("metodoTratamentoOS", contaAtual.getString("metodoTratamentoOS"));
                                    // These keys are optional. When one is absent, its earlier
                                    // stored value, if any, is left in place.
                                    if (contaAtual.has("nomeContato")) {
                                        appPreferences.put("nomeContato", contaAtual.getString("nomeContato"));
                                    }
                                    if (contaAtual.has("senhaMobileHash")) {
                                        appPreferences.put("senhaMobileHash", contaAtual.getString("senhaMobileHash"));
                                    }
                                    if (contaAtual.has("senhaMobileCoacaoHash")) {
                                        appPreferences.put("senhaMobileCoacaoHash", contaAtual.getString("senhaMobileCoacaoHash"));
                                    }
                                    if (contaAtual.has("comandoDireto")) {
                                        appPreferences.put("comandoDireto", contaAtual.getString("comandoDireto"));
                                    }
                                    if (contaAtual.has("hostSocket")) {
                                        appPreferences.put("hostSocket", contaAtual.getString("hostSocket"));
                                    }
                                    if (contaAtual.has("portaSocket")) {
                                        appPreferences.put("portaSocket", contaAtual.getString("portaSocket"));
                                    }
                                    if (contaAtual.has("portaSocketSSL")) {
                                        appPreferences.put("portaSocketSSL", contaAtual.getString("portaSocketSSL"));
                                    }

                                    // The first partition becomes the current one. "particoes"
                                    // must exist even if empty. Numeric fields come as strings and
                                    // go through Integer.parseInt, so a non-number also lands in
                                    // the catch.
                                    JSONArray particoes = contaAtual.getJSONArray("particoes");
                                    if (particoes.length() > 0) {
                                        appPreferences.put("ParticoesContaAtual", particoes.toString());
                                        JSONObject particao = particoes.getJSONObject(0);
                                        appPreferences.put("nomeParticaoAtual", particao.getString("nome"));
                                        appPreferences.put("noParticaoAtual", particao.getString("noParticao"));
                                        appPreferences.put("ArmadoDesarmado", Integer.parseInt(particao.getString("armadoDesarmado")));
                                        // When absent, the user count is stored as 0. When
                                        // "numeroUsuario" is absent, it is not written at all.
                                        if (particao.has("quantidadeUsuarioParticao")) {
                                            appPreferences.put("quantidadeUsuarioParticao", Integer.parseInt(particao.getString("quantidadeUsuarioParticao")));
                                        } else {
                                            appPreferences.put("quantidadeUsuarioParticao", 0);
                                        }

                                        if (particao.has("numeroUsuario")) {
                                            appPreferences.put("numeroUsuario", Integer.parseInt(particao.getString("numeroUsuario")));
                                        }
                                    }

                                    // An empty camera list removes the stored key, so cameras from
                                    // an earlier account do not carry over.
                                    JSONArray cameras = contaAtual.getJSONArray("cameras");
                                    if (cameras.length() > 0) {
                                        appPreferences.put("CamerasContaAtual", cameras.toString());
                                    } else {
                                        if (appPreferences.contains("CamerasContaAtual")) {
                                            appPreferences.remove("CamerasContaAtual");
                                        }
                                    }
                                }

                                // Runs even when "contas" is empty. The dialog stays up here and
                                // is hidden in the ACTION_FINISHED_DOWNLOAD_LOGOS branch.
                                Utilitarios.downloadLogosEmpresa(getApplicationContext(), 0);
                            } catch (Exception e) {
                                showProgress(false, "");
                                ShowToastMessage("Falha ao obter informações da conta");
                                System.out.println(e.getMessage());
                                System.out.println("Erro ao consultar Status App (Exception)");
                            }
                        } else if (result.equals("REDIRECT")) {
                            showProgress(false, "");
                            Utilitarios.salvarDadosServidor(getApplicationContext(), obj);
                            appPreferences.put("logado", 0);
                            appPreferences.remove("idEmpresa");
                            appPreferences.remove("Contas");
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else {
                            // optString with a null fallback returns non-null whenever
                            // "error_message" is present. In that case both services are stopped,
                            // all preferences are wiped and the task is cleared, so back cannot
                            // return to this screen.
                            if (obj.optString("error_message", null) != null) {
                                if (isMyServiceRunning(ArmadoDesarmadoService.class)) {
                                    Intent intentArmadoDesarmado = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
                                    stopService(intentArmadoDesarmado);
                                }

                                if (isMyServiceRunning(InformacoesContaService.class)) {
                                    Intent intentInformacoesConta = new Intent(getApplicationContext(), InformacoesContaService.class);
                                    stopService(intentInformacoesConta);
                                }

                                removeToken();
                                ShowToastMessage("Não foi possível realizar o login.");
                                Intent mainIntent = new Intent(getApplicationContext(), TokenActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainIntent);
                                finish();
                            } else {
                                showProgress(false, "");
                                ShowToastMessage("[Ativar] - Não foi possível realizar o login." + "Por favor, tente novamente");
                            }
                        }
                    } catch (Exception e) {
                        showProgress(false, "");
                        ShowToastMessage("Não foi possível validar o código. Tente novamente!");
                        System.out.println(e.getMessage());
                        System.out.println("Erro ao validar o código (Exception)");
                    }
                } else {
                    showProgress(false, "");
                    ShowToastMessage("Não foi possível validar o código. Tente novamente!");
                }
            } else if ("br.com.tallevel.gosecurity.action.ACTION_FINISHED_DOWNLOAD_LOGOS".equals(action)) {
                showProgress(false, "");
                Intent mainIntent = new Intent(getApplicationContext(), TrocarSenhaActivity.class);
                mainIntent.putExtra("tipoSenha", 0);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mainIntent);
                finish();
            }
        }
    }
}
