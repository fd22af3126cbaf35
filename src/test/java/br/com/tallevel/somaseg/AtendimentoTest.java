package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Bills, commercial requests, complaints and service orders, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AtendimentoTest {

    @Rule(order = 0)
    public StandIn standIn = new StandIn();

    @Rule(order = 1)
    public Device device = new Device();

    /**
     * Signs in with the given link, opens the bill screen from the drawer and settles until the
     * bill table is shown, so callers always see a filled table rather than one still loading.
     */
    private BoletoActivity boletos(String vinculo) throws Exception {
        ContaAtiva.entra(standIn, vinculo);
        device.launch();
        BoletoActivity tela = ContaAtiva.gaveta(device, R.id.drawer_boleto, BoletoActivity.class);
        device.settleUntil("os títulos", () -> tela.findViewById(R.id.boleto_table).isShown());
        Tela.raiz(tela);
        return tela;
    }

    @Test
    public void theOpenBillsAreListedAndSentToTheBillingAddress() throws Exception {
        BoletoActivity tela = boletos("1001");
        // The table holds three rows, while the screen text checked next lists two bills,
        // Mensalidade and Instalação.
        assertEquals(3, ((TableLayout) tela.findViewById(R.id.boleto_table)).getChildCount());
        assertTrue(device.screen().contains("Mensalidade\n000123\n10/01/2027\nR$ 149,90\nInstalação\n000124\n10/02/2027\nR$ 80,00\n"));

        Tela.toca(tela, R.id.enviar_button);
        // Sending is asynchronous, so the test waits for this exact toast, which counts both
        // titles and names the billing email.
        device.settleUntil("o envio", () -> "2 título(s) enviado(s) para carlos@residencia-silva.example".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, standIn.servidor.dados.conta("101").getAsJsonArray("boletosEnviados").size());
    }

    @Test
    public void withoutOpenBillsTheTableSaysSoAndSendIsOff() throws Exception {
        // Link "1003" has no open bills, so the table shows its empty message instead of rows.
        BoletoActivity tela = boletos("1003");
        assertTrue(device.screen().contains("Não há titulos em aberto para este cliente"));
        assertFalse(tela.findViewById(R.id.enviar_button).isEnabled());
    }

    @Test
    public void aCommercialRequestNeedsItsTextAndIsSentFromTheDrawer() throws Exception {
        ContaAtiva.entra(standIn, "1001");
        device.launch();
        ComercialActivity tela = ContaAtiva.gaveta(device, R.id.drawer_comercial, ComercialActivity.class);
        // Tapping send with an empty field stops at the required-field error on the text box,
        // before anything reaches the server.
        Tela.toca(tela, R.id.enviarButton);
        assertEquals("Este campo é obrigatório", String.valueOf(((EditText) tela.findViewById(R.id.solicitacao)).getError()));

        // The ampersand and colon check that the text is stored on the server exactly as typed.
        Tela.digita(tela, R.id.solicitacao, "Orcamento: 2 cameras & 1 sirene");
        Tela.toca(tela, R.id.enviarButton);
        device.settleUntil("a tela inicial", () -> device.front() instanceof MainActivity);
        assertTrue(ShadowToast.showedToast("Solicitação enviada com sucesso"));
        assertEquals("Orcamento: 2 cameras & 1 sirene",
                standIn.servidor.dados.conta("101").getAsJsonArray("solicitacoesComerciais").get(0).getAsString());
    }

    @Test
    public void aComplaintCanBeCancelledOrSent() throws Exception {
        ContaAtiva.entra(standIn, "1001");
        device.launch();
        SacActivity tela = ContaAtiva.gaveta(device, R.id.drawer_sac, SacActivity.class);
        // Cancel leaves the complaint screen and returns to the main screen without sending
        // anything.
        Tela.toca(tela, R.id.cancelarButton);
        device.settleUntil("a tela inicial", () -> device.front() instanceof MainActivity);

        // The drawer is opened again so the same complaint screen can be tested on its send path.
        tela = ContaAtiva.gaveta(device, R.id.drawer_sac, SacActivity.class);
        Tela.digita(tela, R.id.reclamacao, "O alarme disparou 2x & sem motivo = 100% falha");
        Tela.toca(tela, R.id.enviarButton);
        device.settleUntil("a tela inicial", () -> device.front() instanceof MainActivity);
        assertTrue(ShadowToast.showedToast("Mensagem enviada com sucesso"));
        assertEquals("O alarme disparou 2x & sem motivo = 100% falha",
                standIn.servidor.dados.conta("101").getAsJsonArray("reclamacoes").get(0).getAsString());
    }

    /** Opens the service order from the drawer and picks this day in its date picker. */
    private SomaOsActivity ordemPara(LocalDate dia) throws Exception {
        ContaAtiva.entra(standIn, "1001");
        device.launch();
        SomaOsActivity tela = ContaAtiva.gaveta(device, R.id.drawer_ordem_servico, SomaOsActivity.class);
        TextView data = tela.findViewById(R.id.data);
        DateTimeFormatter formato = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        // The date field starts on today, shown as dd/MM/yyyy.
        assertEquals(LocalDate.now().format(formato), data.getText().toString());
        Tela.toca(tela, R.id.data);
        DatePickerDialog calendario = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Android's date picker counts months from zero, so March 5 goes in as updateDate(year, 2,
        // 5).
        calendario.updateDate(dia.getYear(), dia.getMonthValue() - 1, dia.getDayOfMonth());
        calendario.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the dialog's listener write the chosen day back into the date field before
        // it is checked.
        device.settle();
        assertEquals(dia.format(formato), data.getText().toString());
        return tela;
    }

    @Test
    public void aServiceOrderNeedsItsDescriptionAndGoesForTheChosenDay() throws Exception {
        // A day three days ahead is a date the server accepts.
        LocalDate dia = LocalDate.now().plusDays(3);
        SomaOsActivity tela = ordemPara(dia);
        Tela.toca(tela, R.id.enviarButton);
        assertEquals("Este campo é obrigatório", String.valueOf(((EditText) tela.findViewById(R.id.descricao)).getError()));

        Tela.digita(tela, R.id.descricao, "Trocar a bateria & o sensor+tampa da garagem");
        Tela.toca(tela, R.id.enviarButton);
        device.settleUntil("a tela inicial", () -> device.front() instanceof MainActivity);
        assertTrue(ShadowToast.showedToast("Ordem de Serviço solicitada com sucesso"));
        JsonObject ordem = standIn.servidor.dados.conta("101").getAsJsonArray("ordensServico").get(0).getAsJsonObject();
        // The server receives the day in ISO form, such as 2027-03-05, while the screen shows
        // 05/03/2027.
        assertEquals(dia.toString(), ordem.get("data").getAsString());
        assertEquals("Trocar a bateria & o sensor+tampa da garagem", ordem.get("descricao").getAsString());
    }

    @Test
    public void aServiceOrderTheServerRefusesShowsItsReason() throws Exception {
        // Yesterday is refused by the server, not by the screen, so only the toast carries the
        // reason.
        SomaOsActivity tela = ordemPara(LocalDate.now().minusDays(1));
        Tela.digita(tela, R.id.descricao, "Revisar o painel");
        Tela.toca(tela, R.id.enviarButton);
        device.settleUntil("o motivo", () -> "A data desejada não pode ser anterior a hoje".equals(ShadowToast.getTextOfLatestToast()));
        // The test ends by fetching the front screen as a SomaOsActivity, relying on a refused
        // order leaving that screen in front.
        device.front(SomaOsActivity.class);
    }
}
