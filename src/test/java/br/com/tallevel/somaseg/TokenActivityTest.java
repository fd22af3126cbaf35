/*
 * Drives the token screen under Robolectric. Each test types a phone number through envia, presses
 * send and waits with device.settleUntil for the screen, toast or stored value that the reply
 * should produce. In JUnit's rule ordering, standIn (order 0) wraps device (order 1), so standIn
 * is set up before the device rule and torn down after it. Tests change standIn.servidor.dados
 * before launching so that getToken answers the case under test.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TokenActivityTest {

    @Rule(order = 0)
    public StandIn standIn = new StandIn();

    @Rule(order = 1)
    public Device device = new Device();

    /**
     * Fills the phone field and clicks the send button as a user would, so the activity's own
     * validation and request run. Validation errors land on the field as getError; server replies
     * come later and need settleUntil.
     */
    private static void envia(TokenActivity tela, String telefone) {
        EditText campo = tela.findViewById(R.id.telefone_token);
        campo.setText(telefone);
        tela.findViewById(R.id.enviar_solicitacao).performClick();
    }

    @Test
    public void aKnownNumberGetsATokenAndOpensTheCodeScreen() {
        device.launch();
        // The migration test relies on empresaPorTelefone finding a company for this same number,
        // so getToken answers OK here with a new token.
        envia(device.front(TokenActivity.class), "67999999999");
        device.settleUntil("a tela do código", () -> device.front() instanceof CodeActivity);
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // getToken stores each new session in dados.sessoes under its token, so the token kept in
        // AppPreferences must equal that key. Taking the first key assumes this request made the
        // first session. The default "" turns a missing token into a plain mismatch.
        assertEquals(standIn.servidor.dados.sessoes.keySet().iterator().next(), prefs.getString("token", ""));
    }

    @Test
    public void wrongNumbersAreRefused() {
        TokenActivity tela = (TokenActivity) device.launch();
        EditText campo = tela.findViewById(R.id.telefone_token);

        // An empty field and a 7-digit one fail the app's own check before any request, each with
        // its own message on the field.
        envia(tela, "");
        assertEquals("Este campo é obrigatório", String.valueOf(campo.getError()));
        envia(tela, "6799999");
        assertEquals("O campo deve possuir 11 dígitos com DDD. Exemplo: (67) 99999-9999", String.valueOf(campo.getError()));

        // A well-formed 11-digit number that getToken cannot match to a company gets ERRO, which
        // the app is expected to show as this toast.
        envia(tela, "67988887777");
        device.settleUntil("o aviso", () -> "Número de telefone inválido".equals(ShadowToast.getTextOfLatestToast()));
        device.front(TokenActivity.class);
    }

    @Test
    public void whileTheCompanyIsMigratingTheReasonShowsAndTheFormComesBack() {
        // getToken checks motivoMigracao before creating any session, so this number now gets
        // MIGRANDO with this text as motivo and no token.
        standIn.servidor.dados.empresaPorTelefone("67999999999").addProperty("motivoMigracao", "Sua empresa está mudando de servidor");
        TokenActivity tela = (TokenActivity) device.launch();
        envia(tela, "67999999999");
        device.settleUntil("o aviso", () -> "Sua empresa está mudando de servidor".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the form is showing instead of the progress view, and the field takes
        // input again, so the user can retry.
        assertEquals(View.VISIBLE, tela.findViewById(R.id.login_form_token).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.token_progress).getVisibility());
        assertTrue(tela.findViewById(R.id.telefone_token).isEnabled());
    }
}
