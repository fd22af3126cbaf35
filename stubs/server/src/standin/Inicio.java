package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * The stand-in's jobs of the home screen and the drawer: the phone's principal account, push
 * notifications on or off, assisted entry, panic and the emergencies (each of these leaves its
 * event in the account's history), and the app's version check, which also tells the arm state of
 * the partition in use.
 */
final class Inicio {

    private Inicio() {
    }

    static void registrar(ServidorMonitoramento s) {
        s.endpoint("alterarContaPrincipal", Inicio::alterarContaPrincipal);
        s.endpoint("habilitaDesabilitaNotificacao", Inicio::habilitaDesabilitaNotificacao);
        s.endpoint("entradaAssistida", Inicio::entradaAssistida);
        s.endpoint("geraAlarmePanic", Inicio::geraAlarmePanic);
        s.endpoint("emergencia", Inicio::emergencia);
        s.endpoint("consultaVersaoApp", Inicio::consultaVersaoApp);
    }

    /** The account of the request when the token's session activated it, else null. */
    private static JsonObject conta(ServidorMonitoramento.Pedido p) {
        if (p.dados.sessaoDaConta(p.get("token"), p.get("idConta")) == null) {
            return null;
        }
        return p.dados.conta(p.get("idConta"));
    }

    private static boolean tem(JsonObject conta, String recurso) {
        return "1".equals(Ativacao.texto(conta, recurso));
    }

    /** Makes one of the phone's active accounts its principal one. */
    private static JsonObject alterarContaPrincipal(ServidorMonitoramento.Pedido p) {
        JsonObject sessao = p.dados.sessao(p.get("token"));
        String vinculo = p.get("idTokenEmpresaContaFonePrincipal").trim();
        if (sessao == null || !sessao.getAsJsonArray("ativas").contains(new JsonPrimitive(vinculo))) {
            return Dados.mensagem("ERRO");
        }
        sessao.addProperty("principal", vinculo);
        JsonObject resposta = Dados.mensagem("OK");
        resposta.addProperty("idTokenEmpresaContaFonePrincipal", vinculo);
        return resposta;
    }

    /**
     * Turns the account's push notifications on (ativaDesativa 1) or off (0). The app reads
     * situacao 0 as "now on", so the answer is 1 - pushAtiva.
     */
    private static JsonObject habilitaDesabilitaNotificacao(ServidorMonitoramento.Pedido p) {
        JsonObject conta = conta(p);
        String ativa = p.get("ativaDesativa");
        if (conta == null || !(ativa.equals("0") || ativa.equals("1"))) {
            JsonObject resposta = Dados.mensagem("ERRO");
            resposta.addProperty("situacao", -1);
            return resposta;
        }
        conta.addProperty("pushAtiva", Integer.parseInt(ativa));
        JsonObject resposta = Dados.mensagem("OK");
        resposta.addProperty("situacao", 1 - Integer.parseInt(ativa));
        return resposta;
    }

    private static JsonObject entradaAssistida(ServidorMonitoramento.Pedido p) {
        JsonObject conta = conta(p);
        if (conta == null || !tem(conta, "temEntradaAssistida")) {
            return Comandos.erro("Entrada assistida não disponível para esta conta");
        }
        Comandos.evento(p.dados, conta, 6, "Entrada assistida solicitada", "U", 0, Ativacao.texto(conta, "nomeContato"), -1, "");
        return Dados.mensagem("OK");
    }

    /**
     * A panic alarm at the phone's place; 0,0 is no place (semLocalizacao). The alarm's id
     * (idMessage) is what the app follows the alarm's treatment by.
     */
    private static JsonObject geraAlarmePanic(ServidorMonitoramento.Pedido p) {
        JsonObject conta = conta(p);
        if (conta == null || !tem(conta, "temPanico")) {
            return Comandos.erro("Pânico não disponível para esta conta");
        }
        JsonObject evento = alarme(p, conta, "Pânico");
        JsonObject resposta = semLocalizacao(p, Dados.mensagem("OK"));
        resposta.addProperty("idMessage", evento.get("idMsg").getAsString());
        return resposta;
    }

    /** A medical emergency (acao MEDICA) or a vehicle breakdown (VEICULAR) at the phone's place. */
    private static JsonObject emergencia(ServidorMonitoramento.Pedido p) {
        JsonObject conta = conta(p);
        String acao = p.get("acao");
        boolean medica = acao.equals("MEDICA");
        JsonObject resposta;
        if (conta == null || !(medica ? tem(conta, "temEmergencia") : acao.equals("VEICULAR") && tem(conta, "temPaneVeicular"))) {
            resposta = Comandos.erro("Emergência não disponível para esta conta");
        } else {
            alarme(p, conta, medica ? "Emergência médica" : "Pane veicular");
            resposta = semLocalizacao(p, Dados.mensagem("OK"));
        }
        resposta.addProperty("acao", acao);
        return resposta;
    }

    private static JsonObject alarme(ServidorMonitoramento.Pedido p, JsonObject conta, String traducao) {
        JsonObject evento = Comandos.evento(p.dados, conta, 4, traducao, "U", 0, Ativacao.texto(conta, "nomeContato"), -1, "");
        evento.addProperty("latitude", p.get("latitude"));
        evento.addProperty("longitude", p.get("longitude"));
        return evento;
    }

    private static JsonObject semLocalizacao(ServidorMonitoramento.Pedido p, JsonObject resposta) {
        boolean sem = grau(p.get("latitude")) == 0 && grau(p.get("longitude")) == 0;
        resposta.addProperty("semLocalizacao", sem ? "1" : "0");
        return resposta;
    }

    private static double grau(String valor) {
        return valor.isEmpty() ? 0 : Double.parseDouble(valor);
    }

    /**
     * The newest version of the app for its system and package (versoesApp), and the arm state of
     * the partition noParticao (statusParticao) when the token may see the account.
     */
    private static JsonObject consultaVersaoApp(ServidorMonitoramento.Pedido p) {
        String ultima = null;
        for (JsonElement e : p.dados.raiz.getAsJsonArray("versoesApp")) {
            JsonObject versao = e.getAsJsonObject();
            if (Ativacao.texto(versao, "sistemaOperacional").equals(p.get("sistemaOperacional"))
                    && Ativacao.texto(versao, "packageName").equals(p.get("packageName"))) {
                ultima = Ativacao.texto(versao, "ultimaVersao");
            }
        }
        JsonObject resposta = Dados.mensagem(ultima == null ? "ERRO" : "OK");
        resposta.addProperty("ultimaVersao", ultima == null ? "" : ultima);
        JsonObject status = Dados.mensagem("ERRO");
        JsonObject conta = conta(p);
        if (conta != null) {
            for (JsonElement e : Comandos.lista(conta, "particoes")) {
                JsonObject particao = e.getAsJsonObject();
                if (particao.get("noParticao").getAsString().equals(p.get("noParticao"))) {
                    status = Dados.mensagem("OK");
                    status.addProperty("armadoDesarmado", particao.get("armadoDesarmado").getAsInt());
                    status.addProperty("liberaArmeDesarme", Comandos.liberaArmeDesarme(particao));
                }
            }
        }
        resposta.add("statusParticao", status);
        return resposta;
    }
}
