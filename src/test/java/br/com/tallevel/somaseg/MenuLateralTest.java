/*
 * Exercises the drawer's menu items and the arm/disarm button of panels without partitions,
 * against the StandIn server data. Tests log in with inicia, act through menu or the on-screen
 * buttons, then wait for a toast with aviso and read back the server's account data or the saved
 * preferences. Commands are checked both over HTTP and over the socket of a direct account. The
 * arm/disarm button stays locked for a while after a command, so tests advance the clock 20
 * seconds between commands.
 */
package br.com.tallevel.somaseg;

import static br.com.tallevel.somaseg.TelaInicialTest.inicia;
import static br.com.tallevel.somaseg.TelaInicialTest.menu;
import static br.com.tallevel.somaseg.TelaInicialTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.widget.EditText;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The drawer's jobs and the arm/disarm button of a panel without partitions (DrawerActivity). */
@RunWith(RobolectricTestRunner.class)
public class MenuLateralTest {

    @Rule(order = 0)
    public StandIn standIn = new StandIn();

    @Rule(order = 1)
    public Device device = new Device();

    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    /**
     * Waits until a toast with exactly this text has been shown, since replies arrive
     * asynchronously.
     */
    private void aviso(String texto) {
        device.settleUntil("o aviso " + texto, () -> ShadowToast.showedToast(texto));
    }

    private JsonObject conta(String idConta) {
        return standIn.servidor.dados.conta(idConta);
    }

    /**
     * Reads the first partition's state in the server data, where "1" means armed and "0" disarmed
     * in these tests.
     */
    private String estado(String idConta) {
        return conta(idConta).getAsJsonArray("particoes").get(0).getAsJsonObject().get("armadoDesarmado").getAsString();
    }

    /**
     * The newest event is the last one in the array; an empty array makes get throw.
     */
    private JsonObject ultimoEvento(String idConta) {
        JsonArray eventos = conta(idConta).getAsJsonArray("eventos");
        return eventos.get(eventos.size() - 1).getAsJsonObject();
    }

    /** Taps the arm/disarm button and types the password in its dialog. */
    private EditText comando(String senha) {
        Tela.toca(device.front(), R.id.bt_armadodesarmado);
        // The field is looked up in the latest dialog, the one opened by the tap above.
        EditText campo = ShadowDialog.getLatestDialog().findViewById(R.id.senha_modal);
        campo.setText(senha);
        Tela.toca(device.front(), "Enviar");
        return campo;
    }

    @Test
    public void theDrawerShowsTheItemsOfTheAccountAndOpensTheirScreens() {
        MainActivity tela = inicia(standIn, device, "1004");
        Tela.toca(tela, R.id.drawer_button);
        Tela.raiz(tela);
        Menu itens = ((NavigationView) tela.findViewById(R.id.drawer_navigation)).getMenu();
        for (int item : new int[]{R.id.drawer_zonas, R.id.drawer_anular, R.id.drawer_automacao, R.id.drawer_camera,
                R.id.drawer_fotos, R.id.drawer_usuarios, R.id.drawer_entrada_segura, R.id.drawer_ativar_notificacao}) {
            // The title is the failure message, so a wrong item is named in the report.
            assertFalse(String.valueOf(itens.findItem(item).getTitle()), itens.findItem(item).isVisible());
        }
        for (int item : new int[]{R.id.drawer_historico, R.id.drawer_panico, R.id.drawer_emergencia_medica, R.id.drawer_pane_veicular,
                R.id.drawer_entrada_assistida, R.id.drawer_boleto, R.id.drawer_comercial, R.id.drawer_sac,
                R.id.drawer_desativar_notificacao, R.id.drawer_sincronizar_app}) {
            assertTrue(String.valueOf(itens.findItem(item).getTitle()), itens.findItem(item).isVisible());
        }
        // The version item only displays text and cannot be tapped.
        assertEquals("Versão 4.4", itens.findItem(R.id.drawer_versao_app).getTitle().toString());
        assertFalse(itens.findItem(R.id.drawer_versao_app).isEnabled());

        menu(tela, R.id.drawer_historico);
        device.settleUntil("o histórico", () -> device.front() instanceof HistoricoActivity);
    }

