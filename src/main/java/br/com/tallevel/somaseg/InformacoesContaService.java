/*
 * Keeps the app's stored account data in step with a JSON reply about the user's accounts. On
 * creation the service shows a silent foreground notification on Android O and later, then
 * registers its inner receiver on LocalBroadcastManager for one action, and that receiver expects
 * the raw reply in the "HttpResult" extra. The receiver branches on the reply's "message": on "OK"
 * it saves the account list, picks the principal account and the active account, and copies the
 * active account's settings, partition and cameras into AppPreferences. On "TOKEN_INEXISTENTE" it
 * wipes preferences, cancels the background check alarm, stops ArmadoDesarmadoService and stops
 * itself, and onDestroy unregisters the receiver.
 */
package br.com.tallevel.somaseg;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Utilitarios;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no binding interface and does its work only through the receiver it registers in onCreate,
 * so it stays alive as long as the platform keeps the started service running.
 */
public class InformacoesContaService extends Service {


    /**
     * Non-null only while registered; onCreate sets it and onDestroy clears it after
     * unregistering, so the null test in onCreate avoids a second registration of the same
     * receiver.
     */
    public HttpAlarmReceiver mHttpReceiver;

    /**
     * Shared store that the receiver writes every account, partition and camera value into; it is
     * created in onCreate before the receiver is registered, so onReceive never sees it null.
     */
    public AppPreferences appPreferences;

    /**
     * Checked for null before use in onDestroy and in the TOKEN_INEXISTENTE branch; when it is
     * null those cancel calls are skipped.
     */
    public AlarmManager alarmMgr;
    /**
     * Reassigned in the TOKEN_INEXISTENTE branch to the VERIFY_BACKGROUND broadcast, so a later
     * onDestroy with a non-null alarmMgr cancels that same pending broadcast.
     */
    public PendingIntent alarmIntent;




    /**
     * Runs once per service instance: prepares preferences, promotes the service to the foreground
     * where the platform supports channels, and then registers the receiver so no broadcast
     * arrives before appPreferences exists.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        //instanciar variáveis
        appPreferences = new AppPreferences(this.getApplicationContext());

        // Notification channels and this foreground call only run on API 26 and later; on older
        // versions the service runs in the background with no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "br.com.tallevel.gosecurity.BACKGROUND";
            String channelName = "Atualizar informações em segundo plano";
            // IMPORTANCE_DEFAULT would normally play a sound, which is why the next lines clear
            // the channel's sound to keep the ongoing notification silent.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Passing null for both the sound and its audio attributes makes the channel silent
            // for every notification posted to it.
            chan.setSound(null, null);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not fail, so repeated service starts
            // can run this safely each time.
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            notificationBuilder.setSmallIcon(getNotificationIcon(this.getApplicationContext()));
            notificationBuilder.setContentTitle(this.getApplicationContext().getResources().getString(R.string.app_name));
            notificationBuilder.setContentText("Atualizando informações");
            notificationBuilder.setAutoCancel(true);

            Notification notification = notificationBuilder.build();
            // The id must be non-zero for startForeground; if the service was launched with
            // startForegroundService, this call inside onCreate satisfies the platform's
            // requirement to go foreground soon after start.
            startForeground(100, notification);
        }

        // Guards against registering a second receiver instance, which would handle each broadcast
        // twice.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpAlarmReceiver();
            IntentFilter httpFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_ACCOUNTS");
            // LocalBroadcastManager delivers only broadcasts sent inside this app's process, and
            // delivers them on the main thread, so onReceive runs on the UI thread.
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, httpFilter);
        }



    }

    /**
     * Resolves the drawable by name at runtime; getIdentifier returns 0 when no resource of that
     * name and type exists, and in that case the launcher icon is used instead.
     */
    private int getNotificationIcon(Context context) {
        int id = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        if (id != 0) return id;
        return R.mipmap.ic_launcher;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, possibly with a
     * null intent; the intent is not read here, so a null one does no harm.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return Service.START_STICKY;
    }

    /**
     * Returning null means clients cannot bind; the service is used only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Undoes what onCreate and the receiver set up, unregistering the receiver and cancelling
     * whatever alarmIntent is held at that moment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            // An IllegalStateException here is only logged, and in that case mHttpReceiver stays
            // non-null because the assignment below it is skipped.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException ise) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }

        // alarmIntent may still be null if the TOKEN_INEXISTENTE branch has never run.
        if (alarmMgr != null) {
            alarmMgr.cancel(alarmIntent);
        }


    }


    /**
     * Inner class, so each instance is tied to the service and can reach appPreferences, alarmMgr
     * and service methods such as stopSelf directly.
     */
    public class HttpAlarmReceiver extends BroadcastReceiver {
        public HttpAlarmReceiver() {
        }

