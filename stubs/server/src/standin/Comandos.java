/*
 * Keeps the panel's state inside the account's JSON object and changes it in place; lista creates
 * a missing array on first use, so even a read can add an empty field. automacao needs the account
 * and a matching session. For acao GET it returns the outputs; otherwise it tries the coercion
 * hash before the normal one, runs executar and passes the result to Alarmes.comandoDoAlarme, and
 * an OK under the coercion password is reported as COACAO_PASSWORD. Arming first bypasses the
 * selected zones and refuses while any zone of the chosen partitions is violated and not bypassed;
 * only then does mudar change each partition and log its event. Disarming clears the bypass on the
 * partition's zones. Each event is appended with idMsg one past the list's length. historico reads
 * the events backwards from contador, adds a day header whenever the date changes and returns the
 * new contador.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The stand-in's panel: the arm state of each partition, the zones (open, bypassed), the outputs,
 * the commands that change them (over HTTP, /mobile/automacao, or the command socket), the events
 * every change leaves, and the history and arm-state queries that show them.
 *
 * Commands: 1 arm the partition (bypassing idZonasSelecionadas first), 2 disarm it, 3 bypass
 * idZonasSelecionadas, 4 switch output parametro on (a pulse output only pulses), 5 switch it
 * off, 6 arm every partition, 7 disarm every partition.
 */
final class Comandos {

    static final int POR_PAGINA = 100;

    private Comandos() {
    }

    static void registrar(ServidorMonitoramento s) {
        s.endpoint("automacao", p -> automacao(p, Cifra.decifrar(p.get("senha"))));
        s.endpoint("armadoDesarmado", Comandos::armadoDesarmado);
        s.endpoint("historico3", Comandos::historico);
        s.endpoint("geraAlarmeCoacao", Comandos::geraAlarmeCoacao);
    }

    /** automacao, with the password already in plain text (the socket gets it so). */
    static JsonObject automacao(ServidorMonitoramento.Pedido p, String senha) {
        return automacao(p, senha, true);
    }

    /**
     * eventoCoacao false: the coercion password runs the command without an event of its own (on
     * the command socket the app reports the coercion itself, through geraAlarmeCoacao).
     */
    static JsonObject automacao(ServidorMonitoramento.Pedido p, String senha, boolean eventoCoacao) {
        JsonObject conta = p.dados.conta(p.get("idConta"));
        JsonObject sessao = p.dados.sessaoDaConta(p.get("token"), p.get("idConta"));
        if (conta == null || sessao == null) {
            return erro("Conta não encontrada para este aparelho");
        }
        if ("GET".equals(p.get("acao"))) {
            JsonObject resposta = Dados.mensagem("OK");
            resposta.addProperty("acao", "GET");
            resposta.addProperty("modulo", Ativacao.texto(conta, "moduloAutomacao"));
            JsonArray pgms = lista(conta, "pgms");
            resposta.addProperty("countPgm", pgms.size());
            resposta.add("pgms", pgms);
            return resposta;
        }
        boolean coacao = Cifra.confere(senha, Ativacao.texto(sessao, "senhaMobileCoacaoHash"));
        if (!coacao && !Cifra.confere(senha, Ativacao.texto(sessao, "senhaMobileHash"))) {
            return Dados.mensagem("WRONG_PASSWORD");
        }
        if (coacao && eventoCoacao) {
            coacao(p.dados, conta);
        }
        JsonObject resposta = executar(p.dados, conta, p.get("comando"), p.get("parametro"), p.get("idZonasSelecionadas"));
        Alarmes.comandoDoAlarme(p, resposta);
        if (coacao && "OK".equals(resposta.get("message").getAsString())) {
            return Dados.mensagem("COACAO_PASSWORD");
        }
        resposta.addProperty("acao", p.get("acao"));
        return resposta;
    }

