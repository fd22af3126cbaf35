/*
 * Tests the activation path a phone takes before reaching the home screen. The steps run from
 * phone number to SMS code, then account choice, then the access and coercion passwords. Each test
 * seeds the app's Tray preferences, such as token and idEmpresa, before it starts, and that seed
 * chooses the first screen. The StandIn server answers the calls, and a test can replace one of
 * its endpoints to fail on purpose. Checks read toasts, field errors, which activity is in front,
 * and the preferences and passwords the app saved.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import br.com.tallevel.somaseg.utils.Utilitarios;

@RunWith(RobolectricTestRunner.class)
public class AtivacaoTest {

    @Rule(order = 0)
    public StandIn standIn = new StandIn();

    @Rule(order = 1)
    public Device device = new Device();

    /**
     * Opens the same Tray preferences as the app, so values put here before launch decide which
     * screen the app opens on.
     */
    private final AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void aNewUserWalksFromThePhoneNumberToTheHomeScreen() {
        // With no token stored, launch opens the phone-number screen.
        device.launch();
        Tela.digita(device.front(TokenActivity.class), R.id.telefone_token, "(67) 99999-9999");
        Tela.toca(device.front(), R.id.enviar_solicitacao);
        device.settleUntil("a tela do código", () -> device.front() instanceof CodeActivity);

        Tela.digita(device.front(), R.id.code_ativacao, "123-456");
        Tela.toca(device.front(), "Validar");
        device.settleUntil("a lista de contas", () -> device.front() instanceof AtivarContasActivity);

        AtivarContasActivity contas = device.front(AtivarContasActivity.class);
        // The operator's name appears exactly once above the account list.
        assertEquals(1, Tela.comTexto(Tela.raiz(contas), TextView.class, "Monitora Exemplo").size());
        for (String conta : new String[]{"Residência Silva", "Galpão Norte"}) {
            interruptor(Tela.raiz(contas), conta).performClick();
        }
        // The first save opens a dialog whose spinner picks among the accounts switched on. Index
        // 1 leads here to idConta "103" and Galpão Norte on the home screen.
        Tela.toca(contas, R.id.activity_ativar_contas_btn_salvar);
        device.settle();
        android.widget.Spinner spinner = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.spinner);
        spinner.setSelection(1);
        Tela.toca(contas, "Salvar");
        device.settleUntil("a senha de acesso", () -> device.front() instanceof TrocarSenhaActivity);

        Tela.digita(device.front(), R.id.nova_senha, "1234");
        Tela.toca(device.front(), R.id.enviar_button);
        // The same activity class is reused for the coercion password, so the wait also checks
        // that tipoSenha is 1.
        device.settleUntil("a senha de coação", () -> device.front() instanceof TrocarSenhaActivity
                && device.front().getIntent().getIntExtra("tipoSenha", 0) == 1);
        Tela.digita(device.front(), R.id.nova_senha, "4321");
        Tela.toca(device.front(), R.id.enviar_button);
        device.settleUntil("a tela inicial", () -> device.front() instanceof MainActivity);

        assertTrue(device.screen(), device.screen().contains("Galpão Norte"));
        assertEquals("103", prefs.getString("idConta", ""));
        // validaSenhaMobile numbers the access password 1 and the coercion password 2. 4321 is
        // valid only as type 2, which shows the two passwords were stored apart.
        assertTrue(Utilitarios.validaSenhaMobile(RuntimeEnvironment.getApplication(), "1234", 1));
        assertTrue(Utilitarios.validaSenhaMobile(RuntimeEnvironment.getApplication(), "4321", 2));
        assertFalse(Utilitarios.validaSenhaMobile(RuntimeEnvironment.getApplication(), "4321", 1));
    }

    @Test
    public void aWrongCodeIsRefused() {
        // A token with no linked account makes launch open the code screen directly.
        prefs.put("token", standIn.sessao());
        device.launch();
        Tela.digita(device.front(CodeActivity.class), R.id.code_ativacao, "654321");
        Tela.toca(device.front(), "Validar");
        device.settleUntil("o aviso", () -> "Código inválido.".equals(ShadowToast.getTextOfLatestToast()));
        device.front(CodeActivity.class);
    }

    @Test
    public void fromTheDrawerTheListComesWithTheActiveAccountsOnAndNoneOnIsRefused() {
        // Session "1002" has Loja Centro active and Galpão Norte not, and the list opens with its
        // switches set to match.
        prefs.put("token", standIn.sessao("1002"));
        device.open(new Intent(RuntimeEnvironment.getApplication(), AtivarContasActivity.class));
        device.settle();
        AtivarContasActivity contas = device.front(AtivarContasActivity.class);
        android.view.View raiz = Tela.raiz(contas);
        assertTrue(interruptor(raiz, "Loja Centro").isChecked());
        assertFalse(interruptor(raiz, "Galpão Norte").isChecked());

        // Switching off the only active account leaves none on. The save then fails at once with a
        // toast, which is why no settle is needed.
        interruptor(raiz, "Loja Centro").performClick();
        Tela.toca(contas, R.id.activity_ativar_contas_btn_salvar);
        assertEquals("Escolha pelo menos uma conta para continuar!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenTheAccountsCannotBeFetchedAfterActivatingTheScreenSaysSo() {
        prefs.put("token", standIn.sessao("1002"));
        // getAccounts now throws, so the save after activation cannot load accounts.
        standIn.servidor.endpoint("getAccounts", p -> {
            throw new IllegalStateException("servidor fora do ar");
        });
        device.open(new Intent(RuntimeEnvironment.getApplication(), AtivarContasActivity.class));
        device.settle();
        Tela.toca(device.front(AtivarContasActivity.class), R.id.activity_ativar_contas_btn_salvar);
        device.settleUntil("o aviso", () -> "Não foi possível validar o código. Tente novamente!".equals(ShadowToast.getTextOfLatestToast()));
        // Even on failure, the progress dialog must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        device.front(AtivarContasActivity.class);
    }

    @Test
    public void passwordsNeedFourCharactersAndTwoDifferentOnes() {
        prefs.put("token", standIn.sessao("1001"));
        prefs.put("idEmpresa", "1");
        device.open(new Intent(RuntimeEnvironment.getApplication(), TrocarSenhaActivity.class).putExtra("tipoSenha", 0));
        EditText campo = device.front(TrocarSenhaActivity.class).findViewById(R.id.nova_senha);
        // Three characters fail the four-character rule before anything is sent.
        Tela.digita(device.front(), R.id.nova_senha, "123");
        Tela.toca(device.front(), R.id.enviar_button);
        assertEquals("A senha deve conter 4 dígitos", String.valueOf(campo.getError()));

        Tela.digita(device.front(), R.id.nova_senha, "1234");
        Tela.toca(device.front(), R.id.enviar_button);
        device.settleUntil("a senha de coação", () -> device.front().getIntent().getIntExtra("tipoSenha", 0) == 1);
        // The coercion screen is a new activity, so the field has to be found again.
        campo = device.front().findViewById(R.id.nova_senha);
        // Reusing the access password as the coercion password is refused.
        Tela.digita(device.front(), R.id.nova_senha, "1234");
        Tela.toca(device.front(), R.id.enviar_button);
        assertEquals("Por favor insira uma senha diferente", String.valueOf(campo.getError()));
    }

    /**
     * Finds the single TextView carrying the account name and takes its parent's second child as
     * the switch. This relies on each account row holding the name first and the switch at index
     * 1.
     */
    private static Switch interruptor(android.view.View raiz, String conta) {
        TextView nome = Tela.comTexto(raiz, TextView.class, conta).get(0);
        return (Switch) ((ViewGroup) nome.getParent()).getChildAt(1);
    }
}