    @Test
    public void withoutAContractTheCompanyItemsRefuse() {
        MainActivity tela = inicia(standIn, device, "1004");
        for (int item : new int[]{R.id.drawer_ordem_servico, R.id.drawer_boleto, R.id.drawer_comercial, R.id.drawer_sac}) {
            // Resetting before each item makes the latest toast the one raised by that item alone.
            ShadowToast.reset();
            menu(tela, item);
            assertEquals("A conta ativa no momento não possui contrato vinculado ao Acmegest", ShadowToast.getTextOfLatestToast());
        }
        device.settle();
        device.front(MainActivity.class);
    }

    @Test
    public void aPanelWithoutPartitionsIsArmedOverHttp() {
        inicia(standIn, device, "1004");
        assertEquals("Desarmado", texto(device.front(), R.id.tx_armadodesarmado));

        comando("1234");
        aviso("Partição Painel armada");
        // The server already holds the new state once the success toast appears.
        assertEquals("1", estado("104"));
        device.settleUntil("o estado armado", () -> "Armado".equals(texto(device.front(), R.id.tx_armadodesarmado)));
        assertEquals("Armado", ultimoEvento("104").get("traducaoEvento").getAsString());
        assertTrue(device.screen(), device.screen().contains(" - Armado"));
        assertFalse(device.screen(), device.screen().contains("Não há eventos para esta conta"));
        // The button is locked after a command and unlocks only after the clock moves 20 seconds.
        assertFalse(device.front().findViewById(R.id.bt_armadodesarmado).isEnabled());
        device.advance(Duration.ofSeconds(20));
        assertTrue(device.front().findViewById(R.id.bt_armadodesarmado).isEnabled());
    }

    @Test
    public void thePasswordDialogRefusesEmptyShortAndWrongPasswords() {
        inicia(standIn, device, "1004");
        EditText campo = comando("");
        // The empty field is refused before the length check, so its error is the required-field
        // one.
        assertEquals("Este campo é obrigatório", String.valueOf(campo.getError()));
        campo.setText("12");
        Tela.toca(device.front(), "Enviar");
        assertEquals("A senha deve conter 4 dígitos", String.valueOf(campo.getError()));

        campo.setText("9999");
        Tela.toca(device.front(), "Enviar");
        aviso("Senha incorreta, por favor tente novamente");
        // A wrong password leaves the panel disarmed on the server.
        assertEquals("0", estado("104"));
    }

    @Test
    public void aDirectAccountChecksThePasswordAndCommandsOverTheSocket() {
        inicia(standIn, device, "1005");
        int eventos = conta("105").getAsJsonArray("eventos").size();
        comando("9999");
        aviso("Senha incorreta, por favor tente novamente");
        // The password is checked before any command reaches the server, so no event is added.
        assertEquals(eventos, conta("105").getAsJsonArray("eventos").size());

        // The button is still locked from the previous tap until 20 seconds pass.
        device.advance(Duration.ofSeconds(20));
        comando("1234");
        aviso("Partição Painel armada");
        assertEquals("1", estado("105"));
        device.settleUntil("o estado armado", () -> "Armado".equals(texto(device.front(), R.id.tx_armadodesarmado)));

        device.advance(Duration.ofSeconds(20));
        // This password disarms, and the server also records a coercion alarm while the app only
        // reports success.
        comando("4321");
        aviso("Comando enviado com sucesso");
        assertEquals("0", estado("105"));
        device.settleUntil("a coação no servidor", () -> conta("105").toString().contains("Alarme de coação"));
    }

    @Test
    public void panicGoesWithoutALocationAndStartsItsService() {
        // Location permission is granted so the panic goes out without a location request, and it
        // is sent with latitude 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity tela = inicia(standIn, device, "1004");
        menu(tela, R.id.drawer_panico);
        aviso("Pânico enviado com sucesso, porém, sem localização");
        JsonObject panico = ultimoEvento("104");
        assertEquals("Pânico", panico.get("traducaoEvento").getAsString());
        assertEquals(0, panico.get("latitude").getAsDouble(), 0);
        // The panic message id is saved in preferences under "idMessagePanico", matching the
        // server's newest event.
        assertEquals(panico.get("idMsg").getAsString(), prefs.getString("idMessagePanico", ""));
        assertNotNull(device.service(PanicoService.class));
    }

