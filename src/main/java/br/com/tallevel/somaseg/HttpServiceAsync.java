/*
 * Turns action intents into URL-encoded POST requests and hands each reply back to in-app
 * listeners as a local broadcast. On the service's worker thread, onHandleIntent may first put the
 * service in the foreground. It then picks one branch by intent action, which copies extras into
 * form fields and fills a map with the link, host, timeouts, body and reply action. LoadInfo takes
 * that map and lets getDadosRedirect swap in an account-specific link, host and server id from the
 * stored account list. It then prepends the host and default fields to the body, posts it, and
 * broadcasts the reply text, or an empty string when the exchange throws, under the reply action.
 */
package br.com.tallevel.somaseg;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As an IntentService it handles queued intents one after another on a single background thread,
 * so onHandleIntent may block while waiting for the network.
 */
public class HttpServiceAsync extends IntentService {

    /**
     * The name passed to the superclass is used for the worker thread that runs onHandleIntent.
     */
    public HttpServiceAsync() {
        super("HttpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only the value RUN_BACKGROUND in the "background" extra, together with Android 8.0
            // or later, makes the service show a foreground notification; any other value or a
            // missing extra skips it.
            String serviceToRun = intent.getStringExtra("background");

            // Captura os dados para executar o método
            HashMap parametros = new HashMap();

            // If the action matches none of the branches below, the parameter map stays empty and
            // the request step has no link, body or reply action to use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (serviceToRun != null && serviceToRun.equals("RUN_BACKGROUND"))) {
                //VERSÕES ANDROID 8.0 OU SUPERIOR (API 26)
                final String CHANNEL_ID = "br.com.tallevel.gosecurity.BACKGROUND";
                CharSequence name = "Atualizar informações em segundo plano";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // The channel is created on every qualifying intent; creating a channel whose id
                // already exists does not add a second one.
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                // A null sound makes the channel's notifications silent, and private lock-screen
                // visibility hides their content on a locked screen.
                mChannel.setSound(null, null);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setSmallIcon(getNotificationIcon(getApplicationContext()))
                        .setContentTitle(getApplicationContext().getResources().getString(R.string.app_name))
                        .setContentText("Atualizando informações")
                        .setAutoCancel(true);
                // Foreground status lasts while this intent is handled; the wait on the request
                // further down keeps it in place until the reply has been broadcast.
                startForeground(100, mBuilder.build());
            }

            // Each branch reads its own extras into local variables and encodes them with
            // codificar. A missing string extra is therefore sent as the text null rather than
            // being left out.
            if ("br.com.tallevel.gosecurity.action.SEND_HTTP_ARMADO_DESARMADO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");

                String noParticao = intent.getStringExtra("noParticao");
                String liberaArmeDesarme = intent.getStringExtra("liberaArmeDesarme");
                String token = intent.getStringExtra("token");

                String urlParameters = "&dbUsername="+codificar(DbUsername)+"&dbPassword="+codificar(DbPassword)+"&idEmpresa="+codificar(idEmpresa)+"&idConta="+codificar(idConta)+
                        "&noParticao="+codificar(noParticao)+"&token="+codificar(token);
                // liberaArmeDesarme is the one optional field in this branch: it is appended only
                // when the extra is present, so the server sees no such key at all when the caller
                // omits it.
                if (liberaArmeDesarme!=null)
                    urlParameters+="&liberaArmeDesarme="+codificar(liberaArmeDesarme);

                parametros.put("link", Url);
                parametros.put("host", Host);
                // Timeouts are boxed as Integer values in the map, and doInBackground later casts
                // them back. This branch allows 30 s to read and 35 s to connect.
                parametros.put("readTimeout", 30000);
                parametros.put("connectTimeout", 35000);
                parametros.put("parameters", urlParameters);
                // The reply broadcast uses this action, so a receiver must register for exactly
                // this string to get the HttpResult extra.
                parametros.put("actionResponse", "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ARMADO_DESARMADO");
            }
            else if("br.com.tallevel.gosecurity.action.SEND_HTTP_AUTOMACAO_ARMADO_DESARMADO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                // The automation branch carries command fields (acao, comando, parametro) plus
                // password and bypass zones. Every one of them is sent, so absent extras arrive as
                // the text null.
                String acao = intent.getStringExtra("acao");
                String comando = intent.getStringExtra("comando");
                String parametro = intent.getStringExtra("parametro");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                String zonasBypass = intent.getStringExtra("zonasBypass");
                String idMsg = intent.getStringExtra("idMsg");

                String urlParameters = "&dbUsername="+codificar(DbUsername)+"&dbPassword="+codificar(DbPassword)+"&idEmpresa="+codificar(idEmpresa)+"&idConta="+codificar(idConta)+
                        "&acao="+codificar(acao)+"&comando="+codificar(comando)+"&parametro="+codificar(parametro)+"&token="+codificar(token)+"&senha="+codificar(senha)+
                        "&zonasBypass="+codificar(zonasBypass);

                // idMsg is optional here: when absent the key is omitted, unlike the other fields
                // of this branch.
                if (idMsg!=null)
                    urlParameters+="&idMsg="+codificar(idMsg);

                parametros.put("link", Url);
                parametros.put("host", Host);
                // Automation requests get twice the read timeout of the other branches except the
                // account lookup: 60 s to read, 65 s to connect.
                parametros.put("readTimeout", 60000);
                parametros.put("connectTimeout", 65000);
                parametros.put("parameters", urlParameters);
                parametros.put("actionResponse", "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO_ARMADO_DESARMADO");
            }
            else if("br.com.tallevel.gosecurity.action.SEND_HTTP_GET_ACCOUNTS".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String token = intent.getStringExtra("token");
                String registrationId = intent.getStringExtra("registrationId");
                // No idConta field is sent here, so getDadosRedirect finds nothing to look up and
                // the request goes to the link and host from the intent.
                String urlParameters = "&dbUsername="+codificar(DbUsername)+"&dbPassword="+codificar(DbPassword)+"&token="+codificar(token)+"&registrationId="+codificar(registrationId);

                parametros.put("link", Url);
                parametros.put("host", Host);
                parametros.put("readTimeout", 60000);
                parametros.put("connectTimeout", 65000);
                parametros.put("parameters", urlParameters);
                parametros.put("actionResponse", "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_ACCOUNTS");
            }
            else if("br.com.tallevel.gosecurity.action.SEND_HTTP_CONSULTAR_VERSAO_APP".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String packageName = intent.getStringExtra("packageName");
                String sistemaOperacional = intent.getStringExtra("sistemaOperacional");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String noParticao = intent.getStringExtra("noParticao");
                String liberaArmeDesarme = intent.getStringExtra("liberaArmeDesarme");
                String token = intent.getStringExtra("token");

                // The same body as the arm/disarm branch, with sistemaOperacional and packageName
                // placed in front, including the optional liberaArmeDesarme.
                String urlParameters = "&sistemaOperacional="+codificar(sistemaOperacional)+"&packageName="+codificar(packageName)+"&dbUsername="+codificar(DbUsername)+"&dbPassword="+codificar(DbPassword)+"&idEmpresa="+codificar(idEmpresa)+"&idConta="+codificar(idConta)+
                        "&noParticao="+codificar(noParticao)+"&token="+codificar(token);
                if (liberaArmeDesarme!=null)
                    urlParameters+="&liberaArmeDesarme="+codificar(liberaArmeDesarme);

                parametros.put("link", Url);
                parametros.put("host", Host);
                parametros.put("readTimeout", 30000);
                parametros.put("connectTimeout", 35000);
                parametros.put("parameters", urlParameters);
                parametros.put("actionResponse", "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CONSULTAR_VERSAO_APP");
            }
            else if("br.com.tallevel.gosecurity.action.SEND_HTTP_ATUALIZA_LOCALIZACAO_PANICO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                // Missing coordinates default to 0.0 and a missing apenasVerificaStatusProvidencia
                // defaults to 0, so these fields always have a numeric value.
                double latitude = intent.getDoubleExtra("latitude", 0.0);
                double longitude = intent.getDoubleExtra("longitude", 0.0);
                String idMessagePanico = intent.getStringExtra("idMessagePanico");
                String idConta = intent.getStringExtra("idConta");
                int apenasVerificaStatusProvidencia = intent.getIntExtra("apenasVerificaStatusProvidencia", 0);

                // The numbers are concatenated without encoding. A latitude of -23.55 becomes
                // "&latitude=-23.55", because Double.toString yields only digits, a sign, a dot or
                // an exponent letter.
                String urlParameters = "&dbUsername="+codificar(DbUsername)+"&dbPassword="+codificar(DbPassword)+"&idEmpresa="+codificar(idEmpresa)+
                        "&latitude="+latitude+"&longitude="+longitude+"&idMessagePanico="+codificar(idMessagePanico)+"&idConta="+codificar(idConta)+
                        "&apenasVerificaStatusProvidencia="+apenasVerificaStatusProvidencia;

                parametros.put("link", Url);
                parametros.put("host", Host);
                parametros.put("readTimeout", 30000);
                parametros.put("connectTimeout", 35000);
                parametros.put("parameters", urlParameters);
                parametros.put("actionResponse", "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ATUALIZA_LOCALIZACAO_PANICO");
            }
            else if("br.com.tallevel.gosecurity.action.SEND_HTTP_GERA_EVENTO_COACAO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                String urlParameters = "&dbUsername="+codificar(DbUsername)+"&dbPassword="+codificar(DbPassword)+"&idEmpresa="+codificar(idEmpresa)+"&idConta="+codificar(idConta)+"&token="+codificar(token)+"&senha="+codificar(senha);

                parametros.put("link", Url);
                parametros.put("host", Host);
                parametros.put("readTimeout", 30000);
                parametros.put("connectTimeout", 35000);
                parametros.put("parameters", urlParameters);
                // Listeners for this request must register for this exact reply string, which
                // differs in form from the request action's name.
                parametros.put("actionResponse", "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_GET_GERA_EVENTO_COACAO");
            }
            else if("br.com.tallevel.gosecurity.action.SEND_HTTP_CONCLUIR_EVENTO".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String token = intent.getStringExtra("token");
                String senha = intent.getStringExtra("senha");
                String idMsg = intent.getStringExtra("idMsg");
                // Here idMsg is always sent, as the text null when the extra is missing.
                String urlParameters = "&dbUsername="+codificar(DbUsername)+"&dbPassword="+codificar(DbPassword)+"&idEmpresa="+codificar(idEmpresa)+"&idConta="+codificar(idConta)+"&token="+codificar(token)+"&senha="+codificar(senha)+"&idMsg="+codificar(idMsg);

                parametros.put("link", Url);
                parametros.put("host", Host);
                parametros.put("readTimeout", 30000);
                parametros.put("connectTimeout", 35000);
                parametros.put("parameters", urlParameters);
                parametros.put("actionResponse", "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CONCLUIR_EVENTO");
            }
            else if("br.com.tallevel.gosecurity.action.SEND_HTTP_INSERIR_LOG".equals(action)) {
                String Url = intent.getStringExtra("Url");
                String Host = intent.getStringExtra("Host");
                String DbUsername = intent.getStringExtra("DbUsername");
                String DbPassword = intent.getStringExtra("DbPassword");
                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idConta = intent.getStringExtra("idConta");
                String token = intent.getStringExtra("token");
                // A missing numeroUsuario is sent as -1, written out as a plain number rather than
                // passed through codificar.
                int numeroUsuario = intent.getIntExtra("numeroUsuario", -1);
                String nomeContato = intent.getStringExtra("nomeContato");
                String resposta = intent.getStringExtra("resposta");
                String excecao = intent.getStringExtra("excecao");
                String urlParameters = "&dbUsername="+codificar(DbUsername)+"&dbPassword="+codificar(DbPassword)+"&idEmpresa="+codificar(idEmpresa)+"&idConta="+codificar(idConta)+"&token="+codificar(token)+"&numeroUsuario="+
                        String.valueOf(numeroUsuario)+"&nomeContato="+codificar(nomeContato)+"&resposta="+codificar(resposta)+"&excecao="+codificar(excecao);

                parametros.put("link", Url);
                parametros.put("host", Host);
                parametros.put("readTimeout", 30000);
                parametros.put("connectTimeout", 35000);
                parametros.put("parameters", urlParameters);
                parametros.put("actionResponse", "br.com.tallevel.gosecurity.action.RECEIVE_HTTP_INSERIR_LOG");
            }

