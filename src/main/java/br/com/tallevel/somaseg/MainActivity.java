/*
 * Runs the home screen: it shows or hides feature buttons from per-account flags, switches among
 * accounts stored as a JSON array under the "Contas" preference, and lists the account's event
 * history page by page. Requests go to HttpService as intents, and replies come back as local
 * broadcasts that HttpReceiverH dispatches by action string. onCreate registers that receiver and
 * builds the empty history adapter before any onResume sends a request. contadorH and dataUltMsg
 * carry the paging position from each reply into the next request. trocarConta, the resume checks
 * and the receiver coordinate through the same appPreferences keys.
 */
package br.com.tallevel.somaseg;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.tallevel.somaseg.adapter.ListDiaEventoAdapter;
import br.com.tallevel.somaseg.adapter.OnLoadMoreListener;
import br.com.tallevel.somaseg.entity.DiaEvento;
import br.com.tallevel.somaseg.utils.Utilitarios;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses members it does not declare, among them appPreferences, progressDialog, token, idEmpresa,
 * idConta, nomeConta, noParticaoAtual, registrationId, naoRedirecionaHome and the tem* flags. They
 * are inherited, and this class only reads them, except progressDialog and naoRedirecionaHome,
 * which it also assigns.
 */
public class MainActivity extends DrawerActivity {
    /**
     * Home screen entry views; HabilitaDesabilitaBotoes toggles each of them from its own feature
     * flag on every resume.
     */
    public View button_usuario, button_zona,button_automacao, button_os;
    public View button_esegura,button_eassistida,button_camera,button_panico;
    public DrawerLayout drawerLayout;
    private Button drawerButton;
    /**
     * Labels that are hidden or shown together with button_camera and button_panico.
     */
    public TextView text_camera, text_panico;
    /**
     * Container that HabilitaDesabilitaBotoes hides only when the temZona, temUsuario,
     * temEntradaSegura and temEntradaAssistida features and the automation pair are all off.
     */
    public LinearLayout mini_buttons;
    private SwipeRefreshLayout swipeContainer;
    private TextView nomeContaTitle;
    /**
     * Set when onCreate registers it and reset to null by onDestroy after a successful unregister,
     * so the null check in onCreate prevents a second registration of this instance.
     */
    public HttpReceiverH mHttpReceiverH;
    private TextView text_view_sem_evento;
    private ProgressBar progressBarH;
    /**
     * logoEmpresa receives the account logo in onResume when "logoApp" is set; btnShowContas is
     * the icon that opens showModalContas, visible only with two or more accounts.
     */
    private ImageView logoEmpresa, btnShowContas;

    /**
     * Copy of the "temProvidencia" preference, read once in onCreate and handed to the history
     * adapter when it is built. trocarConta rewrites the preference but not this field, so the
     * adapter keeps the value read at creation.
     */
    private int temProvidenciaH = 0;
    /**
     * Paging position for the history: sent as the "contador" extra with every history request and
     * replaced by the "contador" of each OK reply. Zero marks the first page, which decides
     * whether an empty or failed reply shows the no-events text or only a toast.
     */
    private int contadorH;
    /**
     * Date of the last header row received, sent back as "dataUltMsg" with the next request;
     * updateListDiaEvento resets it together with contadorH.
     */
    private String dataUltMsg = "";
    /**
     * Built by criaListDiaEventoAdapter and used by the receiver, so it must exist before the
     * first history reply is handled.
     */
    private ListDiaEventoAdapter listDiaEventoAdapter;
    private RecyclerView listaEventos;
    private Toolbar toolbar;
    /**
     * Set only from the launching intent's "openApp" extra. While true,
     * verificaETrocaContaPrincipal and the principal-account reply may switch the active account
     * to the principal one.
     */
    private boolean openApp = false;

