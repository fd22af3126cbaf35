/*
 * Exercises the app's background work under Robolectric, end to end against the StandIn server.
 * Each test seeds the Tray preferences the way a finished activation leaves them. It then edits
 * the server's per-account JSON, moves the Device clock forward, and checks screens, preferences,
 * running services, alarms, jobs, toasts and local broadcasts. The StandIn rule has order 0, so
 * under JUnit it is the outer rule: its server is up before the Device rule applies and is stopped
 * after it. Helpers build the logged-in state (logado, naTelaInicial), reach an account's server
 * data (conta) and capture local broadcasts (ouvir).
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.pushy.sdk.config.PushyMQTT;

/** The background work: arm-state polling, push listening, account refresh, panic, secure entry, location. */
@RunWith(RobolectricTestRunner.class)
public class SegundoPlanoTest {

    /**
     * Order 0 wraps the Device rule, so every test and every Device step runs with the server
     * already started.
     */
    @Rule(order = 0)
    public StandIn standIn = new StandIn();

    @Rule(order = 1)
    public Device device = new Device();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same Tray store the tests seed the logged-in state into and read the app's saved state
     * from.
     */
    private final AppPreferences prefs = new AppPreferences(app);

    /** The prefs a finished activation leaves for this account (the refresh fills the rest). */
    private void logado(String vinculo, String idConta, String... outras) {
        // Puts vinculo first because sessao makes the first entry the principal account;
        // logado("1001", "101", "1003") gives the active list {"1001", "1003"}.
        String[] ativas = new String[outras.length + 1];
        ativas[0] = vinculo;
        System.arraycopy(outras, 0, ativas, 1, outras.length);
        prefs.put("logado", 1);
        // A new session registered on the server, so the server recognises the token; a token it
        // has no session for is the case tested in anUnknownTokenClears….
        prefs.put("token", standIn.sessao(ativas));
        prefs.put("code", "123456");
        prefs.put("idEmpresa", "1");
        prefs.put("idConta", idConta);
        prefs.put("idTokenEmpresaContaFone", vinculo);
    }

    /** Logged in on the home screen, its first refresh (accounts, then their logos) done. */
    private void naTelaInicial(String vinculo, String idConta) {
        logado(vinculo, idConta);
        device.launch();
        // Only the stored accounts JSON after a refresh carries logoEmpresaPath, so this waits for
        // that refresh; the plain settle that follows lets the logo loading finish.
        device.settleUntil("a atualização das contas", () -> prefs.getString("Contas", "").contains("logoEmpresaPath"));
        device.settle();
    }

    private JsonObject conta(String idConta) {
        // Tests edit this object in place and expect the server's next reply to carry the edit.
        return standIn.servidor.dados.conta(idConta);
    }

