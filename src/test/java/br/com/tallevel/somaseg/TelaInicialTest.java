/*
 * Drives the home screen, MainActivity, against the StandIn server. inicia seeds a session and
 * launches; emFrente waits until an account name shows and the history has loaded, then lays the
 * window out so rows and buttons can be found. Tests change server data (accounts, partitions,
 * events, the session's principal, app versions) and check the account's name, colour, logo,
 * feature buttons and arm label. They also cover the paged history with pull-to-refresh and the
 * dialogs for the principal account and updates. The static helpers are public so other tests can
 * use them.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PictureDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import java.lang.reflect.Field;

import br.com.tallevel.somaseg.utils.Utilitarios;

/** The home screen (MainActivity): the account, its history, switching and the principal one. */
@RunWith(RobolectricTestRunner.class)
public class TelaInicialTest {

    @Rule(order = 0)
    public StandIn standIn = new StandIn();

    @Rule(order = 1)
    public Device device = new Device();

    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    /**
     * The phone with these accounts active (the first the principal one) and its passwords 1234
     * and coercion 4321, as an activation leaves it, on the first start of this version of the
     * app (its accounts last refreshed in the background a moment ago): the home screen syncs the
     * accounts and opens again with the first one.
     */
    static MainActivity inicia(StandIn standIn, Device device, String... vinculos) {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // Only the token and code are seeded, not idConta, so the home screen takes the first
        // active account as current.
        prefs.put("token", standIn.sessao(vinculos));
        prefs.put("code", "123456");
        prefs.put("logado", 1);
        prefs.put("ultimaConsultaInfoConta", Utilitarios.getCurrentDateString());
        device.launch();
        return emFrente(device);
    }

    /** Settles until the home screen shows an account and its history. */
    static MainActivity emFrente(Device device) {
        // The progress view being GONE is the sign that the history finished loading; a name alone
        // can show before the events arrive.
        device.settleUntil("a tela inicial da conta", () -> device.front() instanceof MainActivity
                && ((TextView) device.front().findViewById(R.id.nome_conta_main_activity)).length() > 0
                && device.front().findViewById(R.id.progress_view_loadEventos).getVisibility() == View.GONE);
        device.settle();
        MainActivity tela = device.front(MainActivity.class);
        // Lays the window out so the list rows and buttons are present for the checks that follow.
        Tela.raiz(tela);
        return tela;
    }

    /** Opens the drawer from the toolbar and taps one of its items, which must be shown. */
    static void menu(MainActivity tela, int item) {
        Tela.toca(tela, R.id.drawer_button);
        Tela.raiz(tela);
        Menu menu = ((NavigationView) tela.findViewById(R.id.drawer_navigation)).getMenu();
        // The item's title is the failure message, so a hidden item is named in the error.
        assertTrue(String.valueOf(menu.findItem(item).getTitle()), menu.findItem(item).isVisible());
        // performIdentifierAction runs the item's selection as a tap in the drawer would.
        menu.performIdentifierAction(item, 0);
    }