    private static JsonObject executar(Dados dados, JsonObject conta, String comando, String parametro, String idZonas) {
        List<String> selecionadas = idZonas.isEmpty() || idZonas.equals("null")
                ? new ArrayList<>() : Arrays.asList(idZonas.split("\\s*,\\s*"));
        switch (comando) {
            case "1":
            case "6": {
                List<JsonObject> particoes = new ArrayList<>();
                for (JsonElement e : lista(conta, "particoes")) {
                    JsonObject particao = e.getAsJsonObject();
                    String numero = particao.get("noParticao").getAsString();
                    if (comando.equals("6") || numero.equals(parametro) || particaoDasZonas(conta, selecionadas, numero)) {
                        particoes.add(particao);
                    }
                }
                if (particoes.isEmpty()) {
                    return erro("Partição não encontrada");
                }
                for (JsonObject zona : zonas(conta, null)) {
                    if (selecionadas.contains(zona.get("id").getAsString())) {
                        zona.addProperty("anulada", 1);
                    }
                }
                StringBuilder abertas = new StringBuilder();
                for (JsonObject particao : particoes) {
                    for (JsonObject zona : zonas(conta, particao.get("noParticao").getAsString())) {
                        if (zona.get("violada").getAsInt() == 1 && zona.get("anulada").getAsInt() == 0) {
                            abertas.append(abertas.length() == 0 ? "" : ", ")
                                    .append(zona.get("numero").getAsInt()).append(" - ").append(zona.get("nome").getAsString());
                        }
                    }
                }
                if (abertas.length() > 0) {
                    return erro("Zonas abertas: " + abertas);
                }
                for (JsonObject particao : particoes) {
                    mudar(dados, conta, particao, "1");
                }
                return ok(particoes.size() > 1 ? "Todas as partições armadas" : "Partição " + particoes.get(0).get("nome").getAsString() + " armada");
            }
            case "2":
            case "7": {
                List<JsonObject> particoes = new ArrayList<>();
                for (JsonElement e : lista(conta, "particoes")) {
                    if (comando.equals("7") || e.getAsJsonObject().get("noParticao").getAsString().equals(parametro)) {
                        particoes.add(e.getAsJsonObject());
                    }
                }
                if (particoes.isEmpty()) {
                    return erro("Partição não encontrada");
                }
                for (JsonObject particao : particoes) {
                    for (JsonObject zona : zonas(conta, particao.get("noParticao").getAsString())) {
                        zona.addProperty("anulada", 0);
                    }
                    mudar(dados, conta, particao, "0");
                }
                return ok(particoes.size() > 1 ? "Todas as partições desarmadas" : "Partição " + particoes.get(0).get("nome").getAsString() + " desarmada");
            }
            case "3": {
                int anuladas = 0;
                for (JsonObject zona : zonas(conta, null)) {
                    if (selecionadas.contains(zona.get("id").getAsString())) {
                        zona.addProperty("anulada", 1);
                        evento(dados, conta, 5, "Zona anulada", "Z", zona.get("numero").getAsInt(), zona.get("nome").getAsString(),
                                zona.get("numeroParticao").getAsInt(), zona.get("nomeParticao").getAsString());
                        anuladas++;
                    }
                }
                return anuladas == 0 ? erro("Nenhuma zona encontrada") : ok(anuladas + " zona(s) anulada(s)");
            }
            case "4":
            case "5": {
                for (JsonElement e : lista(conta, "pgms")) {
                    JsonObject pgm = e.getAsJsonObject();
                    if (pgm.get("noPgm").getAsString().equals(parametro)) {
                        boolean pulso = "1".equals(pgm.get("pulso").getAsString());
                        String estado = comando.equals("4") && !pulso ? "1" : "0";
                        pgm.addProperty("ligada", estado);
                        String acao = pulso ? "acionada" : comando.equals("4") ? "ligada" : "desligada";
                        return ok("Saída " + pgm.get("nomePgm").getAsString() + " " + acao);
                    }
                }
                return erro("Saída não encontrada");
            }
            default:
                return erro("Comando desconhecido");
        }
    }

