package br.com.tallevel.somaseg;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.material.navigation.NavigationView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import br.com.tallevel.somaseg.utils.Utilitarios;

/**
 * The app's state as a finished activation leaves it (AtivarContasActivity's getAccounts): the
 * session's token, these accounts of the stand-in (idTokenEmpresaContaFone) in Contas with what
 * the server sends of them, the first one active through the app's own trocarConta and
 * principal, the password 1234 and the coercion password 4321; the home screen has already
 * synced them for this version.
 */
final class ContaAtiva {

    private ContaAtiva() {
    }

    static AppPreferences entra(StandIn standIn, String... vinculos) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(app);
        String token = standIn.sessao(vinculos);
        JsonObject sessao = standIn.servidor.dados.sessao(token);
        prefs.put("token", token);
        prefs.put("code", "123456");
        prefs.put("logado", 1);
        JSONArray contas = new JSONArray();
        for (String vinculo : vinculos) {
            JsonObject noServidor = standIn.servidor.dados.contaPorVinculo(vinculo);
            JSONObject conta = new JSONObject(noServidor.toString());
            for (Map.Entry<String, JsonElement> campo : noServidor.entrySet()) {
                if (campo.getValue().isJsonArray() && !campo.getKey().equals("particoes") && !campo.getKey().equals("cameras")) {
                    conta.remove(campo.getKey());
                }
            }
            conta.put("nomeEmpresa", "Monitora Exemplo");
            conta.put("contaPrincipal", contas.length() == 0 ? 1 : 0);
            conta.put("senhaMobileHash", sessao.get("senhaMobileHash").getAsString());
            conta.put("senhaMobileCoacaoHash", sessao.get("senhaMobileCoacaoHash").getAsString());
            contas.put(conta);
        }
        prefs.put("Contas", contas.toString());
        prefs.put("idTokenEmpresaContaFonePrincipal", vinculos[0]);
        Utilitarios.trocarConta(app, 0);
        return sincronizado(prefs);
    }

    /** This version's first start and the accounts' periodic sync have just run. */
    static AppPreferences sincronizado(AppPreferences prefs) {
        Context app = RuntimeEnvironment.getApplication();
        try {
            prefs.put("versaoApp", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        prefs.put("ultimaConsultaInfoConta", Utilitarios.getCurrentDateString());
        return prefs;
    }

    /** Taps this item of the drawer of the screen in front and waits for the screen it opens. */
    static <T extends Activity> T gaveta(Device device, int item, Class<T> tela) {
        NavigationView menu = device.front().findViewById(R.id.drawer_navigation);
        menu.getMenu().performIdentifierAction(item, 0);
        device.settleUntil(tela.getSimpleName(), () -> tela.isInstance(device.front()));
        return device.front(tela);
    }
}
