/*
 * Checks HttpService.getDadosRedirect against two saved accounts, only one of which has redirect
 * settings. The account is picked from the idConta in the query string. For that account the
 * link's host is replaced, the host is swapped and idServidorEmpresa is appended to the
 * parameters; for the other, all three values come back unchanged.
 */
package br.com.tallevel.somaseg;

import static org.junit.Assert.assertEquals;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceRedirectTest {

    @Test
    public void redirectAppliesOnlyToTheAccountThatHasIt() {
        // The saved accounts are read from the "Contas" preference as a JSON array, and only the
        // first entry carries redirect fields.
        new AppPreferences(RuntimeEnvironment.getApplication()).put("Contas",
                "[{\"idConta\":\"42\",\"urlRedirecionamento\":\"mobile2.monitoring.example\","
                        + "\"hostRedirecionamento\":\"10.0.0.9\",\"idServidorEmpresa\":\"7\"},"
                        + "{\"idConta\":\"43\"}]");
        HttpService service = Robolectric.buildService(HttpService.class).create().get();
        String link = Constants.URL_SOMASEG_HISTORICO;

        HashMap dados = service.getDadosRedirect(link, "10.0.0.151", "&idEmpresa=3&idConta=42&token=t", null);
        assertEquals("https://mobile2.monitoring.example/mobile/historico3", dados.get("link"));
        assertEquals("10.0.0.9", dados.get("host"));
        // The server id is appended at the end of the existing parameters, after the token.
        assertEquals("&idEmpresa=3&idConta=42&token=t&idServidorEmpresa=7", dados.get("urlParameters"));

        dados = service.getDadosRedirect(link, "10.0.0.151", "&idEmpresa=3&idConta=43&token=t", null);
        assertEquals(link, dados.get("link"));
        assertEquals("10.0.0.151", dados.get("host"));
        assertEquals("&idEmpresa=3&idConta=43&token=t", dados.get("urlParameters"));
    }
}