    /** The local broadcasts of this action from now on, as a caller of the app listens. */
    private List<Intent> ouvir(String acao) {
        List<Intent> recebidos = new ArrayList<>();
        // LocalBroadcastManager delivers only what is sent through it inside this process; the
        // receiver is never unregistered, so it keeps collecting for the rest of the test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recebidos.add(intent);
            }
        }, new IntentFilter(acao));
        // The list fills as broadcasts arrive, so callers settle and then look at its size.
        return recebidos;
    }

    private String botaoArme() {
        // The label under the arm button, which shows either the arm state or the text for the
        // partition list.
        return ((TextView) device.front().findViewById(R.id.tx_armadodesarmado)).getText().toString();
    }

    @Test
    public void theArmStatePollShowsWhatThePanelChangedTo() {
        naTelaInicial("1002", "102");
        // The first partition of account 102; each field set on it is what the next arm-state poll
        // receives.
        JsonObject painel = conta("102").getAsJsonArray("particoes").get(0).getAsJsonObject();

        painel.addProperty("armadoDesarmado", "1");
        // Each five-minute step is expected to bring one poll, so each step checks exactly one
        // server change.
        device.advance(Duration.ofMinutes(5));
        assertEquals("Armado", botaoArme());
        assertTrue(prefs.getBoolean("armadoDesarmadoLiberado", false));

        painel.addProperty("armadoDesarmado", "0");
        device.advance(Duration.ofMinutes(5));
        assertEquals("Desarmado", botaoArme());
        // The default of -1 makes the check fail if the key was never written, rather than
        // matching a missing value.
        assertEquals(0, prefs.getInt("ArmadoDesarmado", -1));

        // The poll should turn command permission off again after it was switched on above.
        painel.addProperty("liberaArmeDesarme", "0"); // the server takes the commands back
        device.advance(Duration.ofMinutes(5));
        // The default is true, so a missing key fails the check instead of passing as false.
        assertFalse(prefs.getBoolean("armadoDesarmadoLiberado", true));
    }

    @Test
    public void theThirtySecondAlarmListensForPushesAgain() {
        // Pushy's device token and auth key live in the default SharedPreferences, not in Tray;
        // commit writes them at once, so they exist before launch schedules Pushy's MQTT job.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pushyToken", "aparelho").putString("pushyAuthKey", "segredo").commit();
        logado("1001", "101");
        device.launch();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(PushyMQTT.MQTT_JOB_ID));

        jobs.cancelAll(); // the system ended Pushy's listening
        // After the thirty-second alarm the MQTT job must be pending again, even though every job
        // was cancelled.
        device.advance(Duration.ofSeconds(30));
        assertNotNull(jobs.getPendingJob(PushyMQTT.MQTT_JOB_ID));
    }

    @Test
    public void resumingTheHomeScreenRefreshesTheAccountsAtMostEveryTenMinutes() throws Exception {
        // Two active links, 1001 being the principal; account 103 gets an empty partition array,
        // so that later it is the account without partitions.
        logado("1001", "101", "1003");
        conta("103").add("particoes", new JsonArray());
        JsonObject camera = new JsonObject();
        camera.addProperty("nome", "Portão");
        conta("101").getAsJsonArray("cameras").add(camera);
        device.launch();
        device.settleUntil("as contas guardadas", () -> prefs.getString("Contas", "").contains("logoEmpresaPath"));
        device.settle();
        // One stored account per active link.
        assertEquals(2, new JSONArray(prefs.getString("Contas", "")).length());
        assertEquals("Residência Silva", prefs.getString("nomeConta", ""));
        assertEquals("Casa", prefs.getString("nomeParticaoAtual", ""));
        // The current account's cameras are saved as JSON text, so a substring check finds the
        // camera added above.
        assertTrue(prefs.getString("CamerasContaAtual", "").contains("Portão"));

        // The server renames the account, but reopening right after the first refresh must keep
        // the old name, because refreshes are at most ten minutes apart.
        conta("101").addProperty("nomeConta", "Residência Silva e Filhos");
        device.open(new Intent(app, MainActivity.class));
        device.settle();
        assertEquals("Residência Silva", prefs.getString("nomeConta", ""));

        // Backdates the last refresh by 11 minutes (11 × 60000 ms), which is past the ten-minute
        // limit, so the next resume refreshes; it uses the yyyy-MM-dd HH:mm:ss form this key
        // holds.
        prefs.put("ultimaConsultaInfoConta", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new java.util.Date(System.currentTimeMillis() - 11 * 60000)));
        device.open(new Intent(app, MainActivity.class));
        device.settleUntil("o nome novo", () -> prefs.getString("nomeConta", "").equals("Residência Silva e Filhos"));

        // The central unlinks the active account: the next one, without partitions, takes its place.
        standIn.servidor.dados.sessao(prefs.getString("token", "")).getAsJsonArray("ativas").remove(0);
        // Link 1001 was just dropped from the session's active list; a timestamp far in the past
        // makes this resume refresh again.
        prefs.put("ultimaConsultaInfoConta", "2000-01-01 00:00:00");
        device.open(new Intent(app, MainActivity.class));
        // With 1001 gone, account 103 becomes current; it has no partitions, so the partition keys
        // must be removed, not left over from 101.
        device.settleUntil("a outra conta", () -> prefs.getString("idConta", "").equals("103"));
        assertFalse(prefs.contains("nomeParticaoAtual"));
        assertFalse(prefs.contains("ParticoesContaAtual"));
    }

    @Test
    public void anUnknownTokenClearsTheAppStopsTheServicesAndOpensTheStart() {
        logado("1001", "101");
        // A token the server holds no session for.
        prefs.put("token", "desconhecido");
        device.launch();
        device.settleUntil("a tela do telefone", () -> device.front() instanceof TokenActivity);
        // The reset drops logado, stops both polling services and leaves no alarm scheduled in
        // AlarmManager.
        assertFalse(prefs.contains("logado"));
        assertNull(device.service(ArmadoDesarmadoService.class));
        assertNull(device.service(InformacoesContaService.class));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aPanicIsTrackedEveryThirtySecondsUntilTheCentralConcludesIt() {
        logado("1001", "101");
        prefs.put("idMessagePanico", "9001"); // as the panic's reply with idMessage leaves it
        // Starts the tracking service directly, as the panic flow would after its reply.
        app.startService(new Intent(app, PanicoService.class));
        // The server counts the queries for this panic in consultas; the property first appears
        // with the first query.
        JsonObject panico = conta("101").getAsJsonArray("panicos").get(0).getAsJsonObject();
        device.settleUntil("a primeira consulta", () -> panico.has("consultas"));
        device.settle();
        assertNotNull(device.service(PanicoService.class));

        panico.addProperty("concluido", 1);
        // Allows up to 45 seconds, one thirty-second cycle plus margin, so exactly two queries
        // happen: the first one and the one that sees concluido.
        device.settleUntil("o fim do rastreio", Duration.ofSeconds(45), () -> device.service(PanicoService.class) == null);
        assertEquals(2, panico.get("consultas").getAsInt());
        // The id is cleared to an empty value rather than removed; the null default would expose a
        // removal.
        assertEquals("", prefs.getString("idMessagePanico", null));
    }

    @Test
    public void aSecureEntryNotConfirmedInTimeWarnsTheCentralWithThePosition() {
        naTelaInicial("1001", "101");
        Tela.toca(device.front(MainActivity.class), R.id.bt_segura);
        device.settle();
        TextView tempo = device.front(EntradaSeguraActivity.class).findViewById(R.id.tempo_entrada_segura);
        // The countdown starts at three minutes in mm:ss, and one second later it shows 02:59.
        assertEquals("03:00", tempo.getText().toString());
        device.advance(Duration.ofSeconds(1));
        assertEquals("02:59", tempo.getText().toString());

        // The event count before the warning; the new event will be found at this index.
        int eventos = conta("101").getAsJsonArray("eventos").size();
        ConnectivityManager rede = app.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored after the offline attempt.
        NetworkInfo conectada = rede.getActiveNetworkInfo();
        shadowOf(rede).setActiveNetworkInfo(null); // offline at the end: the countdown goes on
        // 1 + 179 = 180 seconds, the end of the countdown, reached while offline.
        device.advance(Duration.ofSeconds(179));
        device.settleUntil("a falha", () -> "Falha ao avisar a central, nova contagem iniciada".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(rede).setActiveNetworkInfo(conectada);
        // With the network back, one second after the restart the warning reaches the central and
        // the service stops.
        device.advance(Duration.ofSeconds(1));
        device.settleUntil("o fim", () -> tempo.getText().toString().equals("Entrada não confirmada: a central foi avisada"));
        assertNull(device.service(EntradaSeguraService.class));
        JsonObject evento = conta("101").getAsJsonArray("eventos").get(eventos).getAsJsonObject();
        assertEquals("Entrada não segura", evento.get("traducaoEvento").getAsString());
        // No location fix exists here, so the position sent with the event is 0.0.
        assertEquals(0.0, evento.getAsJsonObject("localizacao").get("latitude").getAsDouble(), 0);
    }

    @Test
    public void aSecureEntryConfirmedWithThePasswordStopsTheCountdownWithoutAnAlarm() {
        naTelaInicial("1001", "101");
        EntradaSeguraActivity tela = ContaAtiva.gaveta(device, R.id.drawer_entrada_segura, EntradaSeguraActivity.class);
        TextView tempo = tela.findViewById(R.id.tempo_entrada_segura);
        EditText senha = tela.findViewById(R.id.senha_entrada_segura);
        // The event count before any attempt; a confirmed entry must leave it unchanged.
        int eventos = conta("101").getAsJsonArray("eventos").size();
        Tela.toca(tela, "Confirmar entrada");
        assertEquals("Este campo é obrigatório", String.valueOf(senha.getError()));
        senha.setText("123");
        Tela.toca(tela, "Confirmar entrada");
        // Three digits are rejected, because the password must have exactly four digits.
        assertEquals("A senha deve conter 4 dígitos", String.valueOf(senha.getError()));

        // 9999 is not the session's password (1234), so the central refuses it while the countdown
        // goes on, as the 02:59 check shows.
        senha.setText("9999");
        Tela.toca(tela, "Confirmar entrada");
        device.settleUntil("a recusa", () -> "Senha incorreta, por favor tente novamente".equals(ShadowToast.getTextOfLatestToast()));
        device.advance(Duration.ofSeconds(1));
        assertEquals("02:59", tempo.getText().toString());

        senha.setText("1234");
        Tela.toca(tela, "Confirmar entrada");
        device.settleUntil("a confirmação", () -> tempo.getText().toString().equals("Entrada segura confirmada"));
        assertNull(device.service(EntradaSeguraService.class));
        // A full 180 seconds more with the text unchanged shows the countdown stopped and sent
        // nothing.
        device.advance(Duration.ofSeconds(180));
        assertEquals("Entrada segura confirmada", tempo.getText().toString());
        assertEquals(eventos, conta("101").getAsJsonArray("eventos").size());
    }

    @Test
    public void aSecureEntryTheCentralRefusesShowsTheErrorAndCountsAgain() {
        naTelaInicial("1001", "101");
        conta("101").addProperty("temEntradaSegura", 0); // the contract ended on the server
        Tela.toca(device.front(MainActivity.class), R.id.bt_segura);
        device.settle();
        // At the end of the countdown the server refuses the warning; the same failure toast shows
        // and the service keeps running for a new count.
        device.advance(Duration.ofSeconds(180));
        device.settleUntil("o erro", () -> "Falha ao avisar a central, nova contagem iniciada".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(device.service(EntradaSeguraService.class));

        // Turning the feature back on lets the warning of the restarted count go through one
        // second later.
        conta("101").addProperty("temEntradaSegura", 1);
        TextView tempo = device.front(EntradaSeguraActivity.class).findViewById(R.id.tempo_entrada_segura);
        device.advance(Duration.ofSeconds(1));
        device.settleUntil("o fim", () -> tempo.getText().toString().equals("Entrada não confirmada: a central foi avisada"));
    }

    @Test
    public void everyCallerGetsItsAnswerWithoutAFix() {
        List<Intent> respostas = ouvir("br.com.tallevel.gosecurity.action.RECEIVE_GPS_HTTP");
        // Sends one origin at a time, waiting for a single answer, so each answer can be matched
        // to the origin it echoes.
        for (String origem : new String[]{"callPanicActivity", "callEmergenciaMedica", "PanicoService", "EntradaSeguraService"}) {
            app.sendBroadcast(new Intent(app, GetLocationGPSReceiver.class).putExtra("origem", origem));
            device.settleUntil("a resposta a " + origem, () -> respostas.size() == 1);
            // Removing the answer empties the list again for the next origin's wait.
            Intent resposta = respostas.remove(0);
            assertEquals(origem, resposta.getStringExtra("origem"));
            assertEquals(0.0, resposta.getDoubleExtra("latitude", -1), 0);
            assertEquals(0.0, resposta.getDoubleExtra("longitude", -1), 0);
            // Without a fix the answer carries 0.0 for both coordinates and
            // apenasVerificaStatusProvidencia set to true.
            assertTrue(resposta.getBooleanExtra("apenasVerificaStatusProvidencia", false));
        }
        // The toast that tells the user the location could not be obtained.
        assertEquals("GoSecurity - Falha ao tentar obter a localização do dispositivo. Verifique as configurações e permissões de localização",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gpsServiceAnswersWithTheCallersExtrasAndTheLastKnownPosition() {
        // The fine location permission, an enabled GPS provider and a last known location are what
        // the service needs to answer with a real position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location posicao = new Location(LocationManager.GPS_PROVIDER);
        posicao.setLatitude(-20.4697);
        posicao.setLongitude(-54.6201);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, posicao);
        List<Intent> respostas = ouvir("br.com.tallevel.gosecurity.action.RECEIVE_GPS_HTTP");
        // The origem extra must come back unchanged in the answer.
        app.startService(new Intent(app, GpsService.class).setAction(Constants.ACTION_GET_GPS_POSITION).putExtra("origem", "chamador"));
        device.settleUntil("a posição", () -> !respostas.isEmpty());
        assertEquals("chamador", respostas.get(0).getStringExtra("origem"));
        assertEquals(-20.4697, respostas.get(0).getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-54.6201, respostas.get(0).getDoubleExtra("longitude", 0), 1e-9);
    }

    @Test
    public void anEmergencyWithoutPlayServicesGoesWithoutThePosition() {
        List<Intent> respostas = ouvir("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_EMERGENCIA");
        // The array holds the values the other tests keep as idEmpresa, idConta and token,
        // followed by MEDICA; without Play services the emergency is still sent, only without a
        // position.
        new LocalizacaoEmergencia(app, new ProgressDialog(app), new String[]{"1", "101", standIn.sessao("1001"), "MEDICA"}).inicializaGps();
        device.settleUntil("o envio", () -> !respostas.isEmpty());
        assertEquals("Não foi possível obter a localização do dispositivo, por isso, a emergência foi enviada sem localização",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMessageReceiverRoutesClearAndInspectorPushes() {
        logado("1001", "101");
        // setPackage limits the broadcast to this app, so the app's own receiver gets it.
        app.sendBroadcast(new Intent(Constants.ACTION_RECEIVE_PUSH).setPackage(app.getPackageName())
                .putExtra("tipoNotificacao", "CLEAR"));
        // A CLEAR push brings the home screen to the front.
        device.settleUntil("a tela inicial", () -> device.front() instanceof MainActivity);

        prefs.put("inspetor", 1); // as PushReceiver leaves an inspector's push
        prefs.put("tipoResposta", "AMBIENTEOK");
        prefs.put("push_nomeconta", "Residência Silva");
        prefs.put("push_mensagem", "Ambiente verificado");
        app.sendBroadcast(new Intent(Constants.ACTION_RECEIVE_PUSH).setPackage(app.getPackageName())
                .putExtra("tipoNotificacao", "INSPETOR").putExtra("tipoResposta", "AMBIENTEOK"));
        // With the inspector prefs set, an INSPETOR push opens the inspection screen showing the
        // pushed message.
        device.settleUntil("a inspeção", () -> device.front() instanceof InspecaoActivity);
        assertTrue(device.screen(), device.screen().contains("Ambiente verificado"));
    }
}
