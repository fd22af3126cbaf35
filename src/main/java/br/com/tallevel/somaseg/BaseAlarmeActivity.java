/*
 * Base activity for the alarm-handling screens. On creation it opens the shared preferences, shows
 * the subclass layout, builds an AlarmeManager and copies the alarm in treatment and any inspector
 * push data into protected fields. It also registers a local receiver for push broadcasts. The
 * other methods route to screens by notification type, clear stored alarm, inspector and message
 * state, show the password and message dialogs, and log out. State is shared through these fields
 * and through AppPreferences keys such as "inspetor", "mensagem" and the "push_*" entries.
 */
package br.com.tallevel.somaseg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.entity.AlarmeManager;
import br.com.tallevel.somaseg.utils.Utilitarios;

import net.grandcentrix.tray.AppPreferences;

/**
 * Subclasses supply getLayoutResourceId, which onCreate uses for the content view, and AcaoModal,
 * which runs once a password of at least four characters is submitted in ModalSenha.
 */
public abstract class BaseAlarmeActivity extends AppCompatActivity {

    /**
     * alarmIntent and alarmMgrB are only assigned inside CancelAlarm, where they hold the
     * AlarmManager and the PendingIntent used for the cancel.
     */
    public PendingIntent alarmIntent;
    public AlarmManager alarmMgrB;

    /**
     * Registered once in onCreate, then unregistered and set to null in onDestroy; the null check
     * in onCreate keeps a second instance from being registered.
     */
    protected PushMessageReceiverBA mPushMessageReceiver;

    protected String mensagemModal;
    /**
     * Filled from the alarm in treatment by RecuperaInfoNotificacao; they start as empty strings
     * and keep that value when no alarm is stored.
     */
    protected String idMsg = "", idContaPush = "", idEmpresaPush = "", idTokenEmpresaContaFonePush = "", idPainel = "", noParticao = "", nomeParticao = "", noZona = "", nomeZona = "", mensagem = "", nomeConta = "", token = "", code = "", tipoAlarme = "";
    protected int alarmeAceito = 0;
    protected String podeArmar = "";
    /**
     * Inspector push data read from the "push_*" preferences; ApagarInfoInspetor resets every one
     * to "", and ApagarInfoAlarme uses idMsgInspetor to choose how the stored alarm is removed.
     */
    protected String idContaInspetor = "", idEmpresaInspetor = "", mensagemInspetor = "", nomeContaInspetor = "", idMsgInspetor = "", idTokenEmpresaContaFonePushInspetor = "";
    protected String tipoNotificacao;
    protected String tipoResposta;
    protected String password;
    /**
     * Counts wrong passwords for this activity instance only, since it is a plain field;
     * IncrementaSenhaErrada acts when it reaches 3.
     */
    protected int wrongPassword = 0;
    /**
     * Set by ModalSenha and handed back to AcaoModal when the dialog is submitted, so the subclass
     * knows which action asked for the password.
     */
    protected int acaoModal;
    protected AlertDialog modalMensagem;
    protected AlertDialog modalSenha;

    protected AlarmeManager alarmeManager;

