/*
 * Handles incoming push broadcasts. onReceive records the payload, then either forwards a short
 * local broadcast to the running UI or posts a system notification. For ALARME pushes the extras
 * are copied into an Alarme and handed to AlarmeManager.salvarAlarme; for every other type they
 * are written to AppPreferences under push_ keys, and CLEAR pushes also call
 * clearAlarmeTratamento. When the app is not in the foreground and the type is not CLEAR, the
 * title, text and priority come from the type and message, getNotificationBuilder picks a channel
 * and sound, and a PendingIntent to an activity chosen from the login state is attached. The
 * logoEmpresaPath field is shared state: onReceive resets it, setLogoEmpresaPath fills it from the
 * stored account list, and setLargeIcon reads it.
 */
package br.com.tallevel.somaseg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.entity.Alarme;
import br.com.tallevel.somaseg.entity.AlarmeManager;

import java.io.File;
import java.io.FileInputStream;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a BroadcastReceiver, onReceive runs once per matching broadcast, by default on the main
 * thread, so all preference writes and notification building here happen synchronously before it
 * returns.
 */
public class PushReceiver extends BroadcastReceiver {
    /**
     * Channel used by getNotificationBuilder for non-critical notifications; on API 26+ it has
     * vibration but no custom sound.
     */
    public static final String ANDROID_CHANNEL_ID_MENSAGEM = "br.com.tallevel.somaseg.FIRSTPLANE_MENSAGEM";
    public static final String ANDROID_CHANNEL_NAME_MENSAGEM = "Receber notificações de mensagens";
    /**
     * Channel used for critical notifications; on API 26+ it carries the cornetao sound and the
     * long vibration pattern.
     */
    public static final String ANDROID_CHANNEL_ID_ALARME = "br.com.tallevel.somaseg.FIRSTPLANE_ALARME";
    public static final String ANDROID_CHANNEL_NAME_ALARME = "Receber notificações de alarmes";
    /**
     * Empty string means "no logo"; onReceive resets it before each push, so a path found for one
     * account never leaks into the next notification.
     */
    private String logoEmpresaPath;

    /**
     * Prefers a drawable named ic_notification if the app packages one, looked up by name at
     * runtime.
     */
    private int getNotificationIcon(Context context) {
        // getIdentifier returns 0 when no resource with that name and type exists, which is the
        // signal to fall back to the launcher icon.
        int resId = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        if (resId == 0)
            resId = R.mipmap.ic_launcher;

        return resId;
    }

    /**
     * Decodes the file at logoEmpresaPath and sets it as the large icon; the builder is returned
     * either way, so callers can chain it even if the file is missing or unreadable.
     */
    private NotificationCompat.Builder setLargeIcon(NotificationCompat.Builder builder) {
        try {
            // The empty-string check relies on onReceive having set the field first; an empty path
            // skips decoding entirely.
            if (!logoEmpresaPath.equals("")) {
                File logoFile = new File(logoEmpresaPath);
                // If decodeStream cannot decode the file it returns null, and any exception
                // opening the file is caught below, so the notification is still built without a
                // large icon.
                Bitmap logo = BitmapFactory.decodeStream(new FileInputStream(logoFile));
                builder.setLargeIcon(logo);
            }
        } catch (Exception e) {
            System.out.println("Erro ao obter icon para push");
            Log.d("WES", "this.logoEmpresaPath: EXC " + e.getMessage());
        }

        return builder;
    }

