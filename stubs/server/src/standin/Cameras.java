package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stand-in's cameras: the accounts' camera lists (data "cameras", which getAccounts hands
 * to the app for its camera wall), the cameraMulti endpoint listing an account's cameras, and the
 * stand-in IP cameras themselves (data "dispositivosCamera", CameraIp), started and stopped with
 * the server.
 */
final class Cameras {

    private Cameras() {
    }

    static void registrar(ServidorMonitoramento s) {
        s.endpoint("cameraMulti", Cameras::cameraMulti);
        if (s.dados.raiz.has("dispositivosCamera")) {
            for (JsonElement dispositivo : s.dados.raiz.getAsJsonArray("dispositivosCamera")) {
                s.servico(new CameraIp(s.dados, dispositivo.getAsJsonObject()));
            }
        }
    }

    /**
     * The account's cameras, for the phone that activated it: each with its kind and address (the
     * alarm screens open the camera wall with them) and its link (the camera list plays it).
     */
    private static JsonObject cameraMulti(ServidorMonitoramento.Pedido p) {
        JsonObject conta = p.dados.conta(p.get("idConta"));
        if (conta == null || p.dados.sessaoDaConta(p.get("tokenEmpresaConta"), p.get("idConta")) == null) {
            JsonObject resposta = Dados.mensagem("ERRO");
            resposta.addProperty("motivo", "Conta não encontrada para este aparelho");
            return resposta;
        }
        JsonArray cameras = Comandos.lista(conta, "cameras");
        JsonObject resposta = Dados.mensagem("OK");
        resposta.addProperty("countCameras", cameras.size());
        resposta.add("cameras", cameras);
        return resposta;
    }
}