    private static boolean particaoDasZonas(JsonObject conta, List<String> selecionadas, String numero) {
        for (JsonObject zona : zonas(conta, numero)) {
            if (selecionadas.contains(zona.get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static void mudar(Dados dados, JsonObject conta, JsonObject particao, String estado) {
        particao.addProperty("armadoDesarmado", estado);
        JsonObject usuario = usuario(conta, Ativacao.texto(particao, "numeroUsuario"));
        evento(dados, conta, estado.equals("1") ? 1 : 2, estado.equals("1") ? "Armado" : "Desarmado", "U",
                usuario.get("numero").getAsInt(), usuario.get("nome").getAsString(),
                particao.get("noParticao").getAsInt(), particao.get("nome").getAsString());
    }

    private static JsonObject usuario(JsonObject conta, String numero) {
        for (JsonElement e : lista(conta, "usuarios")) {
            if (e.getAsJsonObject().get("numero").getAsString().equals(numero)) {
                return e.getAsJsonObject();
            }
        }
        JsonObject app = new JsonObject();
        app.addProperty("numero", numero.isEmpty() ? 0 : Integer.parseInt(numero));
        app.addProperty("nome", Ativacao.texto(conta, "nomeContato"));
        return app;
    }

    /** The zones of the account, of one partition when numero is not null. */
    static List<JsonObject> zonas(JsonObject conta, String numero) {
        List<JsonObject> zonas = new ArrayList<>();
        for (JsonElement e : lista(conta, "zonas")) {
            if (numero == null || e.getAsJsonObject().get("numeroParticao").getAsString().equals(numero)) {
                zonas.add(e.getAsJsonObject());
            }
        }
        return zonas;
    }

    static JsonArray lista(JsonObject conta, String nome) {
        if (!conta.has(nome)) {
            conta.add(nome, new JsonArray());
        }
        return conta.getAsJsonArray(nome);
    }

    /** Adds an event to the account's history, newest last, and returns it. */
    static JsonObject evento(Dados dados, JsonObject conta, int tipo, String traducao, String usuarioZonaNulo,
                             int numero, String nome, int numeroParticao, String nomeParticao) {
        JsonArray eventos = lista(conta, "eventos");
        JsonObject evento = new JsonObject();
        evento.addProperty("idMsg", eventos.size() + 1);
        evento.addProperty("dataHora", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        evento.addProperty("tipo", tipo);
        evento.addProperty("traducaoEvento", traducao);
        evento.addProperty("usuarioZonaNulo", usuarioZonaNulo);
        evento.addProperty("numeroUsuario", usuarioZonaNulo.equals("U") ? numero : 0);
        evento.addProperty("nomeUsuario", usuarioZonaNulo.equals("U") ? nome : "");
        evento.addProperty("numeroZona", usuarioZonaNulo.equals("Z") ? numero : 0);
        evento.addProperty("nomeZona", usuarioZonaNulo.equals("Z") ? nome : "");
        evento.addProperty("numeroParticao", numeroParticao);
        evento.addProperty("nomeParticao", nomeParticao);
        evento.addProperty("alarmeMensagem", tipo == 4 ? "A" : "M");
        evento.addProperty("idProvidencia", 0);
        eventos.add(evento);
        return evento;
    }

    static void coacao(Dados dados, JsonObject conta) {
        evento(dados, conta, 4, "Alarme de coação", "U", 0, Ativacao.texto(conta, "nomeContato"), -1, "");
    }

    private static JsonObject geraAlarmeCoacao(ServidorMonitoramento.Pedido p) {
        JsonObject conta = p.dados.conta(p.get("idConta"));
        if (conta == null || p.dados.sessaoDaConta(p.get("token"), p.get("idConta")) == null) {
            return erro("Conta não encontrada para este aparelho");
        }
        coacao(p.dados, conta);
        return Dados.mensagem("OK");
    }

    /**
     * The arm state of the partition noParticao (1 armed, 0 disarmed), and whether commands are
     * free: "1" unless the partition's data holds its own liberaArmeDesarme.
     */
    private static JsonObject armadoDesarmado(ServidorMonitoramento.Pedido p) {
        JsonObject conta = p.dados.conta(p.get("idConta"));
        if (conta == null || p.dados.sessaoDaConta(p.get("token"), p.get("idConta")) == null) {
            return erro("Conta não encontrada para este aparelho");
        }
        for (JsonElement e : lista(conta, "particoes")) {
            JsonObject particao = e.getAsJsonObject();
            if (particao.get("noParticao").getAsString().equals(p.get("noParticao"))) {
                JsonObject resposta = Dados.mensagem("OK");
                resposta.addProperty("armadoDesarmado", particao.get("armadoDesarmado").getAsInt());
                resposta.addProperty("liberaArmeDesarme", liberaArmeDesarme(particao));
                return resposta;
            }
        }
        return erro("Partição não encontrada");
    }

    static String liberaArmeDesarme(JsonObject particao) {
        return particao.has("liberaArmeDesarme") ? particao.get("liberaArmeDesarme").getAsString() : "1";
    }

    /**
     * A page of the account's history, newest first: at most 100 rows from event contador on,
     * each day opened by a header row unless the previous page ended on that day (dataUltMsg),
     * with the account's partitions. A full page tells the app that more may follow.
     */
    private static JsonObject historico(ServidorMonitoramento.Pedido p) {
        JsonObject conta = p.dados.conta(p.get("idConta"));
        if (conta == null || p.dados.sessaoDaConta(p.get("token"), p.get("idConta")) == null) {
            return erro("Conta não encontrada para este aparelho");
        }
        JsonArray eventos = lista(conta, "eventos");
        int contador = p.get("contador").isEmpty() ? 0 : Integer.parseInt(p.get("contador"));
        String dia = p.get("dataUltMsg");
        JsonArray linhas = new JsonArray();
        int fim = contador;
        while (fim < eventos.size() && linhas.size() < POR_PAGINA) {
            JsonObject evento = eventos.get(eventos.size() - 1 - fim).getAsJsonObject();
            String dataHora = evento.get("dataHora").getAsString();
            if (dia.isEmpty() || !dataHora.startsWith(dia)) {
                dia = dataHora.substring(0, 10);
                JsonObject cabecalho = new JsonObject();
                cabecalho.addProperty("cabecalho", "1");
                cabecalho.addProperty("dataCabecalho", dia);
                linhas.add(cabecalho);
                if (linhas.size() == POR_PAGINA) {
                    // A day's header fills the page; its first event opens the next page, under it.
                    break;
                }
            }
            JsonObject linha = evento.deepCopy();
            // What an event lacks is named so (ProvidenciaActivity hides those rows).
            String[][] ausentes = {{"nomeUsuario", "Sem usuário"}, {"nomeZona", "Sem zona"}, {"nomeParticao", "Sem partição"}};
            for (String[] ausente : ausentes) {
                if (Ativacao.texto(linha, ausente[0]).isEmpty()) {
                    linha.addProperty(ausente[0], ausente[1]);
                }
            }
            linha.addProperty("cabecalho", "0");
            linha.addProperty("idConta", conta.get("idConta").getAsInt());
            linha.addProperty("hora", dataHora.substring(11, 16));
            linha.addProperty("descricaoEvento", evento.get("traducaoEvento").getAsString());
            linha.addProperty("tipo", evento.get("tipo").getAsString());
            linha.addProperty("falhaRestaura", "");
            linha.addProperty("categoriaEvento", "");
            linhas.add(linha);
            fim++;
        }
        JsonArray particoes = new JsonArray();
        for (JsonElement e : lista(conta, "particoes")) {
            JsonObject particao = e.getAsJsonObject().deepCopy();
            particao.addProperty("idConta", conta.get("idConta").getAsInt());
            particoes.add(particao);
        }
        JsonObject resposta = Dados.mensagem("OK");
        resposta.add("dadosParticoes", particoes);
        resposta.addProperty("countAlarmes", linhas.size());
        resposta.addProperty("contador", fim);
        resposta.add("alarmes", linhas);
        return resposta;
    }

    static JsonObject ok(String descricao) {
        JsonObject resposta = Dados.mensagem("OK");
        resposta.addProperty("descricao", descricao);
        return resposta;
    }

    static JsonObject erro(String descricao) {
        JsonObject resposta = Dados.mensagem("ERROR");
        resposta.addProperty("descricao", descricao);
        return resposta;
    }
}
