package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * The stand-in's activation endpoints: a phone number gets a token, the company's code opens its
 * accounts, the chosen ones are activated and registered for push, the app fetches them and sets
 * its passwords. Also Pushy's device registration.
 */
final class Ativacao {

    private Ativacao() {
    }

    static void registrar(ServidorMonitoramento s) {
        s.endpoint("getToken", Ativacao::getToken);
        s.endpoint("validaCode", Ativacao::validaCode);
        s.endpoint("getContasAtivacao", Ativacao::getContasAtivacao);
        s.endpoint("ativarContas", Ativacao::ativarContas);
        s.endpoint("registration", Ativacao::registration);
        s.endpoint("getAccounts", Ativacao::getAccounts);
        s.endpoint("trocarSenhaMobile", Ativacao::trocarSenhaMobile);
    }

    private static JsonObject getToken(ServidorMonitoramento.Pedido p) {
        JsonObject empresa = p.dados.empresaPorTelefone(p.get("telefone"));
        if (empresa == null) {
            return Dados.mensagem("ERRO");
        }
        if (empresa.has("motivoMigracao")) {
            JsonObject resposta = Dados.mensagem("MIGRANDO");
            resposta.addProperty("motivo", empresa.get("motivoMigracao").getAsString());
            return resposta;
        }
        String token = p.dados.novoId();
        JsonObject sessao = new JsonObject();
        sessao.addProperty("telefone", p.get("telefone"));
        sessao.addProperty("idEmpresa", empresa.get("idEmpresa").getAsString());
        sessao.add("ativas", new JsonArray());
        p.dados.sessoes.put(token, sessao);
        JsonObject resposta = Dados.mensagem("OK");
        resposta.addProperty("token", token);
        return resposta;
    }

    private static JsonObject validaCode(ServidorMonitoramento.Pedido p) {
        JsonObject sessao = p.dados.sessao(p.get("token"));
        if (sessao == null) {
            return Dados.mensagem("NOTOKEN");
        }
        JsonObject empresa = p.dados.empresa(sessao.get("idEmpresa").getAsString());
        if (!empresa.get("codigo").getAsString().equals(p.get("code"))) {
            return Dados.mensagem("ERRO");
        }
        sessao.addProperty("code", p.get("code"));
        JsonObject resposta = Dados.mensagem("OK");
        resposta.addProperty("code", p.get("code"));
        resposta.add("EmpresasContas", empresasContas(p.dados, sessao, false));
        return resposta;
    }

    private static JsonObject getContasAtivacao(ServidorMonitoramento.Pedido p) {
        JsonObject sessao = p.dados.sessao(p.get("token"));
        if (sessao == null) {
            return Dados.mensagem("NOTOKEN");
        }
        JsonObject resposta = Dados.mensagem("OK");
        resposta.add("EmpresasContas", empresasContas(p.dados, sessao, true));
        return resposta;
    }

    /** The company's accounts, the first of the company marked as its group's header. */
    private static JsonArray empresasContas(Dados dados, JsonObject sessao, boolean comJaAtiva) {
        String idEmpresa = sessao.get("idEmpresa").getAsString();
        JsonObject empresa = dados.empresa(idEmpresa);
        JsonArray lista = new JsonArray();
        for (JsonElement e : dados.contas()) {
            JsonObject conta = e.getAsJsonObject();
            if (!conta.get("idEmpresa").getAsString().equals(idEmpresa)) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("cabecalho", lista.size() == 0);
            item.addProperty("idEmpresa", idEmpresa);
            item.addProperty("idTokenEmpresaContaFone", conta.get("idTokenEmpresaContaFone").getAsString());
            item.addProperty("idConta", conta.get("idConta").getAsString());
            item.addProperty("idPainel", conta.get("idPainel").getAsString());
            item.addProperty("nomeConta", conta.get("nomeConta").getAsString());
            item.addProperty("nomeEmpresa", empresa.get("nomeEmpresa").getAsString());
            if (comJaAtiva) {
                item.addProperty("jaAtiva", sessao.getAsJsonArray("ativas").contains(conta.get("idTokenEmpresaContaFone")));
            }
            lista.add(item);
        }
        return lista;
    }

    private static JsonObject ativarContas(ServidorMonitoramento.Pedido p) {
        JsonObject sessao = p.dados.sessao(p.get("token"));
        if (sessao == null) {
            return Dados.mensagem("NOTOKEN");
        }
        JsonArray ativas = new JsonArray();
        for (String vinculo : p.get("idsTokenEmpresaContaFoneAtivacao").split(",")) {
            JsonObject conta = p.dados.contaPorVinculo(vinculo);
            if (conta == null || !conta.get("idEmpresa").getAsString().equals(sessao.get("idEmpresa").getAsString())) {
                return Dados.mensagem("ERRO");
            }
            ativas.add(conta.get("idTokenEmpresaContaFone"));
        }
        sessao.add("ativas", ativas);
        sessao.addProperty("principal", p.get("idTokenEmpresaContaFonePrincipal").trim());
        return Dados.mensagem("OK");
    }

