package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The stand-in's zone list (getZonasSContaSomaseg): every zone of the account's panel as the
 * commands of Comandos leave it (bypassed, open), with its partition. The zone screens and the
 * "Anular Zonas" dialog ask for it with the phone's token as tokenEmpresaConta.
 */
final class Zonas {

    private Zonas() {
    }

    static void registrar(ServidorMonitoramento s) {
        s.endpoint("getZonasSContaSomaseg", Zonas::zonas);
    }

    private static JsonObject zonas(ServidorMonitoramento.Pedido p) {
        JsonObject conta = p.dados.conta(p.get("idConta"));
        if (conta == null || p.dados.sessaoDaConta(p.get("tokenEmpresaConta"), p.get("idConta")) == null) {
            return Comandos.erro("Conta não encontrada para este aparelho");
        }
        JsonArray zonas = new JsonArray();
        for (JsonObject zona : Comandos.zonas(conta, null)) {
            zonas.add(zona.deepCopy());
        }
        JsonObject resposta = Dados.mensagem("OK");
        resposta.addProperty("countZonas", zonas.size());
        resposta.add("zonas", zonas);
        return resposta;
    }
}
