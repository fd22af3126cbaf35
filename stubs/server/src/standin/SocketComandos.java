package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in's command socket (accounts with comandoDireto "M"/"T"): a WebSocket on
 * 127.0.0.1 at the account's portaSocket. Each text frame is a command encrypted with the shared
 * cipher; the socket answers with an encrypted progress frame (descricao), then the final one
 * (resultado/sucesso/descricao). The app closes first ("FINAL"), which the socket answers; a
 * connection the app leaves open is closed with "FINAL" after a bounded wait.
 */
final class SocketComandos extends WebSocketServer {

    /** How long the socket waits for the app's close after the final frame. */
    private static final long ESPERA_FECHAMENTO_S = 5;

    private final Dados dados;
    /** Open when the socket listens (start() binds on a thread of its own). */
    final CountDownLatch pronto = new CountDownLatch(1);

    SocketComandos(Dados dados, int porta) {
        super(new InetSocketAddress("127.0.0.1", porta));
        this.dados = dados;
        setReuseAddr(true);
    }

    @Override
    public void onMessage(WebSocket conexao, String quadro) {
        String texto = Cifra.decifrar(quadro);
        if (texto == null) {
            conexao.close(1000, "FALHA");
            return;
        }
        JsonObject pedido = JsonParser.parseString(texto).getAsJsonObject();
        Map<String, String> campos = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> campo : pedido.entrySet()) {
            campos.put(campo.getKey(), campo.getValue().getAsString());
        }
        JsonObject progresso = new JsonObject();
        progresso.addProperty("descricao", "Comando recebido, enviando para a central...");
        conexao.send(Cifra.cifrar(progresso.toString()));

        JsonObject resposta;
        synchronized (dados) {
            ServidorMonitoramento.Pedido p = new ServidorMonitoramento.Pedido(campos, dados);
            resposta = Comandos.automacao(p, p.get("senha"), false);
        }
        String mensagem = resposta.get("message").getAsString();
        JsonObject fim = new JsonObject();
        if (mensagem.equals("OK") || mensagem.equals("ERROR")) {
            fim.addProperty("resultado", "OK");
            fim.addProperty("sucesso", mensagem.equals("OK") ? "1" : "0");
        } else {
            fim.addProperty("resultado", mensagem);
        }
        if (resposta.has("descricao")) {
            fim.addProperty("descricao", resposta.get("descricao").getAsString());
        } else if (mensagem.equals("COACAO_PASSWORD")) {
            // What the app shows for a coerced command over HTTP.
            fim.addProperty("descricao", "Comando enviado com sucesso");
        }
        conexao.send(Cifra.cifrar(fim.toString()));
        CompletableFuture.runAsync(() -> conexao.close(1000, "FINAL"),
                CompletableFuture.delayedExecutor(ESPERA_FECHAMENTO_S, TimeUnit.SECONDS));
    }

    @Override
    public void onOpen(WebSocket conexao, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conexao, int codigo, String motivo, boolean remoto) {
    }

    @Override
    public void onError(WebSocket conexao, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onStart() {
        pronto.countDown();
    }
}