    /**
     * Looks up the logo of the account that sent the push: it matches the intent's
     * idTokenEmpresaContaFone against each object in the JSON array stored under "Contas".
     * Missing, empty or literal "null" tokens leave logoEmpresaPath untouched.
     */
    private void setLogoEmpresaPath(Context context, Intent intent, AppPreferences appPreferences) {
        try {
            // The literal string "null" is treated as absent, because the payload can carry it as
            // text rather than omitting the key; the same three-way test guards every extra in
            // onReceive.
            if (intent.getStringExtra("idTokenEmpresaContaFone") != null &&
                    !intent.getStringExtra("idTokenEmpresaContaFone").equals("null") &&
                    !intent.getStringExtra("idTokenEmpresaContaFone").isEmpty()) {
                // Without a stored "Contas" entry there is nothing to match against, so the path
                // stays empty.
                if (appPreferences.contains("Contas")) {
                    JSONArray jsonArr = new JSONArray(appPreferences.getString("Contas", ""));
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject item = jsonArr.getJSONObject(i);
                        // getString throws if an account object lacks idTokenEmpresaContaFone; the
                        // catch below then ends the search, keeping whatever path was already set.
                        if (item.getString("idTokenEmpresaContaFone").equals(intent.getStringExtra("idTokenEmpresaContaFone"))) {
                            // A matching account without a usable logoEmpresaPath does not end the
                            // loop, so a later entry with the same token and a logo can still
                            // supply the path.
                            if (item.has("logoEmpresaPath") && !item.getString("logoEmpresaPath").equals("")) {
                                logoEmpresaPath = item.getString("logoEmpresaPath");
                                // Stops at the first match that has a logo, so if several accounts
                                // share a token the earliest in the array wins.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures here, such as malformed JSON in "Contas", only log; the push is still
            // processed without a logo.
            e.printStackTrace();
            System.out.println("Falha ao obter path da logo da empresa na notificação: " + e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Created outside the try so the CLEAR handling further down can use it even if saving the
        // push data failed.
        AlarmeManager alarmeManager = new AlarmeManager(context);

        // Everything that persists the payload sits in this try, so a failure while storing still
        // lets the later CLEAR, broadcast and notification steps run.
        try {

            Alarme alarme = new Alarme();

            AppPreferences appPreferences = new AppPreferences(context);

            // Reset before setLogoEmpresaPath runs later in this method, so a logo from a previous
            // push on the same instance is not reused.
            logoEmpresaPath = "";

            String tipoNotificacao = intent.getStringExtra("tipoNotificacao");

            // The raw type is stored before branching so other screens can read which kind of push
            // arrived last, whatever branch runs.
            appPreferences.put("tipoNotificacao", intent.getStringExtra("tipoNotificacao"));
            // Each branch sets a type-specific flag in preferences; CLEAR stores nothing extra
            // here and is acted on after the try.
            if (tipoNotificacao.equals("ALARME")) {
                alarme.tipoAlarme = intent.getStringExtra("tipoAlarme");
            } else if (tipoNotificacao.equals("CLEAR")) {

            } else if (tipoNotificacao.equals("INSPETOR")) {
                // The integer flags "inspetor" and "mensagem" are set to 1 here and reset to 0 by
                // the ApagarInfo methods, so they act as pending markers.
                appPreferences.put("inspetor", 1);
                appPreferences.put("tipoResposta", intent.getStringExtra("tipoResposta"));
            } else if (tipoNotificacao.equals("MENSAGEM")) {
                appPreferences.put("mensagem", 1);
            }


            // Alarm pushes are kept as an Alarme record through AlarmeManager, while every other
            // type goes to flat preference keys; the two branches copy the same set of extras.
            if (tipoNotificacao.equals("ALARME")) {
                // Fields whose extra is absent, empty or "null" are left at whatever value a new
                // Alarme starts with rather than being overwritten.
                if (intent.getStringExtra("idConta") != null && !intent.getStringExtra("idConta").equals("null") && !intent.getStringExtra("idConta").isEmpty()) {
                    alarme.idConta = intent.getStringExtra("idConta");
                }
                if (intent.getStringExtra("idEmpresa") != null && !intent.getStringExtra("idEmpresa").equals("null") && !intent.getStringExtra("idEmpresa").isEmpty()) {
                    alarme.idEmpresa = intent.getStringExtra("idEmpresa");
                }
                if (intent.getStringExtra("mensagem") != null && !intent.getStringExtra("mensagem").equals("null") && !intent.getStringExtra("mensagem").isEmpty()) {
                    alarme.mensagem = intent.getStringExtra("mensagem");
                }
                if (intent.getStringExtra("nomeConta") != null && !intent.getStringExtra("nomeConta").equals("null") && !intent.getStringExtra("nomeConta").isEmpty()) {
                    alarme.nomeConta = intent.getStringExtra("nomeConta");
                }
                if (intent.getStringExtra("protocoloCodigoEvento") != null && !intent.getStringExtra("protocoloCodigoEvento").equals("null") && !intent.getStringExtra("protocoloCodigoEvento").isEmpty()) {
                    alarme.protocoloCodigoEvento = intent.getStringExtra("protocoloCodigoEvento");
                }
                if (intent.getStringExtra("idsMsgMobileApp") != null && !intent.getStringExtra("idsMsgMobileApp").equals("null") && !intent.getStringExtra("idsMsgMobileApp").isEmpty()) {
                    alarme.idMsg = intent.getStringExtra("idsMsgMobileApp");
                }
                if (intent.getStringExtra("idPainel") != null && !intent.getStringExtra("idPainel").equals("null") && !intent.getStringExtra("idPainel").isEmpty()) {
                    alarme.idPainel = intent.getStringExtra("idPainel");
                }
                if (intent.getStringExtra("noParticao") != null && !intent.getStringExtra("noParticao").equals("null") && !intent.getStringExtra("noParticao").isEmpty()) {
                    alarme.noParticao = intent.getStringExtra("noParticao");
                }
                if (intent.getStringExtra("nomeParticao") != null && !intent.getStringExtra("nomeParticao").equals("null") && !intent.getStringExtra("nomeParticao").isEmpty()) {
                    alarme.nomeParticao = intent.getStringExtra("nomeParticao");
                }
                if (intent.getStringExtra("noZona") != null && !intent.getStringExtra("noZona").equals("null") && !intent.getStringExtra("noZona").isEmpty()) {
                    alarme.noZona = intent.getStringExtra("noZona");
                }
                if (intent.getStringExtra("nomeZona") != null && !intent.getStringExtra("nomeZona").equals("null") && !intent.getStringExtra("nomeZona").isEmpty()) {
                    alarme.nomeZona = intent.getStringExtra("nomeZona");
                }
                if (intent.getStringExtra("temFotoInspecao") != null && !intent.getStringExtra("temFotoInspecao").equals("null") && !intent.getStringExtra("temFotoInspecao").isEmpty()) {
                    alarme.temFotoInspecao = intent.getStringExtra("temFotoInspecao");
                }
                if (intent.getStringExtra("token") != null && !intent.getStringExtra("token").equals("null") && !intent.getStringExtra("token").isEmpty()) {
                    alarme.token = intent.getStringExtra("token");
                }
                if (intent.getStringExtra("permiteArmar") != null && !intent.getStringExtra("permiteArmar").equals("null") && !intent.getStringExtra("permiteArmar").isEmpty()) {
                    alarme.permiteArmar = intent.getStringExtra("permiteArmar");
                }
                if (intent.getStringExtra("dadosParticao") != null && !intent.getStringExtra("dadosParticao").equals("null") && !intent.getStringExtra("dadosParticao").isEmpty()) {
                    alarme.dadosParticao = intent.getStringExtra("dadosParticao");
                }
                // The payload's latitude, longitude and estimated address extras are stored in the
                // panic-specific fields of Alarme.
                if (intent.getStringExtra("latitude") != null && !intent.getStringExtra("latitude").equals("null") && !intent.getStringExtra("latitude").isEmpty()) {
                    alarme.latitudePanico = intent.getStringExtra("latitude");
                }
                if (intent.getStringExtra("longitude") != null && !intent.getStringExtra("longitude").equals("null") && !intent.getStringExtra("longitude").isEmpty()) {
                    alarme.longitudePanico = intent.getStringExtra("longitude");
                }
                if (intent.getStringExtra("ruaEstimada") != null && !intent.getStringExtra("ruaEstimada").equals("null") && !intent.getStringExtra("ruaEstimada").isEmpty()) {
                    alarme.ruaEstimadaPanico = intent.getStringExtra("ruaEstimada");
                }
                if (intent.getStringExtra("numeroEstimado") != null && !intent.getStringExtra("numeroEstimado").equals("null") && !intent.getStringExtra("numeroEstimado").isEmpty()) {
                    alarme.numeroEstimadoPanico = intent.getStringExtra("numeroEstimado");
                }
                if (intent.getStringExtra("bairroEstimado") != null && !intent.getStringExtra("bairroEstimado").equals("null") && !intent.getStringExtra("bairroEstimado").isEmpty()) {
                    alarme.bairroEstimadoPanico = intent.getStringExtra("bairroEstimado");
                }
                if (intent.getStringExtra("cidadeEstimada") != null && !intent.getStringExtra("cidadeEstimada").equals("null") && !intent.getStringExtra("cidadeEstimada").isEmpty()) {
                    alarme.cidadeEstimadaPanico = intent.getStringExtra("cidadeEstimada");
                }
                if (intent.getStringExtra("estadoEstimado") != null && !intent.getStringExtra("estadoEstimado").equals("null") && !intent.getStringExtra("estadoEstimado").isEmpty()) {
                    alarme.estadoEstimadoPanico = intent.getStringExtra("estadoEstimado");
                }
                if (intent.getStringExtra("idTokenEmpresaContaFone") != null && !intent.getStringExtra("idTokenEmpresaContaFone").equals("null") && !intent.getStringExtra("idTokenEmpresaContaFone").isEmpty()) {
                    alarme.idTokenEmpresaContaFone = intent.getStringExtra("idTokenEmpresaContaFone");
                }

                // Saving happens only after all fields are filled, so the stored record reflects
                // the whole payload in one call.
                alarmeManager.salvarAlarme(alarme);
            } else {
                // Non-alarm types overwrite the push_ keys only for extras that are present, so
                // keys from an earlier push stay in place when a later push omits them.
                if (intent.getStringExtra("idConta") != null && !intent.getStringExtra("idConta").equals("null") && !intent.getStringExtra("idConta").isEmpty()) {
                    appPreferences.put("push_idConta", intent.getStringExtra("idConta"));
                }
                if (intent.getStringExtra("idEmpresa") != null && !intent.getStringExtra("idEmpresa").equals("null") && !intent.getStringExtra("idEmpresa").isEmpty()) {
                    appPreferences.put("push_idEmpresa", intent.getStringExtra("idEmpresa"));
                }
                if (intent.getStringExtra("mensagem") != null && !intent.getStringExtra("mensagem").equals("null") && !intent.getStringExtra("mensagem").isEmpty()) {
                    appPreferences.put("push_mensagem", intent.getStringExtra("mensagem"));
                }
                if (intent.getStringExtra("nomeConta") != null && !intent.getStringExtra("nomeConta").equals("null") && !intent.getStringExtra("nomeConta").isEmpty()) {
                    // This key is written as push_nomeconta in lower case, while ApagarInfoAlarme
                    // and ApagarInfoInspecao remove push_nomeConta; the two spellings are separate
                    // preference keys.
                    appPreferences.put("push_nomeconta", intent.getStringExtra("nomeConta"));
                }
                if (intent.getStringExtra("protocoloCodigoEvento") != null && !intent.getStringExtra("protocoloCodigoEvento").equals("null") && !intent.getStringExtra("protocoloCodigoEvento").isEmpty()) {
                    appPreferences.put("push_protocoloCodigoEvento", intent.getStringExtra("protocoloCodigoEvento"));
                }
                if (intent.getStringExtra("idsMsgMobileApp") != null && !intent.getStringExtra("idsMsgMobileApp").equals("null") && !intent.getStringExtra("idsMsgMobileApp").isEmpty()) {
                    appPreferences.put("push_idMsg", intent.getStringExtra("idsMsgMobileApp"));
                }
                if (intent.getStringExtra("idPainel") != null && !intent.getStringExtra("idPainel").equals("null") && !intent.getStringExtra("idPainel").isEmpty()) {
                    appPreferences.put("push_idPainel", intent.getStringExtra("idPainel"));
                }
                if (intent.getStringExtra("noParticao") != null && !intent.getStringExtra("noParticao").equals("null") && !intent.getStringExtra("noParticao").isEmpty()) {
                    appPreferences.put("push_noParticao", intent.getStringExtra("noParticao"));
                }
                if (intent.getStringExtra("nomeParticao") != null && !intent.getStringExtra("nomeParticao").equals("null") && !intent.getStringExtra("nomeParticao").isEmpty()) {
                    appPreferences.put("push_nomeParticao", intent.getStringExtra("nomeParticao"));
                }
                if (intent.getStringExtra("noZona") != null && !intent.getStringExtra("noZona").equals("null") && !intent.getStringExtra("noZona").isEmpty()) {
                    appPreferences.put("push_noZona", intent.getStringExtra("noZona"));
                }
                if (intent.getStringExtra("nomeZona") != null && !intent.getStringExtra("nomeZona").equals("null") && !intent.getStringExtra("nomeZona").isEmpty()) {
                    appPreferences.put("push_nomeZona", intent.getStringExtra("nomeZona"));
                }
                if (intent.getStringExtra("temFotoInspecao") != null && !intent.getStringExtra("temFotoInspecao").equals("null") && !intent.getStringExtra("temFotoInspecao").isEmpty()) {
                    appPreferences.put("push_temFotoInspecao", intent.getStringExtra("temFotoInspecao"));
                }
                if (intent.getStringExtra("token") != null && !intent.getStringExtra("token").equals("null") && !intent.getStringExtra("token").isEmpty()) {
                    appPreferences.put("push_token", intent.getStringExtra("token"));
                }
                if (intent.getStringExtra("permiteArmar") != null && !intent.getStringExtra("permiteArmar").equals("null") && !intent.getStringExtra("permiteArmar").isEmpty()) {
                    appPreferences.put("push_permiteArmar", intent.getStringExtra("permiteArmar"));
                }
                if (intent.getStringExtra("dadosParticao") != null && !intent.getStringExtra("dadosParticao").equals("null") && !intent.getStringExtra("dadosParticao").isEmpty()) {
                    appPreferences.put("push_dadosParticao", intent.getStringExtra("dadosParticao"));
                }
                if (intent.getStringExtra("latitude") != null && !intent.getStringExtra("latitude").equals("null") && !intent.getStringExtra("latitude").isEmpty()) {
                    appPreferences.put("push_latitudePanico", intent.getStringExtra("latitude"));
                }
                if (intent.getStringExtra("longitude") != null && !intent.getStringExtra("longitude").equals("null") && !intent.getStringExtra("longitude").isEmpty()) {
                    appPreferences.put("push_longitudePanico", intent.getStringExtra("longitude"));
                }
                if (intent.getStringExtra("ruaEstimada") != null && !intent.getStringExtra("ruaEstimada").equals("null") && !intent.getStringExtra("ruaEstimada").isEmpty()) {
                    appPreferences.put("push_ruaEstimadaPanico", intent.getStringExtra("ruaEstimada"));
                }
                if (intent.getStringExtra("numeroEstimado") != null && !intent.getStringExtra("numeroEstimado").equals("null") && !intent.getStringExtra("numeroEstimado").isEmpty()) {
                    appPreferences.put("push_numeroEstimadoPanico", intent.getStringExtra("numeroEstimado"));
                }
                if (intent.getStringExtra("bairroEstimado") != null && !intent.getStringExtra("bairroEstimado").equals("null") && !intent.getStringExtra("bairroEstimado").isEmpty()) {
                    appPreferences.put("push_bairroEstimadoPanico", intent.getStringExtra("bairroEstimado"));
                }
                if (intent.getStringExtra("cidadeEstimada") != null && !intent.getStringExtra("cidadeEstimada").equals("null") && !intent.getStringExtra("cidadeEstimada").isEmpty()) {
                    appPreferences.put("push_cidadeEstimadaPanico", intent.getStringExtra("cidadeEstimada"));
                }
                if (intent.getStringExtra("estadoEstimado") != null && !intent.getStringExtra("estadoEstimado").equals("null") && !intent.getStringExtra("estadoEstimado").isEmpty()) {
                    appPreferences.put("push_estadoEstimadoPanico", intent.getStringExtra("estadoEstimado"));
                }
                if (intent.getStringExtra("idTokenEmpresaContaFone") != null && !intent.getStringExtra("idTokenEmpresaContaFone").equals("null") && !intent.getStringExtra("idTokenEmpresaContaFone").isEmpty()) {
                    appPreferences.put("push_idTokenEmpresaContaFone", intent.getStringExtra("idTokenEmpresaContaFone"));
                }
            }

            // Verifica qual o caminho da logo da empresa
            setLogoEmpresaPath(context, intent, appPreferences);

        } catch (Exception e) {
            // Errors while storing are only printed; processing continues below.
            System.out.println("Houve um erro ao salvar as informações - PushReceiver");
            System.out.println(e.getMessage());
        }

        // The type is read again outside the try; CLEAR clears alarm handling state, and an absent
        // or "null" idMsgClear is passed as an empty string.
        if (intent.getStringExtra("tipoNotificacao").equals("CLEAR")) {
            String idMsgClear = (intent.getStringExtra("idMsgClear") != null && !intent.getStringExtra("idMsgClear").equals("null") && !intent.getStringExtra("idMsgClear").isEmpty()) ? intent.getStringExtra("idMsgClear") : "";
            alarmeManager.clearAlarmeTratamento(idMsgClear);
        }

        // With the app in the foreground no system notification is posted; the UI is told through
        // an in-process broadcast carrying only the three type fields, and it reads the rest from
        // what was just stored.
        if (MyLifecycleHandler.isApplicationInForeground()) {
            // The action string must match the one the in-app listener registers with
            // LocalBroadcastManager, otherwise foreground pushes are silently dropped.
            Intent intentReceivePush = new Intent("br.com.tallevel.gosecurity.action.ACTION_RECEIVE_PUSH");

            // Add additional data to the intent
            intentReceivePush.putExtra("tipoNotificacao", intent.getStringExtra("tipoNotificacao"));
            intentReceivePush.putExtra("tipoAlarme", intent.getStringExtra("tipoAlarme"));
            intentReceivePush.putExtra("tipoResposta", intent.getStringExtra("tipoResposta"));

            // Broadcast the intent
            LocalBroadcastManager.getInstance(context).sendBroadcast(intentReceivePush);
        } else if (!intent.getStringExtra("tipoNotificacao").equals("CLEAR")){ // Envia notificações sistema somente quando tipoNotificacao não for "CLEAR"
            // prioritaria decides both the channel and whether FLAG_INSISTENT is applied below.
            boolean prioritaria = false;
            NotificationCompat.Builder mBuilder = null;
            String nomeConta = "";
            // dadosConta, when present and non-empty, becomes a prefix; for "Casa" the text starts
            // with "Casa - ".
            if (intent.hasExtra("dadosConta")) {
                if (intent.getStringExtra("dadosConta").length() > 0)
                    nomeConta = intent.getStringExtra("dadosConta") + " - ";
            }
            // INSPETOR pushes are always critical; the text depends only on tipoResposta being
            // AMBIENTEOK or AMBIENTEVIOLADO.
            if (intent.getStringExtra("tipoNotificacao").equals("INSPETOR")) {
                if (intent.getStringExtra("tipoResposta").equals("AMBIENTEOK")) {
                    mBuilder = getNotificationBuilder(context, "INSPEÇÃO", nomeConta + "Inspetor informou situação da inspeção", true);
                    prioritaria = true;
                } else if (intent.getStringExtra("tipoResposta").equals("AMBIENTEVIOLADO")) {
                    mBuilder = getNotificationBuilder(context, "INSPEÇÃO", nomeConta + "Informamos que, a vistoria do local foi realizada e, " +
                            "em breve, você será contactado por um operador", true);
                    prioritaria = true;
                }
            } else if (intent.getStringExtra("tipoNotificacao").equals("MENSAGEM")) {
                // The title is chosen by searching the message text; a match counts only after
                // index 0, so a message starting with the keyword keeps the generic title.
                String titulo = "MENSAGEM";
                // " ARMAD" needs a space right before ARMAD, so "ALARME DESARMADO" does not match
                // here: in it " ARMAD" is absent and " DESARMAD" is found at index 6, giving
                // ALARME DESARMADO.
                if (intent.getStringExtra("mensagem").indexOf(" ARMAD") > 0) {
                    titulo = "ALARME ARMADO";
                    prioritaria = false;
                } else if (intent.getStringExtra("mensagem").indexOf(" DESARMAD") > 0) {
                    titulo = "ALARME DESARMADO";
                    prioritaria = false;
                } else if (intent.getStringExtra("mensagem").indexOf("ESTÁ EM PÂNICO") > 0) {
                    titulo = "ALARME PÂNICO";
                    prioritaria = true;
                }

                // Drops the prefix when the message already names the panel or account, avoiding
                // repetition; for prefix "Casa - " and message "Conta Casa ARMADA", the nomeConta
                // check finds "Casa" at index 6 and clears it.
                if (intent.hasExtra("idPainel")) {
                    if (nomeConta.length() > 0 && intent.getStringExtra("mensagem").indexOf(intent.getStringExtra("idPainel")) > 0) {
                        nomeConta = "";
                    }
                }
                if (intent.hasExtra("nomeConta")) {
                    if (nomeConta.length() > 0 && intent.getStringExtra("mensagem").indexOf(intent.getStringExtra("nomeConta")) > 0) {
                        nomeConta = "";
                    }
                }

                mBuilder = getNotificationBuilder(context, titulo, nomeConta + intent.getStringExtra("mensagem"), prioritaria);
            } else {
                // Every remaining type, in practice ALARME, is critical; panic outside the base
                // gets the account name in the title when nomeConta is usable.
                if(intent.getStringExtra("tipoAlarme").equals("PANICOFORABASE") && intent.getStringExtra("nomeConta") != null && !intent.getStringExtra("nomeConta").equals("null") && !intent.getStringExtra("nomeConta").isEmpty())
                    mBuilder = getNotificationBuilder(context, "ALARME - " + intent.getStringExtra("nomeConta"), intent.getStringExtra("mensagem"), true);
                else
                    mBuilder = getNotificationBuilder(context, "ALARME", intent.getStringExtra("mensagem"), true);
                prioritaria = true;
            }

            // The tap target depends on the "logado" preference; when it is not 1, or reading it
            // throws, the notification opens LoginActivity.
            Intent intPrincipal;
            try {
                AppPreferences appPreferences = new AppPreferences(context);
                if (appPreferences.contains("logado")) {
                    if (appPreferences.getInt("logado", 0) == 1) {
                        // Logged-in users go straight to accepting an alarm or, for AMBIENTEOK
                        // inspections, to the inspection screen; other cases go through
                        // LoginActivity.
                        if (intent.getStringExtra("tipoNotificacao").equals("ALARME")) {
                            intPrincipal = new Intent(context, AceiteAlarmeActivity.class);
                        } else if (intent.getStringExtra("tipoNotificacao").equals("INSPETOR")) {
                            if (intent.getStringExtra("tipoResposta").equals("AMBIENTEOK")) {
                                intPrincipal = new Intent(context, InspecaoActivity.class);
                            } else {
                                intPrincipal = new Intent(context, LoginActivity.class);
                            }
                        } else if (intent.getStringExtra("tipoNotificacao").equals("MENSAGEM")) {
                            intPrincipal = new Intent(context, LoginActivity.class);
                        } else {
                            intPrincipal = new Intent(context, LoginActivity.class);
                        }
                    } else {
                        intPrincipal = new Intent(context, LoginActivity.class);
                    }
                } else {
                    intPrincipal = new Intent(context, LoginActivity.class);
                }
            } catch (Exception e) {
                intPrincipal = new Intent(context, LoginActivity.class);
            }
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver context, and
            // with CLEAR_TASK it replaces any existing task, so the tapped screen opens on a fresh
            // stack.
            intPrincipal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it, so
            // only the latest push's target is kept.
            PendingIntent intentPend = PendingIntent.getActivity(context, 0, intPrincipal, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(intentPend);
            // Auto-cancel removes the notification when tapped, which also stops an insistent
            // sound.
            mBuilder.setAutoCancel(true);

            Notification notification = mBuilder.build();
            if (prioritaria) {
                // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or
                // opened, which is how critical alerts keep ringing.
                notification.flags |= Notification.FLAG_INSISTENT;
            }

            // Every notification uses id 1, so each new push replaces the previous one instead of
            // stacking.
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(1, notification);
        }
    }

    /**
     * Clears the alarm markers: sets "alarme" and "alarmeAceito" to 0 and removes tipoAlarme and
     * the shared push_ identification keys.
     */
    private void ApagarInfoAlarme(Context context) {
        try {
            AppPreferences appPreferences = new AppPreferences(context);

            // Flags are reset to 0 rather than removed, so readers of "alarme" and "alarmeAceito"
            // find a defined value.
            appPreferences.put("alarme", 0);
            appPreferences.remove("tipoAlarme");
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
            appPreferences.remove("push_nomeConta");
            appPreferences.put("alarmeAceito", 0);
        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo - Push");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Counterpart for inspections: resets "inspetor" to 0 and removes tipoResposta plus the
     * account and message keys; location and zone keys are left in place.
     */
    private void ApagarInfoInspecao(Context context) {
        try {
            AppPreferences appPreferences = new AppPreferences(context);

            appPreferences.put("inspetor", 0);
            appPreferences.remove("tipoResposta");
            appPreferences.remove("push_idConta");
            appPreferences.remove("push_idTokenEmpresaContaFone");
            appPreferences.remove("push_idEmpresa");
            appPreferences.remove("push_mensagem");
            appPreferences.remove("push_idMsg");
            appPreferences.remove("push_nomeConta");
        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações - ApagarInfo - Push");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Builds a notification for the given title and text; isCritical selects the alarm channel on
     * API 26+ or the alarm sound on older versions.
     */
    private NotificationCompat.Builder getNotificationBuilder(Context context, String title, String text, boolean isCritical) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;

        // Above N_MR1 (25) means API 26 and up, where notification channels exist. Below that,
        // sound and vibration are set on each notification instead.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            // Both channels are created on every call; createNotificationChannel with an existing
            // ID keeps the existing settings, so changes to sound or vibration here reach
            // already-installed devices only under a new channel ID.
            NotificationChannel androidChannelMensagem = new NotificationChannel(ANDROID_CHANNEL_ID_MENSAGEM,
                    ANDROID_CHANNEL_NAME_MENSAGEM, NotificationManager.IMPORTANCE_DEFAULT);
            androidChannelMensagem.enableVibration(true);
            androidChannelMensagem.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(androidChannelMensagem);

            NotificationChannel androidChannelAlarme = new NotificationChannel(ANDROID_CHANNEL_ID_ALARME,
                    ANDROID_CHANNEL_NAME_ALARME, NotificationManager.IMPORTANCE_DEFAULT);
            androidChannelAlarme.enableVibration(true);
            androidChannelAlarme.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // The channel sound uses an android.resource URI built from the package name and the
            // raw resource id; passing null audio attributes leaves them at the channel default.
            androidChannelAlarme.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cornetao), null);
            // Pattern entries alternate wait and vibrate in milliseconds: start at once, vibrate
            // 2000, pause 500, vibrate 2000.
            androidChannelAlarme.setVibrationPattern(new long[]{0, 2000, 500, 2000});
            mNotificationManager.createNotificationChannel(androidChannelAlarme);

            if (isCritical)
                mBuilder = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID_ALARME);
            else
                mBuilder = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID_MENSAGEM);


            // Title, text and icon are set on the builder, while sound and vibration come from the
            // channel on these versions.
            mBuilder.setSmallIcon(getNotificationIcon(context));

            mBuilder.setContentTitle(title);
            mBuilder.setContentText(text);
        } else {
            // Before API 26 channels do not exist and the channel ID is ignored, so sound and
            // vibration go on each notification.
            mBuilder = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID_MENSAGEM);
            mBuilder.setSmallIcon(getNotificationIcon(context));
            mBuilder.setVibrate(new long[]{0, 2000, 500, 2000});
            // Every notification first gets the system default sound; critical ones then override
            // it with cornetao.
            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(text);

            if (isCritical) {
                // Same resource URI as the alarm channel, so critical alerts sound the same on old
                // and new versions.
                Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.cornetao);
                mBuilder.setSound(sound);
            }
        }

        return mBuilder;
    }
}