    private static JsonObject registration(ServidorMonitoramento.Pedido p) {
        JsonObject sessao = p.dados.sessao(p.get("token"));
        if (sessao == null || p.get("registrationId").isEmpty()) {
            return Dados.mensagem("ERRO");
        }
        sessao.addProperty("registrationId", p.get("registrationId"));
        return Dados.mensagem("OK");
    }

    /**
     * The activated accounts with what the app keeps of them: every plain field, the partitions
     * and cameras (the other lists stay on the server), the principal mark and the passwords.
     */
    private static JsonObject getAccounts(ServidorMonitoramento.Pedido p) {
        JsonObject sessao = p.dados.sessao(p.get("token"));
        if (sessao == null) {
            JsonObject resposta = Dados.mensagem("TOKEN_INEXISTENTE");
            resposta.addProperty("error_message", "Token inexistente");
            return resposta;
        }
        JsonArray contas = new JsonArray();
        for (JsonElement vinculo : sessao.getAsJsonArray("ativas")) {
            JsonObject conta = p.dados.contaPorVinculo(vinculo.getAsString());
            JsonObject item = new JsonObject();
            for (Map.Entry<String, JsonElement> campo : conta.entrySet()) {
                if (!campo.getValue().isJsonArray() || campo.getKey().equals("particoes") || campo.getKey().equals("cameras")) {
                    item.add(campo.getKey(), campo.getValue().deepCopy());
                }
            }
            item.addProperty("nomeEmpresa", p.dados.empresa(conta.get("idEmpresa").getAsString()).get("nomeEmpresa").getAsString());
            item.addProperty("contaPrincipal", vinculo.getAsString().equals(texto(sessao, "principal")) ? 1 : 0);
            for (String senha : new String[]{"senhaMobile", "senhaMobileHash", "senhaMobileCoacao", "senhaMobileCoacaoHash"}) {
                item.addProperty(senha, texto(sessao, senha));
            }
            contas.add(item);
        }
        JsonObject resposta = Dados.mensagem("OK");
        resposta.add("contas", contas);
        return resposta;
    }

    /** Sets the phone's login (tipoSenha 0) or coercion password for all its accounts. */
    private static JsonObject trocarSenhaMobile(ServidorMonitoramento.Pedido p) {
        JsonObject sessao = p.dados.sessao(p.get("token"));
        String senha = Cifra.decifrar(p.get("senha"));
        if (sessao == null || senha == null || senha.length() < 4) {
            return Dados.mensagem("ERRO");
        }
        String chave = "0".equals(p.get("tipoSenha")) ? "senhaMobile" : "senhaMobileCoacao";
        String cifrada = Cifra.cifrar(senha);
        String hash = Cifra.hash(senha);
        sessao.addProperty(chave, cifrada);
        sessao.addProperty(chave + "Hash", hash);
        JsonObject resposta = Dados.mensagem("OK");
        resposta.addProperty("senha", cifrada);
        resposta.addProperty("senhaHash", hash);
        return resposta;
    }

    /**
     * Pushy's device API: POST /register gives a new device token and its secret; POST
     * /devices/auth tells whether a token and secret that the SDK kept are still known.
     */
    static JsonObject pushy(Dados dados, String caminho, String corpo) {
        JsonObject pedido = JsonParser.parseString(corpo).getAsJsonObject();
        JsonObject resposta = new JsonObject();
        if (caminho.equals("/devices/auth")) {
            String auth = dados.dispositivos.get(texto(pedido, "token"));
            resposta.addProperty("success", auth != null && auth.equals(texto(pedido, "auth")));
            return resposta;
        }
        if (!pedido.has("androidId") && !pedido.has("app") && !pedido.has("appId")) {
            resposta.addProperty("error", "Missing device data");
            return resposta;
        }
        String token = dados.novoId() + dados.novoId();
        String auth = dados.novoId();
        dados.dispositivos.put(token, auth);
        resposta.addProperty("token", token);
        resposta.addProperty("auth", auth);
        return resposta;
    }

    static String texto(JsonObject objeto, String campo) {
        JsonElement valor = objeto.get(campo);
        return valor == null || valor.isJsonNull() ? "" : valor.getAsString();
    }
}
