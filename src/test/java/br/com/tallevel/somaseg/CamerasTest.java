package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import br.com.tallevel.somaseg.GridCameras.BitmapDiskCache;
import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;
import br.com.tallevel.somaseg.GridCameras.GridCamerasAdapter;
import br.com.tallevel.somaseg.hikvision.Camera;
import br.com.tallevel.somaseg.hikvision.CameraHikvision;
import br.com.tallevel.somaseg.hikvision.CameraLayoutActivity;
import br.com.tallevel.somaseg.hikvision.CameraRtsp;
import br.com.tallevel.somaseg.hikvision.PlayImageView;
import br.com.tallevel.somaseg.hikvision.PlaySurfaceView;
import br.com.tallevel.somaseg.utils.Utilitarios;

/** The camera screens and the thumbnail grid against the stand-in server and its IP cameras. */
@RunWith(RobolectricTestRunner.class)
public class CamerasTest {

    @Rule(order = 0)
    public StandIn standIn = new StandIn();

    @Rule(order = 1)
    public Device device = new Device();

    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void theWallShowsTheAccountsCamerasWithBasicAndDigestSnapshotsRefreshedEachSecond() {
        GridCamerasActivity parede = abreParede("101");
        View principal = parede.findViewById(R.id.activity_cameras_http_surface);
        View portao = parede.findViewById(R.id.activity_cameras_texture_1);
        assertEquals("Cozinha", texto(parede, R.id.activity_cameras_label_0));
        assertEquals("Portão", texto(parede, R.id.activity_cameras_label_1));
        assertEquals(View.VISIBLE, parede.findViewById(R.id.activity_cameras_btn_proximo_gridCameras).getVisibility());
        // The Sala (Hikvision, Basic) is the main one; the Portão (Intelbras) asks for Digest.
        device.settleUntil("as imagens da Sala e do Portão", () -> largura(principal) == 640 && largura(portao) == 352);
        Drawable primeira = principal.getBackground();
        device.settleUntil("a imagem seguinte da Sala", () -> principal.getBackground() != primeira && largura(principal) == 640);
    }

    @Test
    public void aHikvisionCameraThatAsksForDigestShowsItsSnapshots() {
        standIn.servidor.dados.raiz.getAsJsonArray("dispositivosCamera").get(0).getAsJsonObject().addProperty("autenticacao", "digest");
        GridCamerasActivity parede = abreParede("101");
        View principal = parede.findViewById(R.id.activity_cameras_http_surface);
        device.settleUntil("a imagem da Sala (Hikvision, Digest)", () -> largura(principal) == 640);
    }

    @Test
    public void theWallsControlsSwapCamerasAndPagesPauseAndGoFullScreen() {
        GridCamerasActivity parede = abreParede("101");
        View principal = parede.findViewById(R.id.activity_cameras_http_surface);
        View card0 = parede.findViewById(R.id.activity_cameras_texture_0);

        Tela.toca(parede, R.id.activity_cameras_http_btn_avancar);
        assertEquals("Sala", texto(parede, R.id.activity_cameras_label_0));
        // Back from the start swaps with the last camera, a stream (no libVLC here: error image).
        Tela.toca(parede, R.id.activity_cameras_http_btn_voltar);
        assertTrue(erro(principal));

        Tela.toca(parede, R.id.activity_cameras_card_view_camera_1);
        assertEquals("Corredor", texto(parede, R.id.activity_cameras_label_1));
        device.settleUntil("o Portão na principal", () -> largura(principal) == 352);

        Tela.toca(parede, R.id.activity_cameras_btn_proximo_gridCameras);
        passa(Duration.ofSeconds(1));
        assertEquals("Rua", texto(parede, R.id.activity_cameras_label_0));
        assertEquals("Cozinha", texto(parede, R.id.activity_cameras_label_2));
        assertEquals(View.GONE, parede.findViewById(R.id.activity_cameras_card_view_camera_3).getVisibility());
        device.settleUntil("a imagem da Rua (D-Guard, 640x480)", () -> largura(card0) == 640);
        passa(Duration.ofSeconds(4));
        Tela.toca(parede, R.id.activity_cameras_btn_anterior_gridCameras);
        passa(Duration.ofSeconds(1));
        assertEquals("Sala", texto(parede, R.id.activity_cameras_label_0));

        // Playing since the card tap: a tap pauses the main camera, the next plays it again.
        Tela.toca(parede, R.id.activity_cameras_http_btn_play);
        duasImagens(card0);
        Drawable pausada = principal.getBackground();
        duasImagens(card0);
        assertSame(pausada, principal.getBackground());
        Tela.toca(parede, R.id.activity_cameras_http_btn_play);
        device.settleUntil("a principal de novo", () -> principal.getBackground() != pausada);

        Tela.toca(parede, R.id.activity_cameras_http_btn_full_screen);
        View grade = parede.findViewById(R.id.activity_cameras_linear_layout_gridCameras);
        device.settleUntil("a tela cheia", () -> grade.getVisibility() == View.GONE);
        assertTrue(!parede.getSupportActionBar().isShowing());
        Tela.toca(parede, R.id.activity_cameras_http_btn_full_screen);
        device.settleUntil("a volta da grade", () -> grade.getVisibility() == View.VISIBLE);
    }

