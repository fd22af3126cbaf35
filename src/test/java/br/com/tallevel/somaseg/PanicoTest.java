/*
 * Builds the alarm screen from queued violation alarms and checks what its Pânico and Histórico
 * buttons lead to. disparo logs in account 101, saves one Alarme per idMsg through AlarmeManager,
 * opens DisparoActivity and waits for its button row fila2. The tests then tap a button and assert
 * on toasts, on the account's events in standIn's data, on preferences and on AlarmeManager's
 * queue. avisos counts every toast shown with a text, so a panic sent twice is caught even when a
 * later toast replaces it.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.tallevel.somaseg.entity.Alarme;
import br.com.tallevel.somaseg.entity.AlarmeManager;

/** What the alarm screen (DisparoActivity) opens: the panic and the account's history. */
@RunWith(RobolectricTestRunner.class)
public class PanicoTest {

    /**
     * standIn is the outer rule, so its data exists before device starts.
     */
    @Rule(order = 0)
    public StandIn standIn = new StandIn();

    @Rule(order = 1)
    public Device device = new Device();

    /** The alarm screen of these violation pushes of account 101, queued as PushReceiver does. */
    private DisparoActivity disparo(String... idMsgs) throws Exception {
        ContaAtiva.entra(standIn, "1001");
        for (String idMsg : idMsgs) {
            // Every alarm is the same violation of zone 2 in partition 1 of account 101; only
            // idMsg differs, which orders the queue.
            Alarme alarme = new Alarme();
            alarme.tipoAlarme = "VIOLACAO";
            alarme.idConta = "101";
            alarme.idEmpresa = "1";
            alarme.idTokenEmpresaContaFone = "1001";
            alarme.idMsg = idMsg;
            alarme.noParticao = "1";
            alarme.nomeParticao = "Casa";
            alarme.noZona = "2";
            alarme.nomeZona = "Janela do quarto";
            alarme.nomeConta = "Residência Silva";
            new AlarmeManager(RuntimeEnvironment.getApplication()).salvarAlarme(alarme);
        }
        device.open(new Intent(RuntimeEnvironment.getApplication(), DisparoActivity.class));
        // fila2 holds the alarm's buttons; once it is shown they can be tapped.
        device.settleUntil("os botões do alarme", () -> device.front().findViewById(R.id.fila2).isShown());
        return device.front(DisparoActivity.class);
    }

    private static int avisos(String texto) throws ReflectiveOperationException {
        // ShadowToast keeps each toast's text in a private field named text, read here by
        // reflection; if the field is missing getDeclaredField throws and the test fails.
        java.lang.reflect.Field campo = ShadowToast.class.getDeclaredField("text");
        campo.setAccessible(true);
        int vezes = 0;
        for (Toast aviso : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            vezes += texto.equals(campo.get(Shadow.extract(aviso))) ? 1 : 0;
        }
        return vezes;
    }

    @Test
    public void panicFromAnAlarmIsSentOnceAndFollowedAndTheScreenCloses() throws Exception {
        // Location is allowed but no fix is given, so the panic goes out without one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Tela.toca(disparo("3", "7"), "Pânico");
        device.settleUntil("o pânico enviado", () -> ShadowToast.showedToast("Pânico enviado com sucesso, porém, sem localização")
                && !(device.front() instanceof PanicActivity));
        device.settle();

        // Exactly one success toast, so the panic was sent once.
        assertEquals(1, avisos("Pânico enviado com sucesso, porém, sem localização"));
        JsonArray eventos = standIn.servidor.dados.conta("101").getAsJsonArray("eventos");
        JsonObject panico = eventos.get(eventos.size() - 1).getAsJsonObject();
        assertEquals("Pânico", panico.get("traducaoEvento").getAsString());
        // The last event on the server is the panic, and its idMsg is the one the app stored as
        // idMessagePanico for following it.
        assertEquals(panico.get("idMsg").getAsString(), new AppPreferences(RuntimeEnvironment.getApplication()).getString("idMessagePanico", ""));
        assertNotNull(device.service(PanicoService.class));
        AlarmeManager alarmes = new AlarmeManager(RuntimeEnvironment.getApplication());
        // The panic handled alarm 3; alarm 7 is still queued, and the alarm screen is in front
        // again for it.
        assertTrue(alarmes.temAlarme());
        assertEquals("7", alarmes.getAlarmeTratamento().idMsg);
        device.front(DisparoActivity.class);
    }

    @Test
    public void withoutAConnectionThePanicSaysItAndLeavesTheScreenFree() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DisparoActivity alarme = disparo("3");
        // With no active network the panic must not be sent.
        shadowOf((ConnectivityManager) alarme.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Tela.toca(alarme, "Pânico");
        device.settleUntil("o aviso", () -> ShadowToast.showedToast("Não há conexão com a internet disponível no momento"));
        // PanicActivity stays in front with no dialog left showing, and no success toast appeared.
        device.front(PanicActivity.class);
        assertFalse(device.screen(), ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, avisos("Pânico enviado com sucesso, porém, sem localização"));
    }

    @Test
    public void theAlarmsHistoryIsOfItsAccountAndGoesBackToTheAlarm() throws Exception {
        Tela.toca(disparo("3"), "Histórico");
        device.settleUntil("o histórico", () -> device.front() instanceof HistoricoActivity
                && !device.front().findViewById(R.id.progress_view_loadEventos).isShown());
        Tela.raiz(device.front());
        // The history is of account 101 and shows the alarm's zone on the line after the event
        // name.
        assertTrue(device.screen().contains(" - Disparo de alarme\n2 - Janela do quarto\n"));

        // Going back from the history returns to the alarm screen.
        device.front().onBackPressed();
        device.settleUntil("o alarme", () -> device.front() instanceof DisparoActivity);
    }
}