    @Test
    public void medicalEmergencyAndVehicleBreakdownGoWithoutALocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity tela = inicia(standIn, device, "1004");
        menu(tela, R.id.drawer_emergencia_medica);
        aviso("Emergência médica enviada com sucesso, porém, sem localização");
        assertEquals("Emergência médica", ultimoEvento("104").get("traducaoEvento").getAsString());

        // The menu is used on whatever MainActivity is in front after the first request.
        menu((MainActivity) device.front(), R.id.drawer_pane_veicular);
        aviso("Pane de veículo enviada com sucesso, porém, sem localização");
        assertEquals("Pane veicular", ultimoEvento("104").get("traducaoEvento").getAsString());
    }

    @Test
    public void offlineThePanicAndTheEmergenciesSaySoAndLeaveNoDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        inicia(standIn, device, "1004");
        ConnectivityManager rede = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(rede).setActiveNetworkInfo(null);
        for (int item : new int[]{R.id.drawer_panico, R.id.drawer_emergencia_medica, R.id.drawer_pane_veicular}) {
            ShadowToast.reset();
            menu((MainActivity) device.front(), item);
            aviso("Sem internet disponível no momento");
            // When offline, no confirmation dialog is left open after the warning.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void assistedEntryAnswersOnce() {
        MainActivity tela = inicia(standIn, device, "1001");
        // The toast count before the tap allows checking that exactly one answer is shown.
        int avisos = ShadowToast.shownToastCount();
        Tela.toca(tela, R.id.bt_assistida);
        aviso("Entrada assistida solicitada com sucesso");
        device.settle();
        assertEquals(avisos + 1, ShadowToast.shownToastCount());
        assertEquals("Entrada assistida solicitada", ultimoEvento("101").get("traducaoEvento").getAsString());

        // Turning the feature off on the server makes the same button fail, again with a single
        // toast.
        conta("101").addProperty("temEntradaAssistida", 0);
        avisos = ShadowToast.shownToastCount();
        Tela.toca(device.front(), R.id.bt_assistida);
        aviso("Erro ao solicitar entrada assistida");
        device.settle();
        assertEquals(avisos + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void pushNotificationsAreTurnedOffAndOn() {
        MainActivity tela = inicia(standIn, device, "1001");
        menu(tela, R.id.drawer_desativar_notificacao);
        aviso("A notificação foi desativada.");
        // The setting is saved both in preferences and on the server's account.
        assertEquals(0, prefs.getInt("pushAtiva", -1));
        assertEquals(0, conta("101").get("pushAtiva").getAsInt());

        menu((MainActivity) device.front(), R.id.drawer_ativar_notificacao);
        aviso("A notificação foi ativada.");
        assertEquals(1, prefs.getInt("pushAtiva", -1));
        assertEquals(1, conta("101").get("pushAtiva").getAsInt());
    }

    @Test
    public void syncRefreshesTheAccountsAndKeepsTheActiveOne() {
        // Two accounts are logged in so that the active one after sync can be told from the
        // default.
        MainActivity tela = inicia(standIn, device, "1001", "1004");
        Tela.toca(tela, R.id.btnShowContas);
        TelaInicialTest.escolhe("Escritório Paulista");
        device.settleUntil("a outra conta", () -> "Escritório Paulista".equals(texto(device.front(), R.id.nome_conta_main_activity)));
        // The server-side rename is what sync has to pull in.
        conta("104").addProperty("nomeConta", "Escritório Vila Nova");

        menu((MainActivity) device.front(), R.id.drawer_sincronizar_app);
        device.settleUntil("a conta sincronizada", () -> device.front() instanceof MainActivity
                && "Escritório Vila Nova".equals(texto(device.front(), R.id.nome_conta_main_activity)));
        // Sync keeps the account chosen before it, not the first one listed.
        assertEquals("104", prefs.getString("idConta", ""));
    }

    @Test
    public void syncWithAnUnknownTokenClearsTheAppAndAsksForThePhone() {
        MainActivity tela = inicia(standIn, device, "1001");
        // Clearing the server's sessions makes the saved token unknown to it.
        standIn.servidor.dados.sessoes.clear();
        menu(tela, R.id.drawer_sincronizar_app);
        device.settleUntil("a tela do telefone", () -> device.front() instanceof TokenActivity);
        // An unknown token wipes the login state and the account list, sending the user back to
        // the phone entry.
        assertFalse(prefs.contains("logado"));
        assertFalse(prefs.contains("Contas"));
    }
}