    @Test
    public void backRightAfterAPageArrowClosesTheWall() {
        GridCamerasActivity parede = abreParede("101");
        Tela.toca(parede, R.id.activity_cameras_btn_proximo_gridCameras);
        // Within the half second before the next page's cameras are filled in.
        parede.onBackPressed();
        device.settle();
        passa(Duration.ofSeconds(1));
        device.front(MainActivity.class);
    }

    @Test
    public void aMainCameraWithoutAValidAddressShowsTheErrorImageNotThePreviousCamera() {
        JsonObject semEndereco = standIn.servidor.dados.conta("101").getAsJsonArray("cameras").get(0).getAsJsonObject().deepCopy();
        semEndereco.addProperty("nome", "Varanda");
        semEndereco.addProperty("ip", "");
        standIn.servidor.dados.conta("101").getAsJsonArray("cameras").add(semEndereco);
        GridCamerasActivity parede = abreParede("101");
        View principal = parede.findViewById(R.id.activity_cameras_http_surface);
        device.settleUntil("a imagem da Sala", () -> largura(principal) == 640);
        // Back from the start swaps with the last camera, the Varanda with no address.
        Tela.toca(parede, R.id.activity_cameras_http_btn_voltar);
        device.settleUntil("a imagem de erro da Varanda", () -> erro(principal));
    }

    @Test
    public void aCameraThatFailsTenTimesShowsTheErrorImage() {
        GridCamerasActivity parede = abreParede("103");
        View principal = parede.findViewById(R.id.activity_cameras_http_surface);
        device.settleUntil("a imagem de erro da Doca", () -> erro(principal));
        assertEquals(View.GONE, parede.findViewById(R.id.activity_cameras_http_progress_frame).getVisibility());
    }

    @Test
    public void anAccountWithoutCamerasShowsItsToast() {
        entra("102");
        MainActivity main = (MainActivity) device.launch();
        ((NavigationView) main.findViewById(R.id.drawer_navigation)).getMenu().performIdentifierAction(R.id.drawer_camera, 0);
        device.settle();
        assertEquals("Não existem cameras vinculadas a esta conta", ShadowToast.getTextOfLatestToast());
        device.front(MainActivity.class);
    }

