package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The stand-in's positions sent in the background: the tracking of a panic (each position the
 * phone sends until the central concludes the panic) and the secure entry, confirmed with the
 * password or not confirmed in time (an alarm event with the phone's position).
 *
 * A panic is an entry of the account's "panicos" (idMessage, concluido, consultas, localizacoes); an event of
 * the account whose idMsg the phone names opens one. The central concludes it by setting
 * concluido to 1.
 */
final class Localizacao {

    private Localizacao() {
    }

    static void registrar(ServidorMonitoramento s) {
        s.endpoint("atualizaLocalizacaoPanico", Localizacao::atualizaLocalizacaoPanico);
        s.endpoint("entradaSegura", Localizacao::entradaSegura);
    }

    /**
     * Keeps the position of an open panic (unless apenasVerificaStatusProvidencia is 1: the phone
     * had no fix), counts the phone's contacts and tells whether the central has concluded it.
     */
    private static JsonObject atualizaLocalizacaoPanico(ServidorMonitoramento.Pedido p) {
        JsonObject conta = p.dados.conta(p.get("idConta"));
        if (conta == null || !Ativacao.texto(conta, "idEmpresa").equals(p.get("idEmpresa"))) {
            return Comandos.erro("Conta não encontrada");
        }
        JsonObject panico = panico(conta, p.get("idMessagePanico"));
        if (panico == null) {
            return Comandos.erro("Pânico não encontrado");
        }
        panico.addProperty("consultas", panico.has("consultas") ? panico.get("consultas").getAsInt() + 1 : 1);
        if (!"1".equals(p.get("apenasVerificaStatusProvidencia"))) {
            panico.getAsJsonArray("localizacoes").add(posicao(p));
        }
        return Dados.mensagem(panico.get("concluido").getAsInt() == 1 ? "CONCLUIDO" : "OK");
    }

    private static JsonObject panico(JsonObject conta, String idMessage) {
        JsonArray panicos = Comandos.lista(conta, "panicos");
        for (JsonElement e : panicos) {
            if (Ativacao.texto(e.getAsJsonObject(), "idMessage").equals(idMessage)) {
                return e.getAsJsonObject();
            }
        }
        for (JsonElement e : Comandos.lista(conta, "eventos")) {
            if (Ativacao.texto(e.getAsJsonObject(), "idMsg").equals(idMessage)) {
                JsonObject panico = new JsonObject();
                panico.addProperty("idMessage", idMessage);
                panico.addProperty("concluido", 0);
                panico.add("localizacoes", new JsonArray());
                panicos.add(panico);
                return panico;
            }
        }
        return null;
    }

    /**
     * acao SEGURO: the user confirmed the entry with the password (the coercion password confirms
     * it too, with a coercion event); NAOSEGURO: the entry was not confirmed in time, so an alarm
     * with the position.
     */
    private static JsonObject entradaSegura(ServidorMonitoramento.Pedido p) {
        JsonObject conta = p.dados.conta(p.get("idConta"));
        JsonObject sessao = p.dados.sessaoDaConta(p.get("token"), p.get("idConta"));
        if (conta == null || sessao == null) {
            return Comandos.erro("Conta não encontrada para este aparelho");
        }
        if (!"1".equals(Ativacao.texto(conta, "temEntradaSegura"))) {
            return Comandos.erro("Conta sem entrada segura");
        }
        if ("SEGURO".equals(p.get("acao"))) {
            String senha = Cifra.decifrar(p.get("senha"));
            if (Cifra.confere(senha, Ativacao.texto(sessao, "senhaMobileCoacaoHash"))) {
                Comandos.coacao(p.dados, conta);
                return Dados.mensagem("COACAO_PASSWORD");
            }
            return Dados.mensagem(Cifra.confere(senha, Ativacao.texto(sessao, "senhaMobileHash")) ? "OK" : "WRONG_PASSWORD");
        }
        if (!"NAOSEGURO".equals(p.get("acao"))) {
            return Comandos.erro("Ação desconhecida");
        }
        JsonObject evento = Comandos.evento(p.dados, conta, 4, "Entrada não segura", "U", 0,
                Ativacao.texto(conta, "nomeContato"), -1, "");
        evento.add("localizacao", posicao(p));
        return Dados.mensagem("OK");
    }

    private static JsonObject posicao(ServidorMonitoramento.Pedido p) {
        JsonObject posicao = new JsonObject();
        posicao.addProperty("latitude", Double.parseDouble(p.get("latitude")));
        posicao.addProperty("longitude", Double.parseDouble(p.get("longitude")));
        posicao.addProperty("dataHora", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return posicao;
    }
}