    static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    /** Picks the row with this text in the list of the dialog in front. */
    static void escolhe(String texto) {
        // The list dialog must be the most recent one and an androidx AlertDialog.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without layout the ListView has no child rows to compare.
        Tela.desenha(dialogo.getWindow().getDecorView());
        ListView lista = dialogo.getListView();
        for (int i = 0; i < lista.getChildCount(); i++) {
            if (((TextView) lista.getChildAt(i)).getText().toString().equals(texto)) {
                // The row's position is passed as both its position and its id.
                lista.performItemClick(lista.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("Sem a linha " + texto);
    }

    private static Drawable logo(MainActivity tela) {
        Drawable logo = ((ImageView) tela.findViewById(R.id.logo_empresa)).getDrawable();
        // When the image arrives as a TransitionDrawable, layer 1 is the image it fades to, so
        // that is the logo to check.
        return logo instanceof TransitionDrawable ? ((TransitionDrawable) logo).getDrawable(1) : logo;
    }

    private static boolean visivel(Activity tela, int id) {
        return tela.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theHomeScreenShowsTheAccountWithItsColourLogoFeaturesAndPartitions() {
        MainActivity tela = inicia(standIn, device, "1001");

        assertEquals("Residência Silva", texto(tela, R.id.nome_conta_main_activity));
        assertEquals(Color.parseColor("#1E3A5F"), tela.getWindow().getStatusBarColor());
        assertTrue(String.valueOf(logo(tela)), logo(tela) instanceof BitmapDrawable);
        for (int botao : new int[]{R.id.bt_zona, R.id.bt_usuario, R.id.bt_automacao, R.id.bt_segura, R.id.bt_assistida,
                R.id.bt_camera, R.id.bt_panico, R.id.bt_os}) {
            assertTrue(visivel(tela, botao));
        }
        // INVISIBLE rather than GONE: with a single account the switch button keeps its place but
        // cannot be seen.
        assertEquals(View.INVISIBLE, tela.findViewById(R.id.btnShowContas).getVisibility());
        assertEquals("Partições", texto(tela, R.id.tx_armadodesarmado));
        // Compares the resource the drawable was created from, which identifies the partition
        // icon.
        assertEquals(R.drawable.w_particao, shadowOf(((ImageView) tela.findViewById(R.id.bt_armadodesarmado)).getDrawable()).getCreatedFromResId());
        // No dialog may be open on a plain first start.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());

        Tela.toca(tela, R.id.bt_armadodesarmado);
        device.settleUntil("as partições", () -> device.front() instanceof ParticaoActivity);
    }

    @Test
    public void switchingAccountsBringsTheOtherAccountWithItsArmStateAndSvgLogo() {
        MainActivity tela = inicia(standIn, device, "1001", "1004");
        // Arms account 104 on the server before the switch, so its state must come along with the
        // switch.
        standIn.servidor.dados.conta("104").getAsJsonArray("particoes").get(0).getAsJsonObject().addProperty("armadoDesarmado", "1");

        Tela.toca(tela, R.id.btnShowContas);
        escolhe("Escritório Paulista");
        device.settleUntil("a outra conta", () -> "Escritório Paulista".equals(texto(device.front(), R.id.nome_conta_main_activity)));
        // The switch brings up a new home screen, so the reference is taken again.
        tela = emFrente(device);

        assertEquals("104", prefs.getString("idConta", ""));
        device.settleUntil("o estado da central", () -> "Armado".equals(texto(device.front(), R.id.tx_armadodesarmado)));
        // An SVG logo is drawn as a PictureDrawable, unlike the first account's bitmap.
        device.settleUntil("o logo SVG", () -> logo((MainActivity) device.front()) instanceof PictureDrawable);
        // Account 104 has these features turned off, so their buttons are hidden and only assisted
        // monitoring stays.
        for (int botao : new int[]{R.id.bt_zona, R.id.bt_usuario, R.id.bt_automacao, R.id.bt_segura, R.id.bt_camera}) {
            assertFalse(visivel(tela, botao));
        }
        assertTrue(visivel(tela, R.id.bt_assistida));
    }

    private static View linha(RecyclerView lista, int posicao) {
        // Only rows that have been laid out have a holder, so callers scroll with mostra first.
        return lista.findViewHolderForAdapterPosition(posicao).itemView;
    }

    private static String texto(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    private static void confereEvento(View linha, String descricao, int icone, int cor) {
        // The description is shown with a " - " prefix.
        assertEquals(" - " + descricao, ((TextView) linha.findViewById(R.id.row_historico_evento_descricao)).getText().toString());
        assertEquals(icone, shadowOf(((ImageView) linha.findViewById(R.id.row_historico_evento_imagem)).getDrawable()).getCreatedFromResId());
        GradientDrawable fundo = (GradientDrawable) linha.findViewById(R.id.row_historico_evento_linear).getBackground();
        // Each event type colours the row's rounded background with its own colour resource.
        assertEquals(ContextCompat.getColor(linha.getContext(), cor), fundo.getColor().getDefaultColor());
    }

    private static void mostra(MainActivity tela, RecyclerView lista, int posicao) {
        ((LinearLayoutManager) lista.getLayoutManager()).scrollToPositionWithOffset(posicao, 0);
        Tela.raiz(tela);
    }

    /**
     * A user's pull down on the list: the gesture sets the spinner going, and the end of its
     * animation, which needs drawn frames, hands the pull to the list's listener.
     */
    private static void puxa(SwipeRefreshLayout puxador) throws ReflectiveOperationException {
        long agora = SystemClock.uptimeMillis();
        float x = puxador.getWidth() / 2f;
        // Down near the top, twenty moves of 60 px down to y = 1200, then up at 1300 ms, which is
        // far enough past the trigger to start a refresh.
        puxador.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 1200; y += 60) {
            puxador.dispatchTouchEvent(MotionEvent.obtain(agora, agora + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        puxador.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 1300, MotionEvent.ACTION_UP, x, 1200, 0));
        assertTrue(puxador.isRefreshing());
        // The spinner's end animation never runs without drawn frames, so the listener is read by
        // reflection and called as that animation's end would call it.
        Field ouvinte = SwipeRefreshLayout.class.getDeclaredField("mListener");
        ouvinte.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) ouvinte.get(puxador)).onRefresh();
    }

    @Test
    public void theHistoryShowsDaysAndEventsLoadsTheNextPageAtTheEndAndRefreshesOnPull() throws Exception {
        JsonArray eventos = standIn.servidor.dados.conta("101").getAsJsonArray("eventos");
        JsonObject modelo = eventos.get(1).getAsJsonObject();
        // Adds 100 copies of one event at minutes 0 to 99 of the same day (i = 99 gives 01:39),
        // each with a new idMsg, so the first page is full.
        for (int i = 0; i < 100; i++) {
            JsonObject evento = modelo.deepCopy();
            evento.addProperty("idMsg", eventos.size() + 1);
            evento.addProperty("dataHora", String.format("2026-12-13 %02d:%02d:00", i / 60, i % 60));
            eventos.add(evento);
        }
        MainActivity tela = inicia(standIn, device, "1001");
        RecyclerView lista = tela.findViewById(R.id.recycler_view_layour_recycler);
        // The first page holds 100 rows.
        assertEquals(100, lista.getAdapter().getItemCount());
        assertEquals("13/12  Domingo", texto(linha(lista, 0), R.id.row_historico_diaevento_data));

        // Scrolling to the end asks for the next page, which adds seven rows, day headers
        // included.
        lista.scrollBy(0, 100000);
        device.settleUntil("a página seguinte", () -> lista.getAdapter().getItemCount() == 107);
        mostra(tela, lista, 101);
        assertEquals("11/12  Sexta-Feira", texto(linha(lista, 101), R.id.row_historico_diaevento_data));
        confereEvento(linha(lista, 102), "Falha de energia elétrica", R.drawable.warning_down, R.color.tipo_evento_warning);
        confereEvento(linha(lista, 103), "Disparo de alarme", R.drawable.alarme_up, R.color.tipo_evento_alarme);
        mostra(tela, lista, 104);
        confereEvento(linha(lista, 105), "Armado", R.drawable.armado_down, R.color.tipo_evento_armado);
        confereEvento(linha(lista, 106), "Desarmado", R.drawable.desarmado_up, R.color.tipo_evento_desarmado);

        JsonObject novo = modelo.deepCopy();
        // A later day than every other event, so after the refresh it heads the list under a new
        // day row.
        novo.addProperty("idMsg", eventos.size() + 1);
        novo.addProperty("dataHora", "2026-12-14 08:00:00");
        eventos.add(novo);
        mostra(tela, lista, 0);
        puxa(tela.findViewById(R.id.swipeContainer));
        // The refresh reloads only the first page, so the count is back to 100 and the new day row
        // comes first.
        device.settleUntil("a lista de novo", () -> lista.getAdapter().getItemCount() == 100
                && lista.findViewHolderForAdapterPosition(0) != null && texto(linha(lista, 0), R.id.row_historico_diaevento_data).equals("14/12  Segunda-Feira"));
    }

    @Test
    public void anAccountWithoutEventsSaysSo() {
        MainActivity tela = inicia(standIn, device, "1002");
        assertTrue(visivel(tela, R.id.text_view_sem_evento));
        assertEquals("Não há eventos para esta conta", texto(tela, R.id.text_view_sem_evento));
        assertEquals("Desarmado", texto(tela, R.id.tx_armadodesarmado));
    }

    @Test
    public void withoutAPrincipalAccountTheUserPicksOneAndOpeningTheAppSwitchesToIt() {
        MainActivity tela = inicia(standIn, device, "1001", "1004");
        String token = prefs.getString("token", "");
        assertEquals("1001", standIn.servidor.dados.sessao(token).get("principal").getAsString());
        // Clears the principal on the server; the sync from the drawer should then ask the user to
        // pick one.
        standIn.servidor.dados.sessao(token).addProperty("principal", "");
        menu(tela, R.id.drawer_sincronizar_app);
        tela = emFrente(device);
        device.settleUntil("a escolha da conta padrão", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        device.leaveAndReturn();
        // Leaving and coming back must not open a second copy of the dialog.
        assertEquals(1, escolhasDaContaPadrao());
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(device.screen(), device.screen().contains("Selecione a conta padrão"));
        ((Spinner) dialogo.findViewById(R.id.spinner)).setSelection(1);
        Tela.toca(tela, "Salvar");
        // The choice is saved locally and on the server's session.
        device.settleUntil("a conta padrão", () -> "1004".equals(prefs.getString("idTokenEmpresaContaFonePrincipal", "")));
        assertEquals("1004", standIn.servidor.dados.sessao(token).get("principal").getAsString());
        // Picking a principal does not switch the account on screen now; only the next launch
        // opens it.
        assertEquals("Residência Silva", texto(device.front(), R.id.nome_conta_main_activity));
        assertEquals(0, escolhasDaContaPadrao());

        device.launch();
        device.settleUntil("a conta padrão aberta", () -> device.front() instanceof MainActivity
                && "Escritório Paulista".equals(texto(device.front(), R.id.nome_conta_main_activity)));
    }

    /** The dialogs shown that ask for the principal account. */
    private static int escolhasDaContaPadrao() {
        int abertas = 0;
        for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
            abertas += dialogo.isShowing() && dialogo.findViewById(R.id.spinner) != null ? 1 : 0;
        }
        return abertas;
    }

    @Test
    public void theUpdateDialogComparesTheVersionPartByPart() {
        inicia(standIn, device, "1004");
        JsonObject versao = standIn.servidor.dados.raiz.getAsJsonArray("versoesApp").get(0).getAsJsonObject();
        // The versions set here are compared against the installed one; 4.3.9 must not trigger the
        // warning.
        versao.addProperty("ultimaVersao", "4.3.9");
        device.launch();
        emFrente(device);
        assertFalse(device.screen(), device.screen().contains("Uma nova versão do app está disponível!"));
        // 4.10 only counts as newer than 4.3.9 when parts compare as numbers (10 > 3); as text
        // "4.10" sorts before "4.3.9".
        for (String nova : new String[]{"4.10", "4.4.1"}) {
            versao.addProperty("ultimaVersao", nova);
            // The previous dialog, so that only a new dialog satisfies the wait.
            Dialog antes = ShadowDialog.getLatestDialog();
            device.launch();
            device.settleUntil("o aviso da versão " + nova, () -> device.front() instanceof MainActivity
                    && ShadowDialog.getLatestDialog() != antes && device.screen().contains("Uma nova versão do app está disponível!"));
        }
    }

    @Test
    public void resumingChecksTheVersionAndTheArmState() {
        inicia(standIn, device, "1004");
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        standIn.servidor.dados.conta("104").getAsJsonArray("particoes").get(0).getAsJsonObject().addProperty("armadoDesarmado", "1");
        // Both changes happen on the server between launches, so the resume must pick up each of
        // them.
        standIn.servidor.dados.raiz.getAsJsonArray("versoesApp").get(0).getAsJsonObject().addProperty("ultimaVersao", "4.5");

        device.launch();
        device.settleUntil("o aviso de versão nova", () -> device.front() instanceof MainActivity
                && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(device.screen(), device.screen().contains("Uma nova versão do app está disponível!"));
        // The update dialog cannot be dismissed by backing out of it.
        assertFalse(shadowOf(dialogo).isCancelable());
        assertEquals("Armado", texto(device.front(), R.id.tx_armadodesarmado));
    }
}
