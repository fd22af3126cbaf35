/*
 * Shows an account's alarm zones grouped by partition and lets the user pick zones to bypass and
 * then arm a partition after typing a password. On start, an HttpService request loads the zones,
 * and HttpReceiver turns the JSON reply into ParticaoZona groups, the partition dropdown entries
 * and one AnularZonaAdapter section per visible partition. The selection flags on Zona objects are
 * the state shared by the list sections, getZonasSelecionadas and the command request. The command
 * is sent either through HttpService or, for accounts with a direct connection, through
 * WebSocketClient. Its reply comes back either through HttpReceiver or through
 * trataRetornoComandoAutomacao.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.entity.ParticaoZona;
import br.com.tallevel.somaseg.entity.Zona;
import br.com.tallevel.somaseg.utils.Security;
import br.com.tallevel.somaseg.utils.Utilitarios;
import br.com.tallevel.somaseg.webSocket.WebSocketClient;
import br.com.tallevel.somaseg.webSocket.WebSocketProcessListener;
import br.com.tallevel.somaseg.zonas.AnularZonaAdapter;

import com.cruxlab.sectionedrecyclerview.lib.SectionDataManager;
import com.cruxlab.sectionedrecyclerview.lib.SectionHeaderLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for the bypass-and-arm flow; it is also the WebSocketProcessListener that WebSocketClient
 * calls when a direct command finishes.
 */
public class ZonaActivity extends DrawerActivity implements WebSocketProcessListener {
    private DrawerLayout drawerLayout;
    private ProgressBar progressBar;
    private TextView textSemRegistros;
    private MaterialButton buttonAnularArmar;

    /**
     * Compared case-insensitively with "intelbras" to decide whether the arm-all-partitions switch
     * can appear; it comes from the launching intent and must not be null.
     */
    private String moduloAutomacao;
    /**
     * Password typed in the modal, kept so that CriaServiceHttp(2, ...) can send it or check it
     * locally.
     */
    private String password;
    private String idEmpresa;
    private String idConta;
    /**
     * Only the value 1 shows the bypass-and-arm button and wires its click handler; any other
     * value keeps the screen read-only.
     */
    private int temAutomacao = 0;

    private TextInputLayout TextInputSpinnerParticao;
    private AutoCompleteTextView spinnerParticao;
    private CardView cardViewInfoParticao;
    private LinearLayout linearLayoutArmeTotal;
    private Switch switchArmeTotal;

    private CardView cardViewListZonas;
    private TextView textLegenda;
    private RecyclerView recyclerView;
    private SectionHeaderLayout sectionHeaderLayout;
    private SectionDataManager sectionDataManager;
    /**
     * Backing list of adapterParticoes, filled in the order each partition first appears in the
     * zones reply; it must be cleared and refilled in place, because the adapter holds this same
     * list instance.
     */
    private ArrayList<String> listParticoes = new ArrayList<>();
    private ArrayAdapter<String> adapterParticoes;
    private Random random;

    /**
     * One entry per partition number, each holding its zones; it is rebuilt from scratch on every
     * zones reply and read by preencheListZonas, getZonasSelecionadas and
     * gerNumeroUsuarioParticaoZona.
     */
    private ArrayList<ParticaoZona> particoesZonas = new ArrayList<>();
    private AlertDialog modalSenha;
    /**
     * Created for each command send and dismissed by whichever reply path handles the result; it
     * is also handed to WebSocketClient.
     */
    private ProgressDialog progressDialog;
    private HttpReceiver mHttpReceiver;
    /**
     * Counts password rejections, local or from the server, for the life of this activity
     * instance; IncrementaSenhaErrada logs out on the third one.
     */
    private int wrongPassword=0;

    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_zona;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        drawerLayout = findViewById(R.id.drawer_layout);
        progressBar = findViewById(R.id.progress_bar_activity_zona);
        textSemRegistros =  findViewById(R.id.text_view_sem_registros_activity_zona);
        buttonAnularArmar = findViewById(R.id.button_anular_armar_activity_zona);

        TextInputSpinnerParticao = findViewById(R.id.text_input_spinner_particao_activity_zona);
        spinnerParticao = findViewById(R.id.spinner_particao_activity_zona);

        cardViewInfoParticao = findViewById(R.id.card_view_info_particao_activity_zona);
        linearLayoutArmeTotal = findViewById(R.id.linear_layout_arme_total_activity_zona);
        switchArmeTotal = findViewById(R.id.switch_arme_total_activity_zona);

        cardViewListZonas = findViewById(R.id.linear_layout_list_zonas_activity_zona);
        textLegenda = findViewById(R.id.text_view_legenda_activity_zona);
        recyclerView = findViewById(R.id.recycler_view);
        sectionHeaderLayout = findViewById(R.id.section_header_layout);