        /**
         * Parses the reply, dispatches on its "message" value, and swallows every exception with a
         * console message, so a bad reply never reaches the caller of sendBroadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to this action; the check keeps the handler inert
            // if the receiver is ever registered with a wider filter.
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_ACCOUNTS".equals(intent.getAction())) {

                String result = intent.getStringExtra("HttpResult");
                // Only an empty string is rejected here; a missing extra gives null, which passes
                // this test and then fails inside JSON parsing, landing in the outer catch.
                if(!"".equals(result)){
                    try {
                        // Throws JSONException for malformed text, and getString below throws if
                        // "message" is absent; both cases end in the outer catch.
                        JSONObject res = new JSONObject(result);
                        String message= res.getString("message");
                        // Stays "-1" when no account has contaPrincipal equal to 1, and that value
                        // is what gets stored as the principal.
                        String idTokenEmpresaContaFonePrincipal="-1";
                        //mensagem de sucesso
                        if (message.equals("OK")) {
                            try {
                                //obter informações de contas
                                JSONArray contas= res.getJSONArray("contas");
                                // The whole list is stored as a JSON string before any per-account
                                // parsing, so it is saved even if a later field lookup throws.
                                appPreferences.put("Contas", contas.toString());
                                // Resets the principal first so an empty list leaves "-1" rather
                                // than a principal left over from an earlier reply.
                                appPreferences.put("idTokenEmpresaContaFonePrincipal", "-1");
                                // With an empty list nothing else runs: the active account keys
                                // keep their earlier values and the logo download is skipped.
                                if (contas.length() > 0) {
                                    //procurar conta principal
                                    for (int ic=0; ic < contas.length();ic++) {
                                        JSONObject contaAtual = contas.getJSONObject(ic);
                                        // The first match wins; for example, with accounts [A, B,
                                        // C] where B and C both have contaPrincipal 1, B's token
                                        // is stored and the loop stops.
                                        if(contaAtual.has("contaPrincipal") && contaAtual.getInt("contaPrincipal")==1){
                                            //encontrou conta principal
                                            idTokenEmpresaContaFonePrincipal = contaAtual.getString("idTokenEmpresaContaFone");
                                            break;
                                        }
                                    }
                                    //salvar a conta com principal
                                    appPreferences.put("idTokenEmpresaContaFonePrincipal", idTokenEmpresaContaFonePrincipal);
                                    //salvar todas informações também da conta ativa
                                    //obter conta ativa atual
                                    String idTokenEmpresaContaFoneAtual="";
                                    // The stored token of the active account chosen by an earlier
                                    // reply; an empty value sends control straight to the
                                    // first-account fallback below.
                                    if(appPreferences.contains("idTokenEmpresaContaFone")){
                                        idTokenEmpresaContaFoneAtual= appPreferences.getString("idTokenEmpresaContaFone", "");
                                    }
                                    //salvar se a conta for anterior
                                    boolean contaEncontrada=false;
                                    // Searches by token rather than by index so the active account
                                    // survives a reorder; for example, stored token "y" in [x, y]
                                    // yields indexContaAtiva 1.
                                    if(!idTokenEmpresaContaFoneAtual.equals("")) {
                                        for (int ic = 0; ic < contas.length(); ic++) {
                                            JSONObject contaAtual = contas.getJSONObject(ic);
                                            String idTokenEmpresaContaFonePesquisado = contaAtual.getString("idTokenEmpresaContaFone");
                                            // getString on an account without
                                            // "idTokenEmpresaContaFone" throws, which aborts the
                                            // whole update into the inner catch with the keys
                                            // written so far kept.
                                            if (idTokenEmpresaContaFonePesquisado.equals(idTokenEmpresaContaFoneAtual)) {
                                                //encontrou
                                                //salvar a conta como ativa
                                                appPreferences.put("indexContaAtiva", ic);
                                                appPreferences.put("nomeConta", contaAtual.getString("nomeConta"));
                                                appPreferences.put("idEmpresa", contaAtual.getString("idEmpresa"));
                                                appPreferences.put("corApp", contaAtual.getString("corAppMobile"));
                                                appPreferences.put("logoApp", contaAtual.getString("logoAppMobile"));
                                                appPreferences.put("idTokenEmpresaContaFone", contaAtual.getString("idTokenEmpresaContaFone"));
                                                // getInt accepts a JSON number or a numeric string
                                                // and throws for anything else, so each of these
                                                // flag keys must be present in the account.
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


                                                // Optional keys are written only when present; when
                                                // absent, the value stored by an earlier account is
                                                // left unchanged.
                                                if (contaAtual.has("nomeContato"))
                                                    appPreferences.put("nomeContato", contaAtual.getString("nomeContato"));
                                                if (contaAtual.has("senhaMobile"))
                                                    appPreferences.put("senhaMobile", contaAtual.getString("senhaMobile"));
                                                if (contaAtual.has("senhaMobileCoacao"))
                                                    appPreferences.put("senhaMobileCoacao", contaAtual.getString("senhaMobileCoacao"));
                                                if (contaAtual.has("senhaMobileHash"))
                                                    appPreferences.put("senhaMobileHash", contaAtual.getString("senhaMobileHash"));
                                                if (contaAtual.has("senhaMobileCoacaoHash"))
                                                    appPreferences.put("senhaMobileCoacaoHash", contaAtual.getString("senhaMobileCoacaoHash"));
                                                if (contaAtual.has("comandoDireto"))
                                                    appPreferences.put("comandoDireto", contaAtual.getString("comandoDireto"));
                                                if (contaAtual.has("hostSocket"))
                                                    appPreferences.put("hostSocket", contaAtual.getString("hostSocket"));
                                                if (contaAtual.has("portaSocket"))
                                                    appPreferences.put("portaSocket", contaAtual.getString("portaSocket"));
                                                if (contaAtual.has("portaSocketSSL"))
                                                    appPreferences.put("portaSocketSSL", contaAtual.getString("portaSocketSSL"));


                                                //salvar informações da partição atual
                                                JSONArray particoesConta = contaAtual.getJSONArray("particoes");
                                                // When the account has no partitions, none of the
                                                // partition keys are changed in this branch.
                                                if (particoesConta.length() > 0) {
                                                    String noParticaoAtual="";
                                                    if (appPreferences.contains("noParticaoAtual"))
                                                        noParticaoAtual= appPreferences.getString("noParticaoAtual","");

                                                    // The full partition list is saved before the search
                                                    // so it is stored even when the stored partition
                                                    // number no longer exists.
                                                    appPreferences.put("ParticoesContaAtual", particoesConta.toString());

                                                    //procurar a partição atual, senão usar a primeira
                                                    boolean encontrouParticao=false;
                                                    // Matching is by the "noParticao" string; for
                                                    // example, stored "2" against partitions numbered
                                                    // "1" and "2" selects the second one.
                                                    if(noParticaoAtual!=null && !noParticaoAtual.equals("")) {
                                                        // The loop ends as soon as encontrouParticao turns
                                                        // true, so at most one partition is written.
                                                        for (int pc = 0; (pc < particoesConta.length() && !encontrouParticao); pc++) {
                                                            JSONObject particao = particoesConta.getJSONObject(pc);
                                                            if (noParticaoAtual.equals(particao.getString("noParticao"))) {
                                                                //salvar partição atual
                                                                appPreferences.put("nomeParticaoAtual", particao.getString("nome"));
                                                                appPreferences.put("noParticaoAtual", particao.getString("noParticao"));
                                                                // The state arrives as a string and is parsed, so a
                                                                // non-numeric value throws NumberFormatException and
                                                                // aborts the update into the inner catch.
                                                                appPreferences.put("ArmadoDesarmado", Integer.parseInt(particao.getString("armadoDesarmado")));
                                                                // When the count key is absent, 0 is written so no
                                                                // count from a previous partition is kept.
                                                                if (particao.has("quantidadeUsuarioParticao"))
                                                                    appPreferences.put("quantidadeUsuarioParticao", Integer.parseInt(particao.getString("quantidadeUsuarioParticao")));
                                                                else
                                                                    appPreferences.put("quantidadeUsuarioParticao", 0);

                                                                // numeroUsuario is not reset when absent, so the
                                                                // previous value remains.
                                                                if (particao.has("numeroUsuario"))
                                                                    appPreferences.put("numeroUsuario", Integer.parseInt(particao.getString("numeroUsuario")));

                                                                encontrouParticao=true;
                                                            }
                                                        }
                                                    }
                                                    // Reached when there was no stored partition number
                                                    // or it matched none; index 0 exists because the
                                                    // length check above passed.
                                                    if(!encontrouParticao) {
                                                        int indexParticao = 0;
                                                        JSONObject particao = particoesConta.getJSONObject(indexParticao);
                                                        //salvar partição atual
                                                        appPreferences.put("nomeParticaoAtual", particao.getString("nome"));
                                                        appPreferences.put("noParticaoAtual", particao.getString("noParticao"));
                                                        appPreferences.put("ArmadoDesarmado", Integer.parseInt(particao.getString("armadoDesarmado")));
                                                        if (particao.has("quantidadeUsuarioParticao"))
                                                            appPreferences.put("quantidadeUsuarioParticao", Integer.parseInt(particao.getString("quantidadeUsuarioParticao")));
                                                        else
                                                            appPreferences.put("quantidadeUsuarioParticao", 0);

                                                        if (particao.has("numeroUsuario"))
                                                            appPreferences.put("numeroUsuario", Integer.parseInt(particao.getString("numeroUsuario")));
                                                    }
                                                }

                                                //salvar informações das câmeras da conta
                                                JSONArray camerasConta = contaAtual.getJSONArray("cameras");
                                                // An empty camera list removes the key rather than
                                                // storing "[]", so readers can treat the key's
                                                // absence as "no cameras".
                                                if (camerasConta.length() > 0) {
                                                    appPreferences.put("CamerasContaAtual", camerasConta.toString());
                                                } else {
                                                    if (appPreferences.contains("CamerasContaAtual")) {
                                                        appPreferences.remove("CamerasContaAtual");
                                                    }
                                                }
                                                // Marks success so the fallback below does not
                                                // overwrite the matched account with the first one.
                                                contaEncontrada=true;
                                                break;
                                            }
                                        }

                                    }
                                    //verifica quando não tem nenhuma conta ativa
                                    if(idTokenEmpresaContaFoneAtual.equals("") || !contaEncontrada){
                                        // Runs when there is no stored active token or it matches
                                        // none of the accounts; index 0 exists because the list
                                        // length was checked above.
                                        int indexConta=0;
                                        //salvar a primeira conta como ativa
                                        appPreferences.put("indexContaAtiva", indexConta);
                                        JSONObject contaAtual = contas.getJSONObject(indexConta);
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

                                        if (contaAtual.has("nomeContato"))
                                            appPreferences.put("nomeContato", contaAtual.getString("nomeContato"));
                                        if (contaAtual.has("senhaMobile"))
                                            appPreferences.put("senhaMobile", contaAtual.getString("senhaMobile"));
                                        if (contaAtual.has("senhaMobileCoacao"))
                                            appPreferences.put("senhaMobileCoacao", contaAtual.getString("senhaMobileCoacao"));
                                        if (contaAtual.has("senhaMobileHash"))
                                            appPreferences.put("senhaMobileHash", contaAtual.getString("senhaMobileHash"));
                                        if (contaAtual.has("senhaMobileCoacaoHash"))
                                            appPreferences.put("senhaMobileCoacaoHash", contaAtual.getString("senhaMobileCoacaoHash"));
                                        if (contaAtual.has("comandoDireto"))
                                            appPreferences.put("comandoDireto", contaAtual.getString("comandoDireto"));
                                        if (contaAtual.has("hostSocket"))
                                            appPreferences.put("hostSocket", contaAtual.getString("hostSocket"));
                                        if (contaAtual.has("portaSocket"))
                                            appPreferences.put("portaSocket", contaAtual.getString("portaSocket"));
                                        if (contaAtual.has("portaSocketSSL"))
                                            appPreferences.put("portaSocketSSL", contaAtual.getString("portaSocketSSL"));

                                        //salvar informações da partição principal
                                        JSONArray particoesConta = contaAtual.getJSONArray("particoes");
                                        // Unlike the matched-account branch, an empty partition
                                        // list here leads to the removals in the else branch.
                                        if (particoesConta.length() > 0) {
                                            appPreferences.put("ParticoesContaAtual", particoesConta.toString());
                                            //salvar a primeira partição da conta
                                            int indexParticao = 0;
                                            JSONObject particao = particoesConta.getJSONObject(indexParticao);
                                            //salvar partição atual
                                            appPreferences.put("nomeParticaoAtual", particao.getString("nome"));
                                            appPreferences.put("noParticaoAtual", particao.getString("noParticao"));
                                            // Same parse rule as for a matched partition: a
                                            // non-numeric state aborts into the inner catch.
                                            appPreferences.put("ArmadoDesarmado", Integer.parseInt(particao.getString("armadoDesarmado")));
                                            if (particao.has("quantidadeUsuarioParticao"))
                                                appPreferences.put("quantidadeUsuarioParticao", Integer.parseInt(particao.getString("quantidadeUsuarioParticao")));
                                            else
                                                appPreferences.put("quantidadeUsuarioParticao", 0);

                                            if (particao.has("numeroUsuario"))
                                                appPreferences.put("numeroUsuario", Integer.parseInt(particao.getString("numeroUsuario")));
                                        } else {
                                            // The previous account's partition is not this one's.
                                            for (String chave : new String[]{"ParticoesContaAtual", "nomeParticaoAtual", "noParticaoAtual", "ArmadoDesarmado", "quantidadeUsuarioParticao", "numeroUsuario"})
                                                appPreferences.remove(chave);
                                        }

                                        //salvar informações das câmeras da conta
                                        JSONArray camerasConta = contaAtual.getJSONArray("cameras");
                                        // Same rule as for the matched account: no cameras means
                                        // the key is removed.
                                        if (camerasConta.length() > 0) {
                                            appPreferences.put("CamerasContaAtual", camerasConta.toString());
                                        } else {
                                            if (appPreferences.contains("CamerasContaAtual")) {
                                                appPreferences.remove("CamerasContaAtual");
                                            }
                                        }
                                    }

                                    //download das imagens das logos
                                    Utilitarios.downloadLogosEmpresa(InformacoesContaService.this.getApplicationContext(), 0);
                                }
                            } catch (Exception ex) {
                                // Any JSONException or NumberFormatException from the OK branch
                                // stops processing here, with earlier puts already saved, and the
                                // logo download skipped.
                                System.out.println(ex.getMessage());
                                System.out.println("Erro ao consultar Status App (Exception)");
                            }
                        }
                        //mensagem de erro informada pelo servidor
                        else if (message.equals("TOKEN_INEXISTENTE")) {
                            // Removes every stored value, including the account list and the
                            // active account, before the alarm and service teardown.
                            appPreferences.clear();

                            // Cancels the alarm held in the fields, if any, before building the
                            // one below.
                            if (alarmMgr != null) {
                                alarmMgr.cancel(alarmIntent);
                            }

                            //cancelar temporizador
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            // cancel matches a PendingIntent by target component, action and
                            // request code, so these must match those used when the alarm was
                            // scheduled.
                            Intent verifyBackgroundIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
                            verifyBackgroundIntent.setAction("VERIFY_BACKGROUND");
                            // FLAG_UPDATE_CURRENT returns the existing matching PendingIntent (or
                            // a new one), which the next line passes to cancel; it is also stored
                            // in alarmIntent for onDestroy.
                            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, verifyBackgroundIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager.cancel(alarmIntent);

                            //parar serviço
                            Intent armadoDesarmadoIntent = new Intent(getApplicationContext(), ArmadoDesarmadoService.class);
                            // Stopping a service that is not running has no effect, so this is
                            // safe to reach more than once.
                            stopService(armadoDesarmadoIntent);

                            Intent i = null;

                            // The login screen opens only when the app is visible; in the
                            // background the data is wiped and the service stops without showing
                            // any UI.
                            if(MyLifecycleHandler.isApplicationInForeground()) {
                                //app em foreground
                                //vai para a tela de login
                                i = new Intent(getApplicationContext(), LoginActivity.class);
                                // NEW_TASK is needed to start an activity from a service context,
                                // and CLEAR_TASK clears the existing task so the login screen is
                                // not stacked on screens that expect account data.
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }

                            // Triggers onDestroy, which unregisters this receiver and cancels
                            // alarmIntent when alarmMgr is set.
                            stopSelf();

                        }else if(message.equals("REDIRECT")){
                            // The whole parsed reply is passed on unchanged; this class keeps none
                            // of its fields.
                            Utilitarios.salvarDadosServidor(InformacoesContaService.this.getApplicationContext(),res);
                        }else if(message.equals("MIGRANDO")){
                            // Default text used when the reply has no "motivo"; it is only printed
                            // to the console.
                            String motivo="No momento seu acesso está indisponível";
                            if(res.has("motivo"))
                                motivo= res.getString("motivo");

                            System.out.println(motivo);
                        }else{
                            //mensagem de erro informada pelo servidor
                            System.out.println("Erro ao receber informações da conta");
                        }

                    } catch (Exception ex) {
                        // Catches parse failures of the reply, a missing "message" and errors from
                        // the non-OK branches, and only logs them.
                        System.out.println(ex.getMessage());
                        System.out.println("[Informações contas] - Erro ao consultar informações da conta (Exception)");
                    }
                }else {
                    // An empty reply changes nothing in preferences.
                    System.out.println("Erro ao receber informações da conta: Resposta vazia");
                }
            }
        }
    }

}
