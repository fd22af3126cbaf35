/*
 * Shared base for the app's screens. On create it opens the AppPreferences store, inflates the
 * subclass's layout, builds the AlarmeManager, registers one local receiver for push and
 * logo-download broadcasts, and loads the logged-in session into protected fields. Push payloads
 * are kept as preference flags (inspetor, mensagem) plus push_* keys. VerificaTrataPushMessage
 * checks them in priority order, the Trata* methods act on them, and the ApagarInfo* methods clear
 * them. AtualizaDadosParticaoPush merges pushed partition arm states into the stored account list
 * on each resume and on message pushes. trocarContaBase shows a progress dialog that the
 * logo-download broadcast later dismisses before returning to MainActivity.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.entity.AlarmeManager;
import br.com.tallevel.somaseg.utils.Utilitarios;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply only the layout through getLayoutResourceId. All shared session and push state
 * lives in the protected fields below, which VerificaLoginSomaseg fills from preferences during
 * onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Created and registered once in onCreate, then set back to null in onDestroy after a
     * successful unregister. The null check in onCreate keeps the same receiver from being
     * registered twice.
     */
    protected NotificationReceiver mNotificationReceiver;
    /**
     * Set only by carregaDadosAtivacao, and only for keys that exist. Otherwise they stay null,
     * and token is passed as-is to the HTTP service by consultarArmadoDesarmado.
     */
    protected String token,registrationId,code;

    protected String idTokenEmpresaContaFone = "";

    protected String idEmpresa = "";
    protected String idConta = "";
    protected String nomeConta = "";
    protected String nomeParticaoAtual = "";
    protected String noParticaoAtual = "";

    /**
     * Each tem* flag keeps 0 unless the logged-in load in VerificaLoginSomaseg finds its key in
     * preferences.
     */
    protected int temMakaw = 0;
    protected int temContrato = 0;
    protected int temPanico = 0;
    protected int temCamera = 0;
    protected int temOs = 0;
    protected int temHistorico = 0;
    protected int temBoleto = 0;
    protected int temSac = 0;
    protected int temPlano = 0;
    protected int temAutomacao = 0;
    protected int temPgm = 0;
    protected int temComercial = 0;
    protected int temEmergencia = 0;
    protected int temPaneVeicular = 0;
    protected int temEntradaSegura = 0;
    protected int temEntradaAssistida = 0;
    protected int temProvidencia = 0;
    protected int temUsuario = 0;
    protected int temZona = 0;
    protected int temFoto = 0;

    protected String moduloAutomacao = "";
    protected String sistemaAberturaOS = "";
    protected String metodoTratamentoOS = "";

    protected int pushAtiva = 0;

    public AlarmeManager alarmeManager;

    /**
     * Holds the dialog most recently built by ModalMensagem. Each call replaces it.
     */
    protected AlertDialog modalMensagem;

    /**
     * tipoAlarme is captured by VerificaAlarme and tipoResposta by VerificaInspetor, each just
     * before it returns true.
     */
    protected String tipoAlarme = "";
    protected String tipoResposta = "";

    /**
     * Filled from push_mensagem by VerificaMensagem and then handed to TrataMensagem.
     */
    protected String mensagemModal = "";

    public AppPreferences appPreferences;
    protected ProgressDialog progressDialog;

    /**
     * Copied from push_* keys by TrataInspetor and blanked by ApagarInfoInspetor. idMsgInspetor
     * also chooses which clearing call ApagarInfoAlarme makes.
     */
    protected String idContaInspetor = "";
    protected String idEmpresaInspetor = "";
    protected String mensagemInspetor = "";
    protected String nomeContaInspetor = "";
    protected String idMsgInspetor = "";
    protected String idTokenEmpresaContaFonePushInspetor = "";

    /**
     * While false, the logo-download-finished broadcast sends the user to MainActivity and
     * finishes this screen. trocarContaBase sets it back to false before each download starts.
     */
    public boolean naoRedirecionaHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPreferences = new AppPreferences(getApplicationContext());
        setContentView(getLayoutResourceId());

        alarmeManager = new AlarmeManager(getApplicationContext());

        // Both filters register the same receiver object. onReceive tells the two broadcasts apart
        // by their action.
        if (mNotificationReceiver == null) {
            mNotificationReceiver = new NotificationReceiver();
            IntentFilter intentFilter = new
                    IntentFilter("br.com.tallevel.gosecurity.action.ACTION_RECEIVE_PUSH");
            LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(mNotificationReceiver, intentFilter);

            IntentFilter intentFilterDownloadFinished = new
                    IntentFilter("br.com.tallevel.gosecurity.action.ACTION_FINISHED_DOWNLOAD_LOGOS");
            LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(mNotificationReceiver,intentFilterDownloadFinished);
        }

        VerificaLoginSomaseg();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mNotificationReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
                mNotificationReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AtualizaDadosParticaoPush();
    }

    protected void ShowToastMessage(String msg){
        Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_LONG).show();
    }

    /**
     * The layout resource each subclass inflates in onCreate.
     */
    protected abstract int getLayoutResourceId();

    /**
     * Non-static inner class, so it can call the activity's methods and read its fields such as
     * progressDialog and naoRedirecionaHome.
     */
    protected class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Push broadcasts are dispatched on the tipoNotificacao extra: ALARME, CLEAR, INSPETOR
            // or MENSAGEM. Any other value does nothing.
            if("br.com.tallevel.gosecurity.action.ACTION_RECEIVE_PUSH".equals(intent.getAction())) {
                if(intent.getStringExtra("tipoNotificacao").equals("ALARME")){
                    // Starts the arm-state query service, then opens AceiteAlarmeActivity as a new
                    // task that clears the existing one.
                    consultarArmadoDesarmado();
                    Intent i = new Intent(context,AceiteAlarmeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(i);
                }else if (intent.getStringExtra("tipoNotificacao").equals("CLEAR")) {
                    Intent i = new Intent(context, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(i);
                }else if (intent.getStringExtra("tipoNotificacao").equals("INSPETOR")) {
                    // AMBIENTEOK opens the inspection screen and AMBIENTEVIOLADO goes to
                    // MainActivity. Other responses are ignored. Unlike TrataInspetor, this path
                    // shows no dialog and clears no stored push data.
                    if (intent.getStringExtra("tipoResposta").equals("AMBIENTEOK")) {
                        Intent i = new Intent(context, InspecaoActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(i);
                    } else if (intent.getStringExtra("tipoResposta").equals("AMBIENTEVIOLADO")) {
                        Intent i = new Intent(context, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(i);
                    }
                }else if (intent.getStringExtra("tipoNotificacao").equals("MENSAGEM")) {
                    // The partition merge runs first, so stored arm states are current before the
                    // message dialog appears. The history broadcast is sent whether or not a
                    // message was pending.
                    AtualizaDadosParticaoPush();

                    if (VerificaMensagem()) {
                        TrataMensagem(mensagemModal);
                    }

                    Intent i = new Intent("br.com.tallevel.gosecurity.action.ACTION_ATUALIZA_HISTORICO");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                }
            }else if("br.com.tallevel.gosecurity.action.ACTION_FINISHED_DOWNLOAD_LOGOS".equals(intent.getAction())){
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                if(!naoRedirecionaHome){
                    Intent i = new Intent(getApplicationContext(), MainActivity.class);
                    // Only CLEAR_TOP is set, so when MainActivity is already in the stack, the
                    // activities above it are removed. This screen then finishes.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            }
        }
    }

    /**
     * True only when a default network exists and reports connected. getActiveNetworkInfo returns
     * null when there is no active network.
     */
    protected boolean isOnline() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Handles at most one pending item per call, in priority order. Example: with inspetor=1 and
     * mensagem=1 both stored, only TrataInspetor runs, and the message stays flagged for a later
     * call.
     */
    protected void VerificaTrataPushMessage() {
        if (VerificaInspetor()) {
            TrataInspetor(tipoResposta);
        } else if (VerificaAlarme()) {
            TrataAlarme(tipoAlarme);
        } else if (VerificaMensagem()) {
            TrataMensagem(mensagemModal);
        }
    }

    /**
     * True when the alarm manager reports a pending alarm. Its type is copied into tipoAlarme. Any
     * exception shows a toast and returns false.
     */
    protected boolean VerificaAlarme(){
        boolean retorno = false;

        try{
            if(alarmeManager.temAlarme()){
                 tipoAlarme = alarmeManager.getAlarmeTratamento().tipoAlarme;

                retorno = true;
            }

        }catch(Exception e){
            ShowToastMessage("Houve um erro ao recuperar as informações - BaseActivity");
        }

        return retorno;
    }

    /**
     * True only when the stored inspetor int equals 1. A missing key counts as 0. tipoResposta
     * becomes "" when its key is absent.
     */
    protected boolean VerificaInspetor(){
        boolean retorno = false;

        try{
            int inspetor = 0;

            if(appPreferences.contains("inspetor")){
                inspetor = appPreferences.getInt("inspetor",0);
            }

            if(inspetor == 1){
                tipoResposta = appPreferences.getString("tipoResposta","");

                retorno = true;
            }

        }catch(Exception e){
            ShowToastMessage("Houve um erro ao recuperar as informações - BaseActivity");
        }

        return retorno;
    }

    /**
     * Same pattern as VerificaInspetor, using the mensagem flag. The text comes from
     * push_mensagem, the key the inspector flow also uses.
     */
    protected boolean VerificaMensagem(){
        boolean retorno = false;

        try{
            int mensagem = 0;

            if(appPreferences.contains("mensagem")){
                mensagem = appPreferences.getInt("mensagem",0);
            }

            if(mensagem == 1){
                mensagemModal = appPreferences.getString("push_mensagem","");

                retorno = true;
            }

        }catch(Exception e){
            ShowToastMessage("Houve um erro ao recuperar as informações - BaseActivity");
        }

        return retorno;
    }

    protected void TrataMensagem(String mensagem){
        ModalMensagem(mensagem);
    }

    /**
     * Each inspector field is overwritten only when its push_* key exists, so a missing key leaves
     * the value from an earlier call. AMBIENTEOK opens InspecaoActivity without clearing anything,
     * so the flags remain set.
     */
    protected void TrataInspetor(String tipoResposta){
        if(appPreferences.contains("push_idConta")){
            idContaInspetor = appPreferences.getString("push_idConta","");
        }
        if(appPreferences.contains("push_idEmpresa")){
            idEmpresaInspetor = appPreferences.getString("push_idEmpresa","");
        }
        if(appPreferences.contains("push_mensagem")){
            mensagemInspetor = appPreferences.getString("push_mensagem","");
        }
        if(appPreferences.contains("push_nomeconta")){
            nomeContaInspetor = appPreferences.getString("push_nomeconta","");
        }
        if(appPreferences.contains("push_idMsg")){
            idMsgInspetor = appPreferences.getString("push_idMsg","");
        }
        if(appPreferences.contains("push_idTokenEmpresaContaFone")){
            idTokenEmpresaContaFonePushInspetor = appPreferences.getString("push_idTokenEmpresaContaFone","");
        }

        if (tipoResposta.equals("AMBIENTEOK")) {
            Intent i = new Intent(getApplicationContext(), InspecaoActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else if (tipoResposta.equals("AMBIENTEVIOLADO")) {
            // The dialog computes its account-switch option synchronously while this call runs. It
            // therefore still sees inspetor=1 and AMBIENTEVIOLADO, before the clears below reset
            // them.
            ModalMensagem("Informamos que a vistoria do local foi realizada e em breve você será contactado por um operador");

            // Must run before ApagarInfoInspetor, because it reads idMsgInspetor, which
            // ApagarInfoInspetor blanks.
            ApagarInfoAlarme();
            ApagarInfoInspetor();
        }
    }

    /**
     * The tipoAlarme argument is not read. Every call opens AceiteAlarmeActivity as a fresh task.
     */
    protected void TrataAlarme(String tipoAlarme){
        Intent i = new Intent(getApplicationContext(), AceiteAlarmeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * An empty message returns without building a dialog.
     */
    protected void ModalMensagem(String mensagem){
        if(mensagem.equals("")){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title is left blank when " ARMAD" or " DESARMAD" is found past index 0. Example:
        // "Conta 12 DESARMADA" gets no title, while "Aviso geral" gets "Central Informa".
        builder.setTitle(
           mensagem.indexOf(" ARMAD") > 0 ||
           mensagem.indexOf(" DESARMAD") > 0
            ? "" : "Central Informa"
        );
        builder.setMessage(mensagem);
        // OK resets the message flag and removes the account and partition push keys through
        // ApagarInfoMensagem.
        builder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ApagarInfoMensagem();
            }
        });

        // Offered only when no alarm is pending, the inspector flag is 0 (or 1 with
        // AMBIENTEVIOLADO), push_idConta is non-empty, and it differs case-insensitively from the
        // current idConta. Example: idConta "10", push_idConta "25", no alarm, inspetor 0 gives
        // true. With push_idConta "10" the result is false.
        boolean irParaConta =
              !alarmeManager.temAlarme()
            ? (appPreferences.getInt("inspetor",0) == 0 ||
                (
                        appPreferences.getInt("inspetor",0) == 1 &&
                        appPreferences.getString("tipoResposta","").equals("AMBIENTEVIOLADO")
                )
              )
              &&
              !appPreferences.getString("push_idConta","").equals("") &&
              !appPreferences.getString("idConta","").equalsIgnoreCase(appPreferences.getString("push_idConta","")) : false;

        if(irParaConta){
            // push_idConta is read as the dialog is built: an inspector's dialog has its push
            // keys removed right after it shows (ApagarInfoInspetor), and ApagarInfoMensagem
            // removes the key too.
            final String idContaPush = appPreferences.getString("push_idConta","");
            builder.setPositiveButton("Acessar a conta", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Looks up the pushed account's index in the stored list. -1 means it was not
                    // found.
                    int posicaoConta = Utilitarios.getPosicaoArrayIdConta(getApplicationContext(),idContaPush);

                    // Message data is cleared before the switch is attempted, whether or not the
                    // lookup succeeded.
                    ApagarInfoMensagem();

                    if(posicaoConta != -1){
                        trocarContaBase(posicaoConta);
                    }else{
                        ShowToastMessage("Falha ao trocar de conta");
                    }
                }
            });
        }

        modalMensagem = builder.create();
        modalMensagem.show();
    }

    /**
     * Only keys that exist overwrite the fields. Any exception is printed and the remaining fields
     * keep their previous values.
     */
    protected void carregaDadosAtivacao(){
        try {
            if(appPreferences.contains("token")){
                token = appPreferences.getString("token","");
            }

            if(appPreferences.contains("code")){
                code = appPreferences.getString("code","");
            }

            if(appPreferences.contains("registration")){
                registrationId = appPreferences.getString("registration","");
            }
        }catch(Exception e){
            System.out.println("Erro ao obter informações da ativação: "+e.getMessage());
        }
    }

    /**
     * Moves four legacy keys to their new names and deletes each legacy key, so a second run finds
     * nothing to do. idEmpresa and token are overwritten only when the legacy value is non-empty.
     * Example: idEmpresaConta "" with idEmpresa "7" leaves "7". Color and logo are copied even
     * when empty.
     */
    protected void migraDadosNovaVersao(){
        try {
            if (appPreferences.contains("idEmpresaConta")) {
                if (!appPreferences.getString("idEmpresaConta", "").equals("")) {
                    appPreferences.put("idEmpresa", appPreferences.getString("idEmpresaConta", ""));
                }

                appPreferences.remove("idEmpresaConta");
            }

            if (appPreferences.contains("corAppEmpresaConta")) {
                appPreferences.put("corApp", appPreferences.getString("corAppEmpresaConta", ""));

                appPreferences.remove("corAppEmpresaConta");
            }

            if (appPreferences.contains("logoAppEmpresaConta")) {
                appPreferences.put("logoApp", appPreferences.getString("logoAppEmpresaConta", ""));

                appPreferences.remove("logoAppEmpresaConta");
            }

            if (appPreferences.contains("tokenEmpresaConta")) {
                if (!appPreferences.getString("tokenEmpresaConta", "").equals("")) {
                    appPreferences.put("token", appPreferences.getString("tokenEmpresaConta", ""));
                }

                appPreferences.remove("tokenEmpresaConta");
            }
        }catch (Exception ex){
            ex.printStackTrace();
            System.out.println("Falha ao migrar dados!: "+ex.getMessage());

            ShowToastMessage("Por favor, sincronize os dados do seu aplicativo");
        }
    }

    /**
     * Returns true only when the logado int is 1. Otherwise every field keeps its default.
     * Migration runs before idEmpresa is read, so a migrated idEmpresa is picked up in this same
     * call.
     */
    protected boolean VerificaLoginSomaseg(){
        boolean retorno = false;

        try{
            int logado = 0;

            if(appPreferences.contains("logado")){
                logado = appPreferences.getInt("logado",0);

                if(logado == 1) {
                    carregaDadosAtivacao();

                    //Valida migração de dados para nova cópia do aplicativo
                    migraDadosNovaVersao();

                    // Each key is read only if present. An absent key leaves the field at its
                    // declared default.
                    if(appPreferences.contains("idTokenEmpresaContaFone")){
                        idTokenEmpresaContaFone = appPreferences.getString("idTokenEmpresaContaFone","");
                    }

                    if (appPreferences.contains("idEmpresa")) {
                        idEmpresa = appPreferences.getString("idEmpresa", "");
                    }

                    if (appPreferences.contains("idConta")) {
                        idConta = appPreferences.getString("idConta", "");
                    }

                    if (appPreferences.contains("nomeConta")) {
                        nomeConta = appPreferences.getString("nomeConta", "");
                    }

                    if(appPreferences.contains("temMakaw")){
                        temMakaw = appPreferences.getInt("temMakaw",0);
                    }

                    if(appPreferences.contains("nomeParticaoAtual")){
                        nomeParticaoAtual = appPreferences.getString("nomeParticaoAtual","");
                    }

                    if(appPreferences.contains("noParticaoAtual")){
                        noParticaoAtual = appPreferences.getString("noParticaoAtual","");
                    }

                    if(appPreferences.contains("temPanico")){
                        temPanico = appPreferences.getInt("temPanico",0);
                    }

                    if(appPreferences.contains("temCamera")){
                        temCamera = appPreferences.getInt("temCamera",0);
                    }

                    if(appPreferences.contains("temOs")){
                        temOs = appPreferences.getInt("temOs",0);
                    }

                    if(appPreferences.contains("temHistorico")){
                        temHistorico = appPreferences.getInt("temHistorico",0);
                    }

                    if(appPreferences.contains("temBoleto")){
                        temBoleto = appPreferences.getInt("temBoleto",0);
                    }

                    if(appPreferences.contains("temSac")){
                        temSac = appPreferences.getInt("temSac",0);
                    }

                    if(appPreferences.contains("temPlano")){
                        temPlano = appPreferences.getInt("temPlano",0);
                    }

                    if(appPreferences.contains("temAutomacao")){
                        temAutomacao = appPreferences.getInt("temAutomacao",0);
                    }

                    if(appPreferences.contains("temPgm")){
                        temPgm = appPreferences.getInt("temPgm",0);
                    }

                    if(appPreferences.contains("temComercial")){
                        temComercial = appPreferences.getInt("temComercial",0);
                    }

                    if(appPreferences.contains("temEmergencia")){
                        temEmergencia = appPreferences.getInt("temEmergencia",0);
                    }

                    if(appPreferences.contains("temPaneVeicular")){
                        temPaneVeicular = appPreferences.getInt("temPaneVeicular",0);
                    }

                    if(appPreferences.contains("temEntradaSegura")){
                        temEntradaSegura = appPreferences.getInt("temEntradaSegura",0);
                    }

                    if(appPreferences.contains("temEntradaAssistida")){
                        temEntradaAssistida = appPreferences.getInt("temEntradaAssistida",0);
                    }

                    if(appPreferences.contains("temContrato")){
                        temContrato = appPreferences.getInt("temContrato",0);
                    }

                    if(appPreferences.contains("pushAtiva")){
                        pushAtiva = appPreferences.getInt("pushAtiva",0);
                    }

                    if(appPreferences.contains("temProvidencia")){
                        temProvidencia = appPreferences.getInt("temProvidencia",0);
                    }

                    if(appPreferences.contains("temUsuario")){
                        temUsuario = appPreferences.getInt("temUsuario",0);
                    }

                    if(appPreferences.contains("temZona")){
                        temZona = appPreferences.getInt("temZona",0);
                    }

                    if(appPreferences.contains("temFoto")){
                        temFoto = appPreferences.getInt("temFoto",0);
                    }

                    if(appPreferences.contains("moduloAutomacao")){
                        moduloAutomacao = appPreferences.getString("moduloAutomacao","");
                    }

                    if(appPreferences.contains("sistemaAberturaOS")){
                        sistemaAberturaOS = appPreferences.getString("sistemaAberturaOS","");
                    }

                    if(appPreferences.contains("metodoTratamentoOS")){
                        metodoTratamentoOS = appPreferences.getString("metodoTratamentoOS","");
                    }

                    retorno = true;
                }
            }
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }

      return retorno;
    }

    /**
     * With an inspector message id, clearAlarmeTratamento is called for that id. When the id is
     * blank, deleteAlarmeTratamento is called instead. Failures are only printed.
     */
    protected void ApagarInfoAlarme(){
        try {
            if(!idMsgInspetor.isEmpty()){
                alarmeManager.clearAlarmeTratamento(idMsgInspetor);
            }else{
                alarmeManager.deleteAlarmeTratamento();
            }
        }catch(Exception e){
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
            System.out.println(e.getMessage());
        }
    }

    /**
     * The mensagem flag is set to 0 rather than removed, which is enough for VerificaMensagem to
     * return false. push_mensagem itself is left in place.
     */
    protected void ApagarInfoMensagem(){
        try {
            appPreferences.put("mensagem",0);

            if(appPreferences.contains("push_dadosParticao")){
                appPreferences.remove("push_dadosParticao");
            }
            if(appPreferences.contains("push_idTokenEmpresaContaFone")){
                appPreferences.remove("push_idTokenEmpresaContaFone");
            }
            if(appPreferences.contains("push_idConta")){
                appPreferences.remove("push_idConta");
            }
            if(appPreferences.contains("push_idPainel")){
                appPreferences.remove("push_idPainel");
            }
        }catch(Exception e){
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Resets the inspetor flag to 0, removes tipoResposta and every inspector push key, then
     * blanks the matching in-memory fields. Because push_idConta and push_mensagem are shared,
     * this also drops a pending message's account and text.
     */
    protected void ApagarInfoInspetor(){
        try {
            appPreferences.put("inspetor",0);

            appPreferences.remove("tipoResposta");
            appPreferences.remove("push_idConta");
            appPreferences.remove("push_idTokenEmpresaContaFone");
            appPreferences.remove("push_idEmpresa");
            appPreferences.remove("push_mensagem");
            appPreferences.remove("push_protocoloCodigoEvento");
            appPreferences.remove("push_idMsg");
            appPreferences.remove("push_idPainel");
            appPreferences.remove("push_noParticao");
            appPreferences.remove("push_nomeParticao");
            appPreferences.remove("push_noZona");
            appPreferences.remove("push_nomeZona");

            idContaInspetor = "";
            idEmpresaInspetor = "";
            mensagemInspetor = "";
            nomeContaInspetor = "";
            idMsgInspetor = "";
            idTokenEmpresaContaFonePushInspetor = "";
        }catch(Exception e){
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Starts HttpService with the current idEmpresa, idConta, noParticaoAtual and token plus fixed
     * connection extras. When offline it only shows a toast.
     */
    public void consultarArmadoDesarmado() {
        try {
            if (isOnline()) {
                Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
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
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
        }
    }

    /**
     * Reads the push_dadosParticao JSON array and takes the account from its first element. For
     * each matching noParticao in that stored account, it sets armadoDesarmado from the push's
     * armada value. Example: push [{"idConta":"25","noParticao":"1","armada":"1"}] updates only
     * partition 1 of account 25. When idConta is "25" and noParticaoAtual is "1", the
     * ArmadoDesarmado preference also becomes 1.
     */
    public void AtualizaDadosParticaoPush(){
        try{
            String dadosParticoes = "";

            if(appPreferences.contains("push_dadosParticao")){
                dadosParticoes = appPreferences.getString("push_dadosParticao","");
            }

            if(!dadosParticoes.equals("")){
                JSONArray arrayParticoesPush = new JSONArray(dadosParticoes);

                String contas = "";

                if(appPreferences.contains("Contas")){
                    contas = appPreferences.getString("Contas","");
                }

                // With no stored Contas, nothing is written and the push data stays for the next
                // call.
                if (contas.length() > 0 && !contas.equals("")) {
                    JSONArray arrayContas = new JSONArray(contas);

                    // One idConta is used for the whole push array. An empty array throws here and
                    // is caught below, leaving the push data stored.
                    String idContaPush = arrayParticoesPush.getJSONObject(0).getString("idConta");

                    for (int x = 0; x < arrayContas.length(); x++) {
                       JSONObject conta = arrayContas.getJSONObject(x);

                       if (conta.getString("idConta").equals(idContaPush)) {
                           JSONArray arrayParticoes = conta.getJSONArray("particoes");

                           if (arrayParticoes.length() > 0) {
                               for (int y = 0; y < arrayParticoes.length(); y++) {
                                   JSONObject particao = arrayParticoes.getJSONObject(y);

                                   for (int z = 0; z < arrayParticoesPush.length(); z++) {
                                       JSONObject particaoPush = arrayParticoesPush.getJSONObject(z);

                                       if (particaoPush.getString("noParticao").equals(particao.getString("noParticao"))) {
                                           particao.put("armadoDesarmado", particaoPush.getString("armada"));

                                           arrayParticoes.put(y, particao);

                                           if(!idConta.equals("") && idConta.equals(idContaPush)) {
                                               if (!noParticaoAtual.equals("") && noParticaoAtual.equals(particao.getString("noParticao"))) {
                                                   // A non-numeric armada value throws
                                                   // NumberFormatException. The catch below then
                                                   // abandons the update before Contas is rewritten.
                                                   appPreferences.put("ArmadoDesarmado", Integer.parseInt(particao.getString("armadoDesarmado")));
                                               }
                                           }
                                       }
                                   }
                               }
                           }

                           // ParticoesContaAtual is refreshed only when the pushed account is the
                           // current one.
                           if(!idConta.equals("") && idConta.equals(idContaPush)) {
                               appPreferences.put("ParticoesContaAtual", arrayParticoes.toString());
                           }

                           conta.put("particoes", arrayParticoes);

                           arrayContas.put(x, conta);
                       }
                   }

                   // Contas is rewritten even when no account matched the pushed idConta.
                   appPreferences.put("Contas",arrayContas.toString());

                   // The push data is removed only after a successful write, so a failed merge is
                   // retried on the next resume or message push.
                   if(appPreferences.contains("push_dadosParticao")){
                       appPreferences.remove("push_dadosParticao");
                   }

                    // Tells listening screens that stored arm states changed.
                    Intent i = new Intent("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                }
            }
        }catch(Exception e){
            System.out.println(e.getMessage());
            System.out.println("Erro ao atualizar dados da partição push (Exception)");
        }
    }

    /**
     * On a successful switch, the progress dialog stays up while logos download starting at index
     * 0. The NotificationReceiver then dismisses it and opens MainActivity. On a failed switch,
     * the dialog is dismissed and a toast is shown.
     */
    public void trocarContaBase(int posicaoConta){
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Trocando conta...");
            // Touching outside lets the user dismiss the dialog before the download broadcast
            // arrives.
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.show();

            if(Utilitarios.trocarConta(getApplicationContext(), posicaoConta)){
                naoRedirecionaHome = false;
                Utilitarios.downloadLogosEmpresa(getApplicationContext(),0);
            }else{
                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                ShowToastMessage("Houve um erro ao trocar de contas");
            }
        }catch(Exception e){
            System.out.println("Houve um erro ao trocar de contas: "+e);
            ShowToastMessage("Houve um erro ao trocar de contas");
        }
    }
}
