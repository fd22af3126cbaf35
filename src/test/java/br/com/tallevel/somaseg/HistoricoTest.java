/*
 * Drives the history screen end to end against the StandIn server data and checks what the user
 * sees. Each test logs an account in with ContaAtiva, opens the screen from the drawer through
 * historico(), and then reads either the rendered text in device.screen() or the RecyclerView's
 * rows. It covers the day headers and row order, paging, pull-to-refresh with and without a
 * network, and opening an event's measures. The last test binds ListEventoAdapter directly in a
 * bare Activity to check each row's text, colour and icon.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import br.com.tallevel.somaseg.adapter.ListEventoAdapter;
import br.com.tallevel.somaseg.entity.Evento;

@RunWith(RobolectricTestRunner.class)
public class HistoricoTest {

    /**
     * Order 0 makes StandIn the outer rule, so it is set up before Device and torn down after it.
     */
    @Rule(order = 0)
    public StandIn standIn = new StandIn();

    @Rule(order = 1)
    public Device device = new Device();

    /**
     * Opens the history from the drawer and returns only once the first load has finished, so
     * callers can read rows without waiting.
     */
    private HistoricoActivity historico() {
        device.launch();
        HistoricoActivity tela = ContaAtiva.gaveta(device, R.id.drawer_historico, HistoricoActivity.class);
        // The load runs asynchronously, and until its spinner hides the list may still be empty.
        device.settleUntil("o histórico", () -> !tela.findViewById(R.id.progress_view_loadEventos).isShown());
        Tela.raiz(tela);
        return tela;
    }

    /** The shown row of the history with this event text. */
    private static View linha(Activity tela, String descricao) {
        // Only rows currently attached to the RecyclerView are searched, so an event scrolled off
        // screen is not found and the helper throws.
        RecyclerView lista = tela.findViewById(R.id.recycler_view_layour_recycler);
        for (int i = 0; i < lista.getChildCount(); i++) {
            TextView texto = lista.getChildAt(i).findViewById(R.id.row_historico_evento_descricao);
            // The description view holds the text with a " - " prefix, so an exact match on that
            // form keeps one event from matching another whose text contains it.
            if (texto != null && texto.getText().toString().equals(" - " + descricao)) {
                return lista.getChildAt(i);
            }
        }
        throw new AssertionError("Sem a linha " + descricao);
    }

    /**
     * Asserts that the texts appear in the screen dump in the given order without overlapping,
     * each searched from the end of the previous match.
     */
    private static void emOrdem(String tela, String... textos) {
        int desde = 0;
        for (String texto : textos) {
            int achado = tela.indexOf(texto, desde);
            // indexOf returns -1 for a missing text, which is always below desde and fails here;
            // for example, "B" then "A" against "AB" finds B at 1, then searches for A from 2 and
            // fails.
            assertTrue(texto + " em\n" + tela, achado >= desde);
            desde = achado + texto.length();
        }
    }

    @Test
    public void theDrawersHistoryShowsEachDayWithItsEventsAndBackGoesHome() throws Exception {
        ContaAtiva.entra(standIn, "1001");
        HistoricoActivity tela = historico();
        // Days are listed newest first, and within a day the latest time comes first; partition
        // and zone details follow the description on their own lines.
        emOrdem(device.screen(), "11/12  Sexta-Feira", "03:40\n - Falha de energia elétrica",
                "03:02\n - Disparo de alarme\n2 - Janela do quarto\n | P1", "10/12  Quinta-Feira",
                "22:14\n - Armado\n1 - Carlos Silva\n | P2", "07:55\n - Desarmado");

        // Back from the history has to bring MainActivity to the front rather than leave the
        // screen behind it.
        tela.onBackPressed();
        device.settleUntil("a tela inicial", () -> device.front() instanceof MainActivity);
    }

    /**
     * An event of account 102 n minutes after 08:00, on 13/12 from the 33rd (so the first page's
     * 100th row is the header of 12/12); all but the first have measures.
     */
    private static JsonObject evento(int n) {
        JsonObject evento = new JsonObject();
        evento.addProperty("idMsg", n);
        // The hour is 8 + n / 60 and the minute is n % 60, so n = 130 gives 10:10 on the later day
        // and n = 32 gives 08:32 on the earlier one.
        evento.addProperty("dataHora", String.format("2026-12-%d %02d:%02d:00", n > 32 ? 13 : 12, 8 + n / 60, n % 60));
        // Odd n gives type 2 and even n gives type 1, so neighbouring rows alternate.
        evento.addProperty("tipo", 1 + n % 2);
        evento.addProperty("traducaoEvento", "Evento " + n);
        evento.addProperty("usuarioZonaNulo", "N");
        evento.addProperty("numeroUsuario", 0);
        evento.addProperty("nomeUsuario", "");
        evento.addProperty("numeroZona", 0);
        evento.addProperty("nomeZona", "");
        evento.addProperty("numeroParticao", -1);
        evento.addProperty("nomeParticao", "");
        evento.addProperty("alarmeMensagem", "M");
        // Zero here is the value that marks an event without measures; every other event uses its
        // own n as the id.
        evento.addProperty("idProvidencia", n == 1 ? 0 : n);
        return evento;
    }

    @Test
    public void anEmptyHistoryRefreshesOnTheBroadcastPagesAndIsPulledAgain() throws Exception {
        ContaAtiva.entra(standIn, "1002");
        HistoricoActivity tela = historico();
        TextView semEventos = tela.findViewById(R.id.text_view_sem_evento);
        // The account starts with no events, so the empty-state text is shown instead of rows.
        assertTrue(semEventos.isShown());

        // Events appended to account 102 in the server data are what the next load returns, newest
        // first.
        JsonArray eventos = standIn.servidor.dados.conta("102").getAsJsonArray("eventos");
        for (int i = 1; i <= 130; i++) {
            eventos.add(evento(i));
        }
        // The broadcast alone must make the open screen reload; nothing else is touched.
        LocalBroadcastManager.getInstance(tela).sendBroadcast(new Intent(Constants.ACTION_ATUALIZA_HISTORICO));
        RecyclerView lista = tela.findViewById(R.id.recycler_view_layour_recycler);
        // The first page is capped at 100 adapter items, headers included, although 130 events
        // exist.
        device.settleUntil("a primeira página", () -> lista.getAdapter().getItemCount() == 100);
        Tela.raiz(tela);
        assertFalse(device.screen(), semEventos.isShown());
        emOrdem(device.screen(), "13/12  Domingo", " - Evento 130\n", " - Evento 129\n");

        // The rows the list is told of are those added or removed: the loading row at the end,
        // then the second page in its place.
        List<String> avisos = new ArrayList<>();
        // The observer is registered after the first page so that it records only the changes made
        // by the paging below.
        lista.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int inicio, int quantos) {
                avisos.add("+" + inicio);
            }

            @Override
            public void onItemRangeRemoved(int inicio, int quantos) {
                avisos.add("-" + inicio);
            }
        });
        // Scrolling far past the end reaches the last row, which is what asks for the next page.
        lista.scrollBy(0, 100000);
        device.settleUntil("a segunda página", () -> lista.getAdapter().getItemCount() == 132);
        // The loading row is inserted at 100 and then removed, and the 32 remaining events (32
        // down to 1) are inserted one by one at 100 to 131; the earlier day's header was already
        // on the first page, giving 132 items.
        List<String> esperados = new ArrayList<>(List.of("+100", "-100"));
        for (int i = 100; i < 132; i++) {
            esperados.add("+" + i);
        }
        assertEquals(esperados, avisos);
        Tela.raiz(tela);
        // The new rows extend the list, so a second scroll is needed to bring the oldest events on
        // screen.
        lista.scrollBy(0, 100000);
        Tela.raiz(tela);
        emOrdem(device.screen(), " - Evento 2\n", " - Evento 1\n");
        // A recycled row without measures opens none.
        linha(tela, "Evento 1").findViewById(R.id.row_historico_evento_segue).performClick();
        device.settle();
        assertEquals(tela, device.front());

        // A newer event is added before the pull so that the test can tell a reload from the start
        // apart from the list it already holds.
        eventos.add(evento(131));
        SwipeRefreshLayout puxar = puxa(tela);
        // The pull discards the paged list: the count falls back to one page of 100, with the
        // newest event on top.
        device.settleUntil("a lista desde o início", () -> !puxar.isRefreshing() && lista.getAdapter().getItemCount() == 100);
        Tela.raiz(tela);
        emOrdem(device.screen(), "13/12  Domingo", " - Evento 131\n", " - Evento 130\n");
    }

    /** Pulls the list down, as the user's swipe does. */
    private static SwipeRefreshLayout puxa(Activity tela) throws ReflectiveOperationException {
        SwipeRefreshLayout puxar = tela.findViewById(R.id.swipeContainer);
        // setRefreshing only shows the spinner and never calls the listener, so the listener is
        // read from the private field and invoked directly; renaming that field in the library
        // makes getDeclaredField throw.
        puxar.setRefreshing(true);
        java.lang.reflect.Field ouvinte = SwipeRefreshLayout.class.getDeclaredField("mListener");
        ouvinte.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) ouvinte.get(puxar)).onRefresh();
        return puxar;
    }

    @Test
    public void withoutAConnectionThePullAndTheBroadcastEndTheirSpinner() throws Exception {
        ContaAtiva.entra(standIn, "1001");
        HistoricoActivity tela = historico();
        ConnectivityManager rede = (ConnectivityManager) tela.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo conectada = rede.getActiveNetworkInfo();
        // The current network info is kept so it can be restored once the offline checks are done.
        shadowOf(rede).setActiveNetworkInfo(null);
        SwipeRefreshLayout puxar = puxa(tela);
        device.settle();
        assertFalse(puxar.isRefreshing());
        assertEquals("Sem internet disponível no momento", ShadowToast.getTextOfLatestToast());
        // The broadcast path must also give up when offline, leaving neither the pull spinner nor
        // the loading view shown.
        LocalBroadcastManager.getInstance(tela).sendBroadcast(new Intent(Constants.ACTION_ATUALIZA_HISTORICO));
        device.settle();
        assertFalse(puxar.isRefreshing());
        assertFalse(tela.findViewById(R.id.progress_view_loadEventos).isShown());

        // With the network back, a new pull has to reload and stop its spinner.
        shadowOf(rede).setActiveNetworkInfo(conectada);
        puxa(tela);
        device.settleUntil("a lista de novo", () -> !puxar.isRefreshing() && device.screen().contains(" - Falha de energia elétrica"));
    }

    @Test
    public void anEventsArrowShowsItsMeasuresOrThatThereAreNone() throws Exception {
        ContaAtiva.entra(standIn, "1001");
        HistoricoActivity tela = historico();
        // An event without measures has no drawable on its arrow.
        assertNull(((ImageView) linha(tela, "Armado").findViewById(R.id.row_historico_evento_segue)).getDrawable());

        linha(tela, "Disparo de alarme").findViewById(R.id.row_historico_evento_segue).performClick();
        device.settleUntil("as providências", () -> device.front() instanceof ProvidenciaActivity
                && !device.front().findViewById(R.id.progress_list_providencia).isShown());
        Tela.raiz(device.front());
        emOrdem(device.screen(), "Disparo de alarme", "2026-12-11 03:02:45", "Janela do quarto", "Casa",
                "Operador ligou para o contato Carlos Silva", "Viatura enviada ao local");
        // The measures list has one entry per measure recorded for the alarm, three here.
        assertEquals(3, ((ListView) device.front().findViewById(R.id.list_view_list_providencia)).getAdapter().getCount());
        assertEquals(Color.RED, ((TextView) device.front().findViewById(R.id.evento_list_providencia)).getCurrentTextColor());
        // This event has no user, so the user section of the measures screen stays hidden.
        assertFalse(device.front().findViewById(R.id.linear_usuario_providencia).isShown());

        // Navigating up has to return to the same history instance rather than start a new one.
        device.front(ProvidenciaActivity.class).onSupportNavigateUp();
        device.settleUntil("o histórico", () -> device.front() == tela);
        Tela.raiz(tela);
        linha(tela, "Falha de energia elétrica").findViewById(R.id.row_historico_evento_segue).performClick();
        device.settleUntil("as providências", () -> device.front() instanceof ProvidenciaActivity
                && device.front().findViewById(R.id.text_sem_registros_list_providencia).isShown());
        assertTrue(device.screen().contains("Falha de energia elétrica\n"));
    }

    @Test
    public void theDayListBindsEachEventsTextDateColourAndPlaceIcon() {
        // A bare Activity keeps this test independent of the history screen and the server.
        Activity tela = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Evento> eventos = new ArrayList<>();
        int[] tipos = {1, 4, 9};
        for (int tipo : tipos) {
            Evento evento = new Evento();
            evento.Evento();
            evento.setTipo(tipo);
            evento.setNomeUsuario("Carlos Silva");
            evento.setDescricaoEvento("Teste de bateria");
            // Each type gets its own hour (01, 04, 09), so a date shown on the wrong row would be
            // caught.
            evento.setDataHora("2026-12-13 0" + tipo + ":00:00");
            eventos.add(evento);
        }
        RecyclerView lista = new RecyclerView(tela);
        lista.setLayoutManager(new LinearLayoutManager(tela));
        // The third argument is the item count, passed here as the size of the list.
        lista.setAdapter(new ListEventoAdapter(eventos, tela, eventos.size()));
        tela.setContentView(lista);
        Tela.raiz(tela);

        // Type 1 puts the user after "Armado por", type 4 puts it after "Disparo na", and type 9
        // keeps the event's own description.
        String[] textos = {"Armado por Carlos Silva", "Disparo na Carlos Silva", "Teste de bateria"};
        int[] cores = {R.color.tipo_evento_armado, R.color.tipo_evento_alarme, R.color.tipo_evento_null};
        int[] icones = {R.drawable.armado_down, R.drawable.alarme_all, R.drawable.warning_up};
        assertEquals(3, lista.getChildCount());
        for (int i = 0; i < 3; i++) {
            View linha = lista.getChildAt(i);
            assertEquals(textos[i], ((TextView) linha.findViewById(R.id.row_historico_evento_descricao)).getText().toString());
            assertEquals(eventos.get(i).getDataHora(), ((TextView) linha.findViewById(R.id.row_historico_evento_data)).getText().toString());
            assertEquals(ContextCompat.getColor(tela, cores[i]),
                    ((ColorDrawable) linha.findViewById(R.id.row_historico_evento_divider).getBackground()).getColor());
            ImageView icone = linha.findViewById(R.id.row_historico_evento_imagem);
            assertNotNull(icone.getDrawable());
            // The icon is checked by the resource it was created from, since drawables cannot be
            // compared directly.
            assertEquals(icones[i], shadowOf(icone.getDrawable()).getCreatedFromResId());
        }
    }
}
