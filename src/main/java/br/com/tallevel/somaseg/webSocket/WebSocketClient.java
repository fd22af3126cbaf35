/*
 * Opens a WebSocket to a configured host, sends one encrypted JSON command built from the extras
 * of a caller-supplied Intent, and turns the server's encrypted replies into either progress text
 * on a dialog or a final JSON result for the WebSocketProcessListener. Callers must set the host,
 * the port or SSL port, and the listener before calling start(). start() also arms a 45-second
 * timer that closes the socket if it is still open. Every close is judged by its reason string in
 * onClosing, which decides whether a network-error result must still be reported. Failures are
 * also logged by starting HttpServiceAsync with an Intent.
 */
package br.com.tallevel.somaseg.webSocket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import br.com.tallevel.somaseg.Constants;
import br.com.tallevel.somaseg.HttpServiceAsync;
import br.com.tallevel.somaseg.utils.Security;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class WebSocketClient  {
    /**
     * Created in start() and shared with the listener callbacks and decodeMessage, which all close
     * the connection through it; it stays null until start() runs.
     */
    private WebSocket ws;
    private OkHttpClient client;
    private WebSocketProcessListener webSocketProcessListener;
    private Activity activity;
    private ProgressDialog progressDialog;
    private Intent intentDados;
    /**
     * Used only when portaSSL is not positive; the URL then uses the plain ws scheme.
     */
    private int porta;
    private int portaSSL;
    private String host;
    /**
     * Created in start() on the calling thread, so that thread needs a Looper; onClosing and
     * onFailure cancel it with removeCallbacksAndMessages(null).
     */
    private Handler timer;

    public WebSocketClient(Activity activity, ProgressDialog progressDialog){
        this.activity = activity;
        this.progressDialog = progressDialog;
    }

    public void start(final Intent intentDados){
        this.intentDados = intentDados;

        timer = new Handler();
        // Watchdog matching the 45 s call timeout. The empty close reason is neither FALHA nor
        // FINAL, so onClosing treats a close carrying that reason as a network failure and reports
        // an error.
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ws != null)
                    ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "");
            }
        }, 45000);

        // A fresh client is built on every start(), so the timeouts apply per command: 10 s to
        // connect, 20 s per read or write, 45 s overall.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(45, TimeUnit.SECONDS)
                .build();

        Log.d("androidGoSecurity", "start: TIME: " + client.connectTimeoutMillis());
        String URL;
        if (getPortaSSL() > 0) {
            URL = "wss://" + getHost() + ":" + getPortaSSL();
        } else {
            URL = "ws://" + getHost() + ":" + getPorta();
        }
        Log.d("androidGoSecurity", "start: URL: " + URL);
        Request request = new Request.Builder().url(URL).build();
        EchoWebSocketListener listener = new EchoWebSocketListener();
        ws = client.newWebSocket(request, listener);
        // The connection has already been enqueued when this runs, and this client is never used
        // for another call.
        client.dispatcher().executorService().shutdown();
    }

    /**
     * Callbacks arrive on OkHttp threads, not the UI thread, which is why output() posts to
     * runOnUiThread.
     */
    private final class EchoWebSocketListener extends WebSocketListener {
        private static final int NORMAL_CLOSURE_STATUS = 1000;
        @Override
        public void onOpen(final WebSocket webSocket, Response response) {
            final String TAG = "androidGoSecurity";
            Log.d(TAG, "onOpen: " + response);
            try {
                String Url = intentDados.getStringExtra("Url");
                String Host = intentDados.getStringExtra("Host");
                String DbUsername = intentDados.getStringExtra("DbUsername");
                String DbPassword = intentDados.getStringExtra("DbPassword");
                String idEmpresa = intentDados.getStringExtra("idEmpresa");
                String idConta = intentDados.getStringExtra("idConta");
                String acao = intentDados.getStringExtra("acao");
                String comando = intentDados.getStringExtra("comando");
                String parametro = intentDados.getStringExtra("parametro");
                String token = intentDados.getStringExtra("token");
                String senha = intentDados.getStringExtra("senha");
                String zonasBypass = intentDados.getStringExtra("zonasBypass");
                String idZonasSelecionadas = intentDados.getStringExtra("idZonasSelecionadas");
                String idMsg = intentDados.getStringExtra("idMsg");
                String nomeContato = intentDados.getStringExtra("nomeContato");
                int numeroUsuario = intentDados.getIntExtra("numeroUsuario", 0);

                JSONObject objEnvio = new JSONObject();
                objEnvio.put("link", Url);
                objEnvio.put("host", Host);
                objEnvio.put("dbUser", DbUsername);
                objEnvio.put("dbPassword", DbPassword);
                objEnvio.put("idEmpresa", idEmpresa);
                objEnvio.put("idConta", idConta);
                objEnvio.put("acao", acao);
                objEnvio.put("comando", comando);
                objEnvio.put("parametro", parametro);
                objEnvio.put("token", token);
                objEnvio.put("senha", senha);
                objEnvio.put("zonasBypass", zonasBypass);
                objEnvio.put("idMsg", idMsg);
                objEnvio.put("idZonasSelecionadas", idZonasSelecionadas);
                objEnvio.put("nomeContato", nomeContato);
                // A missing numeroUsuario extra defaults to 0 and is sent as the string "0".
                objEnvio.put("numeroUsuario", String.valueOf(numeroUsuario));
                objEnvio.put("tipoClient", "M");

                webSocket.send(Security.encrypt(objEnvio.toString()));
            }catch(Exception e){
                System.out.println("[WebSocketClient] - Falha ao enviar dados para a central: " + e.getMessage());
                // This reason is neither FALHA nor FINAL, so onClosing would report it as a
                // network failure.
                ws.close(NORMAL_CLOSURE_STATUS, "Falha ao enviar dados para a central");
            }

        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Text and binary frames share one decoder; binary payloads are read as UTF-8.
            decodeMessage(text, null);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            decodeMessage(null, bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            final String TAG = "androidGoSecurity";
            Log.d(TAG, "onClosing: " + reason);

            try{
                // Cancels the 45 s watchdog so it cannot close the socket again later.
                timer.removeCallbacksAndMessages(null);
            }catch (Exception e){
                System.out.println("[WebSocketClient][onClosing] - Falha ao cancelar timer" + e.getMessage());
            }

            // FALHA and FINAL mark closes whose result was already reported by onFailure or
            // decodeMessage; only other reasons produce a result here, which avoids delivering two
            // results for one command.
            boolean atualiza = true;
            try {
                if (reason != null) {
                    if (reason.equalsIgnoreCase("FALHA") || reason.equalsIgnoreCase("FINAL")) {
                        atualiza = false;
                    }
                }
                if (atualiza) {
                    try {
                        // The log line includes the close code and falls back to a fixed text when
                        // the reason is null.
                        enviaLogGoSecurity("[OnClosing][CODE_RESPONSE: " + code + "] - " + (reason == null ? "Razão não informada" : reason), "");
                    } catch (Exception e) {
                        System.out.println("[WebSocketClient][OnClosing] - Falha ao enviar log" + e.getMessage());
                    }
                    JSONObject objRetorno = new JSONObject();
                    objRetorno.put("message", "ERROR");
                    objRetorno.put("descricao", "Falha de rede durante o processamento do comando");
                    // Throws if no listener was set; the outer catch only prints that failure.
                    webSocketProcessListener.trataRetornoComandoAutomacao(objRetorno.toString());
                }
            }catch(Exception e){
                System.out.println("[WebSocketClient][onClosing] - Falha ao informar o fechamento do Web Socket");
            }
        }

        @Override
        public void onFailure(final WebSocket webSocket, final Throwable t, final Response response) {
            try{
                timer.removeCallbacksAndMessages(null);
            }catch (Exception e){
                System.out.println("[WebSocketClient][onFailure] - Falha ao cancelar timer" + e.getMessage());
            }

            try{
                // The FALHA reason keeps onClosing from sending a second error, because onFailure
                // reports its own result below.
                webSocket.close(NORMAL_CLOSURE_STATUS, "FALHA");
            }catch(Exception e){
                System.out.println("[WebSocketClient][onFailure] - Falha ao fechar socket" + e.getMessage());
            }

            String mensagem = "";
            try {
                // Stays empty when there was no HTTP response, for example when the connection
                // could not be made.
                if (response != null)
                    mensagem = "[OnFailure][CODE_RESPONSE: " + response.code() + "] - " + response.message();
                String excecao = "";
                if (t != null)
                    excecao = "[OnFailure] - " + t.getMessage();

                enviaLogGoSecurity(mensagem, excecao);
            }catch (Exception e){
                System.out.println("[WebSocketClient][onFailure] - Falha ao enviar log" + e.getMessage());
            }

            try {
                JSONObject objRetorno = new JSONObject();
                objRetorno.put("message", "ERROR");
                // This description differs from the one in onClosing, so the caller can tell a
                // failed connection from a connection dropped mid-command.
                objRetorno.put("descricao", "Falha ao tentar solicitar comando");
                webSocketProcessListener.trataRetornoComandoAutomacao(objRetorno.toString());
            }catch(Exception e){
                System.out.println("[WebSocketClient][onFailure] - Falha ao retornar json" + e.getMessage());
            }
        }
    }

    /**
     * progressDialog must be non-null; the socket stays open after progress text is shown.
     */
    private void output(final String txt) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(txt);
            }
        });
    }

    public WebSocketProcessListener getWebSocketProcessListener() {
        return webSocketProcessListener;
    }

    public void setWebSocketProcessListener(WebSocketProcessListener webSocketProcessListener) {
        this.webSocketProcessListener = webSocketProcessListener;
    }

    public int getPorta() {
        return porta;
    }

    public void setPorta(int porta) {
        this.porta = porta;
    }

    public int getPortaSSL() {
        return portaSSL;
    }

    public void setPortaSSL(int portaSSL) {
        this.portaSSL = portaSSL;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Either shows progress text and leaves the socket open, or closes it with reason FINAL and
     * passes the JSON, with a message key added, to the listener. For example, resultado OK with
     * descricao shows the description; resultado OK with sucesso 1 gives message OK; resultado OK
     * with sucesso 0 gives ERROR; resultado X gives message X. Any other shape closes the socket
     * with an invalid-response reason, which onClosing reports as a network failure.
     */
    public void decodeMessage(String texto, ByteString bytes){
        String resposta = "OK";
        String respostaDecifrada = "";
        try {
            if(texto == null){
                if (bytes != null)
                    texto = bytes.utf8();
                else
                    texto = "";
            }

            // An empty reply closes the socket with a non-final reason, so onClosing reports it as
            // an error.
            if (texto.isEmpty()) {
                ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "Resposta vazia");
                return;
            }

            try {
                respostaDecifrada = Security.decrypt(texto);
            } catch (Exception e) {
                // if decryption fails, the raw text is reported instead
                respostaDecifrada = texto;
                // Rethrowing sends control to the outer catch, which puts the undecrypted text
                // into the close reason.
                throw e;
            }
            JSONObject objDados = new JSONObject(respostaDecifrada);
            Log.d("androidGoSecurity", "decodeMessage: " + objDados.toString());

            if(objDados.has("resultado")){
                // The comparison with OK ignores case, so ok or Ok also count as success.
                if(!objDados.getString("resultado").equalsIgnoreCase(resposta)){
                    objDados.put("message", objDados.getString("resultado"));
                    // The socket is closed before the listener is called, and the FINAL reason
                    // keeps onClosing from reporting a second result.
                    ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "FINAL");
                    webSocketProcessListener.trataRetornoComandoAutomacao(objDados.toString());
                }else{
                    if(objDados.has("sucesso")) {
                        objDados.put("message", (!objDados.getString("sucesso").equals("1")) ? "ERROR" : resposta);
                        ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "FINAL");
                        webSocketProcessListener.trataRetornoComandoAutomacao(objDados.toString());
                    }else if(objDados.has("descricao"))
                        output(objDados.getString("descricao"));
                    else
                        ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "[1]Resposta inválida: " + respostaDecifrada);
                }
            }else if(objDados.has("descricao"))
                output(objDados.getString("descricao"));
            else
                ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "[2]Resposta inválida: " + respostaDecifrada);
            return;
        }catch (Exception e) {
            System.out.println("[WebSocketClient][decodeMessage] - Falha ao decodificar mensagem" + e.getMessage());
            // Any parse or decrypt error ends the command. The reason is not FINAL, so onClosing
            // delivers the generic network-error result.
            ws.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, "Falha ao processar resposta. Exceção: " + e.getMessage() + " - Resposta: " + respostaDecifrada);
        }
    }

    /**
     * Needs start() to have run, because the identity extras are read from intentDados. Failures
     * are only printed, so logging never interrupts the close or failure handling that calls it.
     */
    public void enviaLogGoSecurity(String resposta, String excecao){
        try {
            Intent logSomaseg = new Intent(activity.getApplicationContext(), HttpServiceAsync.class);
            logSomaseg.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_INSERIR_LOG");
            logSomaseg.putExtra("Url", Constants.URL_SOMASEG_INSERIR_LOG);
            logSomaseg.putExtra("Host", "10.0.0.151");
            logSomaseg.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            logSomaseg.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            logSomaseg.putExtra("idEmpresa", intentDados.getStringExtra("idEmpresa"));
            logSomaseg.putExtra("idConta", intentDados.getStringExtra("idConta"));
            logSomaseg.putExtra("token", intentDados.getStringExtra("token"));
            // The default here is -1, unlike the 0 that onOpen sends for a missing value.
            logSomaseg.putExtra("numeroUsuario", intentDados.getIntExtra("numeroUsuario", -1));
            logSomaseg.putExtra("nomeContato", intentDados.getStringExtra("nomeContato"));
            logSomaseg.putExtra("resposta", resposta);
            logSomaseg.putExtra("excecao", excecao);

            // The application context is used, so the service start does not depend on the
            // activity still being in the foreground.
            activity.getApplicationContext().startService(logSomaseg);
        }catch(Exception e){
            System.out.println("[WebSocketClient][enviaLogSomaseg] - Falha ao enviar log para o Somaseg" + e.getMessage());
        }
    }

}
