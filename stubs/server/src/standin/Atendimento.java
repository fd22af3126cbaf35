package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/**
 * The stand-in's client-service endpoints (data in atendimento.json): an alarm's measures
 * (providências), the open titles (bills) and sending them, commercial requests, complaints,
 * service orders, the account's photos, its panel users and the check of the phone's password.
 * Each asks for the phone session that activated the account (token, or
 * tokenEmpresaConta where the app sends no token).
 *
 * An account's providencias name the event (idMsg) they were taken for; that event shows their
 * idProvidencia in the history.
 */
final class Atendimento {

    private Atendimento() {
    }

    static void registrar(ServidorMonitoramento s) {
        s.endpoint("getProvidenciasAlarme", Atendimento::providencias);
        s.endpoint("boleto", Atendimento::boleto);
        s.endpoint("comercial", p -> registrarTexto(p, "solicitacoesComerciais", "solicitacao"));
        s.endpoint("sac", p -> registrarTexto(p, "reclamacoes", "reclamacao"));
        s.endpoint("os", Atendimento::ordemServico);
        s.endpoint("getFotosSContaSomaseg", p -> lista(p, "fotos", "countFotos"));
        s.endpoint("getUsuariosSContaSomaseg", p -> lista(p, "usuarios", "countUsuarios"));
        s.endpoint("validaSenhaMobile", Atendimento::validaSenhaMobile);
        for (JsonElement e : s.dados.contas()) {
            JsonObject conta = e.getAsJsonObject();
            for (JsonElement providencia : Comandos.lista(conta, "providencias")) {
                for (JsonElement evento : Comandos.lista(conta, "eventos")) {
                    if (evento.getAsJsonObject().get("idMsg").getAsInt() == providencia.getAsJsonObject().get("idMsg").getAsInt()) {
                        evento.getAsJsonObject().add("idProvidencia", providencia.getAsJsonObject().get("idProvidencia"));
                    }
                }
            }
        }
    }

    /** The account of the request when the phone's session activated it, else null. */
    private static JsonObject conta(ServidorMonitoramento.Pedido p) {
        String token = p.get("token").isEmpty() ? p.get("tokenEmpresaConta") : p.get("token");
        if (p.dados.sessaoDaConta(token, p.get("idConta")) == null) {
            return null;
        }
        return p.dados.conta(p.get("idConta"));
    }

    private static JsonObject providencias(ServidorMonitoramento.Pedido p) {
        JsonObject conta = conta(p);
        if (conta == null) {
            return Dados.mensagem("ERRO");
        }
        JsonArray lista = new JsonArray();
        for (JsonElement e : Comandos.lista(conta, "providencias")) {
            if (e.getAsJsonObject().get("idProvidencia").getAsString().equals(p.get("idProvidencia"))) {
                for (JsonElement descricao : e.getAsJsonObject().getAsJsonArray("descricoes")) {
                    JsonObject item = new JsonObject();
                    item.add("descricaoProvidencia", descricao);
                    lista.add(item);
                }
            }
        }
        JsonObject resposta = Dados.mensagem("OK");
        resposta.addProperty("countProvidencias", lista.size());
        resposta.add("providencias", lista);
        return resposta;
    }

    /** LISTAR gives the open titles; ENVIAR sends them to the account's billing address. */
    private static JsonObject boleto(ServidorMonitoramento.Pedido p) {
        JsonObject conta = conta(p);
        JsonObject resposta;
        if (conta == null) {
            resposta = Dados.mensagem("ERRO");
            resposta.addProperty("resposta_message", "Conta não encontrada para este aparelho");
            return resposta;
        }
        JsonArray titulos = Comandos.lista(conta, "titulos");
        if ("LISTAR".equals(p.get("acao"))) {
            resposta = Dados.mensagem("OK");
            resposta.addProperty("countTitulos", titulos.size());
            resposta.add("titulos", titulos);
        } else if (!"ENVIAR".equals(p.get("acao"))) {
            resposta = Dados.mensagem("ERRO");
            resposta.addProperty("resposta_message", "Ação desconhecida");
            return resposta;
        } else if (titulos.size() == 0) {
            resposta = Dados.mensagem("ERRO");
            resposta.addProperty("resposta_message", "Não há títulos em aberto para enviar");
            return resposta;
        } else {
            Comandos.lista(conta, "boletosEnviados").add(titulos.size());
            resposta = Dados.mensagem("OK");
            resposta.addProperty("resposta_message", titulos.size() + " título(s) enviado(s) para "
                    + Ativacao.texto(conta, "emailCobranca"));
        }
        resposta.addProperty("acao", p.get("acao"));
        return resposta;
    }

    /** Keeps the text the client sent (a commercial request, a complaint) in the account's list. */
    private static JsonObject registrarTexto(ServidorMonitoramento.Pedido p, String lista, String campo) {
        JsonObject conta = conta(p);
        if (conta == null || p.get(campo).isBlank()) {
            return Dados.mensagem("ERRO");
        }
        Comandos.lista(conta, lista).add(p.get(campo));
        return Dados.mensagem("OK");
    }

    /** A service order for a day (yyyy-MM-dd) from today on. */
    private static JsonObject ordemServico(ServidorMonitoramento.Pedido p) {
        JsonObject conta = conta(p);
        if (conta == null) {
            return Dados.mensagem("ERRO");
        }
        JsonObject erro = Dados.mensagem("ERRO");
        LocalDate data;
        try {
            data = LocalDate.parse(p.get("data"));
        } catch (DateTimeParseException e) {
            erro.addProperty("motivo", "Data inválida: " + p.get("data"));
            return erro;
        }
        if (data.isBefore(LocalDate.now())) {
            erro.addProperty("motivo", "A data desejada não pode ser anterior a hoje");
            return erro;
        }
        if (p.get("descricao").isBlank()) {
            erro.addProperty("motivo", "Descreva o serviço");
            return erro;
        }
        JsonArray ordens = Comandos.lista(conta, "ordensServico");
        JsonObject ordem = new JsonObject();
        ordem.addProperty("numero", ordens.size() + 1);
        ordem.addProperty("data", data.toString());
        ordem.addProperty("descricao", p.get("descricao"));
        ordens.add(ordem);
        return Dados.mensagem("OK");
    }

    /**
     * One of the account's lists with its count: the photos (paths under the photo host, in
     * stubs/server/data/arquivos, and dates) or the panel's users (numero, nome, and their
     * partition, numeroParticao -1 for none).
     */
    private static JsonObject lista(ServidorMonitoramento.Pedido p, String nome, String contagem) {
        JsonObject conta = conta(p);
        if (conta == null) {
            return Dados.mensagem("ERRO");
        }
        JsonArray itens = Comandos.lista(conta, nome);
        JsonObject resposta = Dados.mensagem("OK");
        resposta.addProperty(contagem, itens.size());
        resposta.add(nome, itens);
        return resposta;
    }

    /** OK when senha (ciphered) is the phone's login password, ERRO otherwise. */
    private static JsonObject validaSenhaMobile(ServidorMonitoramento.Pedido p) {
        JsonObject sessao = p.dados.sessao(p.get("token"));
        if (sessao == null || !Cifra.confere(Cifra.decifrar(p.get("senha")), Ativacao.texto(sessao, "senhaMobileHash"))) {
            return Dados.mensagem("ERRO");
        }
        return Dados.mensagem("OK");
    }
}
