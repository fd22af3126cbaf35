/*
 * Keeps a queue of pending alarms in memory and mirrors it as a JSON array string under the key
 * "alarmes" in Tray's AppPreferences, so the queue outlives any single manager instance. The
 * constructor loads the stored array through refresh. salvarAlarme, deleteAlarmeTratamento and
 * clearAlarmeTratamento change the list and then rewrite the whole array through salvarDados.
 * apagarInfoTodosAlarmes drops the key and empties the list directly. Index 0 is the alarm being
 * handled: getAlarmeTratamento reads it and deleteAlarmeTratamento removes it, so alarms are
 * handled in the order they were added.
 */
package br.com.tallevel.somaseg.entity;

import android.content.Context;

import java.util.ArrayList;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmeManager {

    /**
     * This is the in-memory copy of the stored queue. Only refresh reloads it from storage, so
     * writes to the key made by another instance are not seen here until refresh runs again.
     */
    private ArrayList<Alarme> alarmes;
    private Context context;

    public AlarmeManager(Context context) {
        this.alarmes = new ArrayList<Alarme>();
        this.context = context;
        // Loads the persisted alarms at once, so a new manager starts with whatever the last
        // salvarDados call wrote.
        refresh();
    }

    public boolean temAlarme() {
        return (alarmes.size() > 0 ? true : false);
    }

    /**
     * Returns the oldest queued alarm without removing it. On an empty queue it returns a new
     * blank Alarme (all strings empty, alarmeAceito 0) rather than null, so temAlarme is what
     * tells the two cases apart.
     */
    public Alarme getAlarmeTratamento() {
        if (alarmes.size() > 0) {
            return this.alarmes.get(0);
        } else {
            return new Alarme();
        }
    }

    /**
     * Removes the head alarm and persists the change. On an empty queue nothing is removed and
     * nothing is written.
     */
    public void deleteAlarmeTratamento() {
        if (alarmes.size() > 0) {
            alarmes.remove(0);
            salvarDados();
        }
    }

    /**
     * Removes the first alarm whose idMsg equals alarmeId and persists only when something was
     * removed. An empty queue or an empty id returns at once.
     */
    public void clearAlarmeTratamento(String alarmeId) {
        if(alarmes.size() <= 0 || alarmeId.isEmpty()){
            return;
        }

        boolean toSalvar = false;

        for(int i=0; i<alarmes.size(); i++){
            if(alarmes.get(i).idMsg.equals(alarmeId)){
                alarmes.remove(i);
                toSalvar = true;
                // Breaking right after remove stops the loop before the shifted list is read again
                // at the same index.
                break;
            }
        }

        if(toSalvar){
            salvarDados();
        }
    }

    /**
     * Appends at the tail, so a new alarm is handled after those already queued. An alarm whose
     * idMsg is already present is ignored and nothing is written. Example: with ids ["7", "9"]
     * queued, saving "9" returns early, while saving "12" gives ["7", "9", "12"] and persists.
     */
    public void salvarAlarme(Alarme alarme) {
        // VALIDA SE JA CONSTA NA LISTA
        for (int i = 0; i < alarmes.size(); i++) {
            if (alarme.idMsg.equals(alarmes.get(i).idMsg)) {
                return;
            }
        }

        alarmes.add(alarme);
        salvarDados();
    }

    /**
     * Empties both the stored key and the in-memory list. It writes nothing back, so the key stays
     * absent until the next salvarDados call.
     */
    public void apagarInfoTodosAlarmes() {

        AppPreferences preferences = new AppPreferences(context);

        // CASO EXISTA ALARMES SALVOS, ENTÃO...
        if (preferences.contains("alarmes")) {
            preferences.remove("alarmes");
        }

        alarmes.clear();

    }

    /**
     * Serialises the whole list, replacing whatever was stored. Fields map to keys with a push_
     * prefix, except tipoAlarme and alarmeAceito. refresh reads exactly these keys, so a key
     * renamed here must be renamed there as well.
     */
    public void salvarDados() {

        try {

            AppPreferences preferences = new AppPreferences(context);

            // CASO EXISTA ALARMES, ENTÃO...
            if (preferences.contains("alarmes")) {
                // The old value is removed first, so when the list is empty the key is left absent
                // instead of holding an empty array.
                preferences.remove("alarmes");
            }

            String json = "";
            JSONArray arrayAlarmes = new JSONArray();

            for (int i = 0; i < alarmes.size(); i++) {

                JSONObject objAlarmes = new JSONObject();
                Alarme alarme = alarmes.get(i);

                objAlarmes.put("tipoAlarme", alarme.tipoAlarme);
                objAlarmes.put("push_idConta", alarme.idConta);
                objAlarmes.put("push_temFotoInspecao", alarme.temFotoInspecao);
                objAlarmes.put("push_idTokenEmpresaContaFone", alarme.idTokenEmpresaContaFone);
                objAlarmes.put("push_idEmpresa", alarme.idEmpresa);
                objAlarmes.put("push_mensagem", alarme.mensagem);
                objAlarmes.put("push_protocoloCodigoEvento", alarme.protocoloCodigoEvento);
                objAlarmes.put("push_idMsg", alarme.idMsg);
                objAlarmes.put("push_idPainel", alarme.idPainel);
                objAlarmes.put("push_noParticao", alarme.noParticao);
                objAlarmes.put("push_nomeParticao", alarme.nomeParticao);
                objAlarmes.put("push_noZona", alarme.noZona);
                objAlarmes.put("push_nomeZona", alarme.nomeZona);
                objAlarmes.put("push_nomeConta", alarme.nomeConta);
                objAlarmes.put("push_token", alarme.token);
                objAlarmes.put("push_permiteArmar", alarme.permiteArmar);
                objAlarmes.put("alarmeAceito", alarme.alarmeAceito);
                objAlarmes.put("push_dadosParticao", alarme.dadosParticao);
                objAlarmes.put("push_latitudePanico", alarme.latitudePanico);
                objAlarmes.put("push_longitudePanico", alarme.longitudePanico);
                objAlarmes.put("push_ruaEstimadaPanico", alarme.ruaEstimadaPanico);
                objAlarmes.put("push_numeroEstimadoPanico", alarme.numeroEstimadoPanico);
                objAlarmes.put("push_bairroEstimadoPanico", alarme.bairroEstimadoPanico);
                objAlarmes.put("push_cidadeEstimadaPanico", alarme.cidadeEstimadaPanico);
                objAlarmes.put("push_estadoEstimadoPanico", alarme.estadoEstimadoPanico);

                arrayAlarmes.put(objAlarmes);

            }

            // SE EXISTIR ALGUM ALARME NA LISTA, ENTÃO...
            if (arrayAlarmes.length() > 0) {
                // For an empty list json stays empty and the put below is skipped. refresh treats
                // a missing key and an empty string the same way.
                json = arrayAlarmes.toString();
            }

            // CASO SEJA VALIDO, SALVA O JSON DE STRING
            if (!json.isEmpty()) {
                preferences.put("alarmes", json);
            }

        } catch (Exception ex) {
            // Failures are only printed; the caller gets no signal that the write did not happen.
            ex.printStackTrace();
            System.out.println("[AlarmeManager] Erro ao salvar alarmes -> " + ex.getMessage());
        }
    }

    /**
     * Rebuilds the list from the stored JSON array. It clears the in-memory entries first so that
     * repeated calls do not duplicate them. A missing key or an empty string leaves the list
     * empty.
     */
    public void refresh() {
        try {
            System.out.println("[ALARMEMANAGER][REFRESH]");
            AppPreferences preferences = new AppPreferences(context);

            // CASO A LISTA JÁ ESTEJA POPULADA, ENTÃO...
            if (alarmes.size() > 0) {
                alarmes.clear(); // ZERA A LISTA PARA LIMPAR OUTROS ALARMES
            }

            String json = "";

            // SE EXISTIR ALARMES, ENTÃO...
            if (preferences.contains("alarmes")) {

                // PEGA O JSON
                json = preferences.getString("alarmes", "");

            }

            // CASO O JSON NÃO ESTEJA VAZIO, ENTÃO...
            if (!json.isEmpty()) {

                // Array order is kept, so the first stored entry becomes the head of the queue
                // again.
                JSONArray objAlarmes = new JSONArray(json);

                // RECUPERA A LISTA DE ALARMES
                for (int i = 0; i < objAlarmes.length(); i++) {

                    Alarme alarme = new Alarme();
                    JSONObject objAlarme = objAlarmes.getJSONObject(i);

                    // getString and getInt throw when a key is absent, so every stored entry must
                    // carry all 25 keys written by salvarDados. The exception is caught and
                    // printed below, and alarms added before the failing entry stay in the list.
                    alarme.tipoAlarme = objAlarme.getString("tipoAlarme");
                    alarme.idConta = objAlarme.getString("push_idConta");
                    alarme.temFotoInspecao = objAlarme.getString("push_temFotoInspecao");
                    alarme.idTokenEmpresaContaFone = objAlarme.getString("push_idTokenEmpresaContaFone");
                    alarme.idEmpresa = objAlarme.getString("push_idEmpresa");
                    alarme.mensagem = objAlarme.getString("push_mensagem");
                    alarme.protocoloCodigoEvento = objAlarme.getString("push_protocoloCodigoEvento");
                    alarme.idMsg = objAlarme.getString("push_idMsg");
                    alarme.idPainel = objAlarme.getString("push_idPainel");
                    alarme.noParticao = objAlarme.getString("push_noParticao");
                    alarme.nomeParticao = objAlarme.getString("push_nomeParticao");
                    alarme.noZona = objAlarme.getString("push_noZona");
                    alarme.nomeZona = objAlarme.getString("push_nomeZona");
                    alarme.nomeConta = objAlarme.getString("push_nomeConta");
                    alarme.token = objAlarme.getString("push_token");
                    alarme.permiteArmar = objAlarme.getString("push_permiteArmar");
                    alarme.alarmeAceito = objAlarme.getInt("alarmeAceito");
                    alarme.dadosParticao = objAlarme.getString("push_dadosParticao");
                    alarme.latitudePanico = objAlarme.getString("push_latitudePanico");
                    alarme.longitudePanico = objAlarme.getString("push_longitudePanico");
                    alarme.ruaEstimadaPanico = objAlarme.getString("push_ruaEstimadaPanico");
                    alarme.numeroEstimadoPanico = objAlarme.getString("push_numeroEstimadoPanico");
                    alarme.bairroEstimadoPanico = objAlarme.getString("push_bairroEstimadoPanico");
                    alarme.cidadeEstimadaPanico = objAlarme.getString("push_cidadeEstimadaPanico");
                    alarme.estadoEstimadoPanico = objAlarme.getString("push_estadoEstimadoPanico");

                    alarmes.add(alarme);
                }

            }

            getAlarmeTratamento();
            System.out.println("[ALARMEMANAGER][REFRESH] -> qtd: " + alarmes.size());

        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("[AlarmeManager] Erro ao recuperar alarmes -> " + ex.getMessage());
        }
    }
}
