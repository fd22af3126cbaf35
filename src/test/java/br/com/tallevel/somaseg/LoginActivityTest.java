/*
 * Checks which screen the app opens first, given what the preferences hold before launch. With
 * nothing saved it asks for the phone number; with a full logged-in session it opens the home
 * screen with the saved account name; with only a token it opens the code screen.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertTrue;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public Device device = new Device();

    @Test
    public void freshInstallOpensThePhoneNumberScreen() {
        device.launch();
        // A fresh install has no preferences, so the first screen is the phone entry, showing its
        // number mask.
        device.front(TokenActivity.class);
        assertTrue(device.screen(), device.screen().contains("[(67) 99999-9999]"));
    }

    @Test
    public void loggedInOpensTheHomeScreenWithTheAccountName() {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        // Every key the home screen reads is set, so the launch skips both the phone and the code
        // steps.
        prefs.put("logado", 1);
        prefs.put("token", "tk");
        prefs.put("idEmpresa", "1");
        prefs.put("idConta", "101");
        prefs.put("nomeConta", "Residência Silva");
        prefs.put("Contas", "[{\"idConta\":\"101\",\"nomeConta\":\"Residência Silva\",\"contaPrincipal\":1}]");
        device.launch();
        device.front(MainActivity.class);
        assertTrue(device.screen(), device.screen().contains("Residência Silva"));
    }

    @Test
    public void aTokenWithoutCodeOpensTheCodeScreen() {
        // A token alone, without "logado", stops at the code screen.
        new AppPreferences(RuntimeEnvironment.getApplication()).put("token", "tk");
        device.launch();
        device.front(CodeActivity.class);
    }
}