    /**
     * Order matters: views are looked up before any listener or receiver touches them, and
     * getTemProvidenciaH runs before criaListDiaEventoAdapter because the adapter receives
     * temProvidenciaH when it is constructed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //criação do menu drawer e barra superior
        toolbar = findViewById(R.id.toolbar);
        // These three views are searched inside the toolbar rather than the whole window.
        drawerButton = toolbar.findViewById(R.id.drawer_button);
        btnShowContas = toolbar.findViewById(R.id.btnShowContas);
        logoEmpresa = toolbar.findViewById(R.id.logo_empresa);
        //end

        //criação dos botões da tela inicial
        button_usuario = findViewById(R.id.bt_usuario);
        button_zona = findViewById(R.id.bt_zona);
        button_automacao = findViewById(R.id.bt_automacao);
        button_esegura = findViewById(R.id.bt_segura);
        button_eassistida = findViewById(R.id.bt_assistida);
        button_camera = findViewById(R.id.bt_camera);
        text_camera = findViewById(R.id.tx_camera);
        button_panico = findViewById(R.id.bt_panico);
        text_panico = findViewById(R.id.tx_panico);
        mini_buttons = findViewById(R.id.mini_buttons);

        text_view_sem_evento = findViewById(R.id.text_view_sem_evento);
        listaEventos = findViewById(R.id.recycler_view_layour_recycler);
        progressBarH = findViewById(R.id.progress_view_loadEventos);

        drawerLayout = findViewById(R.id.drawer_layout);
        swipeContainer = findViewById(R.id.swipeContainer);
        nomeContaTitle = findViewById(R.id.nome_conta_main_activity);

        button_os = findViewById(R.id.bt_os);
        //end

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts the history from the first page. The spinner is
                // switched off by the receiver when the RECEIVE_HTTP_HISTORICO broadcast arrives,
                // not here.
                updateListDiaEvento();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Without the extra, openApp keeps its default false; getBooleanExtra also falls back to
        // false when the extra is not a boolean.
        if(getIntent().hasExtra("openApp")) {
            openApp = getIntent().getBooleanExtra("openApp", false);
        }

        //verifica se app ja foi ativado
        carregaDadosAtivacao();
        //verifica se pode mandar comandos de armado/desarmado
        LiberaArmarDesarmar();
        //inicia o serviço de informações da conta caso não esteja rodando
        verificaServicoInformacoesConta();

        // A single receiver handles all four actions (the end of the logo downloads is left to
        // BaseActivity's receiver alone). The null check keeps it from being registered twice,
        // and one unregisterReceiver in onDestroy removes every filter.
        if (mHttpReceiverH == null) {
            // One receiver instance serves all four filters; onReceive tells the actions apart by
            // comparing intent.getAction() against these same strings.
            mHttpReceiverH = new HttpReceiverH();
            IntentFilter intentFilterHistorico = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_HISTORICO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiverH, intentFilterHistorico);
            IntentFilter intentFilterArmadoDesarmado = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiverH, intentFilterArmadoDesarmado);
            IntentFilter intentFilterAtualizaHistorico = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_ATUALIZA_HISTORICO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiverH, intentFilterAtualizaHistorico);
            IntentFilter intentFilterAlterarContaPrincipal = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ALTERAR_CONTA_PRINCIPAL");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiverH, intentFilterAlterarContaPrincipal);
        }
        
        getTemProvidenciaH();
        criaListDiaEventoAdapter();
        // Hides the list and shows the progress bar until the first RECEIVE_HTTP_HISTORICO
        // broadcast calls showProgressH(false).
        showProgressH(true);
    }

    /**
     * Runs on every return to the screen, so each step must tolerate repetition: the version check
     * acts only when the stored version differs, and the principal-account modal is not opened
     * while one is already showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        verificaSeAtualizouParaNovaVersao();
        // True only when trocarConta has just been started for the principal account; in that case
        // no history page is requested on this resume.
        boolean alterandoContaPrincipal = verificaETrocaContaPrincipal();
        if(!alterandoContaPrincipal){
            CriaServiceHttpH();
        }
        // openApp is cleared after the first resume, unless the principal account modal is open:
        // its reply then still switches to the picked account. Later resumes never force the
        // switch to the principal account.
        if (modalSelecionarContaPrincipal == null || !modalSelecionarContaPrincipal.isShowing()) {
            openApp = false;
        }
        validaPermissoes();

        //define cores customizadas no app e logo customizada caso exista
        if(!appPreferences.getString("corApp", "").equals("")) {
            // Window.setStatusBarColor exists only from API 21 (Lollipop), hence the version
            // guard; the drawer background below has no such limit.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.parseColor(appPreferences.getString("corApp", "")));
            }
            drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(appPreferences.getString("corApp", "")));
        }
        if(!appPreferences.getString("logoApp", "").equals("")) {
            Utilitarios.preencheImageLogoEmpresa(appPreferences.getString("logoApp", ""), getApplicationContext(), logoEmpresa, true, appPreferences.getString("idConta", ""));
        }
        //end

        //verifica se tem mais de uma conta para mostrar o botao seletor de conta
        String[] contas = GetContas();
        // The selector is offered only with two or more accounts. GetContas returns null when
        // "Contas" is missing or unreadable, and that case is treated like a single account.
        if ((contas != null) && (contas.length > 1)){
            btnShowContas.setVisibility(View.VISIBLE);
            View.OnClickListener listenerBtnShowContas = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showModalContas(view);
                }
            };
            // The same listener goes on the icon and the account name, so tapping either opens the
            // account list.
            btnShowContas.setOnClickListener(listenerBtnShowContas);
            nomeContaTitle.setOnClickListener(listenerBtnShowContas);
        }else{
            // The listeners are cleared as well, because an earlier resume may have attached them
            // when more accounts were stored. INVISIBLE rather than GONE keeps the icon's space in
            // the toolbar.
            btnShowContas.setVisibility(View.INVISIBLE);
            btnShowContas.setOnClickListener(null);
            nomeContaTitle.setOnClickListener(null);
        }
        //end
    }

    /**
     * Runs VerificaTrataPushMessage before VerificaStatusApp on each resume; the latter may leave
     * for TokenActivity and also refreshes the title and buttons.
     */
    private void validaPermissoes(){
        VerificaTrataPushMessage();
        VerificaStatusApp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpReceiverH != null) {
            // If unregistering throws IllegalStateException, the failure is only printed and
            // mHttpReceiverH keeps its reference.
            try{
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiverH);
                mHttpReceiverH = null;
            } catch (IllegalStateException ilse){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Opens the drawer from the start edge, which is the left edge in left-to-right layouts and
     * the right edge in right-to-left ones.
     */
    public void showDrawer(View v) {
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Lists the account names in the same order as the stored "Contas" array, so the tapped
     * position is also the array index that trocarConta reads.
     */
    public void showModalContas(View v){
        final String[] contas = GetContas();
        if (contas != null) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // A custom title view replaces the plain text title; it is inflated with a null
            // parent, so the layout parameters of its root are not applied.
            alertDialogBuilder.setCustomTitle(getLayoutInflater().inflate(R.layout.modal_contas, null));
            alertDialogBuilder.setItems(contas,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int position) {
                            trocarConta(position);
                            dialog.dismiss();
                        }
                    });

            // Styling happens between create and show, so the dividers are in place when the list
            // first draws.
            AlertDialog dialog = alertDialogBuilder.create();

            //adiciona linhas divisorias no resultado do select
            ListView listView = dialog.getListView();
            listView.setDivider(new ColorDrawable(Color.parseColor("#AAAAAA")));
            // A 2-pixel #AAAAAA divider between rows, none after the last row, and a transparent
            // overscroll footer so no colour shows when the list is pulled past its end.
            listView.setDividerHeight(2);
            listView.setFooterDividersEnabled(false);
            listView.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
            //end
            dialog.show();
        } else {
            ShowToastMessage("Não foi possível carregar as contas");
        }
    }

    /**
     * Builds the account names from the JSON array under "Contas", keeping array order. It returns
     * null when the key is absent, or, after a toast, when parsing fails or any item lacks
     * "nomeConta". A stored empty array yields a zero-length array. Example:
     * [{"nomeConta":"A"},{"nomeConta":"B"}] gives {"A","B"}.
     */
    private String[] GetContas(){
        String[] nomesContas = null;
        try {
            if (appPreferences.contains("Contas")) {
                final String contas = appPreferences.getString("Contas", "");
                JSONArray arrayContas = new JSONArray(contas);
                nomesContas = new String[arrayContas.length()];
                for (int i = 0 ; i < arrayContas.length(); i++) {
                    JSONObject contaObj = arrayContas.getJSONObject(i);
                    nomesContas[i] = contaObj.getString("nomeConta");
                }
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            nomesContas = null;
        }
        return nomesContas;
    }

    /**
     * Compares the package versionName with the "versaoApp" preference. When they differ,
     * including when nothing is stored yet, the new version is saved before callSincronizarApp
     * runs, so the sync is requested once per version rather than on every resume. Exceptions,
     * including a failed package lookup, are only printed.
     */
    private void verificaSeAtualizouParaNovaVersao(){
        try{
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if(pInfo != null && pInfo.versionName != null && !pInfo.versionName.isEmpty()) {
                if(!appPreferences.getString("versaoApp", "").equals(pInfo.versionName)){
                    //atualiza dados do aplicativo
                    appPreferences.put("versaoApp", pInfo.versionName);
                    // Cleared before the sync call, as trocarConta also does after a switch; its
                    // effect lies in the inherited code that reads it.
                    naoRedirecionaHome = false;
                    callSincronizarApp(null);
                }
            }
        }catch (Exception e){
            System.out.println("[MainActivity] - Falha ao atualizar os dados na nova versão");
        }
    }

    /**
     * Kept as a field so later resumes and the save button can check whether the principal-account
     * modal is still showing and dismiss it.
     */
    protected AlertDialog modalSelecionarContaPrincipal;
    /**
     * Returns true only when it started trocarConta toward the principal account. It reads the
     * stored accounts and looks for the one whose "idTokenEmpresaContaFone" equals the stored
     * principal token. When none matches, it opens a selection modal. Any JSON failure, including
     * an unparsable "Contas" value, is printed and yields false.
     */
    private boolean verificaETrocaContaPrincipal() {
        try {
            final String contas = appPreferences.getString("Contas", "");
            JSONArray arrayContas = new JSONArray(contas);
            if(arrayContas.length() > 0) {
                // "-1" marks that no principal token is stored; the loop below is then skipped and
                // the modal is offered.
                String idTokenPrincipal = "-1";
                if(appPreferences.contains("idTokenEmpresaContaFonePrincipal")){
                    idTokenPrincipal = appPreferences.getString("idTokenEmpresaContaFonePrincipal", "-1");
                }

                boolean achouContaPrincipal = false;
                if(!idTokenPrincipal.equals("-1")) {
                    for (int i = 0; i < arrayContas.length(); i++) {
                        JSONObject contaObj = arrayContas.getJSONObject(i);
                        String idTok = contaObj.getString("idTokenEmpresaContaFone");

                        if (idTok.equals(idTokenPrincipal)) {
                            achouContaPrincipal = true;
                            if (openApp) {
                                // Example: principal found at i = 2 while "indexContaAtiva" is 0,
                                // so trocarConta(2) runs and true is returned. With
                                // "indexContaAtiva" at 2 the loop just breaks and nothing
                                // switches. Without openApp, the principal is only marked as
                                // found.
                                int posicao = appPreferences.getInt("indexContaAtiva", 0);
                                if (i != posicao) {
                                    trocarConta(i);
                                    return true;
                                }
                            }
                            break;
                        }
                    }
                }

                //sem conta principal valida, pede para o usuario selecionar uma
                // (once: a modal still open from an earlier resume stays the only one)
                if(!achouContaPrincipal && (modalSelecionarContaPrincipal == null || !modalSelecionarContaPrincipal.isShowing())) {
                    // Reached when no principal token is stored or the stored one belongs to none
                    // of the current accounts.
                    View modalView = getLayoutInflater().inflate(R.layout.modal_selecionar_conta_principal, null);
                    List<String> spinnerArray = new ArrayList<String>();

                    // Spinner labels are "idPainel - nomeConta" in array order, so spinner
                    // position i starts out matching array index i.
                    for(int i = 0 ; i < arrayContas.length(); i++){
                        JSONObject item = arrayContas.getJSONObject(i);
                        spinnerArray.add(item.getString("idPainel").concat(" - ").concat(item.getString("nomeConta")));
                    }

                    Spinner sItems = modalView.findViewById(R.id.spinner);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sItems.setAdapter(adapter);
                    View btnSave = modalView.findViewById(R.id.salvar_button_modal);
                    btnSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reads both the displayed label, whose view is a TextView in
                            // simple_spinner_item, and the selected position. The item at that
                            // position is tried first; if its label differs, every account is
                            // scanned and the last one with an equal label wins. If no label
                            // matches or the JSON lookup fails, idTokenConta stays "-1" and only a
                            // toast follows.
                            String spinnerInfo = ((TextView)(((Spinner) modalView.findViewById(R.id.spinner)).getSelectedView())).getText().toString();
                            int posSpinner = ((Spinner) modalView.findViewById(R.id.spinner)).getSelectedItemPosition();

                            String idTokenConta = "-1";
                            try{
                                JSONObject item = arrayContas.getJSONObject(posSpinner);
                                String nomeContaAux = item.getString("idPainel").concat(" - ").concat(item.getString("nomeConta"));
                                if(nomeContaAux.equals(spinnerInfo)){
                                    idTokenConta = item.getString("idTokenEmpresaContaFone");
                                }else{
                                    for(int i = 0 ; i < arrayContas.length(); i++){
                                        item = arrayContas.getJSONObject(i);
                                        nomeContaAux = item.getString("idPainel").concat(" - ").concat(item.getString("nomeConta"));
                                        if(nomeContaAux.equals(spinnerInfo)){
                                            idTokenConta = item.getString("idTokenEmpresaContaFone");
                                        }
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                                System.out.println("Falha ao obter lista de contas para ativação: " + e.getMessage());
                            }

                            // The modal is closed before the request is sent, so once it is gone a
                            // later resume without a stored principal can open a new one.
                            if(modalSelecionarContaPrincipal != null){
                                modalSelecionarContaPrincipal.dismiss();
                            }

                            // The chosen token is not stored here; HttpReceiverH writes
                            // "idTokenEmpresaContaFonePrincipal" only after an OK reply naming an
                            // account it can find.
                            if(!idTokenConta.equals("-1")) {
                                CriaServiceHttpAlterarContaPrincipal(idTokenConta);
                            }else{
                                ShowToastMessage("Falha ao salvar conta principal");
                            }
                        }
                    });
                    //remove visible cancelar
                    View btnCancel = modalView.findViewById(R.id.cancelar_button_modal);
                    // With the cancel button gone and setCancelable(false) below, back presses and
                    // outside taps do not close the modal, so the user must save a choice.
                    btnCancel.setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Selecione a conta padrão");
                    builder.setView(modalView);
                    builder.setCancelable(false);
                    modalSelecionarContaPrincipal = builder.create();
                    modalSelecionarContaPrincipal.show();

                    // Returns false even though the modal is up, so onResume still requests the
                    // history for the current account.
                    return false;
                }
            }
            return false;
        } catch(Exception e){
            e.printStackTrace();
            System.out.println("Falha ao obter conta principal: " + e.getMessage());
            return false;
        }
    }

    /**
     * Makes the account at position in "Contas" the active one by copying its fields into flat
     * preference keys. Required keys go through getString or getInt, so a missing one throws
     * JSONException. The catch prints it and shows a toast, and keys written before the failing
     * one keep their new values.
     */
    private void trocarConta(int position) {
        try{
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Trocando conta...");
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
            // Parsed again here rather than taken from the caller, so position must index the
            // array as it is currently stored.
            final String Contas = appPreferences.getString("Contas", "");
            JSONArray arrayContas = new JSONArray(Contas);

            System.out.println("arrayContas.length()" + arrayContas.length());
            System.out.println("position)" + position);

            JSONObject contaObj = arrayContas.getJSONObject(position);
            // indexContaAtiva is what verificaETrocaContaPrincipal and the principal-account reply
            // compare against to decide whether a switch is needed.
            appPreferences.put("indexContaAtiva", position);
            appPreferences.put("nomeConta", contaObj.getString("nomeConta"));
            appPreferences.put("idConta", contaObj.getString("idConta"));
            appPreferences.put("idEmpresa", contaObj.getString("idEmpresa"));
            appPreferences.put("corApp", contaObj.getString("corAppMobile"));
            appPreferences.put("logoApp", contaObj.getString("logoAppMobile"));
            appPreferences.put("idTokenEmpresaContaFone", contaObj.getString("idTokenEmpresaContaFone"));
            // JSONObject.getInt also accepts numeric strings such as "1"; a non-numeric value
            // throws and ends the switch in the catch.
            appPreferences.put("temMakaw", contaObj.getInt("temMakaw"));
            appPreferences.put("temPanico", contaObj.getInt("temPanico"));
            appPreferences.put("temCamera", contaObj.getInt("temCamera"));
            appPreferences.put("temOs", contaObj.getInt("temOs"));
            appPreferences.put("temHistorico", contaObj.getInt("temHistorico"));
            appPreferences.put("temBoleto", contaObj.getInt("temBoleto"));
            appPreferences.put("temSac", contaObj.getInt("temSac"));
            appPreferences.put("temPlano", contaObj.getInt("temPlano"));
            appPreferences.put("temAutomacao", contaObj.getInt("temAutomacao"));
            appPreferences.put("temPgm", contaObj.getInt("temPgm"));
            appPreferences.put("temComercial", contaObj.getInt("temComercial"));
            appPreferences.put("temEmergencia", contaObj.getInt("temEmergencia"));
            appPreferences.put("temPaneVeicular", contaObj.getInt("temPaneVeicular"));
            appPreferences.put("temEntradaSegura", contaObj.getInt("temEntradaSegura"));
            appPreferences.put("temEntradaAssistida", contaObj.getInt("temEntradaAssistida"));
            appPreferences.put("temContrato", contaObj.getInt("temContrato"));
            appPreferences.put("pushAtiva", contaObj.getInt("pushAtiva"));
            appPreferences.put("temProvidencia", contaObj.getInt("temProvidencia"));
            appPreferences.put("temUsuario", contaObj.getInt("temUsuario"));
            appPreferences.put("temZona", contaObj.getInt("temZona"));
            appPreferences.put("temFoto", contaObj.getInt("temFoto"));

            appPreferences.put("moduloAutomacao", contaObj.getString("moduloAutomacao"));
            appPreferences.put("sistemaAberturaOS", contaObj.getString("sistemaAberturaOS"));
            appPreferences.put("metodoTratamentoOS", contaObj.getString("metodoTratamentoOS"));
            // Optional keys are written only when present, so when the new account lacks one, the
            // value left by the previously active account stays in preferences.
            if(contaObj.has("nomeContato")){
                appPreferences.put("nomeContato", contaObj.getString("nomeContato"));
            }
            if(contaObj.has("senhaMobile")){
                appPreferences.put("senhaMobile", contaObj.getString("senhaMobile"));
            }
            if(contaObj.has("senhaMobileCoacao")){
                appPreferences.put("senhaMobileCoacao", contaObj.getString("senhaMobileCoacao"));
            }
            if(contaObj.has("senhaMobileHash")){
                appPreferences.put("senhaMobileHash", contaObj.getString("senhaMobileHash"));
            }
            if(contaObj.has("senhaMobileCoacaoHash")){
                appPreferences.put("senhaMobileCoacaoHash", contaObj.getString("senhaMobileCoacaoHash"));
            }
            if(contaObj.has("comandoDireto")){
                appPreferences.put("comandoDireto", contaObj.getString("comandoDireto"));
            }
            if(contaObj.has("hostSocket")){
                appPreferences.put("hostSocket", contaObj.getString("hostSocket"));
            }
            if(contaObj.has("portaSocket")){
                appPreferences.put("portaSocket", contaObj.getString("portaSocket"));
            }
            if(contaObj.has("portaSocketSSL")){
                appPreferences.put("portaSocketSSL", contaObj.getString("portaSocketSSL"));
            }

            // "particoes" is required. Its first entry becomes the current partition, and
            // "armadoDesarmado" is parsed from text, so "1" stores 1. With an empty array, the
            // current-partition keys are left as they were.
            JSONArray arrayParticoes = contaObj.getJSONArray("particoes");
            if(arrayParticoes.length() > 0) {
                appPreferences.put("ParticoesContaAtual", arrayParticoes.toString());

                JSONObject particao = arrayParticoes.getJSONObject(0);
                appPreferences.put("nomeParticaoAtual", particao.getString("nome"));
                appPreferences.put("noParticaoAtual", particao.getString("noParticao"));
                appPreferences.put("ArmadoDesarmado", Integer.parseInt(particao.getString("armadoDesarmado")));

                // A partition without "quantidadeUsuarioParticao" resets it to 0, whereas a
                // missing "numeroUsuario" leaves the earlier value.
                if(particao.has("quantidadeUsuarioParticao")){
                    appPreferences.put("quantidadeUsuarioParticao", Integer.parseInt(particao.getString("quantidadeUsuarioParticao")));
                } else {
                    appPreferences.put("quantidadeUsuarioParticao", 0);
                }

                if(particao.has("numeroUsuario")) {
                    appPreferences.put("numeroUsuario", Integer.parseInt(particao.getString("numeroUsuario")));
                }
            }

            JSONArray arrayCameras = contaObj.getJSONArray("cameras");
            // The camera list is removed when empty, so no list from another account remains.
            if(arrayCameras.length() > 0) {
                appPreferences.put("CamerasContaAtual", arrayCameras.toString());
            } else if (appPreferences.contains("CamerasContaAtual")) {
                appPreferences.remove("CamerasContaAtual");
            }

            VerificaLoginSomaseg();
            // With a connection, asks HttpService for the armed state of the new account's first
            // partition, reading the "idConta" and "noParticaoAtual" preferences just written;
            // idEmpresa and token come from the inherited fields.
            if(isOnline()) {
                final Intent intent = new Intent(getApplicationContext(), HttpService.class);
                intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_ARMADO_DESARMADO");
                intent.putExtra("Url", Constants.URL_SOMASEG_ARMADO_DESARMADO);
                intent.putExtra("Host", "10.0.0.151");
                intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                intent.putExtra("idEmpresa", idEmpresa);
                intent.putExtra("token", token);
                intent.putExtra("idConta", appPreferences.getString("idConta", ""));
                intent.putExtra("noParticao", appPreferences.getString("noParticaoAtual", ""));
                startService(intent);
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }

            // Cleared before the logo download starts, as in verificaSeAtualizouParaNovaVersao.
            naoRedirecionaHome = false;
            Utilitarios.downloadLogosEmpresa(getApplicationContext(), 0);
        } catch(Exception e){
            System.out.println("Houve um erro ao recuperar as informações eeee: " + e);
            ShowToastMessage("Houve um erro ao recuperar as informações eeee");
        }
    }

    /**
     * "recarregarArmadoDesarmado" is a one-shot flag, removed as soon as it is read. True delays
     * liberaArmeDesarme by 20000 ms (20 s), false calls it at once, and an absent key first sets
     * "armadoDesarmadoLiberado" to true and then calls it. Any exception is swallowed without a
     * message.
     */
    protected void LiberaArmarDesarmar() {
        try{
            if ((appPreferences.contains("recarregarArmadoDesarmado"))) {
                boolean results = appPreferences.getBoolean("recarregarArmadoDesarmado", true);
                appPreferences.remove("recarregarArmadoDesarmado");

                if (results) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            liberaArmeDesarme();
                        }
                    }, 20000);
                } else {
                    liberaArmeDesarme();
                }
            } else {
                appPreferences.put("armadoDesarmadoLiberado", true);
                liberaArmeDesarme();
            }
        } catch (Exception e){}
    }

    /**
     * When VerificaLoginSomaseg returns false, both background services are stopped if running,
     * TokenActivity starts in a cleared task, and this activity finishes. finish() does not return
     * from the method, so the title and button updates below still run in that case.
     */
    private void VerificaStatusApp() {
        if (!VerificaLoginSomaseg()) {
            if (isMyServiceRunning(ArmadoDesarmadoService.class)) {
                stopService(new Intent(getApplicationContext(), ArmadoDesarmadoService.class));
            }
            if (isMyServiceRunning(InformacoesContaService.class)) {
                stopService(new Intent(getApplicationContext(), InformacoesContaService.class));
            }

            Intent intent = new Intent(getApplicationContext(), TokenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        // Falls back to an empty title when the inherited nomeConta is null.
        if(nomeConta != null){
            nomeContaTitle.setText(nomeConta);
        }else{
            nomeContaTitle.setText("");
        }

        VerificaArmadoDesarmado();
        HabilitaDesabilitaBotoes();
    }

    /**
     * Maps each feature flag to its view: 0 hides it, disables it and blocks clicks, while 1 shows
     * and enables it. Any other value leaves the view as it was. Automation needs both
     * temAutomacao and temPgm at 1; for example, temAutomacao 1 with temPgm 0 hides it.
     */
    private void HabilitaDesabilitaBotoes() {
        if (temPanico == 0) {
            button_panico.setVisibility(View.GONE);
            button_panico.setClickable(false);
            button_panico.setEnabled(false);
            text_panico.setVisibility(View.GONE);
        }
        if (temPanico == 1) {
            button_panico.setVisibility(View.VISIBLE);
            button_panico.setClickable(true);
            button_panico.setEnabled(true);
            text_panico.setVisibility(View.VISIBLE);
        }

        if (temCamera == 0) {
            button_camera.setVisibility(View.GONE);
            button_camera.setClickable(false);
            button_camera.setEnabled(false);
            text_camera.setVisibility(View.GONE);
        }
        if (temCamera == 1) {
            button_camera.setVisibility(View.VISIBLE);
            button_camera.setClickable(true);
            button_camera.setEnabled(true);
            text_camera.setVisibility(View.VISIBLE);
        }

        if (temAutomacao == 0 || temPgm == 0) {
            button_automacao.setVisibility(View.GONE);
            button_automacao.setClickable(false);
            button_automacao.setEnabled(false);

        }
        if (temAutomacao == 1 && temPgm == 1) {
            button_automacao.setVisibility(View.VISIBLE);
            button_automacao.setClickable(true);
            button_automacao.setEnabled(true);
        }

        if (temEntradaSegura == 0) {
            button_esegura.setVisibility(View.GONE);
            button_esegura.setClickable(false);
            button_esegura.setEnabled(false);
        }
        if (temEntradaSegura == 1) {
            button_esegura.setVisibility(View.VISIBLE);
            button_esegura.setClickable(true);
            button_esegura.setEnabled(true);
        }
        if (temEntradaAssistida == 0) {
            button_eassistida.setVisibility(View.GONE);
            button_eassistida.setClickable(false);
            button_eassistida.setEnabled(false);
        }
        if (temEntradaAssistida == 1) {
            button_eassistida.setVisibility(View.VISIBLE);
            button_eassistida.setClickable(true);
            button_eassistida.setEnabled(true);
        }
        if (temUsuario == 0) {
            button_usuario.setVisibility(View.GONE);
            button_usuario.setClickable(false);
            button_usuario.setEnabled(false);
        }
        if (temUsuario == 1) {
            button_usuario.setVisibility(View.VISIBLE);
            button_usuario.setClickable(true);
            button_usuario.setEnabled(true);
        }
        if (temZona == 0) {
            button_zona.setVisibility(View.GONE);
            button_zona.setClickable(false);
            button_zona.setEnabled(false);
        }
        if (temZona == 1) {
            button_zona.setVisibility(View.VISIBLE);
            button_zona.setClickable(true);
            button_zona.setEnabled(true);
        }
        if (temOs == 0) {
            button_os.setVisibility(View.GONE);
            button_os.setClickable(false);
            button_os.setEnabled(false);
        }
        if (temOs == 1) {
            button_os.setVisibility(View.VISIBLE);
            button_os.setClickable(true);
            button_os.setEnabled(true);
        }
        // Only the five small-button features count here; the container goes whatever temPanico,
        // temCamera and temOs are. Because the test is against 0, a flag value such as 2 counts as
        // on.
        if (temZona == 0 && temUsuario == 0 && (temAutomacao == 0 || temPgm == 0) && temEntradaSegura == 0 && temEntradaAssistida == 0) {
            mini_buttons.setVisibility(View.GONE);
        } else {
            mini_buttons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void ConsultaArmadoDesarmado() {
        super.ConsultaArmadoDesarmado();
    }

    /**
     * Sends SEND_HTTP_GET_ACCOUNTS to HttpService with the token and registrationId; when offline,
     * only a toast is shown.
     */
    private void getAccounts() {
        if (isOnline()) {
            final Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GET_ACCOUNTS");
            intent.putExtra("Url", Constants.URL_GET_ACCOUNTS);
            intent.putExtra("Host", "10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("token", token);
            intent.putExtra("registrationId", registrationId);
            getApplicationContext().startService(intent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Starts InformacoesContaService only when it is not already listed as running. From Android O
     * it uses startForegroundService, which obliges the service to call startForeground shortly
     * after it starts.
     */
    public void verificaServicoInformacoesConta() {
        if (!isMyServiceRunning(InformacoesContaService.class)) {
            final Intent serviceInformacoesConta = new Intent(getApplicationContext(), InformacoesContaService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(serviceInformacoesConta);
            } else {
                getApplicationContext().startService(serviceInformacoesConta);
            }
        }
    }

    /**
     * Matches fully qualified class names against the running-service list; Integer.MAX_VALUE asks
     * for the whole list so none is cut off. From Android O that list holds only this app's own
     * services, which is all this check needs.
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
     * Sends the chosen principal token to HttpService behind a progress dialog that the
     * RECEIVE_HTTP_ALTERAR_CONTA_PRINCIPAL branch of HttpReceiverH closes. Offline, only a toast
     * appears, and since nothing was stored, the next resume offers the selection modal again.
     */
    private void CriaServiceHttpAlterarContaPrincipal(String idTokenEmpresaContaFonePrincipal) {
        if (isOnline()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Atualizando conta principal...");
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();
            final Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_ALTERAR_CONTA_PRINCIPAL");
            intent.putExtra("Url", Constants.URL_SOMASEG_ALTERAR_CONTA_PRINCIPAL);
            intent.putExtra("Host", "10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("token", token);
            intent.putExtra("idTokenEmpresaContaFonePrincipal", idTokenEmpresaContaFonePrincipal);
            getApplicationContext().startService(intent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Requests the history page that follows contadorH and dataUltMsg, with idEmpresa, idConta and
     * token from the inherited fields. History results are handled in the RECEIVE_HTTP_HISTORICO
     * branch of HttpReceiverH.
     */
    private void CriaServiceHttpH() {
        if (isOnlineH()) {
            //cria service para fazer chamada http
            final Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_HISTORICO");
            intent.putExtra("Url", Constants.URL_SOMASEG_HISTORICO);
            intent.putExtra("Host", "10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("idEmpresa", idEmpresa);
            intent.putExtra("idConta", idConta);
            intent.putExtra("token", token);
            intent.putExtra("contador", contadorH);
            intent.putExtra("dataUltMsg", dataUltMsg);
            getApplicationContext().startService(intent);
        } else {
            ShowToastMessageH("Sem internet disponível no momento");
        }
    }

    /**
     * Online only when an active network exists and reports isConnected; a null NetworkInfo, as
     * when no network is available, counts as offline.
     */
    protected boolean isOnlineH() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Uses the application context, so the toast does not hold on to this activity.
     */
    protected void ShowToastMessageH(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * When the key is absent, temProvidenciaH keeps its initial 0.
     */
    private void getTemProvidenciaH() {
        try {
            if (appPreferences.contains("temProvidencia")) {
                temProvidenciaH = appPreferences.getInt("temProvidencia", 0);
            }
        } catch (Exception e) {
            ShowToastMessageH("Houve um erro ao recuperar as informações - MainActivity");
        }
    }

    /**
     * Builds the history adapter on an empty list, wires load-more, and resets contadorH so the
     * first request starts from the beginning.
     */
    public void criaListDiaEventoAdapter() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        // This count matters only when the RecyclerView is nested inside another scrolling
        // RecyclerView; it sets how many rows are prefetched there.
        mLayoutManager.setInitialPrefetchItemCount(6);
        listaEventos.setLayoutManager(mLayoutManager);

        this.listDiaEventoAdapter = new ListDiaEventoAdapter(listaEventos, new ArrayList<DiaEvento>(0), this, temProvidenciaH, "");
        listaEventos.setAdapter(this.listDiaEventoAdapter);
        this.listDiaEventoAdapter.notifyDataSetChanged();
        this.listDiaEventoAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The null item is inserted through post, so the adapter changes after the current
                // scroll callback rather than during it. The request goes out right away with the
                // current contadorH and dataUltMsg.
                listaEventos.post(new Runnable() {
                    @Override
                    public void run() {

                        listDiaEventoAdapter.insertItem(null);
                    }
                });
                CriaServiceHttpH();
            }
        });
        this.contadorH = 0;
    }

    /**
     * Restarts the history: the adapter is cleared and the paging state reset, so the next reply
     * fills the list from the first page.
     */
    public void updateListDiaEvento() {
        listDiaEventoAdapter.setLoading(true);
        listDiaEventoAdapter.clear();
        contadorH = 0;
        dataUltMsg = "";
        CriaServiceHttpH();
    }

    /**
     * True shows the empty-history text and hides the list; false does the reverse.
     */
    private void ShowNenhumResultadoH(boolean b) {
        listaEventos.setVisibility(b ? View.GONE : View.VISIBLE);
        text_view_sem_evento.setText("Não há eventos para esta conta");
        text_view_sem_evento.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * True shows the progress bar and hides the list; false does the reverse. The empty-history
     * text is left as it is.
     */
    private void showProgressH(boolean b) {
        listaEventos.setVisibility(b ? View.GONE : View.VISIBLE);
        progressBarH.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Supplies activity_main as this activity's layout id to the inherited code that asks for it.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    /**
     * A non-static inner class, so its callbacks read and change the activity's fields and views
     * directly. LocalBroadcastManager delivers on the main thread, which keeps those view updates
     * on the UI thread.
     */
    private class HttpReceiverH extends BroadcastReceiver {
        public HttpReceiverH() {}

        /**
         * Dispatches on the action string; an action with no matching branch is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_HISTORICO".equals(action)) {
                // The spinner and the first-load progress bar are cleared for every outcome of
                // this reply.
                if (swipeContainer.isRefreshing()) {
                    swipeContainer.setRefreshing(false);
                }

                showProgressH(false);
                // The reply body arrives as the "HttpResult" string extra and is parsed as a JSON
                // object with a "message" field.
                String result = intent.getStringExtra("HttpResult");
                if (result != "") {
                    try {
                        JSONObject msg = new JSONObject(result);
                        result = msg.getString("message");
                        // "OK" carries data, while "REDIRECT", "MIGRANDO" and any other value take
                        // the paths below. Each of those passes true to setLoaded and shows the
                        // empty-history text only on the first page.
                        if (result.equals("OK")) {
                            //salva info das partições na conta caso haja alteração
                            if (msg.has("dadosParticoes")) {
                                // The first returned partition's "idConta" picks which stored
                                // account gets the new list, so all entries are taken to belong to
                                // that account. An empty "dadosParticoes" array throws and lands
                                // in the catch.
                                JSONArray arrayParticoesRetorno = msg.getJSONArray("dadosParticoes");

                                String Contas = "";
                                if (appPreferences.contains("Contas")) {
                                    Contas = appPreferences.getString("Contas", "");
                                }

                                if (Contas.length() > 0 && !Contas.equals("")) {
                                    JSONArray arrayContas = new JSONArray(Contas);
                                    JSONObject primeiroRetorno = arrayParticoesRetorno.getJSONObject(0);
                                    String idContaEvento = String.valueOf(primeiroRetorno.getInt("idConta"));

                                    for (int i = 0; i < arrayContas.length(); i++) {
                                        JSONObject contaObj = arrayContas.getJSONObject(i);
                                        if (contaObj.getString("idConta").equals(idContaEvento)) {
                                            // The old "particoes" list is replaced with one
                                            // rebuilt from the reply, in the shape trocarConta
                                            // reads: "noParticao" as a string and
                                            // "quantidadeUsuarioParticao" defaulting to "0".
                                            contaObj.remove("particoes");
                                            JSONArray arrayParticoes = new JSONArray();

                                            for (int j = 0; j < arrayParticoesRetorno.length(); j++) {
                                                JSONObject particao = arrayParticoesRetorno.getJSONObject(j);

                                                JSONObject particaoJson = new JSONObject();
                                                particaoJson.put("nome", particao.getString("nome"));
                                                particaoJson.put("noParticao", String.valueOf(particao.getInt("noParticao")));
                                                particaoJson.put("armadoDesarmado", particao.getString("armadoDesarmado"));
                                                if(particao.has("quantidadeUsuarioParticao")){
                                                    particaoJson.put("quantidadeUsuarioParticao", particao.getString("quantidadeUsuarioParticao"));
                                                } else {
                                                    particaoJson.put("quantidadeUsuarioParticao", "0");
                                                }
                                                if(particao.has("numeroUsuario")) {
                                                    particaoJson.put("numeroUsuario", particao.getString("numeroUsuario"));
                                                }
                                                arrayParticoes.put(particaoJson);

                                                //atualiza situacao armada particao ativa
                                                if (idContaEvento.equals(idConta) && !noParticaoAtual.equals("")) {
                                                    // Only for the active account with a current
                                                    // partition set. For example, noParticaoAtual "2"
                                                    // and a returned partition 2 with armadoDesarmado
                                                    // "1" store ArmadoDesarmado 1. The comparison uses
                                                    // the inherited field, not the preference.
                                                    if (noParticaoAtual.equals(String.valueOf(particao.getInt("noParticao")))) {
                                                        appPreferences.put("ArmadoDesarmado", Integer.parseInt(particao.getString("armadoDesarmado")));
                                                    }
                                                }
                                            }

                                            //atualiza partições na conta atual
                                            if (idContaEvento.equals(idConta)) {
                                                // ParticoesContaAtual is rewritten only when the
                                                // reply concerns the active account.
                                                appPreferences.put("ParticoesContaAtual", arrayParticoes.toString());
                                            }
                                            contaObj.put("particoes", arrayParticoes);
                                            // Putting at index i replaces the entry in place; the
                                            // whole array is saved back to "Contas" after the
                                            // loop.
                                            arrayContas.put(i, contaObj);
                                        }
                                    }

                                    appPreferences.put("Contas", arrayContas.toString());
                                }

                                // Called after ArmadoDesarmado and the account list have been
                                // written.
                                VerificaArmadoDesarmado();
                            }

                            // countAlarmes is how many entries of "alarmes" are read; "contador"
                            // becomes the position sent with the next request.
                            int countAlarmes = msg.getInt("countAlarmes");
                            contadorH = msg.getInt("contador");

                            if (countAlarmes > 0) {
                                // converte o array json em lista de eventos
                                ArrayList<DiaEvento> diaEventoList = new ArrayList<>();
                                JSONArray list = msg.getJSONArray("alarmes");

                                // Rows with "cabecalho" "1" are date headers carrying only
                                // "dataCabecalho", which also becomes dataUltMsg, so the last
                                // header in the page is what the next request sends. All other
                                // rows are events, and every field read for them is required.
                                for (int j = 0; j < countAlarmes; j++) {
                                    JSONObject item = list.getJSONObject(j);
                                    DiaEvento diaEvento = new DiaEvento();
                                    if (item.getString("cabecalho").equals("1")) {
                                        diaEvento.setMesDiaAno(item.getString("dataCabecalho"));
                                        diaEvento.setCabecalho(1);
                                        dataUltMsg = item.getString("dataCabecalho");
                                    } else {
                                        diaEvento.setCabecalho(0);
                                        diaEvento.setIdMsg(item.getInt("idMsg"));
                                        diaEvento.setIdConta(item.getInt("idConta"));
                                        diaEvento.setIdProvidencia(item.getInt("idProvidencia"));
                                        diaEvento.setDataHora(item.getString("dataHora"));
                                        diaEvento.setHora(item.getString("hora"));
                                        diaEvento.setDescricaoEvento(item.getString("descricaoEvento"));
                                        diaEvento.setNumeroUsuario(item.getInt("numeroUsuario"));
                                        diaEvento.setNomeUsuario(item.getString("nomeUsuario"));
                                        diaEvento.setNumeroZona(item.getInt("numeroZona"));
                                        diaEvento.setNomeZona(item.getString("nomeZona"));
                                        diaEvento.setNumeroParticao(item.getInt("numeroParticao"));
                                        diaEvento.setNomeParticao(item.getString("nomeParticao"));
                                        diaEvento.setAlarmeMensagem(item.getString("alarmeMensagem"));
                                        diaEvento.setTipo(Integer.valueOf(item.getString("tipo")));
                                        diaEvento.setFalhaRestaura(item.getString("falhaRestaura"));
                                        diaEvento.setCategoriaEvento(item.getString("categoriaEvento"));
                                        diaEvento.setUsuarioZonaNulo(item.getString("usuarioZonaNulo"));
                                        diaEvento.setTraducaoEvento(item.getString("traducaoEvento"));
                                    }

                                    diaEventoList.add(diaEvento);
                                }

                                // Pages of fewer than 100 entries pass true to setLoaded, and 100
                                // or more pass false. For example, 37 entries pass true and 100
                                // pass false.
                                if (countAlarmes < 100) {
                                    listDiaEventoAdapter.setLoaded(true);
                                } else {
                                    listDiaEventoAdapter.setLoaded(false);
                                }

                                // The list is made visible again before insertList adds this
                                // page's rows.
                                ShowNenhumResultadoH(false);
                                listDiaEventoAdapter.insertList(diaEventoList);

                            } else {
                                // With no entries, contadorH, already replaced by the reply,
                                // decides the outcome: 0 shows the empty-history text, while a
                                // later page only gets a toast.
                                listDiaEventoAdapter.setLoaded(true);

                                if (contadorH == 0) {
                                    ShowNenhumResultadoH(true);
                                } else {
                                    ShowToastMessageH("Não foram encontrados eventos para esta conta");
                                }
                            }
                        } else if (result.equals("REDIRECT")) {
                            // Hands the whole reply to Utilitarios.salvarDadosServidor and asks
                            // the user to retry; no new request is sent from here.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), msg);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                            listDiaEventoAdapter.setLoaded(true);
                            if (contadorH == 0) {
                                ShowNenhumResultadoH(true);
                            }
                        } else if (result.equals("MIGRANDO")) {
                            // Shows the server's "motivo" when present, otherwise a default
                            // message.
                            String motivo = "No momento seu acesso está indisponível";

                            if (msg.has("motivo")) {
                                motivo = msg.getString("motivo");
                            }

                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                            listDiaEventoAdapter.setLoaded(true);
                            if (contadorH == 0) {
                                ShowNenhumResultadoH(true);
                            }
                        } else {
                            listDiaEventoAdapter.setLoaded(true);
                            ShowToastMessageH("Falha ao carregar os eventos");
                            if (contadorH == 0) {
                                ShowNenhumResultadoH(true);
                            }
                        }
                    } catch (Exception e) {
                        // Any JSON or number error in an OK reply, including a missing required
                        // field, ends here. Rows built so far for this page are discarded, and
                        // partition changes already saved stay saved.
                        e.printStackTrace();
                        ShowToastMessageH("Falha ao carregar os eventos");
                        System.out.println(e.getMessage());
                        listDiaEventoAdapter.setLoaded(true);
                        if (contadorH == 0) {
                            ShowNenhumResultadoH(true);
                        }
                    }
                } else {
                    ShowToastMessageH("Falha ao carregar os eventos");
                    listDiaEventoAdapter.setLoaded(true);
                    if (contadorH == 0) {
                        ShowNenhumResultadoH(true);
                    }
                }
            } else if ("br.com.tallevel.gosecurity.action.ACTION_ATUALIZA_HISTORICO".equals(action)) {
                // Restarts the history from the first page and turns the spinner on by hand.
                // setRefreshing(true) does not fire the refresh listener, so only one request goes
                // out.
                updateListDiaEvento();
                swipeContainer.setRefreshing(true);

            } else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ALTERAR_CONTA_PRINCIPAL".equals(action)) {
                // The dialog from CriaServiceHttpAlterarContaPrincipal is closed first, whatever
                // the reply contains.
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                String result = intent.getStringExtra("HttpResult");
                if (result != "") {
                    try {
                        JSONObject msg = new JSONObject(result);
                        result = msg.getString("message");
                        // "-1" stands for no token in the reply, which counts as failure even when
                        // the message is OK.
                        String idTokenPrincipal = "-1";
                        if (msg.has("idTokenEmpresaContaFonePrincipal")) {
                            idTokenPrincipal = msg.getString("idTokenEmpresaContaFonePrincipal");
                        }
                        if (result.equals("OK") && !idTokenPrincipal.equals("-1")) {
                            String Contas = appPreferences.getString("Contas", "");
                            JSONArray arrayContas = new JSONArray(Contas);
                            boolean achouContaPrincipal = false;
                            if (arrayContas.length() > 0) {
                                for(int i = 0; i < arrayContas.length(); i++) {
                                    JSONObject contaObj = arrayContas.getJSONObject(i);
                                    String idTok = contaObj.getString("idTokenEmpresaContaFone");
                                    // The principal token is stored only when it matches one of
                                    // the stored accounts. The switch to it happens only while
                                    // openApp is still true and a different account is active.
                                    if (idTok.equals(idTokenPrincipal)) {
                                        achouContaPrincipal = true;
                                        appPreferences.put("idTokenEmpresaContaFonePrincipal", idTokenPrincipal);
                                        if (openApp && i != appPreferences.getInt("indexContaAtiva", 0)) {
                                            trocarConta(i);
                                        }
                                        break;
                                    }
                                }
                            }

                            if(!achouContaPrincipal){
                                ShowToastMessage("Falha ao atualizar conta principal");
                            }
                        }else if (result.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), msg);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (result.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";

                            if (msg.has("motivo")) {
                                motivo = msg.getString("motivo");
                            }

                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else{
                            ShowToastMessage("Falha ao atualizar conta principal");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("Falha ao atualizar conta principal: " + e.getMessage());
                        ShowToastMessage("Falha ao atualizar conta principal");
                    }
                }
            }
        }
    }
}
