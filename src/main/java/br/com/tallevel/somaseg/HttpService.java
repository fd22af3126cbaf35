/*
 * Turns each queued intent into one form-encoded HTTP POST and reports the reply through a local
 * broadcast. onHandleIntent compares the intent action with the request constants, copies that
 * action's extras into a parameter string beginning with "&", and calls SendHttpRequest with the
 * matching result action and a read/connect timeout pair. SendHttpRequest first asks
 * getDadosRedirect whether the account named by "&idConta=" has a stored redirect URL, host or
 * server id, then appends common fields, posts the body, and broadcasts either the reply text or
 * an empty string. Shared state lives in AppPreferences: the stored account list and the current
 * account's token and company id, read through a context chosen by the outside fields. On Android
 * 8.0 and later, an intent marked for background work first moves the service to the foreground.
 */
package br.com.tallevel.somaseg;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time in arrival order,
 * so a slow request delays every request queued behind it. An intent whose action matches none of
 * the branches sends nothing and broadcasts nothing, so a caller waiting on a result action would
 * wait forever.
 */
public class HttpService extends IntentService {

    /**
     * Default false. getAppPreferences reads the preference store through outsideContext only when
     * this is true and outsideContext is non-null; otherwise it uses the application context.
     */
    public boolean outside = false;
    public Context outsideContext;