            // The request runs on AsyncTask's serial executor, so requests from several intents go
            // out one at a time in arrival order; get() keeps the service, and its foreground
            // notice, until the reply has been broadcast.
            try {
                new LoadInfo().execute(parametros).get();
            } catch (InterruptedException | ExecutionException e) {
                // doInBackground catches its own exceptions and still broadcasts, so this catch
                // mainly covers an interrupted wait; the stack trace is printed and the intent is
                // finished.
                e.printStackTrace();
            }
        }
    }

    /**
     * String.valueOf turns null into the text "null" before encoding, so this never returns null.
     * Encoding follows form rules: "a b&c=d" becomes "a+b%26c%3Dd".
     */
    private static String codificar(String valor) {
        try {
            return URLEncoder.encode(String.valueOf(valor), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; it
            // rethrows unchecked so callers need no checked exception.
            throw new IllegalStateException(e);
        }
    }

    private int getNotificationIcon(Context context) {
        // Looks the drawable up by name at run time; getIdentifier returns 0 when no resource of
        // that name exists in the package, which selects the launcher icon instead.
        int resId = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
        return resId != 0 ? resId : R.mipmap.ic_launcher;
    }

    /**
     * Returns a map keyed link, host, urlParameters and parameters, holding the given defaults
     * unless the account named by the body's idConta field carries redirect data. Lookup failures
     * of any kind are caught, so the defaults then pass through unchanged.
     */
    private HashMap getDadosRedirect(String urlPadrao, String hostPadrao, String urlParameters, HashMap parameters) {
        HashMap retorno = new HashMap();
        retorno.put("link", urlPadrao);
        retorno.put("host", hostPadrao);
        retorno.put("urlParameters", urlParameters);
        retorno.put("parameters", parameters);
        String urlRedirecionamento = "";
        String hostRedirecionamento = "";
        String idServidorEmpresa = "";
        try {
            // Only bodies with an idConta field trigger the lookup; GET_ACCOUNTS bodies have none.
            if (urlParameters.contains("&idConta=")) {
                AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                // The offset 9 is the length of "&idConta=", so inicio points at the first
                // character of the value.
                int inicio = urlParameters.indexOf("&idConta=") + 9;
                String temp = urlParameters.substring(inicio);
                // The value is cut at the next "&" and URL-decoded, so idConta must be followed by
                // another field. That holds in every branch above; if it did not, indexOf would
                // return -1 and the substring would throw into the catch below.
                String idConta = URLDecoder.decode(temp.substring(0, temp.indexOf("&")), "UTF-8");
                // The account list is read from tray preferences under "Contas" as a JSON array of
                // objects. A missing or unparsable list throws here and leaves the defaults.
                JSONArray contas = new JSONArray(appPreferences.getString("Contas", ""));
                if (contas.length() > 0) {
                    for (int i = 0; i < contas.length(); i++) {
                        JSONObject conta = contas.getJSONObject(i);
                        // Compared as strings, the first account whose idConta matches wins
                        // because of the break. An account object without an idConta key throws
                        // and ends the lookup.
                        if (conta.getString("idConta").equals(idConta)) {
                            urlRedirecionamento = conta.has("urlRedirecionamento") ? conta.getString("urlRedirecionamento") : "";
                            hostRedirecionamento = conta.has("hostRedirecionamento") ? conta.getString("hostRedirecionamento") : "";
                            idServidorEmpresa = conta.has("idServidorEmpresa") ? conta.getString("idServidorEmpresa") : "";
                            break;
                        }
                    }
                }
            }
        } catch (Exception x) {
            // Any exception in the lookup is only printed, and the request goes out with the link,
            // host and body it came with.
            System.out.println("Falha ao obter a url de redirecionamento: "+x.getMessage());
        }

        if (!urlRedirecionamento.equals("")) {
            String urlFinal = "https://".concat(urlPadrao.replace(Constants.URL_SOMASEG, urlRedirecionamento));
            retorno.put("link", urlFinal);
        }
        if (!hostRedirecionamento.equals("")) {
            // The redirect host replaces the host that doInBackground later places in the body's
            // host field.
            retorno.put("host", hostRedirecionamento);
        }
        if (!idServidorEmpresa.equals("")) {
            if (urlParameters!=null) {
                // The server id is appended encoded, after all other body fields.
                String urlParametersFinal = urlParameters.concat("&idServidorEmpresa=".concat(codificar(idServidorEmpresa)));
                retorno.put("urlParameters", urlParametersFinal);
            }
            else {
                parameters.put("idServidorEmpresa", idServidorEmpresa);
                retorno.put("parameters", parameters);
            }
        }
        return retorno;
    }

    /**
     * Runs the POST for one parameter map and always answers with a local broadcast. The map is
     * updated in place with the final link, host and body, so later steps read the redirected
     * values.
     */
    private class LoadInfo extends AsyncTask<HashMap, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(HashMap... dados) {
            InputStream is = null;
            try {

                // The fourth argument is null. The returned map's urlParameters always holds
                // either the original body or the body with idServidorEmpresa appended.
                HashMap dadosRedirect = getDadosRedirect((String)dados[0].get("link"), (String)dados[0].get("host"), (String)dados[0].get("parameters"), null);
                if (dadosRedirect!=null) {
                    // The redirected or unchanged values are written back into the same map so the
                    // rest of this method reads a single source.
                    dados[0].put("link", dadosRedirect.get("link"));
                    dados[0].put("host", dadosRedirect.get("host"));
                    dados[0].put("parameters", dadosRedirect.get("urlParameters"));
                }

                String params = (String)dados[0].get("parameters");
                // The host field is placed first, so the body always starts with "&". Host H with
                // body "&idConta=7&token=T" gives "&host=H&idConta=7&token=T", before defaults are
                // added.
                String urlParameters = "&host=".concat(codificar((String)dados[0].get("host"))).concat(params);
                // Encoded values hold "=" only as %3D, so these checks can only match a real field
                // name, never text inside a value; the defaults are added only when no branch set
                // them.
                if (!urlParameters.contains("aplicativoPortal="))
                    urlParameters += "&aplicativoPortal=GoSecurity";
                if (!urlParameters.contains("versaoMetodo="))
                    urlParameters += "&versaoMetodo=1";
                dados[0].put("parameters", urlParameters);

                // A malformed or missing link throws here, which ends in the catch that broadcasts
                // an empty result.
                URL url = new URL((String)dados[0].get("link"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The casts rely on the branches having stored int timeouts, which autobox to
                // Integer.
                conn.setReadTimeout((Integer) dados[0].get("readTimeout") /* milliseconds */);
                conn.setConnectTimeout((Integer) dados[0].get("connectTimeout") /* milliseconds */);
                // doOutput lets the body be written, and doInput lets the reply be read from the
                // same connection.
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // After codificar the body holds only ASCII characters, so the writer's default
                // charset does not alter it; closing the writer sends the body.
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print((String)dados[0].get("parameters"));
                out.close();

                // getInputStream on the next line throws for an HTTP error status of 400 or above,
                // and that goes to the catch below, so the listener receives an empty string.
                conn.connect();
                is = conn.getInputStream();

                String contentAsString = "";

                // Read the stream into a string
                InputStreamReader streamReader = new InputStreamReader(is, "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(streamReader);
                StringBuilder responseStrBuilder = new StringBuilder();
                String inputStr;
                try {
                    // readLine drops line breaks, so a multi-line response arrives joined into one
                    // line. A read error goes on to the outer catch, which broadcasts an empty
                    // result.
                    while ((inputStr = bufferedReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                    throw e;
                }
                // The reply is decoded as UTF-8 and joined into a single string with no separators
                // between the original lines.
                contentAsString = responseStrBuilder.toString();

                //Cria um objeto do tipo intent passando a action
                Intent intent = new Intent((String)dados[0].get("actionResponse"));
                //Adiciona no intent o objeto resultado
                intent.putExtra("HttpResult", contentAsString);
                // Only receivers in this app process that registered with LocalBroadcastManager
                // for the reply action get it; the text travels in the HttpResult extra.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
            catch (Exception e){
                // Every failure from redirect lookup to reading ends here, and the listener gets
                // the same action with an empty HttpResult. An empty reply body and a failure
                // therefore look alike to the receiver.
                System.out.println(e.getMessage());
                e.printStackTrace();

                //Cria um objeto do tipo intent passando a action
                Intent intent = new Intent((String)dados[0].get("actionResponse"));
                //Adiciona no intent o objeto resultado
                intent.putExtra("HttpResult", "");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } finally {
                // The reply stream is closed on both paths, and an error while closing is only
                // printed so it cannot replace the broadcast already sent.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }
                }
            }
            // The result is true on both the success path and the failure path; outcomes are
            // reported only through the broadcast.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean dados) {
            this.cancel(true);
        }

        // Reads an InputStream and converts it to a String.
        private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
            // Read the stream into a string
            InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
            // Reads the stream as UTF-8 and joins lines the same way as doInBackground, dropping
            // the line breaks.
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            StringBuilder responseStrBuilder = new StringBuilder();

            String inputStr;
            try {
                while ((inputStr = bufferedReader.readLine()) != null)
                    responseStrBuilder.append(inputStr);
            } catch (IOException e) {
                // A read error is printed and swallowed, so the caller gets whatever text had been
                // read before the failure.
                e.printStackTrace();
            }
            return responseStrBuilder.toString();
        }
    }
}