    @Test
    public void theCameraListOpensTheChosenCamerasVideo() {
        entra("101");
        device.open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class));
        CameraActivity lista = device.front(CameraActivity.class);
        device.settleUntil("a lista de câmeras", () -> linhas(lista).contains("Corredor"));
        tocaLinha(lista, "Entrada");
        device.settleUntil("o vídeo da câmera", () -> device.front() instanceof CameraVideoActivity);
        CameraVideoActivity video = device.front(CameraVideoActivity.class);
        assertEquals("Entrada", video.getTitle().toString());
        assertEquals("rtsp://admin:casa2024@cameras.monitoring.example:8554/Streaming/Channels/401", video.getIntent().getStringExtra("urlCamera"));
        assertTrue(erro(video.findViewById(R.id.Sur_Player1)));
    }

    @Test
    public void anAccountWithoutCamerasListsNone() {
        entra("102");
        device.open(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class));
        CameraActivity lista = device.front(CameraActivity.class);
        device.settleUntil("o aviso na lista", () -> linhas(lista).contains("Não há cameras para esta conta"));
        tocaLinha(lista, "Não há cameras para esta conta");
        device.settle();
        device.front(CameraActivity.class);
    }

    @Test
    public void theMultiViewShowsOneFourOrNineCellsAndACellTapShowsItsCameraAlone() {
        String cameras = standIn.servidor.dados.conta("101").get("cameras").toString();
        device.open(new Intent(RuntimeEnvironment.getApplication(), CameraLayoutActivity.class)
                .putExtra("cameras", cameras).putExtra("sizeCameras", 8));
        CameraLayoutActivity multi = device.front(CameraLayoutActivity.class);
        device.settleUntil("a Sala sozinha", () -> celulas(multi, PlayImageView.class).size() == 1
                && largura(celulas(multi, PlayImageView.class).get(0)) == 640);
        assertEquals("Sala", multi.getTitle().toString());

        Tela.toca(multi, R.id.b4);
        device.settleUntil("quatro câmeras", () -> celulas(multi, PlayImageView.class).size() == 4);
        List<PlayImageView> quatro = celulas(multi, PlayImageView.class);
        int lado = multi.findViewById(R.id.Sur_Player1).getWidth() / 2;
        FrameLayout.LayoutParams terceira = (FrameLayout.LayoutParams) quatro.get(3).getLayoutParams();
        assertTrue(terceira.leftMargin - lado <= 1);
        assertEquals(lado, terceira.topMargin - ((FrameLayout.LayoutParams) quatro.get(0).getLayoutParams()).topMargin);
        device.settleUntil("as quatro imagens", () -> celulas(multi, PlayImageView.class).stream().allMatch(c -> largura(c) > 0));
        quatro.get(2).performClick();
        device.settleUntil("o Portão sozinho", () -> celulas(multi, PlayImageView.class).size() == 1
                && largura(celulas(multi, PlayImageView.class).get(0)) == 352);
        assertEquals("Portão", multi.getTitle().toString());

        Tela.toca(multi, R.id.b9);
        device.settleUntil("oito câmeras", () -> celulas(multi, PlayImageView.class).size() == 6);
        List<PlaySurfaceView> fluxos = celulas(multi, PlaySurfaceView.class);
        assertEquals(2, fluxos.size());
        assertTrue(erro(fluxos.get(0)) && erro(fluxos.get(1)));
    }

    @Test
    public void theThumbnailGridKeepsEachCamerasSnapshotOnDisk() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ArrayList<Camera> cameras = new ArrayList<>();
        cameras.add(new CameraHikvision("Sala", "cameras.monitoring.example", 8081, "admin", "casa2024", "1"));
        cameras.add(new CameraRtsp("Entrada", "rtsp://admin:casa2024@cameras.monitoring.example:8554/Streaming/Channels/401"));
        GridCamerasAdapter adapter = new GridCamerasAdapter(app, cameras, 320, "16x9", new BitmapDiskCache(app));
        int[] avisos = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                avisos[0]++;
            }
        });
        GridView grade = new GridView(app);
        View[] linhas = {adapter.getView(0, null, grade), adapter.getView(1, null, grade)};
        assertEquals("Sala", ((TextView) linhas[0].findViewById(R.id.card_view_row_camera_nome)).getText().toString());
        device.settleUntil("as duas miniaturas gravadas", () -> avisos[0] == 2);
        File[] gravadas = new File(app.getCacheDir(), "thumbs_cameras").listFiles((d, nome) -> nome.endsWith(".0"));
        assertEquals(2, gravadas.length);

        adapter.getView(0, linhas[0], grade);
        adapter.getView(1, linhas[1], grade);
        ImageView sala = linhas[0].findViewById(R.id.card_view_row_camera_image);
        ImageView entrada = linhas[1].findViewById(R.id.card_view_row_camera_image);
        device.settleUntil("as miniaturas lidas do disco", () -> sala.getDrawable() != null && entrada.getDrawable() != null);
        assertEquals(640, ((BitmapDrawable) sala.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, linhas[1].findViewById(R.id.card_view_row_camera_progress).getVisibility());
    }

    /** Taps the row of CameraActivity's list that shows this text. */
    private static void tocaLinha(Activity activity, String texto) {
        ListView lista = activity.findViewById(R.id.list_cameras);
        int posicao = linhas(activity).indexOf(texto);
        lista.performItemClick(null, posicao, lista.getItemIdAtPosition(posicao));
    }

    /** The rows of the camera list, those scrolled out of sight too. */
    private static List<String> linhas(Activity activity) {
        ListView lista = activity.findViewById(R.id.list_cameras);
        List<String> linhas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            linhas.add(String.valueOf(lista.getAdapter().getItem(i)));
        }
        return linhas;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> celulas(Activity activity, Class<T> tipo) {
        List<T> achadas = new ArrayList<>();
        ViewGroup conteudo = activity.findViewById(android.R.id.content);
        for (int i = 0; i < conteudo.getChildCount(); i++) {
            if (tipo.isInstance(conteudo.getChildAt(i)) && conteudo.getChildAt(i).getVisibility() == View.VISIBLE) {
                achadas.add((T) conteudo.getChildAt(i));
            }
        }
        return achadas;
    }

    private GridCamerasActivity abreParede(String idConta) {
        entra(idConta);
        MainActivity main = (MainActivity) device.launch();
        NavigationView menu = main.findViewById(R.id.drawer_navigation);
        menu.getMenu().performIdentifierAction(R.id.drawer_camera, 0);
        device.settleUntil("a parede de câmeras", () -> device.front() instanceof GridCamerasActivity);
        return device.front(GridCamerasActivity.class);
    }

    /**
     * The prefs an activation of this account leaves (after its first run: version and account
     * data already synced), with a session of the stand-in.
     */
    void entra(String idConta) {
        JsonObject conta = standIn.servidor.dados.conta(idConta).deepCopy();
        conta.addProperty("contaPrincipal", 1);
        String vinculo = conta.get("idTokenEmpresaContaFone").getAsString();
        prefs.put("logado", 1);
        prefs.put("token", standIn.sessao(vinculo));
        prefs.put("idEmpresa", "1");
        prefs.put("idConta", idConta);
        prefs.put("nomeConta", conta.get("nomeConta").getAsString());
        prefs.put("idTokenEmpresaContaFone", vinculo);
        prefs.put("idTokenEmpresaContaFonePrincipal", vinculo);
        prefs.put("indexContaAtiva", 0);
        prefs.put("temCamera", 1);
        prefs.put("Contas", "[" + conta + "]");
        prefs.put("ultimaConsultaInfoConta", Utilitarios.getCurrentDateString());
        prefs.put("versaoApp", BuildConfig.VERSION_NAME);
        if (conta.getAsJsonArray("cameras").size() > 0) {
            prefs.put("CamerasContaAtual", conta.get("cameras").toString());
        }
    }

    /** Lets the device's clock run (the wall's delayed steps), then runs what fell due. */
    private void passa(Duration tempo) {
        shadowOf(Looper.getMainLooper()).idleFor(tempo);
        device.settleUntil("o que venceu", () -> true);
    }

    /** Waits for two new snapshots on a card (more than a second of the wall's loop). */
    private void duasImagens(View card) {
        for (int i = 0; i < 2; i++) {
            Drawable antes = card.getBackground();
            device.settleUntil("uma nova imagem", () -> card.getBackground() != antes && largura(card) > 0);
        }
    }

    static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The width of the snapshot a view shows as its background, or 0. */
    static int largura(View view) {
        Drawable fundo = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        return fundo instanceof BitmapDrawable ? ((BitmapDrawable) fundo).getBitmap().getWidth() : 0;
    }

    static boolean erro(View view) {
        Drawable fundo = view.getBackground();
        return fundo != null && shadowOf(fundo).getCreatedFromResId() == R.drawable.error;
    }
}