    /**
     * IntentService needs a no-argument constructor to be started from an Intent; the name given
     * to super names its worker thread.
     */
    public HttpService() {
        super("HttpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

		// The system can hand IntentService a null intent, for example when it restarts the
		// service after its process died. Such a call does nothing.
		if (intent != null) {
            final String action = intent.getAction();

            // NotificationChannel and the foreground-start rules exist only from API 26, so older
            // devices skip this block and run the request as a plain background service.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only the exact text RUN_BACKGROUND in the background extra triggers the
                // foreground notification. A missing extra or any other value leaves the service
                // in the background.
                String fromAppValue   = intent.getStringExtra("background");
                if(fromAppValue != null){
                    if(fromAppValue.equals("RUN_BACKGROUND")){

                        // Creating a channel whose id already exists leaves the existing channel's
                        // importance and sound alone, so running this block on every background
                        // intent is harmless.
                        String CHANNEL_ID = "br.com.tallevel.gosecurity.BACKGROUND";
                        NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "Atualizar informações em segundo plano",
                                NotificationManager.IMPORTANCE_DEFAULT);
                        // Private visibility keeps the notification content hidden on a secure
                        // lock screen. Passing null for the sound makes posting the notification
                        // silent.
                        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                        chan.setSound(null, null);
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.createNotificationChannel(chan);

                        /*Build the notification*/
                        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
                        // getNotificationIcon falls back to the launcher icon when the app has no
                        // ic_notification drawable, so the builder always has a small icon;
                        // without one the notification could not be posted.
                        notification.setSmallIcon(getNotificationIcon(getApplicationContext()));
                        notification.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name));
                        notification.setContentText("Atualizando informações");
                        notification.setAutoCancel(true);
                        // Id 100 identifies this foreground notification. When the queue empties,
                        // IntentService stops itself, and stopping the service also ends its
                        // foreground state and takes the notification down.
                        startForeground(100, notification.build());
                    }
                }
            }

			// Every branch below follows one pattern: read extras, concatenate "&name=value"
			// pairs, then call SendHttpRequest with that action's own result action. A missing
			// string extra is concatenated as the literal text null, so the field is still sent.
			if(ACTION_SEND_HTTP.equals(action)){
				final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String token  = intent.getStringExtra("token");

                // getDoubleExtra returns 0 for an absent coordinate, so a missing location is sent
                // as "0.0". Location -23.5/-46.6 appears as "&latitude=-23.5&longitude=-46.6". The
                // last two fields come from preferences and are sent empty when nothing is stored.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&latitude=" + intent.getDoubleExtra("latitude",0) +
                        "&longitude=" + intent.getDoubleExtra("longitude",0) +
                        "&token=" + token +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                // Argument order is read timeout, then connect timeout. Here the read wait is 30 s
                // and the connect wait 35 s. The read timeout limits each blocking read, not the
                // whole transfer.
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT, 30000, 35000);
            }else if(ACTION_SEND_HTTP_HISTORICO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername = intent.getStringExtra("DbUsername");
                final String DbPassword = intent.getStringExtra("DbPassword");
                final String idEmpresa = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                // contador is read as an int extra with default 0. A value stored under this key
                // with another type also yields 0, and the server receives "&contador=0".
                final int contador = intent.getIntExtra("contador",0);
                // dataUltMsg is inserted exactly as given. Unlike free-text fields elsewhere, it
                // does not pass through Uri.encode.
                final String dataUltMsg = intent.getStringExtra("dataUltMsg");
                final String token  = intent.getStringExtra("token");
                final String urlParameters = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&contador=" + contador +
                        "&dataUltMsg=" + dataUltMsg +
                        "&token=" + token +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                // History results go to their own result action, so a receiver waiting for the
                // plain result never gets them.
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_HISTORICO, 30000, 35000);
            }else if(ACTION_SEND_HTTP_CAMERA.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");

                // The camera request sends no token extra. It sends only the identifiers and the
                // two preference-derived fields.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_CAMERA, 30000, 35000);
            }else if(ACTION_SEND_HTTP_OS.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String data  = intent.getStringExtra("data");
                final String descricao  = intent.getStringExtra("descricao");
                final String token  = intent.getStringExtra("token");

                // Uri.encode percent-escapes descricao, so spaces, & and = in user text cannot
                // break the name=value pairs. The other values are inserted verbatim.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&data=" + data +
                        "&descricao=" + Uri.encode(descricao) +
                        "&token=" + token +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_OS, 30000, 35000);
            }else if(ACTION_SEND_HTTP_SAC.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String reclamacao  = intent.getStringExtra("reclamacao");

                // reclamacao is free text and is percent-encoded like descricao. The other fields
                // are inserted verbatim.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&reclamacao=" + Uri.encode(reclamacao) +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_SAC, 30000, 35000);
            }else if(ACTION_SEND_HTTP_PLANO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");

                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_PLANO, 30000, 35000);
            }else if(ACTION_SEND_HTTP_ARMADO_DESARMADO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String noParticao  = intent.getStringExtra("noParticao");
                final String liberaArmeDesarme  = intent.getStringExtra("liberaArmeDesarme");
                final String token  = intent.getStringExtra("token");

                // This request omits tokenEmpresaConta and idEmpresaConta. It is a non-final
                // String so the optional field can be appended below.
                String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&noParticao=" + noParticao +
                        "&token=" + token;
                // liberaArmeDesarme is appended only when the extra exists. An absent extra
                // therefore sends no field at all, rather than the text null that the other fields
                // would carry.
                if(liberaArmeDesarme != null){
                    urlParameters += "&liberaArmeDesarme=" + liberaArmeDesarme;
                }
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_ARMADO_DESARMADO, 30000, 35000);
            }else if(ACTION_SEND_HTTP_COMERCIAL.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String solicitacao  = intent.getStringExtra("solicitacao");

                // solicitacao is the only percent-encoded value in this request.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&solicitacao=" + Uri.encode(solicitacao) +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_COMERCIAL, 30000, 35000);
            }else if(ACTION_SEND_HTTP_TOKEN.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String telefone  = intent.getStringExtra("telefone");

                // The body has no "&idConta=", so getDadosRedirect returns the given URL and host
                // unchanged, and no stored account can redirect this request. The 60/65 s timeouts
                // are longer than the default 30/35 s pair.
                final String urlParameters  = "&telefone=" + telefone +
                        "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_TOKEN, 60000, 65000);
            }else if(ACTION_SEND_HTTP_CODE.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String token  = intent.getStringExtra("token");
                final String code  = intent.getStringExtra("code");

                // Like the token request, this carries no idConta, so it always goes to the URL
                // and host in the intent, with the longer 60/65 s timeouts.
                final String urlParameters  = "&token=" + token +
                        "&code=" + code +
                        "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_CODE, 60000, 65000);
            }else if(ACTION_SEND_HTTP_ATIVAR_CONTAS.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String token  = intent.getStringExtra("token");
                final String idsTokenEmpresaContaFoneAtivacao  = intent.getStringExtra("idsTokenEmpresaContaFoneAtivacao");
                final String idTokenEmpresaContaFonePrincipal  = intent.getStringExtra("idTokenEmpresaContaFonePrincipal");

                // The field names contain "Conta", but none matches "&idConta=" exactly, so this
                // request is also never redirected.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&token=" + token +
                        "&idsTokenEmpresaContaFoneAtivacao=" + idsTokenEmpresaContaFoneAtivacao +
                        "&idTokenEmpresaContaFonePrincipal=" + idTokenEmpresaContaFonePrincipal;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_ATIVAR_CONTAS, 60000, 65000);
            }else if(ACTION_SEND_HTTP_GET_CONTAS_ATIVACAO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String token  = intent.getStringExtra("token");

                // Only credentials and token are sent. The reply arrives on the result action for
                // accounts pending activation.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&token=" + token;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_GET_CONTAS_ATIVACAO, 60000, 65000);
            }else if(ACTION_SEND_HTTP_ALTERAR_CONTA_PRINCIPAL.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String token  = intent.getStringExtra("token");
                final String idTokenEmpresaContaFonePrincipal  = intent.getStringExtra("idTokenEmpresaContaFonePrincipal");

                // The principal-account id is inserted verbatim. The lack of idConta means no
                // redirect lookup applies.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&token=" + token +
                        "&idTokenEmpresaContaFonePrincipal=" + idTokenEmpresaContaFonePrincipal;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_ALTERAR_CONTA_PRINCIPAL, 30000, 35000);
            }else if(ACTION_SEND_HTTP_PRORROGACAO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String tempo  = intent.getStringExtra("tempo");
                final String idMsg  = intent.getStringExtra("idMsg");
                final String token  = intent.getStringExtra("token");
                final String senha  = intent.getStringExtra("senha");

                // senha is percent-encoded so that characters such as & or + survive form
                // decoding. tempo and idMsg are inserted as given.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&tempo=" + tempo +
                        "&idMsg=" + idMsg +
                        "&token=" + token +
                        "&senha=" + Uri.encode(senha);
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_PRORROGACAO, 30000, 35000);
            }else if(ACTION_SEND_HTTP_BOLETO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String acao  = intent.getStringExtra("acao");
                final String token  = intent.getStringExtra("token");

                // acao is inserted verbatim together with both preference fields.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&acao=" + acao +
                        "&token=" + token +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                // Both timeouts are 120 s, the longest in this service. While this request waits,
                // every other queued intent waits behind it on the single worker thread.
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_BOLETO, 120000, 120000);
            }else if(ACTION_SEND_HTTP_AUTOMACAO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String acao  = intent.getStringExtra("acao");
                final String comando  = intent.getStringExtra("comando");
                final String parametro  = intent.getStringExtra("parametro");
                final String token  = intent.getStringExtra("token");
                final String senha  = intent.getStringExtra("senha");
                final String zonasBypass  = intent.getStringExtra("zonasBypass");
                final String idZonasSelecionadas  = intent.getStringExtra("idZonasSelecionadas");

                // This request carries the largest parameter set. Of its values, only senha is
                // percent-encoded; comando, parametro and zonasBypass are sent as given.
                String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&acao=" + acao +
                        "&comando=" + comando +
                        "&parametro=" + parametro +
                        "&token=" + token +
                        "&senha=" + Uri.encode(senha) +
                        "&zonasBypass=" + zonasBypass +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                // idZonasSelecionadas is optional: it is appended only when the extra exists, so
                // omitting it sends no field.
                if(idZonasSelecionadas != null){
                    urlParameters += "&idZonasSelecionadas=" + idZonasSelecionadas;
                }
                // A 75 s read and connect timeout pair gives automation commands more time than
                // ordinary requests.
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_AUTOMACAO, 75000, 75000);
            }else if(ACTION_SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String acao  = intent.getStringExtra("acao");
                final String comando  = intent.getStringExtra("comando");
                final String parametro  = intent.getStringExtra("parametro");
                final String token  = intent.getStringExtra("token");
                final String senha  = intent.getStringExtra("senha");
                final String zonasBypass  = intent.getStringExtra("zonasBypass");
                final String idMsg  = intent.getStringExtra("idMsg");

                // Same fields as the automation request. The optional extra differs: here it is
                // idMsg instead of the selected-zone ids.
                String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&acao=" + acao +
                        "&comando=" + comando +
                        "&parametro=" + parametro +
                        "&token=" + token +
                        "&senha=" + Uri.encode(senha) +
                        "&zonasBypass=" + zonasBypass +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                // idMsg is appended only when present, so no "idMsg=null" field is ever sent for
                // this action.
                if(idMsg != null){
                    urlParameters += "&idMsg=" + idMsg;
                }
                // Read and connect timeouts are both 60 s here.
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_AUTOMACAO_ARMADO_DESARMADO, 60000, 60000);
            }else if(ACTION_SEND_HTTP_DISPARO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String acao  = intent.getStringExtra("acao");
                final String idMsg  = intent.getStringExtra("idMsg");
                final String token  = intent.getStringExtra("token");
                final String senha  = intent.getStringExtra("senha");

                // Besides identifiers and acao, this request sends idMsg and the encoded senha. It
                // sends no preference-derived fields.
                String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&acao=" + acao +
                        "&idMsg=" + idMsg +
                        "&token=" + token +
                        "&senha=" + Uri.encode(senha);
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_DISPARO, 30000, 35000);
            }else if(ACTION_SEND_HTTP_ARMAR_DESARMAR.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String valor  = intent.getStringExtra("valor");
                final String noParticao  = intent.getStringExtra("noParticao");
                final String token  = intent.getStringExtra("token");
                final String senha  = intent.getStringExtra("senha");

                // valor and noParticao are inserted verbatim. senha is percent-encoded.
                String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&valor=" + valor +
                        "&noParticao=" + noParticao +
                        "&token=" + token +
                        "&senha=" + Uri.encode(senha);
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_ARMAR_DESARMAR, 30000, 35000);
            }else if(ACTION_SEND_HTTP_INSPECAO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String acao  = intent.getStringExtra("acao");
                // The value comes from the idMsg extra but travels under the name idProvidencia. A
                // sender must therefore put it under idMsg, not under idProvidencia.
                final String idProvidencia  = intent.getStringExtra("idMsg");

                String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&acao=" + acao +
                        "&idProvidencia=" + idProvidencia;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_INSPECAO, 30000, 35000);
            }else if(ACTION_SEND_HTTP_REGISTRATION.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String token  = intent.getStringExtra("token");
                final String registrationId  = intent.getStringExtra("registrationId");

                // No idConta, so the request is never redirected. registrationId is inserted
                // verbatim.
                String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&token=" + token +
                        "&registrationId=" + registrationId;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_REGISTRATION, 30000, 35000);
            }else if(ACTION_SEND_HTTP_BYPASS.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String token  = intent.getStringExtra("token");
                final String senha  = intent.getStringExtra("senha");

                // Identical in shape to the PGM request below. Only the result action the reply is
                // broadcast on tells the two apart.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&token=" + token +
                        "&senha=" + Uri.encode(senha) +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_BYPASS, 30000, 35000);
            }else if(ACTION_SEND_HTTP_PGM.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername = intent.getStringExtra("DbUsername");
                final String DbPassword = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String token  = intent.getStringExtra("token");
                final String senha  = intent.getStringExtra("senha");

                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&token=" + token +
                        "&senha=" + Uri.encode(senha) +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_PGM, 30000, 35000);
            }else if(ACTION_SEND_HTTP_EMERGENCIA.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername = intent.getStringExtra("DbUsername");
                final String DbPassword = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String token  = intent.getStringExtra("token");
                final String acao = intent.getStringExtra("acao");

                // acao and the coordinates travel together with both preference fields. Absent
                // coordinates become "0.0", as in the plain request.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&token=" + token +
                        "&acao=" + acao +
                        "&latitude=" + intent.getDoubleExtra("latitude",0) +
                        "&longitude=" + intent.getDoubleExtra("longitude",0) +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_EMERGENCIA, 30000, 35000);
            }else if(ACTION_SEND_HTTP_ENTRADA_SEGURA.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername = intent.getStringExtra("DbUsername");
                final String DbPassword = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String token  = intent.getStringExtra("token");
                final String senha  = intent.getStringExtra("senha");
                final String acao = intent.getStringExtra("acao");

                // The same fields as the emergency request, plus the percent-encoded senha.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&token=" + token +
                        "&senha=" + Uri.encode(senha) +
                        "&acao=" + acao +
                        "&latitude=" + intent.getDoubleExtra("latitude",0) +
                        "&longitude=" + intent.getDoubleExtra("longitude",0) +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_ENTRADA_SEGURA, 30000, 35000);
            }else if(ACTION_SEND_HTTP_ENTRADA_NAOSEGURA.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername = intent.getStringExtra("DbUsername");
                final String DbPassword = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String token  = intent.getStringExtra("token");
                final String senha  = intent.getStringExtra("senha");
                final String acao = intent.getStringExtra("acao");

                // The field set matches the request above exactly. Only the result action tells
                // the receivers which of the two replies they got.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&token=" + token +
                        "&senha=" + Uri.encode(senha) +
                        "&acao=" + acao +
                        "&latitude=" + intent.getDoubleExtra("latitude",0) +
                        "&longitude=" + intent.getDoubleExtra("longitude",0)+
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_ENTRADA_NAOSEGURA, 30000, 35000);
            }else if(ACTION_SEND_HTTP_ENTRADA_ASSISTIDA.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername = intent.getStringExtra("DbUsername");
                final String DbPassword = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String token  = intent.getStringExtra("token");

                // Only identifiers, token and preference fields are sent; this action takes no
                // password or location.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&token=" + token +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_ENTRADA_ASSISTIDA, 30000, 35000);
            }else if(ACTION_SEND_HTTP_GET_ACCOUNTS.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername = intent.getStringExtra("DbUsername");
                final String DbPassword = intent.getStringExtra("DbPassword");
                final String token  = intent.getStringExtra("token");
                final String registrationId  = intent.getStringExtra("registrationId");

                // The same four fields as the sync request below. Each has its own result action
                // so that receivers can tell the replies apart.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&token=" + token +
                        "&registrationId=" + registrationId;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_GET_ACCOUNTS, 30000, 35000);
            }else if(ACTION_SEND_HTTP_SYNC_ACCOUNTS.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername = intent.getStringExtra("DbUsername");
                final String DbPassword = intent.getStringExtra("DbPassword");
                final String token  = intent.getStringExtra("token");
                final String registrationId  = intent.getStringExtra("registrationId");

                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&token=" + token +
                        "&registrationId=" + registrationId;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_SYNC_ACCOUNTS, 30000, 35000);
            }else if(ACTION_SEND_HTTP_ACEITAR_ALARME.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String idMsg  = intent.getStringExtra("idMsg");
                final String token  = intent.getStringExtra("token");

                // Accept and ignore send identical fields. The server can tell them apart only by
                // the endpoint URL passed in the intent.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&idMsg=" + idMsg +
                        "&token=" + token;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_ACEITAR_ALARME, 30000, 35000);
            }else if(ACTION_SEND_HTTP_AJUSTAR_NOTIFICACAO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String ativaDesativa  = intent.getStringExtra("ativaDesativa");
                final String token  = intent.getStringExtra("token");

                // ativaDesativa is inserted verbatim, so the server receives whatever text the
                // sender supplied.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&token=" + token +
                        "&ativaDesativa=" + ativaDesativa +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_AJUSTAR_NOTIFICACAO, 30000, 35000);
            }else if(ACTION_SEND_HTTP_IGNORAR_ALARME.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String idMsg  = intent.getStringExtra("idMsg");
                final String token  = intent.getStringExtra("token");

                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&idMsg=" + idMsg +
                        "&token=" + token;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_IGNORAR_ALARME, 30000, 35000);
            }else if(ACTION_SEND_HTTP_GERAR_OS.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername = intent.getStringExtra("DbUsername");
                final String DbPassword = intent.getStringExtra("DbPassword");
                final String idEmpresa = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String idMsg = intent.getStringExtra("idMsg");
                final String token  = intent.getStringExtra("token");
                final String motivo  = intent.getStringExtra("motivo");

                // motivo is free text and is percent-encoded. Other fields are inserted as given.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&idMsg=" + idMsg +
                        "&token=" + token +
                        "&motivo=" + Uri.encode(motivo);
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_GERAR_OS, 30000, 35000);
            }else if(ACTION_SEND_HTTP_CONSULTAR_VERSAO_APP.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String packageName = intent.getStringExtra("packageName");
                final String sistemaOperacional = intent.getStringExtra("sistemaOperacional");

                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String noParticao  = intent.getStringExtra("noParticao");
                final String liberaArmeDesarme  = intent.getStringExtra("liberaArmeDesarme");
                final String token  = intent.getStringExtra("token");

                // This builds the same fields as the armed/disarmed request, preceded by the
                // operating-system and package fields, and keeps the same optional
                // liberaArmeDesarme rule.
                String urlParameters  = "&sistemaOperacional=" + sistemaOperacional +
                        "&packageName=" + packageName +
                        "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&noParticao=" + noParticao +
                        "&token=" + token;
                if(liberaArmeDesarme != null){
                    urlParameters += "&liberaArmeDesarme=" + liberaArmeDesarme;
                }
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_CONSULTAR_VERSAO_APP, 30000, 35000);
            }else if(ACTION_SEND_HTTP_VALIDAR_SENHA.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String token  = intent.getStringExtra("token");
                final String senha  = intent.getStringExtra("senha");

                // No idConta, so this request always goes to the given URL and host, even though
                // idEmpresa is sent.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&token=" + token +
                        "&senha=" + Uri.encode(senha) +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_VALIDAR_SENHA, 30000, 35000);
            }else if(ACTION_SEND_HTTP_TROCAR_SENHA.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String token  = intent.getStringExtra("token");
                final String senha  = intent.getStringExtra("senha");
                // tipoSenha defaults to 0 when the extra is missing or not an int, and is always
                // sent.
                final int tipoSenha  = intent.getIntExtra("tipoSenha",0);

                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&token=" + token +
                        "&tipoSenha=" + tipoSenha +
                        "&senha=" + Uri.encode(senha) +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_TROCAR_SENHA, 30000, 35000);
            }else if(ACTION_SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String idMessagePanico  = intent.getStringExtra("idMessagePanico");

                // The new position goes with the panic message id. Neither token nor preference
                // fields are included.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&latitude=" + intent.getDoubleExtra("latitude",0) +
                        "&longitude=" + intent.getDoubleExtra("longitude",0) +
                        "&idMessagePanico=" + idMessagePanico;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_ATUALIZA_LOCALIZACAO_PANICO, 30000, 35000);
            }else if(ACTION_SEND_HTTP_USUARIOS.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");

                // The users, zones and photos requests send identical fields. The URL in the
                // intent and the result action are what tell them apart.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_USUARIOS, 30000, 35000);
            }else if(ACTION_SEND_HTTP_ZONAS.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");

                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_ZONAS, 30000, 35000);
            }else if(ACTION_SEND_HTTP_FOTOS.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");

                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_FOTOS, 30000, 35000);
            }else if(ACTION_SEND_HTTP_PROVIDENCIAS.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                // idConta and idProvidencia are read as int extras here. Values put as strings
                // come out as 0, and the server receives "0".
                final String idConta  = String.valueOf(intent.getIntExtra("idConta",0));
                final String idProvidencia  = String.valueOf(intent.getIntExtra("idProvidencia",0));

                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&idProvidencia=" + idProvidencia +
                        "&tokenEmpresaConta=" + getTokenContaAtual() +
                        "&idEmpresaConta=" + getIdEmpresaContaAtual();
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_PROVIDENCIAS, 30000, 35000);
            }else if(ACTION_SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO.equals(action)){
                final String url  = intent.getStringExtra("Url");
                final String Host  = intent.getStringExtra("Host");
                final String DbUsername  = intent.getStringExtra("DbUsername");
                final String DbPassword  = intent.getStringExtra("DbPassword");
                final String idEmpresa  = intent.getStringExtra("idEmpresa");
                final String idConta  = intent.getStringExtra("idConta");
                final String idMsg = intent.getStringExtra("idMsg");

                // idMsg follows idConta, which lets the redirect lookup find the end of the
                // idConta value.
                final String urlParameters  = "&dbUsername=" + DbUsername +
                        "&dbPassword=" + DbPassword +
                        "&idEmpresa=" + idEmpresa +
                        "&idConta=" + idConta +
                        "&idMsg=" + idMsg;
                SendHttpRequest(url, Host, urlParameters,HTTP_BROADCAST_RESULT_GET_ULTIMA_LOCALIZACAO_PANICO, 30000, 35000);
            }
		}
	}

	/**
	 * Each branch that sends idConta places another field after it, because getDadosRedirect cuts
	 * the id at the next "&". Success broadcasts the whole reply under HTTP_RESULT on
	 * BroadCastResult. Any exception (bad URL, timeout, HTTP error status, read failure)
	 * broadcasts an empty string instead, so receivers see the same empty text for a failed call
	 * and an empty reply.
	 */
	private void SendHttpRequest(final String url, final String host, final String urlParameters, String BroadCastResult, int readTimeout, int connectTimeout) {

		InputStream is = null;
		try {
			try {

	            String urlEnvio = url;
	            String hostEnvio = host;
	            String urlParametersEnvio = urlParameters;

	            // getDadosRedirect always returns a map. It holds the original link, host and
	            // parameters unless the stored account matching idConta supplies replacements.
	            HashMap dados = getDadosRedirect(url, host, urlParameters, null);
	            if (dados != null){
	                urlEnvio = (String) dados.get("link");
	                hostEnvio = (String) dados.get("host");
	                urlParametersEnvio = (String) dados.get("urlParameters");
	            }

	            // host is added after the redirect, so the server receives the redirected host
	            // when one applies. Example: params "&idConta=7&token=t" with host H become
	            // "&idConta=7&token=t&host=H&aplicativoPortal=...&versaoMetodo=1".
	            urlParametersEnvio += "&host=" + hostEnvio;
	            // aplicativoPortal and versaoMetodo are added only when the string does not
	            // already contain them, so a value put there earlier is kept.
	            if (!urlParametersEnvio.contains("aplicativoPortal=")){
	                urlParametersEnvio += "&aplicativoPortal=GoSecurity";
	            }
	            if (!urlParametersEnvio.contains("versaoMetodo=")){
	                urlParametersEnvio += "&versaoMetodo=1";
	            }

				// A malformed urlEnvio throws here. The catch below turns that into an
				// empty-result broadcast.
				URL url_ = new URL(urlEnvio);
				HttpURLConnection conn = (HttpURLConnection) url_.openConnection();
				conn.setReadTimeout(readTimeout);
				conn.setConnectTimeout(connectTimeout);
				// setDoOutput(true) lets the body be written. The parameter string is sent as the
				// POST body, not in the query string.
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				//Cria o objeto para escrever a string no buffer do envio
				PrintWriter writer = new PrintWriter(conn.getOutputStream());

				//Adiciona a string com os parametros
				writer.print(urlParametersEnvio);
				// PrintWriter buffers the text, so close must run before the response is read, or
				// the body would never be flushed to the connection. getOutputStream already
				// opened the connection, so the later connect call has no further effect.
				writer.close();

				//Incia a conexao
				conn.connect();
				is = conn.getInputStream();
				// HttpURLConnection's getInputStream throws for status codes of 400 and above.
				// Such replies never reach readIt and end up as an empty-string broadcast.
				String contentAsString = readIt(is);
				// LocalBroadcastManager delivers only to receivers registered in this process.
				// Each receiver must register for the exact result action passed in.
				Intent broadCastIntent = new Intent(BroadCastResult);
				broadCastIntent.putExtra(HTTP_RESULT, contentAsString);
				LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent);
			} finally {
				// is stays null when the failure happened before the response stream was opened,
				// hence the null check.
				if (is != null) {
					is.close();
				}
			}
		} catch (Exception e) {
			// The exception is printed to standard output and its stack trace logged. Callers get
			// no error detail, only the empty result.
			System.out.println(e.getMessage());
			e.printStackTrace();
			Intent broadCastIntent = new Intent(BroadCastResult);
			broadCastIntent.putExtra(HTTP_RESULT, "");
			LocalBroadcastManager.getInstance(this).sendBroadcast(broadCastIntent);
		}
	}

	/**
	 * Reads the whole body as UTF-8, line by line. readLine drops line terminators, so {"a":1}
	 * spread over three lines comes back as a single line; receivers must not rely on line breaks.
	 * An IOException mid-read is logged and thrown, so a cut reply is reported as a failure.
	 */
	private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
		// The reply is always decoded as UTF-8, whatever charset the server's Content-Type header
		// names.
		InputStreamReader isReader = new InputStreamReader(stream, "UTF-8");
		String line;
		StringBuilder response = new StringBuilder();
		BufferedReader reader = new BufferedReader(isReader);
		try {
			line = reader.readLine();
			while (line != null) {
				response.append(line);
				line = reader.readLine();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		return response.toString();
	}

	/**
	 * These action strings are private. Code elsewhere that starts this service must repeat the
	 * exact text, or the intent falls through every branch.
	 */
	private static final String ACTION_SEND_HTTP = "br.com.tallevel.gosecurity.action.SEND_HTTP";
	private static final String ACTION_SEND_HTTP_HISTORICO = "br.com.tallevel.gosecurity.action.SEND_HTTP_HISTORICO";
	private static final String ACTION_SEND_HTTP_CAMERA = "br.com.tallevel.gosecurity.action.SEND_HTTP_CAMERA";
	private static final String ACTION_SEND_HTTP_OS = "br.com.tallevel.gosecurity.action.SEND_HTTP_OS";
	private static final String ACTION_SEND_HTTP_SAC = "br.com.tallevel.gosecurity.action.SEND_HTTP_SAC";
	private static final String ACTION_SEND_HTTP_PLANO = "br.com.tallevel.gosecurity.action.SEND_HTTP_PLANO";
	private static final String ACTION_SEND_HTTP_ARMADO_DESARMADO = "br.com.tallevel.gosecurity.action.SEND_HTTP_ARMADO_DESARMADO";
	private static final String ACTION_SEND_HTTP_COMERCIAL = "br.com.tallevel.gosecurity.action.SEND_HTTP_COMERCIAL";
	private static final String ACTION_SEND_HTTP_TOKEN = "br.com.tallevel.gosecurity.action.SEND_HTTP_TOKEN";
	private static final String ACTION_SEND_HTTP_CODE = "br.com.tallevel.gosecurity.action.SEND_HTTP_CODE";
	private static final String ACTION_SEND_HTTP_ATIVAR_CONTAS = "br.com.tallevel.gosecurity.action.SEND_HTTP_ATIVAR_CONTAS";
	private static final String ACTION_SEND_HTTP_GET_CONTAS_ATIVACAO = "br.com.tallevel.gosecurity.action.SEND_HTTP_GET_CONTAS_ATIVACAO";
	private static final String ACTION_SEND_HTTP_ALTERAR_CONTA_PRINCIPAL = "br.com.tallevel.gosecurity.action.SEND_HTTP_ALTERAR_CONTA_PRINCIPAL";
	private static final String ACTION_SEND_HTTP_PRORROGACAO = "br.com.tallevel.gosecurity.action.SEND_HTTP_PRORROGACAO";
	private static final String ACTION_SEND_HTTP_BOLETO = "br.com.tallevel.gosecurity.action.SEND_HTTP_BOLETO";
	private static final String ACTION_SEND_HTTP_AUTOMACAO = "br.com.tallevel.gosecurity.action.SEND_HTTP_AUTOMACAO";
	private static final String ACTION_SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO = "br.com.tallevel.gosecurity.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO";
	private static final String ACTION_SEND_HTTP_DISPARO = "br.com.tallevel.gosecurity.action.SEND_HTTP_DISPARO";
	private static final String ACTION_SEND_HTTP_ARMAR_DESARMAR = "br.com.tallevel.gosecurity.action.SEND_HTTP_ARMAR_DESARMAR";
	private static final String ACTION_SEND_HTTP_INSPECAO = "br.com.tallevel.gosecurity.action.SEND_HTTP_INSPECAO";
	private static final String ACTION_SEND_HTTP_REGISTRATION = "br.com.tallevel.gosecurity.action.SEND_HTTP_REGISTRATION";
	private static final String ACTION_SEND_HTTP_BYPASS = "br.com.tallevel.gosecurity.action.SEND_HTTP_BYPASS";
	private static final String ACTION_SEND_HTTP_PGM = "br.com.tallevel.gosecurity.action.SEND_HTTP_PGM";
	private static final String ACTION_SEND_HTTP_EMERGENCIA = "br.com.tallevel.gosecurity.action.SEND_HTTP_EMERGENCIA";
	private static final String ACTION_SEND_HTTP_ENTRADA_SEGURA = "br.com.tallevel.gosecurity.action.SEND_HTTP_ENTRADA_SEGURA";
	private static final String ACTION_SEND_HTTP_ENTRADA_NAOSEGURA = "br.com.tallevel.gosecurity.action.SEND_HTTP_ENTRADA_NAOSEGURA";
	private static final String ACTION_SEND_HTTP_ENTRADA_ASSISTIDA = "br.com.tallevel.gosecurity.action.SEND_HTTP_ENTRADA_ASSISTIDA";
	private static final String ACTION_SEND_HTTP_SYNC_ACCOUNTS = "br.com.tallevel.gosecurity.action.SEND_HTTP_SYNC_ACCOUNTS";
	private static final String ACTION_SEND_HTTP_GET_ACCOUNTS = "br.com.tallevel.gosecurity.action.SEND_HTTP_GET_ACCOUNTS";
	private static final String ACTION_SEND_HTTP_ACEITAR_ALARME = "br.com.tallevel.gosecurity.action.SEND_HTTP_ACEITAR_ALARME";
	private static final String ACTION_SEND_HTTP_AJUSTAR_NOTIFICACAO = "br.com.tallevel.gosecurity.action.SEND_HTTP_AJUSTAR_NOTIFICACAO";
	private static final String ACTION_SEND_HTTP_IGNORAR_ALARME = "br.com.tallevel.gosecurity.action.SEND_HTTP_IGNORAR_ALARME";
	private static final String ACTION_SEND_HTTP_GERAR_OS = "br.com.tallevel.gosecurity.action.SEND_HTTP_GERAR_OS";
	private static final String ACTION_SEND_HTTP_CONSULTAR_VERSAO_APP = "br.com.tallevel.gosecurity.action.SEND_HTTP_CONSULTAR_VERSAO_APP";
	private static final String ACTION_SEND_HTTP_VALIDAR_SENHA = "br.com.tallevel.gosecurity.action.SEND_HTTP_VALIDAR_SENHA";
	private static final String ACTION_SEND_HTTP_TROCAR_SENHA = "br.com.tallevel.gosecurity.action.SEND_HTTP_TROCAR_SENHA";
	private static final String ACTION_SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO = "br.com.tallevel.gosecurity.action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO";
	private static final String ACTION_SEND_HTTP_USUARIOS = "br.com.tallevel.gosecurity.action.SEND_HTTP_USUARIOS";
	private static final String ACTION_SEND_HTTP_ZONAS = "br.com.tallevel.gosecurity.action.SEND_HTTP_ZONAS";
	private static final String ACTION_SEND_HTTP_FOTOS = "br.com.tallevel.gosecurity.action.SEND_HTTP_FOTOS";
	private static final String ACTION_SEND_HTTP_PROVIDENCIAS = "br.com.tallevel.gosecurity.action.SEND_HTTP_PROVIDENCIAS";
	private static final String ACTION_SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO = "br.com.tallevel.gosecurity.action.SEND_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO";

	/**
	 * Result actions that receivers register for. Each request action maps to its own result
	 * action, so one receiver can wait for a single kind of reply.
	 */
	private static final String HTTP_BROADCAST_RESULT_CAMERA = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CAMERA";
    private static final String HTTP_BROADCAST_RESULT_OS = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_OS";
    private static final String HTTP_BROADCAST_RESULT_SAC = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_SAC";
    private static final String HTTP_BROADCAST_RESULT_PLANO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_PLANO";
    private static final String HTTP_BROADCAST_RESULT_ARMADO_DESARMADO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ARMADO_DESARMADO";
    private static final String HTTP_BROADCAST_RESULT_COMERCIAL = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_COMERCIAL";
    private static final String HTTP_BROADCAST_RESULT_TOKEN = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_TOKEN";
    private static final String HTTP_BROADCAST_RESULT_CODE = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CODE";
    private static final String HTTP_BROADCAST_RESULT_PRORROGACAO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_PRORROGACAO";
    private static final String HTTP_BROADCAST_RESULT_ATIVAR_CONTAS = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ATIVAR_CONTAS";
    private static final String HTTP_BROADCAST_RESULT_GET_CONTAS_ATIVACAO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_CONTAS_ATIVACAO";
    private static final String HTTP_BROADCAST_RESULT_ALTERAR_CONTA_PRINCIPAL = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ALTERAR_CONTA_PRINCIPAL";
    private static final String HTTP_BROADCAST_RESULT_BOLETO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_BOLETO";
    private static final String HTTP_BROADCAST_RESULT_DISPARO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_DISPARO";
    private static final String HTTP_BROADCAST_RESULT_ARMAR_DESARMAR = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ARMAR_DESARMAR";
    private static final String HTTP_BROADCAST_RESULT_AUTOMACAO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO";
    private static final String HTTP_BROADCAST_RESULT_AUTOMACAO_ARMADO_DESARMADO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO";
	private static final String HTTP_BROADCAST_RESULT_PROVIDENCIAS = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_PROVIDENCIAS";
	private static final String HTTP_BROADCAST_RESULT_INSPECAO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_INSPECAO";
    private static final String HTTP_BROADCAST_RESULT_REGISTRATION = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_REGISTRATION";
    private static final String HTTP_BROADCAST_RESULT_BYPASS = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_BYPASS";
    private static final String HTTP_BROADCAST_RESULT_PGM = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_PGM";
    private static final String HTTP_BROADCAST_RESULT_EMERGENCIA = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_EMERGENCIA";
    private static final String HTTP_BROADCAST_RESULT_ENTRADA_SEGURA = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ENTRADA_SEGURA";
    private static final String HTTP_BROADCAST_RESULT_ENTRADA_NAOSEGURA = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ENTRADA_NAOSEGURA";
    private static final String HTTP_BROADCAST_RESULT_ENTRADA_ASSISTIDA = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ENTRADA_ASSISTIDA";
	/**
	 * The result action for the plain SEND_HTTP request, without a suffix.
	 */
	private static final String HTTP_BROADCAST_RESULT = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP";
	private static final String HTTP_BROADCAST_RESULT_HISTORICO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_HISTORICO";
	private static final String HTTP_BROADCAST_RESULT_GET_ACCOUNTS = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_ACCOUNTS";
	private static final String HTTP_BROADCAST_RESULT_SYNC_ACCOUNTS = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_SYNC_ACCOUNTS";
	private static final String HTTP_BROADCAST_RESULT_ACEITAR_ALARME = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ACEITAR_ALARME";
	private static final String HTTP_BROADCAST_RESULT_AJUSTAR_NOTIFICACAO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AJUSTAR_NOTIFICACAO";
	private static final String HTTP_BROADCAST_RESULT_IGNORAR_ALARME = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_IGNORAR_ALARME";
	private static final String HTTP_BROADCAST_RESULT_GERAR_OS = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GERAR_OS";
	private static final String HTTP_BROADCAST_RESULT_CONSULTAR_VERSAO_APP = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP";
	private static final String HTTP_BROADCAST_RESULT_VALIDAR_SENHA = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_VALIDAR_SENHA";
	private static final String HTTP_BROADCAST_RESULT_TROCAR_SENHA = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_TROCAR_SENHA";
	private static final String HTTP_BROADCAST_RESULT_ATUALIZA_LOCALIZACAO_PANICO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO";
	private static final String HTTP_BROADCAST_RESULT_USUARIOS = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_USUARIOS";
	private static final String HTTP_BROADCAST_RESULT_ZONAS = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ZONAS";
	private static final String HTTP_BROADCAST_RESULT_FOTOS = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_FOTOS";
	private static final String HTTP_BROADCAST_RESULT_GET_ULTIMA_LOCALIZACAO_PANICO = "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_ULTIMA_LOCALIZACAO_PANICO";

	/**
	 * The extra key under which every result broadcast carries the reply text, or the empty string
	 * on failure.
	 */
	private static final String HTTP_RESULT = "HttpResult";

	/**
	 * getIdentifier returns 0 when no drawable with that name exists in this package. The launcher
	 * mipmap is then used so the notification still has a valid icon.
	 */
	private static int getNotificationIcon(Context context) {
		int resId = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
		return resId != 0 ? resId : R.mipmap.ic_launcher;
	}

	/**
	 * Creates a new AppPreferences on each call. Callers get the store reached through
	 * outsideContext only when both outside fields are set.
	 */
	public AppPreferences getAppPreferences(){
		if(outside && this.outsideContext != null){
			return new AppPreferences(this.outsideContext);
		}else{
			return new AppPreferences(getApplicationContext());
		}
	}

	/**
	 * Returns "" when no token is stored, so the request then carries an empty
	 * "tokenEmpresaConta=" field.
	 */
	public String getTokenContaAtual() {
		return getAppPreferences().getString("token","");
	}

	/**
	 * Reads the preference key idEmpresa, which is unrelated to the idEmpresa intent extra sent
	 * separately. Returns "" when nothing is stored.
	 */
	public String getIdEmpresaContaAtual() {
		return getAppPreferences().getString("idEmpresa","");
	}

    /**
     * Returns a map with keys link, host, urlParameters and parameters, seeded with the inputs so
     * that any failed lookup leaves the request unchanged. SendHttpRequest always passes a
     * non-null urlParameters string and null for parameters.
     */
    public HashMap getDadosRedirect(String link, String host, String urlParameters, HashMap parameters){
        HashMap dados = new HashMap();
        dados.put("link",link);
        dados.put("host",host);
        dados.put("urlParameters",urlParameters);
        dados.put("parameters",parameters);

        String urlRedirecionamento = "";
        String hostRedirecionamento = "";
        String idServidorEmpresa = "";

        try{
            // Without "&idConta=" there is no account to look up, so the inputs are returned as
            // they are.
            if (!urlParameters.contains("&idConta=")){
                return dados;
            }
            AppPreferences mPrefs = getAppPreferences();
            String sPos = "&idConta=";
            // Takes the text after "&idConta=" up to the next "&". For
            // "&idEmpresa=3&idConta=7&token=t" this gives "7". If idConta were the last field,
            // indexOf would return -1, substring would throw, and the catch would leave the
            // request unredirected.
            String idConta = urlParameters.substring(urlParameters.indexOf(sPos) + sPos.length());
            int iPos = idConta.indexOf("&");
            idConta = idConta.substring(0, iPos);
            // The stored account list is a JSON array. An empty or missing "Contas" value makes
            // the JSONArray constructor throw, and that again means no redirect.
            JSONArray jsonArrayContas = new JSONArray(mPrefs.getString("Contas", ""));
            if (jsonArrayContas.length() > 0) {
                for (int i = 0; i < jsonArrayContas.length(); i++) {
                    JSONObject contaJson = jsonArrayContas.getJSONObject(i);
                    // Matching compares the stored idConta as text. The first matching account
                    // wins because the loop breaks there; an account lacking idConta throws and
                    // ends the search.
                    if (contaJson.getString("idConta").equals(idConta)) {
                        if (contaJson.has("urlRedirecionamento")) {
                            urlRedirecionamento = contaJson.getString("urlRedirecionamento");
                        }
                        if (contaJson.has("hostRedirecionamento")) {
                            hostRedirecionamento = contaJson.getString("hostRedirecionamento");
                        }
                        if (contaJson.has("idServidorEmpresa")) {
                            idServidorEmpresa = contaJson.getString("idServidorEmpresa");
                        }
                        break;
                    }
                }
            }
        }catch (Exception e){
            // Any lookup failure is printed and swallowed. Whatever values were found before the
            // failure are still applied below.
            System.out.println("Falha ao obter a url de redirecionamento: " + e.getMessage());
        }

        if (!urlRedirecionamento.equals("")){
            link = link.replace(Constants.URL_SOMASEG, urlRedirecionamento);
            link = "https://" + link;
            dados.put("link", link);
        }
        // A stored redirect host replaces the host that SendHttpRequest appends as "&host=".
        if (!hostRedirecionamento.equals("")){
            dados.put("host", hostRedirecionamento);
        }
        // The server id is appended to the parameter string when one is given. Otherwise it is put
        // into the parameters map, the form used by callers that supply a map instead of a string.
        if (!idServidorEmpresa.equals("")){
            if (urlParameters != null) {
                urlParameters += "&idServidorEmpresa=" + idServidorEmpresa;
                dados.put("urlParameters", urlParameters);
            }else{
                parameters.put("idServidorEmpresa", idServidorEmpresa);
                dados.put("parameters", parameters);
            }
        }

        return dados;
    }
}
