package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the monitoring company's server, which cannot be had here (that server commands
 * alarm panels; it is not rebuilt). It answers the app's requests over HTTPS on 127.0.0.1:443
 * for every host name in stubs/hosts, and the command socket of each account's portaSocket
 * (SocketComandos), computing each answer from the request and its data
 * (stubs/server/data/dados.json, kept in memory while it runs), and it stands in for Pushy's
 * registration API too. Tests start it in-process; main() starts it alone.
 *
 * Endpoints: POST /mobile/<name> (the app's API, one group of endpoints per class: Ativacao,
 * Comandos, ...),
 * POST /register and /devices/auth (Pushy), and GET of any other path, served from stubs/server/data/arquivos
 * (logos, photos).
 */
public class ServidorMonitoramento {

    public static final int PORTA_HTTPS = 443;

    /** The user's free text and passwords, which HttpService URL-encodes among its raw values. */
    private static final Set<String> TEXTOS_LIVRES = Set.of("solicitacao", "reclamacao", "descricao", "motivo", "senha");

    /** One request: its form pairs, and the state it may read and change. */
    public static final class Pedido {
        public final Map<String, String> campos;
        public final Dados dados;

        Pedido(Map<String, String> campos, Dados dados) {
            this.campos = campos;
            this.dados = dados;
        }

        public String get(String nome) {
            String valor = campos.get(nome);
            return valor == null ? "" : valor;
        }
    }

    private final Map<String, Function<Pedido, JsonObject>> endpoints = new LinkedHashMap<>();
    private final File raiz;
    public final Dados dados;
    private HttpsServer https;
    private final List<SocketComandos> sockets = new ArrayList<>();
    /** The files served, as host and path ("www.monitoring.example/fotos/101/fachada.png"). */
    public final List<String> arquivosServidos = new java.util.concurrent.CopyOnWriteArrayList<>();

    public ServidorMonitoramento(File raiz) throws IOException {
        this.raiz = raiz;
        this.dados = new Dados(new File(raiz, "server/data"));
        Ativacao.registrar(this);
        Comandos.registrar(this);
        Zonas.registrar(this);
        Alarmes.registrar(this);
        Cameras.registrar(this);
        Localizacao.registrar(this);
        Inicio.registrar(this);
        Atendimento.registrar(this);
    }

    public void endpoint(String nome, Function<Pedido, JsonObject> resposta) {
        endpoints.put(nome, resposta);
    }

    /** Another server of the stand-in (an IP camera...), started and stopped with it. */
    public interface Servico {
        void iniciar() throws IOException;

        void parar();
    }

    private final List<Servico> servicos = new ArrayList<>();

    public void servico(Servico servico) {
        servicos.add(servico);
    }

    public ServidorMonitoramento iniciar() throws Exception {
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        char[] senha = System.getProperty("standin.keystore.password", "standin").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/stubs/tls.p12"))) {
            chaves.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, senha);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORTA_HTTPS), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/", this::atender);
        https.start();
        Set<Integer> portas = new TreeSet<>();
        for (JsonElement conta : dados.contas()) {
            String porta = Ativacao.texto(conta.getAsJsonObject(), "portaSocket");
            if (!porta.isEmpty()) {
                portas.add(Integer.parseInt(porta));
            }
        }
        for (int porta : portas) {
            SocketComandos socket = new SocketComandos(dados, porta);
            socket.start();
            socket.pronto.await(10, TimeUnit.SECONDS);
            sockets.add(socket);
        }
        for (Servico servico : servicos) {
            servico.iniciar();
        }
        return this;
    }

    public void parar() throws InterruptedException {
        if (https != null) {
            https.stop(0);
            https = null;
        }
        for (SocketComandos socket : sockets) {
            socket.stop(1000);
        }
        sockets.clear();
        for (Servico servico : servicos) {
            servico.parar();
        }
    }

    private void atender(HttpExchange troca) throws IOException {
        try {
            String caminho = troca.getRequestURI().getPath();
            if ("GET".equals(troca.getRequestMethod())) {
                File arquivo = new File(raiz, "server/data/arquivos" + caminho);
                if (!caminho.contains("..") && arquivo.isFile()) {
                    arquivosServidos.add(troca.getRequestHeaders().getFirst("Host") + caminho);
                    responder(troca, 200, tipo(arquivo.getName()), Files.readAllBytes(arquivo.toPath()));
                } else {
                    responder(troca, 404, "text/plain", new byte[0]);
                }
                return;
            }
            byte[] corpo = lerTudo(troca.getRequestBody());
            if ("/register".equals(caminho) || "/devices/auth".equals(caminho)) {
                JsonObject resposta = Ativacao.pushy(dados, caminho, new String(corpo, StandardCharsets.UTF_8));
                responder(troca, 200, "application/json", resposta.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Function<Pedido, JsonObject> endpoint = endpoints.get(caminho.replaceFirst("^/mobile/", ""));
            if (!caminho.startsWith("/mobile/") || endpoint == null) {
                responder(troca, 404, "text/plain", new byte[0]);
                return;
            }
            String tipo = troca.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> campos = campos(new String(corpo, StandardCharsets.UTF_8), tipo);
            JsonObject resposta;
            synchronized (dados) {
                resposta = endpoint.apply(new Pedido(campos, dados));
            }
            responder(troca, 200, "application/json; charset=utf-8", resposta.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            responder(troca, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The form pairs of a body. HttpService writes its values as they are ('+', '/' and '=' of a
     * Base64 value stay) but for the user's free text and passwords (TEXTOS_LIVRES), which it
     * URL-encodes, while HttpServiceAsync (whose body starts with "&host=") and Volley (which
     * names a charset) URL-encode theirs.
     */
    static Map<String, String> campos(String corpo, String tipo) {
        boolean codificado = corpo.startsWith("&host=") || (tipo != null && tipo.contains("charset"));
        Map<String, String> campos = new LinkedHashMap<>();
        for (String par : corpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual <= 0) {
                continue;
            }
            String nome = par.substring(0, igual);
            String valor = par.substring(igual + 1);
            if (codificado) {
                nome = URLDecoder.decode(nome, StandardCharsets.UTF_8);
            }
            if (codificado || TEXTOS_LIVRES.contains(nome)) {
                valor = URLDecoder.decode(valor, StandardCharsets.UTF_8);
            }
            campos.put(nome, valor);
        }
        return campos;
    }

    private static String tipo(String nome) {
        if (nome.endsWith(".svg")) {
            return "image/svg+xml";
        }
        return nome.endsWith(".png") ? "image/png" : "image/jpeg";
    }

    private static byte[] lerTudo(InputStream in) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        in.transferTo(saida);
        return saida.toByteArray();
    }

    static void responder(HttpExchange troca, int status, String tipo, byte[] corpo) throws IOException {
        troca.getResponseHeaders().set("Content-Type", tipo);
        troca.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(corpo);
        }
    }

    /** Starts the stand-in alone, from the project's root, until the process is stopped. */
    public static void main(String[] args) throws Exception {
        new ServidorMonitoramento(new File("stubs")).iniciar();
        System.out.println("Servidor de monitoramento (stand-in) em https://127.0.0.1:" + PORTA_HTTPS);
        Thread.currentThread().join();
    }
}
