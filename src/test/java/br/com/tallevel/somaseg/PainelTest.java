/*
 * Drives the app's partition, zone and output screens under Robolectric and checks both what they
 * show and what the commands leave in standIn.servidor.dados. Each test logs an account in with
 * ContaAtiva.entra and opens a screen through abre or particoes, which pass the extras the app
 * keeps in AppPreferences. It then answers the password modal with senha, waits on
 * device.settleUntil for the toast or dialog, and reads the account's JSON afterwards. Tests that
 * alter the server data do it before ContaAtiva.entra, so the app loads the altered state.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import br.com.tallevel.somaseg.utils.Security;

/** Partitions, zones and outputs: the panel's commands from the app's screens to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PainelTest {

    /**
     * The lower order makes standIn the outer rule, so its data is set up before device starts and
     * is still there while device is torn down.
     */
    @Rule(order = 0)
    public StandIn standIn = new StandIn();

    @Rule(order = 1)
    public Device device = new Device();

    /**
     * Reads the same store the app fills at login; abre takes the account's ids from it and the
     * logout test checks keys were removed from it.
     */
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    /**
     * Returns the live partition object rather than a copy: reading it after a command shows the
     * state the command left, and changing it before login changes what the app will load.
     */
    private JsonObject particao(String idConta, int i) {
        return standIn.servidor.dados.conta(idConta).getAsJsonArray("particoes").get(i).getAsJsonObject();
    }

    /** Types the password in the modal in front and sends it. */
    private static void senha(String senha) {
        // The newest dialog must be the password modal; if another dialog opened after it, the
        // lookups below would not find its fields.
        Dialog modal = ShadowDialog.getLatestDialog();
        ((EditText) modal.findViewById(R.id.senha_modal)).setText(senha);
        modal.findViewById(R.id.enviar_button_modal).performClick();
    }

    /** Waits for the toast and checks it is the only one since antes. */
    private void avisoUnico(int antes, String texto) {
        // The count check is needed besides the text, because the latest toast may already carry
        // the same text from an earlier step; after settling, the exact count antes + 1 fails if
        // the command produced the toast twice.
        device.settleUntil(texto, () -> texto.equals(ShadowToast.getTextOfLatestToast()) && ShadowToast.shownToastCount() > antes);
        device.settle();
        assertEquals(device.screen(), antes + 1, ShadowToast.shownToastCount());
    }

    private static ImageButton botaoParticao(Activity tela, String linha) {
        // Climbs from the row's label to the nearest ancestor holding a row button, so the button
        // returned belongs to that label's card and not to the first card on screen.
        View v = Tela.comTexto(Tela.raiz(tela), TextView.class, linha).get(0);
        while (v.findViewById(R.id.particao_card_view_row_button) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(R.id.particao_card_view_row_button);
    }

    /**
     * getShownDialogs also keeps dialogs already dismissed, so only the isShowing check lets a
     * count of 0 mean the dialog has closed.
     */
    private static int dialogosCom(String texto) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !Tela.comTexto(Tela.desenha(d.getWindow().getDecorView()), TextView.class, texto).isEmpty()) {
                n++;
            }
        }
        return n;
    }

    /** Opens a screen of the current account as the drawer and the home buttons do (callXxx). */
    private <T extends Activity> T abre(Class<T> tela) {
        // Absent keys become "" and 0, the defaults passed here.
        device.open(new Intent(RuntimeEnvironment.getApplication(), tela)
                .putExtra("idEmpresa", prefs.getString("idEmpresa", ""))
                .putExtra("idConta", prefs.getString("idConta", ""))
                .putExtra("moduloAutomacao", prefs.getString("moduloAutomacao", ""))
                .putExtra("temAutomacao", prefs.getInt("temAutomacao", 0)));
        // Settling lets the screen's start-up work run before front checks which activity is in
        // front.
        device.settle();
        return device.front(tela);
    }

    /** The partitions, from the toolbar's arm button of an account with partitions. */
    private ParticaoActivity particoes() {
        // Tapping the arm button on AutomacaoActivity opens ParticaoActivity asynchronously, hence
        // the wait on the front activity.
        Tela.toca(abre(AutomacaoActivity.class), R.id.bt_armadodesarmado);
        device.settleUntil("as partições", () -> device.front() instanceof ParticaoActivity);
        return device.front(ParticaoActivity.class);
    }

    /**
     * Account 101 starts with Casa disarmed and Garagem armed; tapping the armed Garagem offers to
     * disarm every partition.
     */
    @Test
    public void partitionsDisarmAllOverHttpOnceAndRowsLockUntilFreed() throws Exception {
        ContaAtiva.entra(standIn, "1001");
        ParticaoActivity tela = particoes();
        assertEquals(R.drawable.red_desarmado, shadowOf(botaoParticao(tela, "1 - Casa").getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.green_armado, shadowOf(botaoParticao(tela, "2 - Garagem").getDrawable()).getCreatedFromResId());

        botaoParticao(tela, "2 - Garagem").performClick();
        Tela.toca(tela, "Desarmar todas as partições?");
        int antes = ShadowToast.shownToastCount();
        senha("1234");
        // The rows lock as soon as the password is sent, before any reply comes back.
        assertFalse(botaoParticao(tela, "1 - Casa").isEnabled());
        avisoUnico(antes, "Todas as partições desarmadas");
        // Index 1 is Garagem, now disarmed on the server.
        assertEquals("0", particao("101", 1).get("armadoDesarmado").getAsString());

        // The rows stay locked after the reply and free up only once 20 seconds of device time
        // have passed.
        assertFalse(botaoParticao(tela, "2 - Garagem").isEnabled());
        device.advance(Duration.ofSeconds(20));
        assertTrue(botaoParticao(tela, "2 - Garagem").isEnabled());
    }

    @Test
    public void aPartitionArmsThroughTheCommandSocket() throws Exception {
        ContaAtiva.entra(standIn, "1003");
        prefs.remove("senhaMobileHash"); // an account stored with its password and no hash of it
        // The account now holds its password encrypted with Security.encrypt under senhaMobile, so
        // the command must be checked against that instead of a hash.
        prefs.put("senhaMobile", Security.encrypt("1234"));
        ParticaoActivity tela = particoes();
        botaoParticao(tela, "1 - Galpão").performClick();
        int antes = ShadowToast.shownToastCount();
        senha("1234");
        avisoUnico(antes, "Partição Galpão armada");
        assertEquals("1", particao("103", 0).get("armadoDesarmado").getAsString());
    }

    @Test
    public void openZonesStopTheArmAndTheDialogBypassesThemAndArms() throws Exception {
        // Porta da sala already bypassed, and more closed zones than the dialog shows at once.
        JsonArray zonas = standIn.servidor.dados.conta("101").getAsJsonArray("zonas");
        // Zone 0 is Porta da sala, marked bypassed on the server.
        zonas.get(0).getAsJsonObject().addProperty("anulada", 1);
        // Twenty closed copies of zone 0, numbered 10 to 29 with ids 110 to 129 and named Sensor,
        // make the zone list longer than one screen.
        for (int n = 10; n < 30; n++) {
            JsonObject zona = zonas.get(0).getAsJsonObject().deepCopy();
            zona.addProperty("id", 100 + n);
            zona.addProperty("numero", n);
            zona.addProperty("nome", "Sensor");
            zona.addProperty("anulada", 0);
            zonas.add(zona);
        }
        ContaAtiva.entra(standIn, "1001");
        ParticaoActivity tela = particoes();
        botaoParticao(tela, "1 - Casa").performClick();
        senha("1234");
        device.settleUntil("o aviso", () -> dialogosCom("Falha ao armar partição") > 0);
        // Exactly one failure dialog, and it names only Janela do quarto as open.
        assertEquals(1, dialogosCom("Falha ao armar partição"));
        assertEquals(1, dialogosCom("Zonas abertas: 2 - Janela do quarto"));

        Tela.toca(tela, "OK");
        device.settleUntil("as zonas", () -> dialogosCom("2 - Janela do quarto") > 0);
        // Portão belongs to Garagem, so its absence shows the dialog lists only the zones of the
        // partition being armed.
        assertEquals(1, dialogosCom("1 - Porta da sala"));
        assertEquals(0, dialogosCom("3 - Portão"));
        Tela.toca(tela, "2 - Janela do quarto");
        // Scrolled to the end and back, the rows' views are bound to other zones: the tick stays,
        // and only the bypassed zone's row is disabled.
        View dialogo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecyclerView lista = dialogo.findViewById(R.id.list_zonas_abertas);
        // Twenty-five steps of 50 pixels each rebind recycled rows; every Sensor row seen on the
        // way must stay enabled, so the bypassed row's disabled state does not spread to reused
        // views.
        for (int passo = 0; passo < 25; passo++) {
            lista.scrollBy(0, 50);
            for (CheckBox zona : Tela.comTexto(lista, CheckBox.class, "Sensor")) {
                assertTrue(zona.getText().toString(), zona.isEnabled());
            }
        }
        // At the bottom the first zone's row is no longer bound.
        assertTrue(Tela.comTexto(lista, CheckBox.class, "1 - Porta da sala").isEmpty());
        // A large negative scroll is clamped at the top of the list, so the first rows are bound
        // again.
        lista.scrollBy(0, -100000);
        assertTrue(Tela.comTexto(lista, CheckBox.class, "2 - Janela do quarto").get(0).isChecked());
        assertFalse(Tela.comTexto(lista, CheckBox.class, "1 - Porta da sala").get(0).isEnabled());
        int antes = ShadowToast.shownToastCount();
        Tela.toca(tela, "Anular e armar");
        avisoUnico(antes, "Partição Casa armada");
        // The sending dialog is closed once the success toast has arrived.
        assertEquals(0, dialogosCom("Enviando comando"));
        assertEquals("1", particao("101", 0).get("armadoDesarmado").getAsString());
    }

    /**
     * True when any TextView under the activity's root shows exactly this text.
     */
    private static boolean mostra(Activity tela, String texto) {
        return !Tela.comTexto(Tela.raiz(tela), TextView.class, texto).isEmpty();
    }

    @Test
    public void zonesByPartitionAreBypassedAndArmedAllThenTheListReloads() throws Exception {
        ContaAtiva.entra(standIn, "1001");
        ZonaActivity tela = abre(ZonaActivity.class);
        device.settleUntil("as zonas", () -> mostra(tela, "2 - Janela do quarto"));
        AutoCompleteTextView particao = tela.findViewById(R.id.spinner_particao_activity_zona);
        // The first partition, Casa, is chosen by default, so only its zones are listed.
        assertEquals("Casa", particao.getText().toString());
        assertFalse(mostra(tela, "3 - Portão"));
        // Passing false sets the text without filtering the drop-down; a second of device time
        // then lets the list follow the new partition.
        particao.setText("Garagem", false);
        device.advance(Duration.ofSeconds(1));
        assertTrue(mostra(tela, "3 - Portão"));
        assertFalse(mostra(tela, "1 - Porta da sala"));

        Tela.toca(tela, R.id.button_anular_armar_activity_zona);
        // With no zone ticked the button only shows this toast and sends nothing.
        assertEquals("Selecione pelo menos uma zona para anular e armar", ShadowToast.getTextOfLatestToast());

        // The arm-all switch hides the partition picker and lists the zones of every partition
        // under a header per partition.
        Tela.toca(tela, R.id.switch_arme_total_activity_zona);
        assertTrue(mostra(tela, "Partição 1 - Casa"));
        assertFalse(particao.isShown());
        RecyclerView lista = tela.findViewById(R.id.recycler_view);
        // The Garagem header is bound only after scrolling to the last row.
        lista.scrollToPosition(lista.getAdapter().getItemCount() - 1);
        assertTrue(mostra(tela, "Partição 2 - Garagem"));
        lista.scrollToPosition(0);
        Tela.toca(tela, "2 - Janela do quarto");
        Tela.toca(tela, R.id.button_anular_armar_activity_zona);
        assertTrue(dialogosCom("Anular zonas e armar partição") > 0);
        int antes = ShadowToast.shownToastCount();
        senha("1234");
        // Both partitions arm from one command, as the two checks below show on the server.
        avisoUnico(antes, "Todas as partições armadas");
        // The list reloads and shows zone 2 as bypassed and violated.
        device.settleUntil("a lista de novo", () -> mostra(tela, "Anulada, violada"));
        assertEquals("1", particao("101", 0).get("armadoDesarmado").getAsString());
        assertEquals("1", particao("101", 1).get("armadoDesarmado").getAsString());
    }

    @Test
    public void zonesOfPartitionsWithoutUsersAreLeftOut() throws Exception {
        // Garagem is given no users before login.
        particao("101", 1).addProperty("quantidadeUsuarioParticao", "0");
        ContaAtiva.entra(standIn, "1001");
        ZonaActivity tela = abre(ZonaActivity.class);
        device.settleUntil("as zonas", () -> mostra(tela, "2 - Janela do quarto"));
        AutoCompleteTextView particao = tela.findViewById(R.id.spinner_particao_activity_zona);
        // Only Casa is offered, and with one partition the arm-all switch stays hidden.
        assertEquals(1, particao.getAdapter().getCount());
        assertFalse(tela.findViewById(R.id.switch_arme_total_activity_zona).isShown());
    }

    /**
     * The bypass screen lists the zones of all partitions, headed by partition.
     */
    @Test
    public void selectedZonesAreBypassedAndTheListReloads() throws Exception {
        ContaAtiva.entra(standIn, "1001");
        AnularZonaActivity tela = abre(AnularZonaActivity.class);
        device.settleUntil("as zonas", () -> mostra(tela, "1 - Porta da sala"));
        assertTrue(mostra(tela, "Selecione as zonas que deseja anular"));
        assertTrue(mostra(tela, "Partição 2 - Garagem"));
        Tela.toca(tela, R.id.button_anular_activity_anular_zona);
        assertEquals("Selecione pelo menos uma zona para anular", ShadowToast.getTextOfLatestToast());

        Tela.toca(tela, "1 - Porta da sala");
        Tela.toca(tela, R.id.button_anular_activity_anular_zona);
        assertTrue(dialogosCom("Anular zonas") > 0);
        int antes = ShadowToast.shownToastCount();
        senha("1234");
        avisoUnico(antes, "1 zona(s) anulada(s)");
        // After the toast the list reloads, and the bypassed zone's checkbox is disabled.
        device.settleUntil("a lista de novo", () -> mostra(tela, "Anulada"));
        assertFalse(Tela.comTexto(Tela.raiz(tela), CheckBox.class, "1 - Porta da sala").get(0).isEnabled());
    }

    @Test
    public void theBypassLegendForViawebAndForAccountsWithoutAutomation() throws Exception {
        // Set before login, so the account loads with the viaweb module.
        standIn.servidor.dados.conta("101").addProperty("moduloAutomacao", "viaweb");
        ContaAtiva.entra(standIn, "1001");
        AnularZonaActivity viaweb = abre(AnularZonaActivity.class);
        device.settleUntil("as zonas", () -> mostra(viaweb, "1 - Porta da sala"));
        // With viaweb the legend points to the ZONAS option and the bypass button is hidden.
        assertTrue(mostra(viaweb, "Para sua central utilize a opção ZONAS"));
        assertFalse(viaweb.findViewById(R.id.button_anular_activity_anular_zona).isShown());

        // The second login, 1002, has no automation and gets a no-permission text instead.
        ContaAtiva.entra(standIn, "1002");
        AnularZonaActivity semAutomacao = abre(AnularZonaActivity.class);
        device.settleUntil("as zonas", () -> mostra(semAutomacao, "1 - Porta de vidro"));
        assertTrue(mostra(semAutomacao, "Sem permissão para anular zonas"));
    }

    @Test
    public void outputsSwitchOnAndPulse() throws Exception {
        ContaAtiva.entra(standIn, "1001");
        AutomacaoActivity tela = abre(AutomacaoActivity.class);
        device.settleUntil("as saídas", () -> mostra(tela, "LUZ DA GARAGEM"));
        assertTrue(mostra(tela, "PORTÃO ELETRÔNICO"));
        assertTrue(mostra(tela, "Desligar"));

        // A wrong password's reply closes the command's dialog too.
        Tela.toca(tela, "Ligar");
        int antes = ShadowToast.shownToastCount();
        senha("9999");
        avisoUnico(antes, "Senha incorreta, por favor tente novamente");
        // The sending dialog is gone after the wrong password's toast.
        assertEquals(0, dialogosCom("Enviando comando"));

        Tela.toca(tela, "Ligar");
        assertTrue(dialogosCom("CONFIRMAR AÇÃO DE LIGAR") > 0);
        antes = ShadowToast.shownToastCount();
        senha("1234");
        avisoUnico(antes, "Saída Luz da garagem ligada");
        // The first output is switched on in the server data.
        assertEquals("1", standIn.servidor.dados.conta("101").getAsJsonArray("pgms").get(0).getAsJsonObject().get("ligada").getAsString());

        // Acionar pulses the second output; only its toast is checked.
        Tela.toca(tela, "Acionar");
        assertTrue(dialogosCom("CONFIRMAR AÇÃO DE ACIONAR") > 0);
        antes = ShadowToast.shownToastCount();
        senha("1234");
        avisoUnico(antes, "Saída Portão eletrônico acionada");
    }

    @Test
    public void anAccountWithoutOutputsShowsTheEmptyText() throws Exception {
        ContaAtiva.entra(standIn, "1002");
        AutomacaoActivity tela = abre(AutomacaoActivity.class);
        device.settleUntil("o texto", () -> mostra(tela, "Nenhum registro encontrado"));
    }

    @Test
    public void theCoercionPasswordOnTheDirectPathRaisesTheEventAndStillArms() throws Exception {
        // On account 1003 the password 4321 still arms the partition but yields a generic success
        // toast.
        ContaAtiva.entra(standIn, "1003");
        ParticaoActivity tela = particoes();
        botaoParticao(tela, "1 - Galpão").performClick();
        int antes = ShadowToast.shownToastCount();
        senha("4321");
        avisoUnico(antes, "Comando enviado com sucesso");
        assertEquals("1", particao("103", 0).get("armadoDesarmado").getAsString());

        HistoricoActivity historico = abre(HistoricoActivity.class);
        device.settleUntil("o evento de coação", () -> mostra(historico, "Alarme de coação"));
        // The history shows exactly one coercion event, so it was raised once.
        assertEquals(1, Tela.comTexto(Tela.raiz(historico), TextView.class, "Alarme de coação").size());
    }

    @Test
    public void theThirdWrongPasswordLogsOut() throws Exception {
        ContaAtiva.entra(standIn, "1001");
        ZonaActivity tela = abre(ZonaActivity.class);
        device.settleUntil("as zonas", () -> mostra(tela, "1 - Porta da sala"));
        Tela.toca(tela, "1 - Porta da sala");
        // The first two wrong passwords each give the wrong-password toast and leave the screen
        // open.
        for (int vez = 0; vez < 2; vez++) {
            Tela.toca(tela, R.id.button_anular_armar_activity_zona);
            int antes = ShadowToast.shownToastCount();
            senha("9999");
            avisoUnico(antes, "Senha incorreta, por favor tente novamente");
        }
        // The third wrong password ends the session.
        Tela.toca(tela, R.id.button_anular_armar_activity_zona);
        senha("9999");
        // The start (LoginActivity) sends a phone still registered to the home screen.
        device.settleUntil("a volta ao início", () -> device.front() instanceof MainActivity);
        assertEquals("Senha incorreta, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        // Logging out removed the account list and the current account from the preferences.
        assertFalse(prefs.contains("Contas"));
        assertFalse(prefs.contains("idConta"));
    }
}
