/*
 * Robolectric tests of the alarm flows from push to treatment. Pushes are broadcast to the app,
 * screens are driven by tapping labels or ids, and results are read back from the app's
 * preferences, its alarm queue, its notifications and StandIn's server data. ativado first sets up
 * a logged-in phone. alarme and inspetor build their pushes from the server's own alarm records,
 * so the app and the server data agree on the ids. Each test then checks what the server recorded
 * in situacao, or in other fields, at the end of its path.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;
import br.com.tallevel.somaseg.entity.AlarmeManager;

/**
 * Each test runs against a fresh Robolectric application, so preferences, notifications and system
 * services start empty in every test.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmesTest {

    /**
     * The lower order makes StandIn the outer rule: it is set up before Device and torn down after
     * it.
     */
    @Rule(order = 0)
    public StandIn standIn = new StandIn();

    @Rule(order = 1)
    public Device device = new Device();

    /**
     * prefs is the same AppPreferences store the app reads, so the values written in ativado are
     * what the screens see on start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(app);
    private String token;

    /**
     * The phone as a finished activation leaves it: the three accounts active, idConta in use,
     * the login password 1234 and the coercion password 4321, this version already synced.
     */
    private void ativado(String idConta) {
        // The session token returned here is sent with every push. The two password hashes read
        // from the session are copied onto all three accounts, so the same passwords work
        // whichever account is active.
        token = standIn.sessao("1001", "1002", "1003");
        JsonObject sessao = standIn.servidor.dados.sessao(token);
        String senha = sessao.get("senhaMobileHash").getAsString();
        String coacao = sessao.get("senhaMobileCoacaoHash").getAsString();
        JsonArray contas = new JsonArray();
        for (String id : new String[]{"101", "102", "103"}) {
            JsonObject conta = standIn.servidor.dados.conta(id).deepCopy();
            conta.addProperty("senhaMobileHash", senha);
            conta.addProperty("senhaMobileCoacaoHash", coacao);
            // Exactly the account passed in is marked as the main one; the other two get 0.
            conta.addProperty("contaPrincipal", id.equals(idConta) ? 1 : 0);
            contas.add(conta);
        }
        prefs.put("Contas", contas.toString());
        prefs.put("logado", 1);
        prefs.put("token", token);
        prefs.put("senhaMobileHash", senha);
        prefs.put("senhaMobileCoacaoHash", coacao);
        JsonObject conta = standIn.servidor.dados.conta(idConta);
        JsonObject particao = conta.getAsJsonArray("particoes").get(0).getAsJsonObject();
        prefs.put("idConta", idConta);
        prefs.put("idEmpresa", "1");
        prefs.put("nomeConta", conta.get("nomeConta").getAsString());
        prefs.put("idTokenEmpresaContaFone", conta.get("idTokenEmpresaContaFone").getAsString());
        prefs.put("idTokenEmpresaContaFonePrincipal", conta.get("idTokenEmpresaContaFone").getAsString());
        // Account ids 101, 102 and 103 map to indexes 0, 1 and 2; for example, 102 gives 1.
        prefs.put("indexContaAtiva", Integer.parseInt(idConta) - 101);
        prefs.put("corApp", conta.get("corAppMobile").getAsString());
        prefs.put("moduloAutomacao", conta.get("moduloAutomacao").getAsString());
        prefs.put("temAutomacao", conta.get("temAutomacao").getAsInt());
        // The account's first partition becomes the current one, together with its arm state and
        // its user count.
        prefs.put("noParticaoAtual", particao.get("noParticao").getAsString());
        prefs.put("ArmadoDesarmado", particao.get("armadoDesarmado").getAsInt());
        prefs.put("quantidadeUsuarioParticao", particao.get("quantidadeUsuarioParticao").getAsInt());
        prefs.put("ParticoesContaAtual", conta.getAsJsonArray("particoes").toString());
        ContaAtiva.sincronizado(prefs);
    }

    /** Pushy's delivery of a push: the broadcast its SDK sends the app, the payload as string extras. */
    private void push(String... pares) {
        Intent push = new Intent("pushy.me");
        // The arguments are read as key, value pairs, so their count must be even.
        for (int i = 0; i < pares.length; i += 2) {
            push.putExtra(pares[i], pares[i + 1]);
        }
        // settle after the broadcast lets the receiver, and any screen it starts, finish their
        // work before the test checks anything.
        app.sendBroadcast(push);
        device.settle();
    }

    /** The central's push of one of the stand-in's alarms of the account, to this phone. */
    private void alarme(String idConta, String idMsg) {
        JsonObject conta = standIn.servidor.dados.conta(idConta);
        // Every alarm push carries the session token, the account's name as dadosConta, and the
        // account's identifying fields taken from the server data.
        List<String> pares = new ArrayList<>(Arrays.asList("tipoNotificacao", "ALARME",
                "token", token, "dadosConta", conta.get("nomeConta").getAsString()));
        for (String campo : new String[]{"idConta", "idEmpresa", "nomeConta", "idPainel", "idTokenEmpresaContaFone"}) {
            pares.addAll(Arrays.asList(campo, conta.get(campo).getAsString()));
        }
        for (Map.Entry<String, JsonElement> campo : alarmeDoServidor(idConta, idMsg).entrySet()) {
            // Only primitive fields of the server's alarm become extras, since objects and arrays
            // cannot be string extras, and tratadoPor is never sent.
            if (campo.getValue().isJsonPrimitive() && !campo.getKey().equals("tratadoPor")) {
                pares.addAll(Arrays.asList(campo.getKey(), campo.getValue().getAsString()));
            }
        }
        push(pares.toArray(new String[0]));
    }

    /** The inspector's answer to an alarm, as the central pushes it. */
    private void inspetor(String idMsg, String tipoResposta) {
        // Always for account 101 with photos flagged, whatever account is active; the last test
        // relies on this to switch accounts.
        push("tipoNotificacao", "INSPETOR", "tipoResposta", tipoResposta, "idConta", "101", "idEmpresa", "1",
                "nomeConta", "Residência Silva", "idTokenEmpresaContaFone", "1001", "idsMsgMobileApp", idMsg,
                "mensagem", "Inspetor no local: ambiente verificado", "temFotoInspecao", "1", "token", token);
    }

    private JsonObject alarmeDoServidor(String idConta, String idMsg) {
        for (JsonElement e : standIn.servidor.dados.conta(idConta).getAsJsonArray("alarmes")) {
            if (e.getAsJsonObject().get("idsMsgMobileApp").getAsString().equals(idMsg)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** What the stand-in recorded of the treatment of its alarm. */
    private String situacao(String idConta, String idMsg) {
        JsonObject alarme = alarmeDoServidor(idConta, idMsg);
        // An alarm the app never treated has no situacao, which reads as the empty string; the
        // offline test checks exactly that for 7001.
        return alarme.has("situacao") ? alarme.get("situacao").getAsString() : "";
    }

    private JsonObject particao(String idConta, int indice) {
        return standIn.servidor.dados.conta(idConta).getAsJsonArray("particoes").get(indice).getAsJsonObject();
    }

    private void senha(String senha) {
        // Works on the most recently shown dialog, so it must be called right after the action
        // that opens the password modal.
        Dialog modal = ShadowDialog.getLatestDialog();
        ((EditText) modal.findViewById(R.id.senha_modal)).setText(senha);
        modal.findViewById(R.id.enviar_button_modal).performClick();
        device.settle();
    }

    /** The queued alarm accepted on its screen, which opens its treatment screen. */
    private void aceita(Class<?> tratamento) {
        device.open(new Intent(app, AceiteAlarmeActivity.class));
        Tela.toca(device.front(), "Aceitar");
        aguardaTela(tratamento);
        // Only the violation's treatment screen is also awaited until its row fila1 is shown, so
        // its details have loaded before the test goes on.
        if (tratamento == DisparoActivity.class) {
            device.settleUntil("os detalhes", () -> device.front().findViewById(R.id.fila1).isShown());
        }
    }

    private NotificationManager gerente() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification notificacao() {
        // Notification id 1 is read back. Later pushes replace it, as the second test shows, and
        // it is null when nothing was posted.
        return shadowOf(gerente()).getNotification(1);
    }

    private AlarmeManager fila() {
        return new AlarmeManager(app);
    }

    private void aguardaTela(Class<?> tela) {
        device.settleUntil(tela.getSimpleName(), () -> tela.isInstance(device.front()));
    }

    private void aguardaAviso(String texto) {
        device.settleUntil("o aviso " + texto, () -> texto.equals(ShadowToast.getTextOfLatestToast()));
    }

    private void abreInicio() {
        device.launch();
        device.front(MainActivity.class);
    }

    // Job 1: pushes in the background are stored and notified; the tap opens the right screen.
    @Test
    public void anAlarmInTheBackgroundIsQueuedOnceAndItsNotificationOpensTheAlarm() throws Exception {
        ativado("101");
        alarme("101", "7001");
        // The same idsMsgMobileApp pushed twice is stored only once: the queue's length stays 1.
        alarme("101", "7001");
        assertEquals(1, new org.json.JSONArray(prefs.getString("alarmes", "")).length());
        assertEquals("7001", fila().getAlarmeTratamento().idMsg);

        Notification aviso = notificacao();
        assertEquals(PushReceiver.ANDROID_CHANNEL_ID_ALARME, aviso.getChannelId());
        assertEquals("ALARME", shadowOf(aviso).getContentTitle());
        // FLAG_INSISTENT makes the alert sound repeat until the notification is dealt with.
        assertTrue((aviso.flags & Notification.FLAG_INSISTENT) != 0);
        NotificationChannel canal = gerente().getNotificationChannel(PushReceiver.ANDROID_CHANNEL_ID_ALARME);
        // The channel's sound is the raw resource cornetao: its URI ends with that resource id.
        assertTrue(canal.getSound().toString().endsWith("/" + R.raw.cornetao));

        // Firing the contentIntent is what a tap on the notification does.
        aviso.contentIntent.send();
        aguardaTela(AceiteAlarmeActivity.class);
        assertTrue(device.screen(), device.screen().contains("Alarme não ativado"));
    }

    // Job 1: in the background a message and an inspector's answer are stored and notified; a
    // CLEAR removes the alarm without a notification.
    @Test
    public void messageInspectorAndClearPushesAreStoredInTheBackground() throws Exception {
        ativado("101");
        push("tipoNotificacao", "MENSAGEM", "idConta", "101", "nomeConta", "Residência Silva", "idPainel", "0101",
                "dadosConta", "Residência Silva", "mensagem", "Partição Casa ARMADA por Carlos Silva",
                "dadosParticao", "[{\"idConta\":\"101\",\"noParticao\":\"1\",\"armada\":\"1\"}]");
        // A message push in the background is stored as flags and text, arm state included, and
        // notified on the message channel under the armed title.
        assertEquals(1, prefs.getInt("mensagem", 0));
        assertEquals("Partição Casa ARMADA por Carlos Silva", prefs.getString("push_mensagem", ""));
        assertTrue(prefs.getString("push_dadosParticao", "").contains("\"armada\":\"1\""));
        Notification aviso = notificacao();
        assertEquals(PushReceiver.ANDROID_CHANNEL_ID_MENSAGEM, aviso.getChannelId());
        assertEquals("ALARME ARMADO", shadowOf(aviso).getContentTitle());

        alarme("101", "7003");
        inspetor("7003", "AMBIENTEOK");
        assertEquals(1, prefs.getInt("inspetor", 0));
        assertEquals("AMBIENTEOK", prefs.getString("tipoResposta", ""));
        assertEquals("INSPEÇÃO", shadowOf(notificacao()).getContentTitle());

        // CLEAR empties the queue but leaves notification 1 as it was, the inspection one, which
        // still opens InspecaoActivity.
        push("tipoNotificacao", "CLEAR", "idMsgClear", "7003");
        assertFalse(fila().temAlarme());
        assertEquals("INSPEÇÃO", shadowOf(notificacao()).getContentTitle());
        notificacao().contentIntent.send();
        aguardaTela(InspecaoActivity.class);
    }

    // Job 1: with a screen in front it reacts to the push itself, and no notification shows.
    @Test
    public void withTheAppInFrontTheOpenScreenReactsToThePush() {
        ativado("101");
        abreInicio();
        alarme("101", "7003");
        // With the home screen in front, the alarm push opens AceiteAlarmeActivity directly.
        aguardaTela(AceiteAlarmeActivity.class);
        assertTrue(device.screen(), device.screen().contains("Violação"));
        push("tipoNotificacao", "CLEAR", "idMsgClear", "7003");
        aguardaTela(MainActivity.class);
        assertFalse(fila().temAlarme());
        // Null because nothing was posted for either push.
        assertEquals(null, notificacao());
    }

    // Job 2: the message dialog on the home screen, the arm state it carries, the pushed account.
    @Test
    public void aMessageShowsCentralInformaUpdatesTheArmStateAndOpensThePushedAccount() {
        ativado("102");
        abreInicio();
        assertTrue(device.screen(), device.screen().contains("Desarmado"));
        // The panel is armed at its keypad; the central tells the phone.
        standIn.servidor.dados.conta("102").getAsJsonArray("particoes").get(0).getAsJsonObject().addProperty("armadoDesarmado", "1");
        // dadosParticao uses noParticao -1 while the server's first partition of 102 is already
        // armed; the home screen then shows Armado together with the message.
        push("tipoNotificacao", "MENSAGEM", "idConta", "102", "nomeConta", "Loja Centro", "idPainel", "0102",
                "mensagem", "Loja Centro ARMADA por Marta Souza",
                "dadosParticao", "[{\"idConta\":\"102\",\"noParticao\":\"-1\",\"armada\":\"1\"}]");
        assertTrue(device.screen(), device.screen().contains("Armado"));
        assertTrue(device.screen(), device.screen().contains("Loja Centro ARMADA por Marta Souza"));
        Tela.toca(device.front(), "OK");

        // A message for account 101 while 102 is active shows Central Informa, and its button
        // makes 101 the active account.
        push("tipoNotificacao", "MENSAGEM", "idConta", "101", "nomeConta", "Residência Silva", "idPainel", "0101",
                "mensagem", "Visita técnica agendada para amanhã às 9h");
        assertTrue(device.screen(), device.screen().contains("Central Informa"));
        Tela.toca(device.front(), "Acessar a conta");
        device.settleUntil("a conta 101", () -> "101".equals(prefs.getString("idConta", ""))
                && device.front() instanceof MainActivity && device.screen().contains("Residência Silva"));
    }

    // Job 3: details by type, the local ignore moving to the next alarm, accept opening Tratamento.
    @Test
    public void acceptOpensTheTreatmentAndIgnoreMovesToTheNextAlarm() {
        ativado("101");
        alarme("101", "7004");
        alarme("101", "7001");
        device.open(new Intent(app, AceiteAlarmeActivity.class));
        // Alarms show in arrival order: 7004 first, then 7001 after Ignorar.
        device.settleUntil("quem desarmou", () -> device.screen().contains("Desarmado por Carlos Silva em 2026-12-10 07:55:12"));
        assertTrue(device.screen(), device.screen().contains("Desarmado fora de hora"));
        Tela.toca(device.front(), "Ignorar");
        device.settle();
        assertTrue(device.screen(), device.screen().contains("Alarme não ativado"));
        assertTrue(device.screen(), device.screen().contains("Partição: 1 Casa"));
        Tela.toca(device.front(), "Aceitar");
        aguardaTela(TratamentoActivity.class);
        // Aceitar is recorded on the server as ACEITO and in the local queue as alarmeAceito 1.
        assertEquals("ACEITO", situacao("101", "7001"));
        assertEquals(1, fila().getAlarmeTratamento().alarmeAceito);
    }

    // Job 3: an alarm another user took first, and the service-order types (gerarOs, ignorarTratamento).
    @Test
    public void anAlarmTreatedByAnotherUserAndTheServiceOrderTypes() {
        ativado("101");
        alarme("101", "7007");
        alarme("101", "7005");
        alarme("101", "7008");
        device.open(new Intent(app, AceiteAlarmeActivity.class));
        // Three alarms are queued. 7007 is already taken by another user, so its Aceitar only
        // warns and moves on to 7005. 7005 then goes out as a service order and 7008 is ignored,
        // which empties the queue.
        Tela.toca(device.front(), "Aceitar");
        aguardaAviso("Alarme já está em tratamento por outro usuário");
        device.settleUntil("a falha de energia", () -> device.screen().contains("Falha de energia elétrica"));
        Tela.toca(device.front(), "Abrir OS");
        aguardaAviso("Pedido de Ordem de Serviço encaminhado com sucesso.");
        device.settleUntil("a bateria baixa", () -> device.screen().contains("Bateria baixa"));
        assertEquals("OS", situacao("101", "7005"));
        Tela.toca(device.front(), "Ignorar");
        aguardaAviso("Alarme ignorado com sucesso");
        aguardaTela(MainActivity.class);
        assertEquals("IGNORADO", situacao("101", "7008"));
        assertFalse(fila().temAlarme());
    }

    // Job 3: with no connection, Accept, Abrir OS and the service order's Ignore send nothing,
    // say so and leave the screen free for the next try.
    @Test
    public void withoutAConnectionTheAlarmsButtonsSayItAndLeaveTheScreenFree() {
        ativado("101");
        alarme("101", "7005");
        alarme("101", "7001");
        device.open(new Intent(app, AceiteAlarmeActivity.class));
        ConnectivityManager rede = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored later; setting null makes the app see
        // no connection.
        NetworkInfo conectada = rede.getActiveNetworkInfo();
        shadowOf(rede).setActiveNetworkInfo(null);
        for (String botao : new String[]{"Abrir OS", "Ignorar"}) {
            Tela.toca(device.front(), botao);
            aguardaAviso("Sem internet disponível no momento");
            // After each refusal no dialog is left showing, so the same buttons can be used again
            // right away.
            assertFalse(device.screen(), ShadowDialog.getLatestDialog().isShowing());
        }
        shadowOf(rede).setActiveNetworkInfo(conectada);
        Tela.toca(device.front(), "Ignorar");
        device.settleUntil("o alarme seguinte", () -> device.screen().contains("Alarme não ativado"));
        shadowOf(rede).setActiveNetworkInfo(null);
        Tela.toca(device.front(), "Aceitar");
        aguardaAviso("Sem internet disponível no momento");
        assertFalse(device.screen(), ShadowDialog.getLatestDialog().isShowing());
        // Only the Ignorar made while online reached the server; 7001 stays untreated, with an
        // empty situacao.
        assertEquals("IGNORADO", situacao("101", "7005"));
        assertEquals("", situacao("101", "7001"));
    }

    // Job 4: the panic's own address and position, the last one from the server, then the map.
    @Test
    public void aPanicOutOfBaseShowsItsAddressAndOpensTheMap() {
        ativado("101");
        // An earlier message push carries an older estimated address and position. The panic alarm
        // must show its own address instead.
        push("tipoNotificacao", "MENSAGEM", "idConta", "102", "mensagem", "Mensagem anterior",
                "ruaEstimada", "Rua Antiga", "numeroEstimado", "1", "bairroEstimado", "B", "cidadeEstimada", "C",
                "estadoEstimado", "E", "latitude", "-1.0", "longitude", "-1.0");
        alarme("101", "7006");
        device.open(new Intent(app, AceiteAlarmeActivity.class));
        assertTrue(device.screen(), device.screen().contains("CARLOS SILVA ESTÁ EM PÂNICO FORA DA BASE"));
        assertTrue(device.screen(), device.screen().contains("Rua: Rua 14 de Julho"));
        // Without a maps app, the tap only warns, and the address shown changes to the last one
        // fetched from the server.
        Tela.toca(device.front(), "Localização");
        aguardaAviso("Instale o aplicativo Google Maps");
        assertTrue(device.screen(), device.screen().contains("Rua: Avenida Afonso Pena"));

        ComponentName mapas = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addDataScheme("geo");
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering an activity for VIEW intents with a geo scheme makes the second tap resolve
        // and leave the app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mapas);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mapas, geo);
        Tela.toca(device.front(), "Localização");
        device.settleUntil("o mapa", () -> !device.otherApps().isEmpty());
        // The intent sent out is a geo URI whose center and query are both the alarm's position.
        assertTrue(device.otherApps().get(0).getData().toString().startsWith("geo:-20.4631,-54.6158?q=-20.4631,-54.6158"));
    }

    // Job 5: postpone after the password; the alarm ends and, none left, the home screen opens.
    @Test
    public void notArmedIsPostponedAfterThePassword() {
        ativado("101");
        alarme("101", "7001");
        aceita(TratamentoActivity.class);
        assertTrue(device.screen(), device.screen().contains("Partição: 1 Casa"));
        // 30 minutos, followed by the login password, postpones the alarm; the server records
        // PRORROGADO and, with the queue empty, the home screen opens.
        Tela.toca(device.front(), "30 minutos");
        senha("1234");
        aguardaTela(MainActivity.class);
        assertEquals("PRORROGADO", situacao("101", "7001"));
        assertFalse(fila().temAlarme());
    }

    // Job 5: the third wrong password on the postpone logs out and drops the alarms.
    @Test
    public void threeWrongPasswordsLogOut() {
        ativado("101");
        alarme("101", "7001");
        aceita(TratamentoActivity.class);
        // Each round taps Hoje não and enters a wrong password, then waits until either the
        // postpone layout shows again or the screen has left the treatment.
        for (int vez = 1; vez <= 3; vez++) {
            Tela.toca(device.front(), "Hoje não");
            senha("9999");
            device.settleUntil("a resposta", () -> !(device.front() instanceof TratamentoActivity)
                    || device.front().findViewById(R.id.prorrogacao_layout).isShown());
        }
        // After the third wrong password, TokenActivity opens with the token removed and the queue
        // cleared.
        aguardaTela(TokenActivity.class);
        assertFalse(prefs.contains("token"));
        assertFalse(fila().temAlarme());
    }

    // Job 5: arm now; over HTTP the panel refuses the open zone, over the command socket (account
    // 103) the event is concluded, the panel armed and the treatment ends.
    @Test
    public void armNowOverHttpAndOverTheCommandSocket() {
        ativado("101");
        alarme("101", "7001");
        // Account 103's alarm is queued behind 101's and is reached after 101's is postponed with
        // Hoje não.
        alarme("103", "7101");
        aceita(TratamentoActivity.class);
        Tela.toca(device.front(), R.id.botao_armar_tratamento);
        senha("1234");
        // Over HTTP the arm is refused with the open zone named, and the treatment screen stays in
        // front.
        aguardaAviso("Zonas abertas: 2 - Janela do quarto");
        device.front(TratamentoActivity.class);

        Tela.toca(device.front(), "Hoje não");
        senha("1234");
        aguardaTela(AceiteAlarmeActivity.class);
        assertTrue(device.screen(), device.screen().contains("Conta: Galpão Norte"));
        Tela.toca(device.front(), "Aceitar");
        aguardaTela(TratamentoActivity.class);
        Tela.toca(device.front(), R.id.botao_armar_tratamento);
        senha("1234");
        aguardaTela(MainActivity.class);
        // Over the command socket, the server data shows the partition armed ("1") and the event
        // CONCLUIDO.
        assertEquals("1", particao("103", 0).get("armadoDesarmado").getAsString());
        assertEquals("CONCLUIDO", situacao("103", "7101"));
    }

    // Job 5: the cameras (none, then one) and the outputs of the alarm's account.
    @Test
    public void fromTheTreatmentTheCamerasAndTheOutputsOpen() {
        ativado("101");
        alarme("101", "7001");
        aceita(TratamentoActivity.class);
        // The account's cameras are removed on the server and then put back, so the same button
        // first warns and then opens GridCamerasActivity.
        JsonArray cameras = standIn.servidor.dados.conta("101").getAsJsonArray("cameras");
        standIn.servidor.dados.conta("101").add("cameras", new JsonArray());
        Tela.toca(device.front(), "Câmeras");
        aguardaAviso("Não existem cameras vinculadas a esta conta");
        standIn.servidor.dados.conta("101").add("cameras", cameras);
        Tela.toca(device.front(), "Câmeras");
        aguardaTela(GridCamerasActivity.class);
        device.front().finish();
        aguardaTela(TratamentoActivity.class);
        Tela.toca(device.front(), "Automação");
        aguardaTela(AutomacaoActivity.class);
    }

    // Job 6: disarm now over HTTP; the all-partitions choice says disarm.
    @Test
    public void notDisarmedIsDisarmedNow() {
        ativado("101");
        alarme("101", "7002");
        aceita(Tratamento2Activity.class);
        assertTrue(device.screen(), device.screen().contains("Alarme não desativado"));
        Tela.toca(device.front(), R.id.botao_desarmar_tratamento);
        // The confirmation text appears before the password is asked for, saying that all
        // partitions will be disarmed.
        assertTrue(device.screen(), device.screen().contains("Desarmar todas as partições?"));
        senha("1234");
        aguardaTela(MainActivity.class);
        // Partition index 1 of account 101 ends up disarmed ("0").
        assertEquals("0", particao("101", 1).get("armadoDesarmado").getAsString());
        assertEquals("CONCLUIDO", situacao("101", "7002"));
    }

    // Job 7: the violation's zones, then cameras, history, service order and panic.
    @Test
    public void aViolationShowsItsZonesAndOpensHistoryServiceOrderAndPanic() {
        ativado("101");
        alarme("101", "7003");
        device.open(new Intent(app, AceiteAlarmeActivity.class));
        // The accept screen lists the violated zones; after Aceitar, the treatment screen shows
        // the trigger zone and the violated list together.
        device.settleUntil("as zonas", () -> device.screen().contains("Zonas violadas:\n2 - Janela do quarto"));
        assertTrue(device.screen(), device.screen().contains("Disparo na zona:\n2 Janela do quarto"));
        Tela.toca(device.front(), "Aceitar");
        aguardaTela(DisparoActivity.class);
        device.settleUntil("as zonas", () -> device.screen().contains("Disparo na zona:\n2 Janela do quarto\n\nZonas violadas:\n2 - Janela do quarto"));
        // With no cameras on the server, Câmeras only warns.
        standIn.servidor.dados.conta("101").add("cameras", new JsonArray());
        Tela.toca(device.front(), "Câmeras");
        aguardaAviso("Não existem cameras vinculadas a esta conta");
        for (String[] botao : new String[][]{{"Histórico", "HistoricoActivity"}, {"Ordem de serviço", "SomaOsActivity"}}) {
            Tela.toca(device.front(), botao[0]);
            device.settleUntil(botao[1], () -> device.front().getClass().getSimpleName().equals(botao[1]));
            device.front().finish();
            aguardaTela(DisparoActivity.class);
        }
        // Both location permissions are granted before Pânico, which then opens PanicActivity.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Tela.toca(device.front(), "Pânico");
        aguardaTela(PanicActivity.class);
    }

    // Jobs 7 and 9: OK after the password ends the treatment and the next alarm opens; ignoring
    // the last one returns home.
    @Test
    public void okAfterThePasswordEndsTheViolationAndTheNextAlarmOpens() {
        ativado("101");
        alarme("101", "7003");
        alarme("101", "7002");
        aceita(DisparoActivity.class);
        Tela.toca(device.front(), "OK");
        // A wrong password only warns and leaves the treatment open. The right one concludes 7003
        // and moves on to 7002.
        senha("9999");
        aguardaAviso("Senha incorreta, por favor tente novamente");
        Tela.toca(device.front(), "OK");
        senha("1234");
        aguardaTela(AceiteAlarmeActivity.class);
        assertTrue(device.screen(), device.screen().contains("Alarme não desativado"));
        assertEquals("CONCLUIDO", situacao("101", "7003"));
        Tela.toca(device.front(), "Ignorar");
        aguardaTela(MainActivity.class);
    }

    // Job 8: the inspector sent from the violation; his answer, its photos, and the release.
    @Test
    public void theInspectorsAnswerShowsThePhotosAndReleasesTheAlarm() {
        ativado("101");
        alarme("101", "7003");
        aceita(DisparoActivity.class);
        Tela.toca(device.front(), "Inspetor");
        // Sending the inspector returns to the home screen and records INSPETOR on the server.
        aguardaTela(MainActivity.class);
        assertEquals("INSPETOR", situacao("101", "7003"));

        inspetor("7003", "AMBIENTEOK");
        aguardaTela(InspecaoActivity.class);
        assertTrue(device.screen(), device.screen().contains("Inspetor no local: ambiente verificado"));
        Tela.toca(device.front(), "Fotos");
        aguardaTela(GridFotoActivity.class);
        GridView grade = device.front().findViewById(R.id.grid_foto);
        Tela.raiz(device.front());
        // The photo grid holds two items; tapping the second opens FotoActivity on page 1.
        assertEquals(2, grade.getAdapter().getCount());
        grade.performItemClick(grade.getChildAt(1), 1, 0);
        aguardaTela(FotoActivity.class);
        assertEquals(1, ((ViewPager) device.front().findViewById(R.id.pager)).getCurrentItem());
        device.front().finish();
        aguardaTela(GridFotoActivity.class);
        device.front().finish();
        aguardaTela(InspecaoActivity.class);

        Tela.toca(device.front(), "Liberar");
        aguardaTela(MainActivity.class);
        // The default of 1 makes the check pass only if Liberar wrote 0 to inspetor, not merely if
        // the key is missing; the server records LIBERAR.
        assertEquals(0, prefs.getInt("inspetor", 1));
        assertEquals("LIBERAR", alarmeDoServidor("101", "7003").get("inspecao").getAsString());
    }

    // Job 8: a violated environment shows its dialog on the home screen, which opens its account.
    @Test
    public void aViolatedEnvironmentShowsItsDialogOnTheHomeScreen() {
        ativado("102");
        abreInicio();
        // The inspector push is for account 101 while 102 is active, so the dialog's button
        // switches to 101.
        inspetor("7003", "AMBIENTEVIOLADO");
        device.settleUntil("o aviso da vistoria", () -> device.front() instanceof MainActivity
                && device.screen().contains("Informamos que a vistoria do local foi realizada e em breve você será contactado por um operador"));
        Tela.toca(device.front(), "Acessar a conta");
        device.settleUntil("a conta 101", () -> "101".equals(prefs.getString("idConta", ""))
                && device.front() instanceof MainActivity && device.screen().contains("Residência Silva"));
    }
}
