package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in server's data: the seed file read at start, then changed in memory by the
 * requests (tokens, activations, passwords, arm states, events...).
 */
public class Dados {

    public final JsonObject raiz;
    /** Phone sessions by token: telefone, idEmpresa, code, ativas, principal, registrationId, passwords. */
    public final Map<String, JsonObject> sessoes = new HashMap<>();
    /** Pushy devices: token to secret. */
    public final Map<String, String> dispositivos = new HashMap<>();
    private final SecureRandom aleatorio = new SecureRandom();

    /**
     * Reads dados.json from the folder, then every other .json file there, in name order: each
     * adds its top-level keys and, under "contas", keys to the accounts it names by idConta (an
     * idConta not yet known is a new account).
     */
    public Dados(File pasta) throws IOException {
        raiz = ler(new File(pasta, "dados.json"));
        File[] extras = pasta.listFiles((d, nome) -> nome.endsWith(".json") && !nome.equals("dados.json"));
        java.util.Arrays.sort(extras);
        for (File extra : extras) {
            JsonObject parte = ler(extra);
            for (Map.Entry<String, JsonElement> e : parte.entrySet()) {
                if (!e.getKey().equals("contas")) {
                    raiz.add(e.getKey(), e.getValue());
                    continue;
                }
                for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().entrySet()) {
                    if (conta(c.getKey()) == null) {
                        JsonObject nova = new JsonObject();
                        nova.addProperty("idConta", c.getKey());
                        contas().add(nova);
                    }
                    for (Map.Entry<String, JsonElement> campo : c.getValue().getAsJsonObject().entrySet()) {
                        conta(c.getKey()).add(campo.getKey(), campo.getValue());
                    }
                }
            }
        }
    }

    private static JsonObject ler(File arquivo) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public String novoId() {
        return Long.toHexString(aleatorio.nextLong() & Long.MAX_VALUE);
    }

    public JsonArray contas() {
        return raiz.getAsJsonArray("contas");
    }

    public JsonObject empresaPorTelefone(String telefone) {
        for (JsonElement e : raiz.getAsJsonArray("empresas")) {
            if (e.getAsJsonObject().get("telefone").getAsString().equals(telefone)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    public JsonObject empresa(String idEmpresa) {
        for (JsonElement e : raiz.getAsJsonArray("empresas")) {
            if (e.getAsJsonObject().get("idEmpresa").getAsString().equals(idEmpresa)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    public JsonObject conta(String idConta) {
        for (JsonElement e : contas()) {
            if (e.getAsJsonObject().get("idConta").getAsString().equals(idConta)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    public JsonObject contaPorVinculo(String idTokenEmpresaContaFone) {
        for (JsonElement e : contas()) {
            if (e.getAsJsonObject().get("idTokenEmpresaContaFone").getAsString().equals(idTokenEmpresaContaFone.trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The phone session of a token, or null. */
    public JsonObject sessao(String token) {
        return sessoes.get(token);
    }

    /** The session of a token that may act on this account: one that activated it. */
    public JsonObject sessaoDaConta(String token, String idConta) {
        JsonObject sessao = sessoes.get(token);
        JsonObject conta = conta(idConta);
        if (sessao == null || conta == null) {
            return null;
        }
        String vinculo = conta.get("idTokenEmpresaContaFone").getAsString();
        for (JsonElement e : sessao.getAsJsonArray("ativas")) {
            if (e.getAsString().equals(vinculo)) {
                return sessao;
            }
        }
        return null;
    }

    public static JsonObject mensagem(String message) {
        JsonObject resposta = new JsonObject();
        resposta.addProperty("message", message);
        return resposta;
    }
}
