package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import br.com.tallevel.somaseg.utils.Utilitarios;

/** The account's photos and users, and the change of the phone's passwords, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ContaTest {

    @Rule(order = 0)
    public StandIn standIn = new StandIn();

    @Rule(order = 1)
    public Device device = new Device();

    private ImagemActivity fotos() {
        ImagemActivity tela = ContaAtiva.gaveta(device, R.id.drawer_fotos, ImagemActivity.class);
        device.settleUntil("as fotos", () -> !tela.findViewById(R.id.grid_imagem_progress).isShown());
        Tela.raiz(tela);
        return tela;
    }

    @Test
    public void thePhotosOfAnAccountMovedToAnotherServerOpenAtTheTappedOne() throws Exception {
        AppPreferences prefs = ContaAtiva.entra(standIn, "1001");
        // Where a REDIRECT answer (Utilitarios.salvarDadosServidor) moved the account.
        JSONArray contas = new JSONArray(prefs.getString("Contas", ""));
        contas.getJSONObject(0).put("urlRedirecionamento", "mobile2.monitoring.example")
                .put("hostRedirecionamento", "10.0.0.152").put("idServidorEmpresa", "2");
        prefs.put("Contas", contas.toString());
        device.launch();
        ImagemActivity tela = fotos();
        assertTrue(device.screen(), device.screen().contains("10/12/2026 08:15\n11/12/2026 14:30\n"));

        GridView grade = tela.findViewById(R.id.grid_imagem);
        grade.performItemClick(grade.getChildAt(1), 1, 0);
        device.settleUntil("a foto", () -> device.front() instanceof FotoActivity);
        FotoActivity foto = device.front(FotoActivity.class);
        assertEquals(1, ((ViewPager) foto.findViewById(R.id.pager)).getCurrentItem());
        device.settleUntil("a foto carregada", () -> {
            for (Fragment pagina : foto.getSupportFragmentManager().getFragments()) {
                if (((FotoFragment) pagina).getPageNumber() == 1 && pagina.getView() != null) {
                    return ((ImageView) pagina.getView().findViewById(R.id.imgDisplay)).getDrawable() != null;
                }
            }
            return false;
        });
        assertTrue(standIn.servidor.arquivosServidos.toString(), standIn.servidor.arquivosServidos.containsAll(java.util.List.of(
                "mobile2.monitoring.example/fotos/101/fachada.png", "mobile2.monitoring.example/fotos/101/garagem.png")));
        for (String arquivo : standIn.servidor.arquivosServidos) {
            assertTrue(arquivo, arquivo.startsWith("mobile2.monitoring.example/"));
        }
    }

    @Test
    public void anAccountWithoutPhotosSaysSo() throws Exception {
        ContaAtiva.entra(standIn, "1002");
        device.launch();
        ImagemActivity tela = fotos();
        assertTrue(tela.findViewById(R.id.text_sem_registros_grid_imagem).isShown());
        assertFalse(tela.findViewById(R.id.grid_imagem).isShown());
    }

    @Test
    public void theUsersShowTheirPartitionAndAnAccountWithoutUsersSaysSo() throws Exception {
        ContaAtiva.entra(standIn, "1001");
        device.launch();
        UsuarioActivity tela = ContaAtiva.gaveta(device, R.id.drawer_usuarios, UsuarioActivity.class);
        device.settleUntil("os usuários", () -> tela.findViewById(R.id.list_view_list_item).isShown());
        Tela.raiz(tela);
        ListView lista = tela.findViewById(R.id.list_view_list_item);
        assertEquals(2, lista.getChildCount());
        View carlos = lista.getChildAt(0);
        View ana = lista.getChildAt(1);
        assertEquals("Usuário 1 - Carlos Silva", ((TextView) carlos.findViewById(R.id.nomeUsuario_card_view_row_usuario)).getText().toString());
        assertTrue(carlos.findViewById(R.id.linhaParticao_card_view_row_usuario).isShown());
        assertEquals("Casa", ((TextView) carlos.findViewById(R.id.particao_card_view_row_usuario)).getText().toString());
        assertEquals("Usuário 2 - Ana Silva", ((TextView) ana.findViewById(R.id.nomeUsuario_card_view_row_usuario)).getText().toString());
        assertFalse(ana.findViewById(R.id.linhaParticao_card_view_row_usuario).isShown());

        tela.onBackPressed();
        device.settleUntil("a tela inicial", () -> device.front() instanceof MainActivity);
        standIn.servidor.dados.conta("101").add("usuarios", new JsonArray());
        UsuarioActivity vazia = ContaAtiva.gaveta(device, R.id.drawer_usuarios, UsuarioActivity.class);
        device.settleUntil("a lista vazia", () -> vazia.findViewById(R.id.text_sem_registros_list_item).isShown());
    }

    /** Logs in with the login password 1234 set, and opens "Trocar senha" from the drawer. */
    private ValidarSenhaActivity trocarSenha() throws Exception {
        ContaAtiva.entra(standIn, "1001");
        device.launch();
        return ContaAtiva.gaveta(device, R.id.drawer_trocar_senha, ValidarSenhaActivity.class);
    }

    @Test
    public void theCurrentPasswordOpensTheChangeOfBothPasswords() throws Exception {
        ValidarSenhaActivity tela = trocarSenha();
        Tela.digita(tela, R.id.senha_atual, "1234");
        Tela.toca(tela, R.id.enviar_button);
        device.settleUntil("a nova senha", () -> device.front() instanceof TrocarSenhaActivity);
        Tela.digita(device.front(), R.id.nova_senha, "5678");
        Tela.toca(device.front(), R.id.enviar_button);
        device.settleUntil("a senha de coação", () -> device.front() instanceof TrocarSenhaActivity
                && device.front().getIntent().getIntExtra("tipoSenha", 0) == 1);
        Tela.digita(device.front(), R.id.nova_senha, "8765");
        Tela.toca(device.front(), R.id.enviar_button);
        device.settleUntil("a tela inicial", () -> device.front() instanceof MainActivity);

        assertTrue(ShadowToast.showedToast("Senha alterada com sucesso!"));
        assertTrue(Utilitarios.validaSenhaMobile(RuntimeEnvironment.getApplication(), "5678", 1));
        assertTrue(Utilitarios.validaSenhaMobile(RuntimeEnvironment.getApplication(), "8765", 2));
    }

    @Test
    public void threeWrongPasswordsLogOut() throws Exception {
        ValidarSenhaActivity tela = trocarSenha();
        for (int tentativa = 1; tentativa <= 2; tentativa++) {
            ShadowToast.reset();
            Tela.digita(tela, R.id.senha_atual, "0000");
            Tela.toca(tela, R.id.enviar_button);
            device.settleUntil("o aviso", () -> "Senha incorreta, por favor tente novamente".equals(ShadowToast.getTextOfLatestToast()));
        }
        Tela.toca(tela, R.id.enviar_button);
        device.settleUntil("a tela do telefone", () -> device.front() instanceof TokenActivity);
        assertFalse(new AppPreferences(RuntimeEnvironment.getApplication()).contains("token"));
    }
}