        // Account identifiers and automation flags passed by the caller; idEmpresa and idConta are
        // forwarded unchanged in every request.
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");
        moduloAutomacao = getIntent().getStringExtra("moduloAutomacao");
        temAutomacao = getIntent().getIntExtra("temAutomacao",0);

        // Registra BroadcastReceiver para receber a a mensagem de retorno
        if (mHttpReceiver == null) {
            // One receiver instance is registered for all three actions, and its onReceive
            // dispatches on the action string; the null check keeps it from being registered
            // twice.
            mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilterZonas = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ZONAS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilterZonas);

            IntentFilter intentFilterComu = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilterComu);

            IntentFilter intentFilterArm = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilterArm);
        }

        // Must run before the first request, because the receiver's zones handler uses
        // sectionDataManager, adapterParticoes and switchArmeTotal, which criaListener creates or
        // configures.
        criaListener();

        VerificaArmadoDesarmado();

        //Carrega as partições e zonas da conta selecionada
        showProgress(true);
        // Action 1 loads the zones; the progress state set just before is cleared by HttpReceiver
        // when the reply arrives.
        CriaServiceHttp(1, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies the saved theme colour to the action bar, the status bar (API 21 and up only)
        // and the drawer background; the stored value must be a string Color.parseColor accepts,
        // such as "#RRGGBB", or parseColor throws.
        if (!appPreferences.getString("corApp", "").equals("")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appPreferences.getString("corApp", ""))));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.parseColor(appPreferences.getString("corApp", "")));
            }
            drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(appPreferences.getString("corApp", "")));
        }
    }

    @Override
    public void onBackPressed() {
        // Back always returns to MainActivity in a fresh task, so this screen is never resumed
        // from the back stack; the zones handler also uses this to leave when no partition may be
        // armed.
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mHttpReceiver != null){
            try {
                // A single unregisterReceiver call removes the receiver from all three filters
                // registered in onCreate.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch(java.lang.IllegalStateException i) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Builds the sectioned RecyclerView, the partition dropdown and the listeners that rebuild the
     * zone list; it resets particoesZonas and listParticoes to new empty lists.
     */
    private void criaListener(){

        particoesZonas = new ArrayList<>();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        sectionDataManager = new SectionDataManager();
        RecyclerView.Adapter mAdapter = sectionDataManager.getAdapter();
        recyclerView.setAdapter(mAdapter);
        // Attaches the sticky header layout to the same data manager, so headers follow the
        // sections added later in preencheListZonas.
        sectionHeaderLayout.attachTo(recyclerView, sectionDataManager);

        listParticoes = new ArrayList<>();
        adapterParticoes = new ArrayAdapter<String>(
                getApplicationContext(),
                R.layout.textview_spinner_material_design,
                listParticoes
        );
        spinnerParticao.setAdapter(adapterParticoes);
        // Any change to the dropdown text, whether from the user or from setText in the zones
        // handler, rebuilds the list for the newly chosen partition.
        spinnerParticao.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                preencheListZonas(false);
            }
        });

        // Without automation the button gets no click handler, and showProgress and
        // ShowNenhumResultado also keep it hidden.
        if (temAutomacao == 1) {
            buttonAnularArmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showModalSenha(v);
                }
            });
        }

        switchArmeTotal.setChecked(false);
        // The arm-all switch appears only for the "intelbras" module and when Utilitarios allows
        // arming every partition of this account; otherwise its row stays GONE and the switch
        // stays unchecked, so preencheListZonas always uses the single-partition path.
        if (moduloAutomacao.equalsIgnoreCase("intelbras") && Utilitarios.verificaSePodeArmarDesarmarTodasParticoes(getApplicationContext(), idConta)) {
            linearLayoutArmeTotal.setVisibility(View.VISIBLE);
            // Both states rebuild the list with isCheckArmeTotal true, so every toggle clears the
            // zone selections of the partitions that are shown.
            switchArmeTotal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        preencheListZonas(true);
                    } else {
                        preencheListZonas(true);
                    }
                }
            });
        } else {
            linearLayoutArmeTotal.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds every section from particoesZonas: all partitions when arm-all is on, otherwise
     * only the one named in the dropdown. isCheckArmeTotal also clears the selections of the
     * partition that is shown.
     */
    private void preencheListZonas(boolean isCheckArmeTotal) {

        // Old sections are removed first, because addSection appends and would otherwise show
        // partitions twice.
        removeSecao(sectionDataManager);

        // Arm-all mode adds a section for every partition and clears no selections, so zones
        // chosen in any partition stay part of the command.
        if (switchArmeTotal.isChecked()) {
            for (ParticaoZona value : particoesZonas) {
                showHideSelectParticao(value);

                AnularZonaAdapter section;
                // The default partition, numbered -1, gets false for both adapter flags, while
                // real partitions get true for both, in this mode only.
                if (value.numeroParticao == -1) {
                    section = new AnularZonaAdapter(getApplicationContext(), false, false, value, temAutomacao);
                } else {
                    section = new AnularZonaAdapter(getApplicationContext(), true, true, value, temAutomacao);
                }
                sectionDataManager.addSection(section, getRandomShort());
            }
        } else {
            for (ParticaoZona value : particoesZonas) {
                // Skips a partition unless its name equals the dropdown text and it is not -1; the
                // default partition is kept only when the text is "Partição padrão". Example: text
                // "Partição padrão" with numero -1 gives (true) && !(true) = false, so it is
                // shown; with text "Sala", a partition "Sala" numbered 2 gives (false || false) =
                // false, so it is shown. Skipped partitions have their selections cleared, so
                // hidden zones are never sent.
                if ((!value.nomeParticao.equals(spinnerParticao.getText().toString()) || value.numeroParticao == -1) && !(spinnerParticao.getText().toString().equals("Partição padrão") && value.numeroParticao == -1)) {
                    desmarcaZonasSelecionadas(value);
                    continue;
                }

                // Set only by the arm-all switch listener, so switching modes starts with no zone
                // of the shown partition selected.
                if (isCheckArmeTotal) {
                    desmarcaZonasSelecionadas(value);
                }

                showHideSelectParticao(value);

                // In single-partition mode every section, including the default partition, uses
                // false for both adapter flags.
                AnularZonaAdapter section = new AnularZonaAdapter(getApplicationContext(), false, false, value, temAutomacao);
                sectionDataManager.addSection(section, getRandomShort());
            }
        }
    }

    /**
     * The partition dropdown is usable only in single-partition mode for a real partition; arm-all
     * mode or the default partition hides it.
     */
    private void showHideSelectParticao(ParticaoZona value) {
        //Caso não seja armar todas as partições, então exibe o spinner de seleção das partições
        if (!switchArmeTotal.isChecked() && value.numeroParticao != -1) {
            TextInputSpinnerParticao.setEnabled(true);
            spinnerParticao.setEnabled(true);
            TextInputSpinnerParticao.setVisibility(View.VISIBLE);
            cardViewInfoParticao.setVisibility(View.VISIBLE);
        } else {
            TextInputSpinnerParticao.setEnabled(false);
            spinnerParticao.setEnabled(false);
            TextInputSpinnerParticao.setVisibility(View.GONE);
            // When the dropdown is hidden, the info card is shown only while the arm-all row is
            // visible; otherwise its visibility is left as it was.
            if (linearLayoutArmeTotal.getVisibility() == View.VISIBLE) {
                cardViewInfoParticao.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the selection flag of every zone in the partition; zone objects are shared with the
     * adapters, so rebuilt sections show them unselected.
     */
    private void desmarcaZonasSelecionadas(ParticaoZona value) {
        for (int i = 0; i < value.zonas.size(); i++) {
            Zona zona = value.zonas.get(i);
            zona.selecionada = false;
        }
    }

    /**
     * Creates the Random once on first use; the result, between 0 and 32767, is the second
     * argument to addSection for each new section.
     */
    public Short getRandomShort() {
        if (random == null) {
            random = new Random();
        }
        // nextInt(Short.MAX_VALUE + 1) returns 0..32767, so the cast to short never overflows into
        // a negative value.
        return (short) random.nextInt(Short.MAX_VALUE + 1);
    }

    /**
     * Removes sections from the front until none remain; the 1000-iteration cap bounds the loop if
     * removeSection keeps throwing and the count never drops. A null manager is ignored.
     */
    public void removeSecao(SectionDataManager mSectionDataManager) {
        if (mSectionDataManager != null) {
            for (int i = 0; mSectionDataManager.getSectionCount() > 0 && i < 1000; i++) {
                try {
                    mSectionDataManager.removeSection(0);
                } catch (Exception ex) {
                    System.out.println("Falha ao remover seção");
                    Log.d("androidGoSecurity", "Falha ao remover seção");
                }
            }
        }
    }

    /**
     * Collects Zona.id for every selected zone, partition by partition in list order; a null or
     * empty list gives an empty result, which callers treat as nothing chosen.
     */
    public ArrayList<Integer> getZonasSelecionadas(ArrayList<ParticaoZona> particoesZonas){

        ArrayList<Integer> idZonasSelecionadas = new ArrayList<>();

        if(particoesZonas != null && !particoesZonas.isEmpty()) {
            for (ParticaoZona value : particoesZonas) {
                if(!value.zonas.isEmpty()){
                    for(Zona zona : value.zonas){
                        if(zona.selecionada){
                            idZonasSelecionadas.add(zona.id);
                        }
                    }
                }
            }
        }

        return idZonasSelecionadas;
    }

    /**
     * Scans partitions and zones in list order and returns the user number Utilitarios gives for
     * the partition of the first selected zone it finds, so a command covering several partitions
     * uses the first partition's number. Returns 0 when nothing is selected or the lookup throws.
     */
    public int gerNumeroUsuarioParticaoZona(int idZona) {
        try {
            for (ParticaoZona value : particoesZonas) {
                if (!value.zonas.isEmpty()) {
                    for (Zona zona : value.zonas) {
                        if (zona.selecionada) {
                            return Utilitarios.getNumeroUsuarioParticao(getApplicationContext(), idConta, zona.numeroParticao);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Falha ao obter o numero da partição");
        }
        return 0;
    }

    /**
     * acao 1 asks HttpService for the account's zones; acao 2 sends the bypass-and-arm command
     * with the selected zone ids. Both require isOnline(), and otherwise only a toast is shown.
     * Replies reach HttpReceiver by broadcast, or trataRetornoComandoAutomacao for the direct
     * route.
     */
    private void CriaServiceHttp(int acao, ArrayList<Integer> idZonasSelecionadas) {

        String idComando = "";
        int numeroUsuario = 0;

        if (isOnline()) {
            Intent intent;
            //Requisição para carregar zonas
            if (acao == 1) {
                //Cria Intent para iniciar o serviço de requisições http
                intent = new Intent(getApplicationContext(), HttpService.class);
                // The action string tells HttpService which request this is; the reply is
                // broadcast with the matching RECEIVE action that onCreate registered.
                intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_ZONAS");
                intent.putExtra("Url", Constants.URL_SOMASEG_ZONAS);
                intent.putExtra("Host", "10.0.0.151");
                intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                intent.putExtra("idEmpresa", idEmpresa);
                intent.putExtra("idConta", idConta);
                this.getApplicationContext().startService(intent);
            } else if (acao == 2){
                // Zone ids are joined with commas, for example [12, 15, 20] becomes "12,15,20".
                // The user number is looked up from the selected zones.
                if (idZonasSelecionadas.size() > 0) {
                    idComando = TextUtils.join(",", idZonasSelecionadas);
                    numeroUsuario = gerNumeroUsuarioParticaoZona(idZonasSelecionadas.get(0));
                } else {
                    ShowToastMessage("Selecione pelo menos uma zona");
                }

                // The dialog is shown before either route starts, and it is dismissed by the
                // handler that receives the result or by the local failure branches below.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Enviando comando e aguardando resposta da central...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                intent = new Intent(getApplicationContext(), HttpService.class);
                intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_AUTOMACAO");
                intent.putExtra("Url", Constants.URL_SOMASEG_AUTOMACAO);
                intent.putExtra("Host", "10.0.0.151");
                intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                intent.putExtra("idEmpresa", idEmpresa);
                intent.putExtra("idConta", idConta);
                intent.putExtra("token", token);
                intent.putExtra("acao", "COMANDO");
                intent.putExtra("senha", password);
                intent.putExtra("idZonasSelecionadas", idComando);
                intent.putExtra("nomeContato", Utilitarios.getNomeContatoConta(getApplicationContext(), idConta));
                intent.putExtra("numeroUsuario", numeroUsuario);
                // With arm-all checked the command code sent is "6", otherwise "1".
                if (switchArmeTotal.isChecked()) {
                    intent.putExtra("comando", "6");
                } else {
                    intent.putExtra("comando", "1");
                }

                String[] arrTipoConexao = {"M","T"};
                boolean validouSenhaComandoDireto = false;
                // Only when the account's direct-command type is one of the codes in
                // arrTipoConexao does the command go straight to the account's host over
                // WebSocketClient; any other type sends it through HttpService.
                if (Arrays.asList(arrTipoConexao).contains(Utilitarios.getComandoDiretoConta(getApplicationContext(), idConta))){
                    String host = Utilitarios.getHostComandoDiretoConta(getApplicationContext(), idConta);
                    int porta = Utilitarios.getPortaComandoDiretoConta(getApplicationContext(), idConta);
                    int portaSSL = Utilitarios.getPortaComandoSSLDiretoConta(getApplicationContext(), idConta);
                    //Valida a senha informada localmente caso o comando seja enviado diretamente
                    if (Utilitarios.validaSenhaMobile(getApplicationContext(), password, 2)) {
                        validouSenhaComandoDireto = true;

                        // When validaSenhaMobile accepts the password with argument 2, a separate
                        // HttpServiceAsync request to the coercion-event URL is also started, and
                        // the command still proceeds over the direct connection.
                        Intent httpServiceAsyncIntent = new Intent(getApplicationContext(), HttpServiceAsync.class);
                        httpServiceAsyncIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GERA_EVENTO_COACAO");
                        httpServiceAsyncIntent.putExtra("Url", Constants.URL_SOMASEG_GERA_EVENTO_COACAO);
                        httpServiceAsyncIntent.putExtra("Host", "10.0.0.151");
                        httpServiceAsyncIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                        httpServiceAsyncIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                        httpServiceAsyncIntent.putExtra("idEmpresa", idEmpresa);
                        httpServiceAsyncIntent.putExtra("idConta", idConta);
                        httpServiceAsyncIntent.putExtra("token", token);
                        httpServiceAsyncIntent.putExtra("senha", password);
                        this.getApplicationContext().startService(httpServiceAsyncIntent);
                    } else if (Utilitarios.validaSenhaMobile(getApplicationContext(), password, 1)) {
                        validouSenhaComandoDireto = true;
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog.hide();
                        }
                        // A local rejection counts toward the three-strike logout just as a
                        // WRONG_PASSWORD reply from the server does.
                        IncrementaSenhaErrada();
                        ShowToastMessage("Senha incorreta, por favor tente novamente");
                    }
                    if (validouSenhaComandoDireto) {
                        // The direct route needs a non-empty host and at least one positive port,
                        // plain or SSL; otherwise the user is asked to sync the app.
                        if (!host.isEmpty() && (porta > 0 || portaSSL > 0)) {
                            WebSocketClient webSocketClient = new WebSocketClient(ZonaActivity.this, progressDialog);
                            webSocketClient.setHost(host);
                            webSocketClient.setPorta(porta);
                            webSocketClient.setPortaSSL(portaSSL);
                            // WebSocketClient receives the fully built HttpService intent with its
                            // extras, and reports back through trataRetornoComandoAutomacao on
                            // this activity.
                            webSocketClient.setWebSocketProcessListener(this);
                            webSocketClient.start(intent);
                        } else {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog.hide();
                            }
                            ShowToastMessage("Falha ao enviar pedido de comando. Por favor, sincronize seu aplicativo e tente novamente");
                        }
                    }
                } else {
                    // On the server route the plain password extra is replaced with the
                    // Security.encrypt output before the service starts; the direct route keeps it
                    // unencrypted.
                    intent.removeExtra("senha");
                    intent.putExtra("senha", Security.encrypt(password));
                    this.getApplicationContext().startService(intent);
                }
            }
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    @Override
    public void trataRetornoComandoAutomacao(String resultSend) {
        // Handles the result of a direct WebSocket command. Every UI change is posted through
        // runOnUiThread, so it works whichever thread calls it. Unlike the HTTP reply handler, it
        // does not reload the zones, does not count wrong passwords and does not close the screen.
        Log.d("androidGoSecurity", "finalizaExecucao: FINALIZOU EXECUCAO");

        if (progressDialog != null && progressDialog.isShowing()) {
            // Hiding the dialog is posted to the UI thread as well, so the isShowing check and the
            // dismissal may run at different moments.
            runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.hide();
                    progressDialog.dismiss();
                }
            });
        }

        if (resultSend != "") {
            try {
                JSONObject jsonObject = new JSONObject(resultSend);
                String message = jsonObject.getString("message");
                // The JSON must contain "message"; a missing key or non-JSON text throws, and the
                // catch shows a generic account error.
                if (message.equals("OK")) {
                    if (jsonObject.has("descricao")) {
                        String descricao = jsonObject.getString("descricao");
                        ShowToastMessageUiThread(descricao);
                    } else {
                        ShowToastMessageUiThread("Comando enviado com sucesso");
                    }
                } else if (message.equals("WRONG_PASSWORD")) {
                    ShowToastMessageUiThread("Senha incorreta, por favor tente novamente");
                } else if (message.equals("COACAO_PASSWORD")) {
                    ShowToastMessageUiThread("Comando enviado com sucesso");
                } else if (message.equals("ERROR")) {
                    if (jsonObject.has("descricao")) {
                        String descricao = jsonObject.getString("descricao");
                        ShowToastMessageUiThread(descricao);
                    } else {
                        ShowToastMessageUiThread("Erro ao enviar comando");
                    }
                } else if (message.equals("REDIRECT")) {
                    // A REDIRECT reply carries new server data, which is saved for later requests;
                    // this command is not retried, and the user is asked to try again.
                    Utilitarios.salvarDadosServidor(getApplicationContext(), jsonObject);
                    ShowToastMessageUiThread("Falha ao enviar requisição. Por favor, tente novamente!");
                } else if (message.equals("MIGRANDO")) {
                    String motivo = "No momento seu acesso está indisponível";
                    if (jsonObject.has("motivo")) {
                        motivo = jsonObject.getString("motivo");
                    }
                    ShowToastMessageUiThread(motivo);
                    System.out.println(motivo);
                } else {
                    ShowToastMessageUiThread("Erro ao enviar comando");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ShowToastMessageUiThread("Erro ao recuperar informações da conta");
                System.out.println(ex.getMessage());
            }
        } else {
            ShowToastMessageUiThread("Erro ao recuperar informações da conta");
        }
    }

    /**
     * Lets callbacks that may run off the main thread show a toast, by posting ShowToastMessage
     * through runOnUiThread.
     */
    public void ShowToastMessageUiThread(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                ShowToastMessage(message);
            }
        });
    }

    /**
     * Switches between the loading spinner and the list area; while loading, the empty-state text
     * and partition info card are also hidden, and they are not restored when loading ends.
     */
    private void showProgress(boolean show) {
        sectionHeaderLayout.setVisibility( (show) ? View.GONE : View.VISIBLE );
        textLegenda.setVisibility( (show) ? View.GONE : View.VISIBLE );
        cardViewListZonas.setVisibility( (show) ? View.GONE : View.VISIBLE );
        progressBar.setVisibility( (show) ? View.VISIBLE : View.GONE );
        if (show) {
            textSemRegistros.setVisibility(View.GONE);
            cardViewInfoParticao.setVisibility( View.GONE );
        }
        // The bypass-and-arm button is visible only with automation enabled and loading finished.
        if (temAutomacao == 1 && !show) {
            buttonAnularArmar.setVisibility(View.VISIBLE);
        } else{
            buttonAnularArmar.setVisibility( View.GONE);
        }
    }

    /**
     * Toggles the empty state: showing it hides the list, legend and info card. Hiding it shows
     * the list but does not bring back the legend or the card.
     */
    private void ShowNenhumResultado(boolean show) {
        sectionHeaderLayout.setVisibility( (show) ? View.GONE : View.VISIBLE );
        cardViewListZonas.setVisibility( (show) ? View.GONE : View.VISIBLE );
        textSemRegistros.setVisibility( (show) ? View.VISIBLE : View.GONE );
        if (show) {
            textLegenda.setVisibility(View.GONE);
            cardViewInfoParticao.setVisibility(View.GONE);
        }
        // Same button rule as showProgress: with automation on, the button is hidden only while
        // the empty state shows.
        if (temAutomacao == 1 && !show) {
            buttonAnularArmar.setVisibility(View.VISIBLE);
        } else{
            buttonAnularArmar.setVisibility( View.GONE);
        }
    }

    /**
     * Click target of the bypass-and-arm button; the password modal opens only when at least one
     * zone is selected.
     */
    public void showModalSenha(View view) {
        ArrayList<Integer> idZonasSelecionadas = getZonasSelecionadas(particoesZonas);
        if(idZonasSelecionadas.size() == 0){
            ShowToastMessage("Selecione pelo menos uma zona para anular e armar");
        } else {
            ModalSenha(idZonasSelecionadas);
        }
    }

    /**
     * Builds and shows the password dialog for the given zone ids. The list is captured when the
     * dialog opens, so selection changes made while it is open are not sent.
     */
    protected void ModalSenha(ArrayList<Integer> idZonasSelecionadas) {
        // The modal's buttons are recoloured only when a theme colour was saved.
        final View customLayout = getLayoutInflater().inflate(R.layout.modal_senha, null);

        if(!appPreferences.getString("corApp","").equals("")){
            Utilitarios.personalizaButtonsModal(customLayout, appPreferences.getString("corApp",""));
        }

        //Pega o botão enviar
        View eventoEnviar = customLayout.findViewById(R.id.enviar_button_modal);
        // The send handler reads the password field from the dialog's root view, checks it and
        // then starts the command.
        eventoEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View focusView = null;
                EditText senha = v.getRootView().findViewById(R.id.senha_modal);

                boolean cancel = false;

                // Empty input, or fewer than 4 characters, keeps the dialog open with an error and
                // focus on the field; longer input is accepted.
                if (TextUtils.isEmpty(senha.getText().toString())) {
                    senha.setError("Este campo é obrigatório");
                    focusView = senha;
                    cancel = true;
                } else if (senha.getText().toString().length() < 4) {
                    senha.setError("A senha deve conter 4 dígitos");
                    focusView = senha;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                } else {
                    // The dialog closes before the request, and the password is kept in the field
                    // so CriaServiceHttp can read it.
                    modalSenha.dismiss();

                    password = senha.getText().toString();
                    CriaServiceHttp(2, idZonasSelecionadas);
                }
            }
        });

        //Pega o botão cancelar e define o onClick
        View eventoCancelar = customLayout.findViewById(R.id.cancelar_button_modal);
        eventoCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modalSenha.dismiss();
            }
        });

        TextView tituloModal = customLayout.findViewById(R.id.titulo_modal_senha);
        tituloModal.setVisibility(View.VISIBLE);
        tituloModal.setText("Anular zonas e armar partição");

        //Cria o modal
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(customLayout);
        // modalSenha is assigned here, before show(), because both button handlers dismiss it
        // through this field.
        modalSenha = builder.create();
        //Apresenta o modal
        modalSenha.show();
    }

    /**
     * Each call adds one rejection; on the third, and on any later call, Logout runs.
     */
    private void IncrementaSenhaErrada(){
        wrongPassword++;
        if(wrongPassword >= 3) {
            Logout();
        }
    }

    // Classe privada que estende BroadcastReceiver para quando houver retorno das requisições http
    private class HttpReceiver extends BroadcastReceiver {
        /**
         * Receives both HTTP replies and the armed/disarmed refresh broadcast; it runs on the main
         * thread because it is registered with LocalBroadcastManager.
         */
        public HttpReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action string; actions other than the three registered ones are
            // ignored.
            String action = intent.getAction();

            // Verifica se é retorno de zonas
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ZONAS".equals(action)) {
                // All previous state is discarded before parsing, so a new zones reply replaces
                // the list rather than adding to it.
                if (particoesZonas != null && particoesZonas.size() != 0) {
                    particoesZonas.clear();
                }

                removeSecao(sectionDataManager);

                if (listParticoes != null && listParticoes.size() != 0) {
                    listParticoes.clear();
                    adapterParticoes.notifyDataSetChanged();
                }

                // Unchecking arm-all here means the rebuild after parsing starts in
                // single-partition mode; with its listener attached, this may also trigger a
                // rebuild of the old, now-empty data.
                switchArmeTotal.setChecked(false);
                showProgress(false);

                // HttpResult holds the raw JSON body returned by HttpService.
                String httpResult = intent.getStringExtra("HttpResult");

                if (httpResult != "") {
                    try {
                        JSONObject jsonObject = new JSONObject(httpResult);
                        String message = jsonObject.getString("message");
                        if (message.equals("OK")) {
                            // Exactly countZonas entries are read from "zonas"; if the array is
                            // shorter, getJSONObject throws and the catch shows the load error.
                            int countZonas = jsonObject.getInt("countZonas");
                            if (countZonas > 0) {
                                ShowNenhumResultado(false);

                                JSONArray jsonArrayZonas = jsonObject.getJSONArray("zonas");

                                // Zones are grouped by partition number. Example: zones in
                                // partitions 1, 2 and 1 give groups [1: z1, z3] and [2: z2], and
                                // dropdown entries in that order.
                                for (int row = 0; row < countZonas; row++) {
                                    JSONObject jsonObjectZona = jsonArrayZonas.getJSONObject(row);
                                    Zona zona = new Zona();
                                    zona.id = jsonObjectZona.getInt("id");
                                    zona.numero = jsonObjectZona.getInt("numero");
                                    zona.nome = jsonObjectZona.getString("nome");
                                    zona.anulada = jsonObjectZona.getInt("anulada");
                                    zona.violada = jsonObjectZona.getInt("violada");
                                    zona.numeroParticao = jsonObjectZona.getInt("numeroParticao");
                                    zona.nomeParticao = jsonObjectZona.getString("nomeParticao");
                                    zona.selecionada = false;

                                    // Zones of partitions the user may not arm or disarm are
                                    // dropped completely, so those partitions never reach the list
                                    // or the dropdown.
                                    if(Utilitarios.verificaSePodeArmarDesarmar(getApplicationContext(), idConta, zona.numeroParticao)) {
                                        boolean particaoManterGravada = false;
                                        // Linear search for an existing group with the same
                                        // partition number; the flag records whether the zone was
                                        // added to one.
                                        for (int i = 0; i < particoesZonas.size(); i++) {
                                            if (particoesZonas.get(i).numeroParticao == zona.numeroParticao) {
                                                particoesZonas.get(i).zonas.add(zona);
                                                particaoManterGravada = true;
                                            }
                                        }

                                        // The first zone of a partition creates its group and its
                                        // dropdown entry, so the entries follow the order
                                        // partitions first appear in the reply.
                                        if (!particaoManterGravada) {
                                            ParticaoZona particaoZona = new ParticaoZona();
                                            particaoZona.numeroParticao = zona.numeroParticao;
                                            particaoZona.nomeParticao = zona.nomeParticao;
                                            particaoZona.zonas = new ArrayList<>();
                                            particaoZona.zonas.add(zona);
                                            particoesZonas.add(particaoZona);

                                            // Partition -1 is listed as "Partição padrão", the
                                            // text the filter in preencheListZonas matches for the
                                            // default partition.
                                            if (particaoZona.numeroParticao != -1) {
                                                listParticoes.add(particaoZona.nomeParticao);
                                            } else {
                                                listParticoes.add("Partição padrão");
                                            }
                                        }
                                    }
                                }

                                adapterParticoes.notifyDataSetChanged();
                                if (!particoesZonas.isEmpty()) {
                                    // Selects the first partition without filtering the dropdown;
                                    // the text change itself also fires the TextWatcher rebuild.
                                    spinnerParticao.setText(listParticoes.get(0), false);
                                    preencheListZonas(false);
                                } else {
                                    // When every partition was filtered out for lack of
                                    // permission, the screen is left through onBackPressed, which
                                    // goes to MainActivity.
                                    ShowToastMessage("Falta permissão para armar as partições desta conta");
                                    onBackPressed();
                                }
                            } else {
                                ShowNenhumResultado(true);
                            }
                        } else if (message.equals("REDIRECT")) {
                            ShowNenhumResultado(true);
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (message.equals("MIGRANDO")) {
                            ShowNenhumResultado(true);
                            String motivo = "No momento seu acesso está indisponível";
                            if (jsonObject.has("motivo")) {
                                motivo = jsonObject.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao carregar zonas");
                        }
                    } catch (Exception ex) {
                        ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao carregar zonas");
                        ex.printStackTrace();
                        System.out.println(ex.getMessage());
                    }
                } else {
                    ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao carregar zonas");
                }
            } else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO".equals(action)) {
                // Clears any loading state, then the handlers below decide what to show from the
                // command reply.
                showProgress(false);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog.hide();
                }
                String httpResult = intent.getStringExtra("HttpResult");

                if (httpResult != "") {
                    try {
                        JSONObject jsonObject = new JSONObject(httpResult);
                        String message = jsonObject.getString("message");
                        if (message.equals("OK")) {
                            if (jsonObject.has("descricao")) {
                                String descricao = jsonObject.getString("descricao");
                                ShowToastMessage(descricao);
                            } else {
                                ShowToastMessage("Comando enviado com sucesso");
                            }
                            // After a successful command the zones are reloaded, so bypass and
                            // violation flags show the central's new state.
                            showProgress(true);
                            CriaServiceHttp(1, null);
                        } else if (message.equals("ERROR")) {
                            String descricao = "Falha ao processar comando";
                            if (jsonObject.has("descricao")) {
                                descricao = jsonObject.getString("descricao");
                            }
                            ShowToastMessage(descricao);
                        } else if (message.equals("WRONG_PASSWORD")) {
                            // A server-side rejection counts toward the same three-strike logout
                            // as a local one.
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        } else if (message.equals("COACAO_PASSWORD")) {
                            ShowToastMessage("Comando enviado com sucesso");
                            // A COACAO_PASSWORD reply is reported to the user as a normal success,
                            // and the screen closes.
                            finish();
                        } else if (message.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (message.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";
                            if (jsonObject.has("motivo")) {
                                motivo = jsonObject.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            // On failure the empty state is shown only when no zones are loaded;
                            // an existing list stays visible.
                            if (particoesZonas == null || particoesZonas.size() == 0) {
                                ShowNenhumResultado(true);
                            }
                            ShowToastMessage("Erro ao enviar comando");
                        }
                    } catch (Exception ex) {
                        if (particoesZonas == null || particoesZonas.size() == 0) {
                            ShowNenhumResultado(true);
                        }
                        ShowToastMessage("Erro ao enviar comando");
                        ex.printStackTrace();
                        System.out.println(ex.getMessage());
                    }
                } else {
                    if (particoesZonas == null || particoesZonas.size() == 0) {
                        ShowNenhumResultado(true);
                    }
                    ShowToastMessage("Erro ao recuperar informações da conta");
                }
            } else if ("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // Re-runs the armed/disarmed check when that broadcast arrives.
                VerificaArmadoDesarmado();
            }
        }
    }

}
