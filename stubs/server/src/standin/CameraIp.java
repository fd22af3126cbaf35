package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for one of the customers' IP cameras (or a D-Guard server), which cannot be had here:
 * an entry of "dispositivosCamera" in the data (marca, porta, usuario, senha, autenticacao
 * "basic" or "digest", canais), served over HTTP on 127.0.0.1 at its port. It answers its brand's
 * snapshot path with a JPEG it draws for the request (the channel's colour, a bar that moves with
 * each frame, the size the request asks for), behind its login: Basic, or Digest (401 with a
 * challenge, then the MD5 answer for that nonce and the request's uri).
 *
 * Hikvision: GET /PSIA/Streaming/channels/<canal>01/picture (640x360). Intelbras: GET
 * /cgi-bin/snapshot.cgi?channel=00<canal>&subtype=0|1 (1280x720 or 352x240). D-Guard: GET
 * /camera.cgi?resolucao=<L>x<A>&formato=jpg&camera=<canal>. Another path or channel: 404.
 */
final class CameraIp implements ServidorMonitoramento.Servico {

    private static final Pattern PARAMETRO = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final Pattern HIKVISION = Pattern.compile("/PSIA/Streaming/channels/(\\d+)01/picture");

    private final JsonObject dispositivo;
    private final String realm;
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final AtomicInteger quadros = new AtomicInteger();
    private final Dados dados;
    private HttpServer http;

    CameraIp(Dados dados, JsonObject dispositivo) {
        this.dados = dados;
        this.dispositivo = dispositivo;
        this.realm = "Login to " + texto("marca") + "-" + texto("porta");
    }

    @Override
    public void iniciar() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", dispositivo.get("porta").getAsInt()), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::atender);
        http.start();
    }

    @Override
    public void parar() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void atender(HttpExchange troca) throws IOException {
        try {
            String caminho = troca.getRequestURI().getRawPath();
            Map<String, String> query = query(troca.getRequestURI().getRawQuery());
            int[] tamanho = new int[2];
            String canal = canal(caminho, query, tamanho);
            if (!"GET".equals(troca.getRequestMethod()) || canal == null || !temCanal(canal)) {
                ServidorMonitoramento.responder(troca, 404, "text/plain", new byte[0]);
                return;
            }
            if (!autorizado(troca)) {
                if ("digest".equals(texto("autenticacao"))) {
                    String nonce = dados.novoId();
                    nonces.add(nonce);
                    troca.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\""
                            + nonce + "\", opaque=\"" + dados.novoId() + "\", algorithm=MD5");
                } else {
                    troca.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
                }
                ServidorMonitoramento.responder(troca, 401, "text/plain", new byte[0]);
                return;
            }
            ServidorMonitoramento.responder(troca, 200, "image/jpeg", jpeg(canal, tamanho[0], tamanho[1]));
        } catch (RuntimeException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            ServidorMonitoramento.responder(troca, 500, "text/plain", new byte[0]);
        }
    }

    /** The channel a request asks for by its brand's path, and the picture's size; null if none. */
    private String canal(String caminho, Map<String, String> query, int[] tamanho) {
        switch (texto("marca")) {
            case "hikvision": {
                Matcher m = HIKVISION.matcher(caminho);
                tamanho[0] = 640;
                tamanho[1] = 360;
                return m.matches() ? m.group(1) : null;
            }
            case "intelbras": {
                String canal = query.get("channel");
                boolean principal = "0".equals(query.get("subtype"));
                tamanho[0] = principal ? 1280 : 352;
                tamanho[1] = principal ? 720 : 240;
                return caminho.equals("/cgi-bin/snapshot.cgi") && canal != null && canal.startsWith("00") ? canal.substring(2) : null;
            }
            case "dguard": {
                String resolucao = query.getOrDefault("resolucao", "640x480");
                if (!caminho.equals("/camera.cgi") || !"jpg".equals(query.get("formato")) || !resolucao.matches("\\d{2,4}x\\d{2,4}")) {
                    return null;
                }
                tamanho[0] = Integer.parseInt(resolucao.split("x")[0]);
                tamanho[1] = Integer.parseInt(resolucao.split("x")[1]);
                return query.get("camera");
            }
            default:
                return null;
        }
    }

    private boolean temCanal(String canal) {
        for (JsonElement c : dispositivo.getAsJsonArray("canais")) {
            if (c.getAsString().equals(canal)) {
                return true;
            }
        }
        return false;
    }

    private boolean autorizado(HttpExchange troca) throws NoSuchAlgorithmException {
        String autorizacao = troca.getRequestHeaders().getFirst("Authorization");
        if (autorizacao == null) {
            return false;
        }
        if ("digest".equals(texto("autenticacao"))) {
            if (!autorizacao.startsWith("Digest ")) {
                return false;
            }
            Map<String, String> campos = new HashMap<>();
            Matcher m = PARAMETRO.matcher(autorizacao.substring(7));
            while (m.find()) {
                campos.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            }
            String nonce = campos.getOrDefault("nonce", "");
            String uri = campos.getOrDefault("uri", "");
            if (!nonces.contains(nonce) || !texto("usuario").equals(campos.get("username"))
                    || !realm.equals(campos.get("realm")) || !uri.equals(troca.getRequestURI().getRawPath()
                    + (troca.getRequestURI().getRawQuery() == null ? "" : "?" + troca.getRequestURI().getRawQuery()))) {
                return false;
            }
            String ha1 = md5(texto("usuario") + ":" + realm + ":" + texto("senha"));
            String ha2 = md5("GET:" + uri);
            String esperada = campos.containsKey("qop")
                    ? md5(ha1 + ":" + nonce + ":" + campos.get("nc") + ":" + campos.get("cnonce") + ":" + campos.get("qop") + ":" + ha2)
                    : md5(ha1 + ":" + nonce + ":" + ha2);
            return esperada.equals(campos.get("response"));
        }
        String esperada = Base64.getEncoder().encodeToString((texto("usuario") + ":" + texto("senha")).getBytes(StandardCharsets.UTF_8));
        return autorizacao.trim().equals("Basic " + esperada);
    }

    /** A picture made for this request: the channel's colour, a bar where this frame puts it. */
    private byte[] jpeg(String canal, int largura, int altura) throws IOException {
        int quadro = quadros.incrementAndGet();
        BufferedImage imagem = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = imagem.createGraphics();
        g.setColor(Color.getHSBColor((canal.hashCode() * 0.17f + dispositivo.get("porta").getAsInt() * 0.05f) % 1f, 0.6f, 0.7f));
        g.fillRect(0, 0, largura, altura);
        g.setColor(Color.WHITE);
        int barra = Math.max(4, largura / 16);
        g.fillRect((quadro * barra) % largura, altura / 3, barra, altura / 3);
        g.dispose();
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        ImageIO.write(imagem, "jpg", saida);
        return saida.toByteArray();
    }

    private String texto(String campo) {
        JsonElement valor = dispositivo.get(campo);
        return valor == null || valor.isJsonNull() ? "" : valor.getAsString();
    }

    private static Map<String, String> query(String query) {
        Map<String, String> pares = new LinkedHashMap<>();
        if (query != null) {
            for (String par : query.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    pares.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                            URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return pares;
    }

    private static String md5(String texto) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
