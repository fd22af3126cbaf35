package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's alarms and their treatment. Each account's "alarmes" (stubs/server/data/alarmes.json)
 * are the events the central pushed to the phone, with the fields of that push (idsMsgMobileApp,
 * tipoAlarme, partition, zone, panic position...); the requests of the alarm screens accept,
 * ignore, postpone or conclude them, open a service order, ask their details (violated zones, who
 * disarmed, the panic's last position, the inspection and its photos).
 * An alarm another phone accepted first (tratadoPor) answers IGNORAR.
 */
final class Alarmes {

    private Alarmes() {
    }

    static void registrar(ServidorMonitoramento s) {
        s.endpoint("aceitarAlarme", p -> tratar(p, "ACEITO"));
        s.endpoint("ignorarTratamento", p -> tratar(p, "IGNORADO"));
        s.endpoint("gerarOs", p -> tratar(p, "OS"));
        s.endpoint("disparo", Alarmes::disparo);
        s.endpoint("prorrogacao", p -> comSenha(p, Cifra.decifrar(p.get("senha")), "PRORROGADO"));
        s.endpoint("concluirEventoMobile", p -> comSenha(p, p.get("senha"), "CONCLUIDO"));
        s.endpoint("inspecao", Alarmes::inspecao);
        s.endpoint("getUltimaLocalizacaoPanico", Alarmes::ultimaLocalizacao);
    }

    /** The alarm idMsg of the account idConta, or null. */
    private static JsonObject alarme(ServidorMonitoramento.Pedido p, String idMsg) {
        JsonObject conta = p.dados.conta(p.get("idConta"));
        if (conta == null || idMsg.isEmpty()) {
            return null;
        }
        for (JsonElement e : Comandos.lista(conta, "alarmes")) {
            if (Ativacao.texto(e.getAsJsonObject(), "idsMsgMobileApp").equals(idMsg)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The alarm of the request, when its token's phone may treat it (activated the account). */
    private static JsonObject alarmeDaSessao(ServidorMonitoramento.Pedido p) {
        if (p.dados.sessaoDaConta(p.get("token"), p.get("idConta")) == null) {
            return null;
        }
        return alarme(p, p.get("idMsg"));
    }

    /** Accept, ignore or open a service order: IGNORAR when another phone took the alarm first. */
    private static JsonObject tratar(ServidorMonitoramento.Pedido p, String situacao) {
        JsonObject alarme = alarmeDaSessao(p);
        if (alarme == null) {
            return Comandos.erro("Alarme não encontrado");
        }
        String tratadoPor = Ativacao.texto(alarme, "tratadoPor");
        if (!tratadoPor.isEmpty() && !tratadoPor.equals(p.get("token"))) {
            return Dados.mensagem("IGNORAR");
        }
        alarme.addProperty("tratadoPor", p.get("token"));
        alarme.addProperty("situacao", situacao);
        if (situacao.equals("OS")) {
            alarme.addProperty("motivoOs", p.get("motivo"));
        }
        return Dados.mensagem("OK");
    }

    /**
     * A treatment action that needs the phone's password (plain here): the coercion password
     * answers COACAO_PASSWORD and leaves a coercion event, a wrong one WRONG_PASSWORD.
     */
    private static JsonObject comSenha(ServidorMonitoramento.Pedido p, String senha, String situacao) {
        JsonObject alarme = alarmeDaSessao(p);
        if (alarme == null) {
            return Comandos.erro("Alarme não encontrado");
        }
        JsonObject sessao = p.dados.sessao(p.get("token"));
        if (Cifra.confere(senha, Ativacao.texto(sessao, "senhaMobileCoacaoHash"))) {
            JsonObject conta = p.dados.conta(p.get("idConta"));
            Comandos.evento(p.dados, conta, 4, "Alarme de coação", "U", 0, Ativacao.texto(conta, "nomeContato"), -1, "");
            alarme.addProperty("situacao", situacao);
            return Dados.mensagem("COACAO_PASSWORD");
        }
        if (!Cifra.confere(senha, Ativacao.texto(sessao, "senhaMobileHash"))) {
            return Dados.mensagem("WRONG_PASSWORD");
        }
        alarme.addProperty("situacao", situacao);
        if (!p.get("tempo").isEmpty()) {
            alarme.addProperty("prorrogacao", p.get("tempo"));
        }
        return Dados.mensagem("OK");
    }

    /**
     * The alarm's details (GETZONAS: the open zones of its partition; GETDESARMADO: the last arm or
     * disarm of that partition in the history) and its conclusion (OK with the password,
     * INSPETOR sends the inspector).
     */
    private static JsonObject disparo(ServidorMonitoramento.Pedido p) {
        JsonObject alarme = alarmeDaSessao(p);
        if (alarme == null) {
            return Comandos.erro("Alarme não encontrado");
        }
        JsonObject conta = p.dados.conta(p.get("idConta"));
        String acao = p.get("acao");
        JsonObject resposta;
        if (acao.equals("OK")) {
            resposta = comSenha(p, Cifra.decifrar(p.get("senha")), "CONCLUIDO");
        } else if (acao.equals("INSPETOR")) {
            alarme.addProperty("situacao", "INSPETOR");
            resposta = Dados.mensagem("OK");
        } else if (acao.equals("GETZONAS")) {
            StringBuilder zonas = new StringBuilder();
            for (JsonObject zona : Comandos.zonas(conta, Ativacao.texto(alarme, "noParticao"))) {
                if (zona.get("violada").getAsInt() == 1) {
                    zonas.append(zonas.length() == 0 ? "" : "\n")
                            .append(zona.get("numero").getAsInt()).append(" - ").append(zona.get("nome").getAsString());
                }
            }
            resposta = Dados.mensagem("OK");
            resposta.addProperty("zonas", zonas.length() == 0 ? "Nenhuma zona aberta" : zonas.toString());
        } else if (acao.equals("GETDESARMADO")) {
            boolean arme = Ativacao.texto(alarme, "tipoAlarme").equals("ARMADOFORAHORA");
            String texto = arme ? "Sem registro de arme" : "Sem registro de desarme";
            for (JsonElement e : Comandos.lista(conta, "eventos")) {
                JsonObject evento = e.getAsJsonObject();
                if (evento.get("tipo").getAsInt() == (arme ? 1 : 2)
                        && evento.get("numeroParticao").getAsString().equals(Ativacao.texto(alarme, "noParticao"))) {
                    texto = (arme ? "Armado por " : "Desarmado por ") + evento.get("nomeUsuario").getAsString()
                            + " em " + evento.get("dataHora").getAsString();
                }
            }
            resposta = Dados.mensagem("OK");
            resposta.addProperty("desarmado", texto);
        } else {
            return Comandos.erro("Ação desconhecida");
        }
        if (resposta.get("message").getAsString().equals("OK")) {
            resposta.addProperty("acao", acao);
        }
        return resposta;
    }

    /** The inspector's visit of an alarm (idProvidencia): release, wait, or its photos. */
    private static JsonObject inspecao(ServidorMonitoramento.Pedido p) {
        JsonObject alarme = alarme(p, p.get("idProvidencia"));
        if (alarme == null) {
            return Comandos.erro("Inspeção não encontrada");
        }
        String acao = p.get("acao");
        JsonObject resposta = Dados.mensagem("OK");
        resposta.addProperty("acao", acao);
        if (acao.equals("FOTOS")) {
            JsonArray fotos = Comandos.lista(alarme, "fotosInspecao");
            resposta.addProperty("countFotosInspecao", fotos.size());
            resposta.add("urlFotosInspecao", fotos);
        } else if (acao.equals("LIBERAR") || acao.equals("AGUARDAR")) {
            alarme.addProperty("inspecao", acao);
        } else {
            return Comandos.erro("Ação desconhecida");
        }
        return resposta;
    }

    /** The last position the panicking phone sent for this alarm. */
    private static JsonObject ultimaLocalizacao(ServidorMonitoramento.Pedido p) {
        JsonObject alarme = alarme(p, p.get("idMsg"));
        if (alarme == null) {
            return Comandos.erro("Alarme não encontrado");
        }
        JsonArray posicoes = Comandos.lista(alarme, "localizacoes");
        if (posicoes.size() == 0) {
            return Dados.mensagem("SEM_LOCALIZACAO");
        }
        JsonObject resposta = posicoes.get(posicoes.size() - 1).getAsJsonObject().deepCopy();
        resposta.addProperty("message", "OK");
        return resposta;
    }

    /**
     * Called by Comandos for every command: an arm or disarm sent to treat an alarm (idMsg) that
     * the panel carried out concludes that alarm, and the central answers that it took the command.
     */
    static void comandoDoAlarme(ServidorMonitoramento.Pedido p, JsonObject resposta) {
        JsonObject alarme = alarme(p, p.get("idMsg"));
        if (alarme != null && resposta.get("message").getAsString().equals("OK")) {
            alarme.addProperty("situacao", "CONCLUIDO");
            resposta.addProperty("descricao", "Central acatou o comando");
        }
    }
}