    public AppPreferences appPreferences;
    /**
     * appPreferences and alarmeManager must be created before RecuperaInfoNotificacao runs,
     * because it reads both of them and VerificaInspetor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appPreferences = new AppPreferences(this.getApplicationContext());

        setContentView(getLayoutResourceId());

        alarmeManager = new AlarmeManager(this);

        RecuperaInfoNotificacao();

        if (mPushMessageReceiver == null) {
            mPushMessageReceiver = new PushMessageReceiverBA();
            // The receiver only gets broadcasts sent through LocalBroadcastManager inside this app
            // with exactly this action string.
            IntentFilter intentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_RECEIVE_PUSH");
            LocalBroadcastManager.getInstance(this).registerReceiver(mPushMessageReceiver, intentFilter);
        }
    }

    /**
     * If unregistering throws IllegalStateException, the message is printed and
     * mPushMessageReceiver stays non-null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPushMessageReceiver != null) {
            try{
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushMessageReceiver);
                mPushMessageReceiver = null;
            }catch (IllegalStateException e){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Picks a screen from the notification code. "CLEAR" and "MENSAGEM" only show a toast, and any
     * other value, unknown ones included, opens DisparoActivity. A null argument throws on the
     * first equals call.
     */
    protected void TrataNotificacao(String tipoNotificacao){
        if (tipoNotificacao.equals("4+2_NARM")){
            Intent i = new Intent(getApplicationContext(), TratamentoActivity.class);
            // FLAG_ACTIVITY_CLEAR_TASK works together with FLAG_ACTIVITY_NEW_TASK, so the existing
            // task is cleared and the target starts as its root, leaving nothing to go back to.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else if (tipoNotificacao.equals("4+2_NDES")){
            Intent i = new Intent(getApplicationContext(), Tratamento2Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else if (tipoNotificacao.equals("AMBIENTEOK")) {
            // INSPETOR
            Intent i = new Intent(getApplicationContext(), InspecaoActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else if (tipoNotificacao.equals("AMBIENTEVIOLADO")) {
            // INSPETOR
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else if (tipoNotificacao.equals("CLEAR")) {
            // CLEAR
            ShowToastMessage("Tratamento transferido para outro contato");
        } else if (tipoNotificacao.equals("MENSAGEM")) {
            ShowToastMessage("SMS CHEGOU");
        } else{
            // TRATA OS DEMAIS TIPOS DE ALARME
            Intent i = new Intent(getApplicationContext(), DisparoActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    protected void ShowToastMessage(String message){
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false when there is no active network, and otherwise returns whether that network
     * reports itself as connected.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * For example, the first and second calls only raise the counter to 1 and 2. The third makes
     * it 3, which deletes every stored alarm and the inspector data and then logs out.
     */
    protected void IncrementaSenhaErrada(){
        wrongPassword++;

        if (wrongPassword >= 3){
            alarmeManager.apagarInfoTodosAlarmes();
            ApagarInfoInspetor();
            Logout();
        }
    }

    /**
     * On success it leaves the alarm's protocoloCodigoEvento in tipoNotificacao, ready to pass to
     * TrataNotificacao. Any exception gives a toast and false.
     */
    protected boolean VerificaAlarme(){
        try {
            if (alarmeManager.temAlarme()){
                tipoNotificacao = alarmeManager.getAlarmeTratamento().protocoloCodigoEvento;
                return true;
            }
            return false;
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
            return false;
        }
    }

    /**
     * A missing "inspetor" key counts as 0, and only the value 1 returns true. In that case it
     * also loads tipoResposta, which defaults to "" when absent.
     */
    protected boolean VerificaInspetor(){
        try {
            int inspetor = 0;
            if (appPreferences.contains("inspetor")) {
                inspetor = appPreferences.getInt("inspetor", 0);
            }

            if (inspetor == 1){
                tipoResposta = appPreferences.getString("tipoResposta", "");
                return true;
            }
            return false;
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - BaseActivity");
            return false;
        }
    }

    /**
     * The local variable mensagem hides the field of the same name, so the field is not changed
     * here. Only the flag value 1 loads "push_mensagem" into mensagemModal.
     */
    protected boolean VerificaMensagem(){
        try {
            int mensagem = 0;
            if (appPreferences.contains("mensagem")) {
                mensagem = appPreferences.getInt("mensagem", 0);
            }

            if (mensagem == 1){
                mensagemModal = appPreferences.getString("push_mensagem", "");
                return true;
            }
            return false;
        } catch (Exception e) {
            ShowToastMessage("Houve um erro ao recuperar as informações - BaseActivity");
            return false;
        }
    }

    /**
     * The dialog's show call does not block, so the "mensagem" flag is cleared straight after the
     * dialog appears, not when OK is pressed.
     */
    protected void TrataMensagem(String tipoNotificacao){
        ModalMensagem(tipoNotificacao);
        ApagarInfoMensagem();
    }

    /**
     * Each inspector field is read only if its key exists, so an absent key keeps the field's
     * earlier value. Codes other than the two checked below only refresh the fields.
     */
    protected void TrataInspetor(String tipoNotificacao){

        if (appPreferences.contains("push_idConta")){
            idContaInspetor = appPreferences.getString("push_idConta", "");
        }

        if (appPreferences.contains("push_idEmpresa")){
            idEmpresaInspetor = appPreferences.getString("push_idEmpresa", "");
        }

        if (appPreferences.contains("push_mensagem")){
            mensagemInspetor = appPreferences.getString("push_mensagem", "");
        }

        if (appPreferences.contains("push_nomeconta")){
            nomeContaInspetor = appPreferences.getString("push_nomeconta", "");
        }

        if (appPreferences.contains("push_idMsg")){
            idMsgInspetor = appPreferences.getString("push_idMsg", "");
        }

        if (appPreferences.contains("push_idTokenEmpresaContaFone")){
            idTokenEmpresaContaFonePushInspetor = appPreferences.getString("push_idTokenEmpresaContaFone", "");
        }

        if (tipoNotificacao.equals("AMBIENTEOK")) {
            //INSPETOR
            Intent i = new Intent(getApplicationContext(), InspecaoActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else if (tipoNotificacao.equals("AMBIENTEVIOLADO")) {
            // INSPETOR
            ApagarInfoAlarme();
            // Must stay after ApagarInfoAlarme. That call reads idMsgInspetor, which this one
            // resets to "", so swapping the two would send the alarm removal down the
            // deleteAlarmeTratamento branch.
            ApagarInfoInspetor();
            // Checked after the deletion, so it reflects only the alarms still pending; with one
            // left it opens the accept screen for it.
            if (alarmeManager.temAlarme()){
                Intent i = new Intent(getApplicationContext(), AceiteAlarmeActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            } else {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        }
    }

    /**
     * Writes 0 instead of removing the key. VerificaMensagem treats 0 and a missing key the same
     * way, so either ends the message state.
     */
    protected void ApagarInfoMensagem(){
        try {
            appPreferences.put("mensagem", 0);
        } catch (Exception e){
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
            System.out.println(e.getMessage());
        }
    }

    /**
     * When an inspector message id is known, the alarm with that id is cleared; otherwise the
     * current alarm in treatment is deleted. Failures are only printed.
     */
    protected void ApagarInfoAlarme(){
        try {
            if (!idMsgInspetor.isEmpty()){
                alarmeManager.clearAlarmeTratamento(idMsgInspetor);
            } else {
                alarmeManager.deleteAlarmeTratamento();
            }
        } catch (Exception e){
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Sets the flag to 0 so VerificaInspetor returns false, removes the stored push keys and
     * empties the in-memory inspector fields. If an exception stops it partway, the fields may
     * keep their old values.
     */
    protected void ApagarInfoInspetor(){
        try {
            appPreferences.put("inspetor", 0);
            appPreferences.remove("tipoResposta");
            appPreferences.remove("push_idConta");
            appPreferences.remove("push_idEmpresa");
            appPreferences.remove("push_idTokenEmpresaContaFone");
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
        } catch (Exception e){
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Called from onCreate before the alarm data is loaded, so it must not depend on fields set
     * later.
     */
    abstract protected int getLayoutResourceId();

    /**
     * Receives the code given to ModalSenha; at that point password holds the text just entered,
     * with at least four characters.
     */
    abstract protected void AcaoModal(int acaoModal);

    /**
     * If getAlarmeTratamento returns null, the alarm fields keep their current values. Inspector
     * fields load only when VerificaInspetor is true, which also sets tipoResposta. On an
     * exception, the fields already assigned keep their new values and a toast is shown.
     */
    protected void RecuperaInfoNotificacao() {
        try {

            if (alarmeManager.getAlarmeTratamento() != null){
                idContaPush = alarmeManager.getAlarmeTratamento().idConta;
                idEmpresaPush = alarmeManager.getAlarmeTratamento().idEmpresa;
                idTokenEmpresaContaFonePush = alarmeManager.getAlarmeTratamento().idTokenEmpresaContaFone;
                mensagem = alarmeManager.getAlarmeTratamento().mensagem;
                nomeConta = alarmeManager.getAlarmeTratamento().nomeConta;
                idMsg = alarmeManager.getAlarmeTratamento().idMsg;
                idPainel = alarmeManager.getAlarmeTratamento().idPainel;
                noParticao = alarmeManager.getAlarmeTratamento().noParticao;
                nomeParticao = alarmeManager.getAlarmeTratamento().nomeParticao;
                noZona = alarmeManager.getAlarmeTratamento().noZona;
                nomeZona = alarmeManager.getAlarmeTratamento().nomeZona;
                tipoAlarme = alarmeManager.getAlarmeTratamento().tipoAlarme;
                alarmeAceito = alarmeManager.getAlarmeTratamento().alarmeAceito;
                token = alarmeManager.getAlarmeTratamento().token;
                podeArmar = alarmeManager.getAlarmeTratamento().permiteArmar;
            }

            if (VerificaInspetor()){
                if (appPreferences.contains("push_idConta")){
                    idContaInspetor = appPreferences.getString("push_idConta", "");
                }

                if (appPreferences.contains("push_idEmpresa")){
                    idEmpresaInspetor = appPreferences.getString("push_idEmpresa", "");
                }

                if (appPreferences.contains("push_mensagem")){
                    mensagemInspetor = appPreferences.getString("push_mensagem", "");
                }

                if (appPreferences.contains("push_nomeconta")){
                    nomeContaInspetor = appPreferences.getString("push_nomeconta", "");
                }

                if (appPreferences.contains("push_idMsg")){
                    idMsgInspetor = appPreferences.getString("push_idMsg", "");
                }

                if (appPreferences.contains("push_idTokenEmpresaContaFone")){
                    idTokenEmpresaContaFonePushInspetor = appPreferences.getString("push_idTokenEmpresaContaFone", "");
                }
            }
        } catch (Exception e){
            ShowToastMessage("Houve um erro ao recuperar as informações - BaseAlarmeActivity");
            System.out.println(e);
        }
    }

    /**
     * AlarmManager cancels alarms whose PendingIntent matches this one: same AlarmReceiver
     * component, action "VERIFY_BACKGROUND" and request code 1. All three must equal those used
     * when the alarm was scheduled.
     */
    protected void CancelAlarm(){
        alarmMgrB = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction("VERIFY_BACKGROUND");
        alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgrB.cancel(alarmIntent);
    }

    /**
     * Removes the alarm now in treatment, then opens the accept screen if another alarm is still
     * pending, or the main screen when none is left.
     */
    protected void FinalizarTratamento(){

        ApagarInfoAlarme();

        if (alarmeManager.temAlarme()){
            Intent in = new Intent(getApplicationContext(), AceiteAlarmeActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
        } else {
            // TODOS ALARMES TRATADOS
            Intent in = new Intent(getApplicationContext(), MainActivity.class);
            in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(in);
        }
    }

    /**
     * clear empties every preference, including the inspector and message flags. The background
     * alarm and ArmadoDesarmadoService are then stopped before the login screen opens in a fresh
     * task.
     */
    protected void Logout(){

        appPreferences.clear();
        CancelAlarm();

        stopService(new Intent(getApplicationContext(), ArmadoDesarmadoService.class));

        Intent in = new Intent(getApplicationContext(), LoginActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
        // finish ends this instance too, beyond the task clear done by the flags.
        finish();
    }

    /**
     * Shows the password dialog and keeps the requested action for AcaoModal. Button colours come
     * from the company's colour, looked up through idTokenEmpresaContaFonePush.
     */
    protected void ModalSenha(int acao){

        acaoModal = acao;

        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.modal_senha, null);

        Utilitarios.personalizaButtonsModal(alertLayout, Utilitarios.getColorContaEmpresa(getApplicationContext(), idTokenEmpresaContaFonePush));

        View botaoEnviar = alertLayout.findViewById(R.id.enviar_button_modal);
        botaoEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicked view is the button, so the password field is found through the root
                // view of the dialog layout.
                View rootView = view.getRootView();
                EditText senha = rootView.findViewById(R.id.senha_modal);

                boolean cancel = false;
                View focusView = null;

                // For example, "" gives the required-field error and "123" the length error, while
                // "1234" or "12345" pass. The value is not checked against anything here.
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
                }else{

                    // modalSenha is assigned before show, so it is already set when this listener
                    // can run.
                    modalSenha.dismiss();
                    password = senha.getText().toString();

                    AcaoModal(acaoModal);
                }
            }
        });

        View botaoCancelar = alertLayout.findViewById(R.id.cancelar_button_modal);
        botaoCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modalSenha.dismiss();
            }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Confirmar ação");
        alert.setView(alertLayout);
        modalSenha = alert.create();
        modalSenha.show();
    }

    protected void ModalMensagem(final String message){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        String titulo = "Central Informa";

        // The title is dropped when " ARMAD" or " DESARMAD" appears after the first character; for
        // example, "PAINEL ARMADO" finds " ARMAD" at index 6. The second test is needed because "
        // DESARMAD" does not contain " ARMAD".
        if (message.indexOf(" ARMAD") > 0 || message.indexOf(" DESARMAD") > 0){
            titulo = "";
        }

        alert.setTitle(titulo);
        alert.setMessage(message);

        // The listener is empty; the dialog still closes because AlertDialog buttons dismiss it on
        // click.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id){

            }
        });

        modalMensagem = alert.create();
        modalMensagem.show();
    }

    /**
     * As an inner class it works on the enclosing activity's alarmeManager. Broadcasts with any
     * other action are ignored.
     */
    protected class PushMessageReceiverBA extends BroadcastReceiver{

        public PushMessageReceiverBA() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            if("br.com.tallevel.gosecurity.action.ACTION_RECEIVE_PUSH".equals(intent.getAction())){
                // The "tipoNotificacao" extra must be present, because a missing extra returns
                // null and the equals call throws. "ALARME" only refreshes the alarm data without
                // changing screens.
                if (intent.getStringExtra("tipoNotificacao").equals("ALARME")){
                    alarmeManager.refresh();
                } else if (intent.getStringExtra("tipoNotificacao").equals("CLEAR")) {
                    Intent i = new Intent(context, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(i);
                } else if (intent.getStringExtra("tipoNotificacao").equals("INSPETOR")) {
                        // For "INSPETOR" the "tipoResposta" extra must also be present; values
                        // other than the two checked here do nothing.
                        if (intent.getStringExtra("tipoResposta").equals("AMBIENTEOK")){
                            Intent i = new Intent(context, InspecaoActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(i);
                        } else if (intent.getStringExtra("tipoResposta").equals("AMBIENTEVIOLADO")) {
                            Intent i = new Intent(context, MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(i);
                        }
                } else if (intent.getStringExtra("tipoNotificacao").equals("MENSAGEM")) {
                }
            }
        }
    };
}
