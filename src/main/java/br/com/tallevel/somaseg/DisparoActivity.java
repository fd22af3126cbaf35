/*
 * Screen for one alarm event: a violation, or an arm or disarm outside the allowed hours. It picks
 * its first server request from tipoAlarme, sends it to HttpService through an Intent and shows a
 * spinner in place of the button rows. One HttpReceiver, registered in onCreate for two local
 * broadcast actions and unregistered in onDestroy, reads each JSON reply. It then fills the zone
 * text, launches the camera grid or calls FinalizarTratamento. The buttons send more requests to
 * the same service: confirmation with a password, inspector dispatch, cameras. They also open the
 * history, service order and panic screens.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.GridCameras.GridCamerasActivity;
import br.com.tallevel.somaseg.utils.Security;
import br.com.tallevel.somaseg.utils.Utilitarios;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Google Play services connection and location callbacks below all have empty bodies, so
 * connection events and location updates have no effect on this screen.
 */
public class DisparoActivity extends BaseAlarmeActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Receives both the alarm replies and the camera replies. Null means not registered: onCreate
     * registers it only while null, and onDestroy sets it back to null after a successful
     * unregister.
     */
    public HttpReceiver mHttpReceiver;
    private TextView listZonas, descricaoDisparo;
    private View fila1, fila2, disparoProgress;
    private LinearLayout drawerLayout;
    /**
     * Zone header built in onCreate for a violation with a known zone. It is put in front of the
     * zone list when the GETZONAS reply arrives, so the reply does not erase it. For any other
     * alarm type it stays empty.
     */
    private String cabecalhoInfo = "";

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_disparo;
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listZonas = findViewById(R.id.list_zonas);
        fila1 = findViewById(R.id.fila1);
        fila2 = findViewById(R.id.fila2);
        disparoProgress = findViewById(R.id.disparo_progress);
        drawerLayout = findViewById(R.id.drawer_layout);
        descricaoDisparo = findViewById(R.id.button_descricao_disparo);
        // One receiver instance is registered under two filters, so onReceive has to branch on the
        // intent action.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filtro = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_DISPARO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filtro);
            filtro = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CAMERA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filtro);
        }

        // tipoAlarme must be non-null here. Both out-of-hours types send request code 4
        // (GETDESARMADO) and a violation sends code 1 (GETZONAS). Any other value sends nothing,
        // leaves the title and text from the layout and never shows the spinner.
        if (tipoAlarme.equals("DESARMADOFORAHORA")) {
            CriaServiceHttp(4);
            setTitle("Desarmado fora de hora");
            descricaoDisparo.setText("Informações do desarme");
        } else if (tipoAlarme.equals("ARMADOFORAHORA")) {
            CriaServiceHttp(4);
            setTitle("Armado fora de hora");
            descricaoDisparo.setText("Informações do arme");
        } else if (tipoAlarme.equals("VIOLACAO")) {
            CriaServiceHttp(1);
            setTitle("Disparo");
            descricaoDisparo.setText("Informações da violação");
            // The header appears only when the zone number is non-empty and not "255", and the
            // zone name is non-empty. For example, noZona "3" and nomeZona "Portao" give
            // "\nDisparo na zona:\n3 Portao".
            if (noZona.length() > 0) {
                if (!noZona.equals("255")) {
                    if (nomeZona.length() > 0) {
                        cabecalhoInfo = "\nDisparo na zona:\n" + noZona + " " + nomeZona;
                        listZonas.setText("\nDisparo na zona:\n" + noZona + " " + nomeZona);
                    }
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When VerificaAlarme is false, MainActivity starts in a new task with the back stack
        // cleared and this screen finishes. Otherwise a pending inspector reply is handled first;
        // the pending modal message is shown only when there is none.
        if (!VerificaAlarme()) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            if (VerificaInspetor()) {
                TrataInspetor(tipoResposta);
            } else if (VerificaMensagem()) {
                TrataMensagem(mensagemModal);
            }
        }

        // The theming below also runs after finish() has been called. Color.parseColor throws
        // IllegalArgumentException if the account colour string cannot be parsed.
        String colorEmpresa = Utilitarios.getColorContaEmpresa(getApplicationContext(), idTokenEmpresaContaFonePush);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorEmpresa)));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The centred custom view replaces the default title. The casts below require
        // action_bar_center to have a LinearLayout root whose first child is a TextView.
        actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_center, null),
                new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
        LinearLayout titleLayout = (LinearLayout) actionBar.getCustomView();
        TextView title = (TextView) titleLayout.getChildAt(0);
        title.setText(getTitle());
        // Window.setStatusBarColor exists only from Lollipop, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(colorEmpresa));
        }
        drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(colorEmpresa));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If unregistering throws IllegalStateException, the message is only printed and
        // mHttpReceiver keeps its reference.
        if (mHttpReceiver != null)
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }
            catch(IllegalStateException e){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
    }

    @Override
    protected void AcaoModal(int acao) {
        if (acao == 1) {
            CriaServiceHttp(2);
        }
    }

    /**
     * Maps a request code to the server action: 1 GETZONAS, 2 OK, 3 INSPETOR, 4 GETDESARMADO. The
     * four intents match except for "acao" and "senha". Each reply comes back through HttpReceiver
     * on the RECEIVE_HTTP_DISPARO action.
     */
    private void CriaServiceHttp(int acao){
        // The spinner replaces both button rows until a RECEIVE_HTTP_DISPARO broadcast arrives,
        // because only that branch of the receiver calls showProgress(false).
        showProgress(true);
        if (acao == 1) {
            final Intent httpService = new Intent(getApplicationContext(), HttpService.class);
            httpService.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_DISPARO");
            httpService.putExtra("Url", Constants.URL_SOMASEG_DISPARO);
            httpService.putExtra("Host", "203.0.113.151");
            httpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpService.putExtra("idEmpresa", idEmpresaPush);
            httpService.putExtra("idConta", idContaPush);
            httpService.putExtra("idMsg", idMsg);
            httpService.putExtra("acao", "GETZONAS");
            httpService.putExtra("token", token);
            httpService.putExtra("senha", "");
            getApplicationContext().startService(httpService);
        }
        else if (acao == 2) {
            final Intent httpService = new Intent(getApplicationContext(), HttpService.class);
            httpService.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_DISPARO");
            httpService.putExtra("Url", Constants.URL_SOMASEG_DISPARO);
            httpService.putExtra("Host", "203.0.113.151");
            httpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpService.putExtra("idEmpresa", idEmpresaPush);
            httpService.putExtra("idConta", idContaPush);
            httpService.putExtra("idMsg", idMsg);
            httpService.putExtra("acao", "OK");
            httpService.putExtra("token", token);
            // Only the confirmation request carries a password, passed through Security.encrypt.
            // The other codes send an empty "senha".
            httpService.putExtra("senha", Security.encrypt(password));
            getApplicationContext().startService(httpService);
        }
        else if (acao == 3) {
            final Intent httpService = new Intent(getApplicationContext(), HttpService.class);
            httpService.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_DISPARO");
            httpService.putExtra("Url", Constants.URL_SOMASEG_DISPARO);
            httpService.putExtra("Host", "203.0.113.151");
            httpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpService.putExtra("idEmpresa", idEmpresaPush);
            httpService.putExtra("idConta", idContaPush);
            httpService.putExtra("idMsg", idMsg);
            httpService.putExtra("acao", "INSPETOR");
            httpService.putExtra("token", token);
            httpService.putExtra("senha", "");
            getApplicationContext().startService(httpService);
        }
        else if (acao == 4) {
            final Intent httpService = new Intent(getApplicationContext(), HttpService.class);
            httpService.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_DISPARO");
            httpService.putExtra("Url", Constants.URL_SOMASEG_DISPARO);
            httpService.putExtra("Host", "203.0.113.151");
            httpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpService.putExtra("idEmpresa", idEmpresaPush);
            httpService.putExtra("idConta", idContaPush);
            httpService.putExtra("idMsg", idMsg);
            httpService.putExtra("acao", "GETDESARMADO");
            httpService.putExtra("token", token);
            httpService.putExtra("senha", "");
            getApplicationContext().startService(httpService);
        }
    }

    /**
     * Tratamento para o botão Ok disparo
     */
    @SuppressWarnings( "unused" )
    public void TratamentoDisparoOK(View view) {
        // Opens the password modal with action code 1, the value that AcaoModal turns into the
        // confirmation request.
        ModalSenha(1);
    }

    @SuppressWarnings( "unused" )
    public void TratamentoDisparoInspetor(View view) {
        // The inspector request goes out at once, with no password prompt, and its reply also ends
        // the handling.
        CriaServiceHttp(3);
    }

    @SuppressWarnings( "unused" )
    public void callCameraActivity(View view){
        // The camera request is sent only when isOnline() is true. It shows no spinner, because
        // the camera branch of HttpReceiver never hides it.
        if (isOnline()){
            final Intent httpService = new Intent(getApplicationContext(), HttpService.class);
            httpService.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_CAMERA");
            httpService.putExtra("Url", Constants.URL_SOMASEG_CAMERA);
            httpService.putExtra("Host", "203.0.113.151");
            httpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            httpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            httpService.putExtra("idEmpresa", idEmpresaPush);
            httpService.putExtra("idConta", idContaPush);
            getApplicationContext().startService(httpService);
        }
        else{
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    @SuppressWarnings( "unused" )
    public void callHistoricoActivity(View view){
        // toMain is passed as 0, together with the account ids and push token that the history
        // screen receives.
        Intent intent = new Intent(getApplicationContext(), HistoricoActivity.class);
        intent.putExtra("idEmpresa", idEmpresaPush);
        intent.putExtra("idConta", idContaPush);
        intent.putExtra("toMain",0);
        intent.putExtra("idTokenEmpresaContaFonePush", idTokenEmpresaContaFonePush);
        startActivity(intent);
    }

    @SuppressWarnings( "unused" )
    public void callOsActivity(View view){
        // A result of 1 opens the service order screen, and -1 and -2 show their own toasts. A
        // result of 0 adds nothing here because verificaPermissaoOS has already shown its error
        // toast.
        int verificaPermissao = verificaPermissaoOS();
        if (verificaPermissao == 1) {
            Intent intent = new Intent(getApplicationContext(), SomaOsActivity.class);
            intent.putExtra("idEmpresa", idEmpresaPush);
            intent.putExtra("idConta", idContaPush);
            intent.putExtra("toMain", 0);
            intent.putExtra("idTokenEmpresaContaFonePush", idTokenEmpresaContaFonePush);
            startActivity(intent);
        }
        else if (verificaPermissao == -1){
            ShowToastMessage("A conta não possui contrato vinculado ao Makaw");
        }
        else if (verificaPermissao == -2){
            ShowToastMessage("A empresa da conta não possui método de abertura de OS configurado");
        }
    }

    @SuppressWarnings( "unused" )
    public void callPanicoActivity(View view){
        Intent intent = new Intent(getApplicationContext(), PanicActivity.class);
        intent.putExtra("idEmpresa", idEmpresaPush);
        intent.putExtra("idConta", idContaPush);
        intent.putExtra("enviaPanico",1);
        intent.putExtra("idTokenEmpresaContaFonePush", idTokenEmpresaContaFonePush);
        startActivity(intent);
    }

    /**
     * The button rows and the spinner are always shown in opposite states: when one is visible the
     * other is gone.
     */
    private void showProgress(boolean show) {
        fila1.setVisibility(show ? View.GONE : View.VISIBLE);
        fila2.setVisibility(show ? View.GONE : View.VISIBLE);
        disparoProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A JSONArray cannot be put in an Intent directly, so the camera list travels as its JSON
     * string. The count goes separately, as received in countCameras.
     */
    @SuppressWarnings( "unused" )
    public void startCameras(JSONArray cameras, int sizeCameras){
        Intent intent = new Intent(getApplicationContext(), GridCamerasActivity.class);
        intent.putExtra("cameras", cameras.toString());
        intent.putExtra("sizeCameras", sizeCameras);
        intent.putExtra("toMain",0);
        intent.putExtra("idTokenEmpresaContaFonePush", idTokenEmpresaContaFonePush);
        startActivity(intent);
    }

    /**
     * Retorna 1 se a conta pode abrir OS, -1 sem contrato vinculado,
     * -2 sem método de abertura configurado e 0 em caso de erro.
     */
    protected int verificaPermissaoOS(){
        // Reads the "Contas" preference as a JSON array and uses the first entry whose idConta
        // matches idContaPush as text. The same account id as a number would fail the comparison
        // with String.valueOf.
        try {
            if (appPreferences.contains("Contas")) {
                JSONArray contas;
                String contasjson = appPreferences.getString("Contas", "");
                contas = new JSONArray(contasjson);
                JSONObject conta;
                int sizeContas = contas.length();
                for (int i = 0; i < sizeContas; i++) {
                    conta = contas.getJSONObject(i);
                    if (conta.getString("idConta").equals(String.valueOf(idContaPush))) {
                        // "email" always allows opening a service order. Under "os", the result is
                        // -1 only when temMakaw is 1, sistemaAberturaOS is "M" (any case) and
                        // temContrato is not 1. For example, temMakaw 1, temContrato 0 and "m"
                        // fail both earlier tests and return -1. Any other method returns -2.
                        if (conta.getString("metodoTratamentoOS").equalsIgnoreCase("email")) {
                            return 1;
                        }
                        else if (conta.getString("metodoTratamentoOS").equalsIgnoreCase("os")) {
                            if (conta.getInt("temMakaw") == 1 && conta.getInt("temContrato") == 1
                                    && conta.getString("sistemaAberturaOS").equalsIgnoreCase("M")) {
                                return 1;
                            } else if (conta.getInt("temMakaw") == 0
                                    || !conta.getString("sistemaAberturaOS").equalsIgnoreCase("M"))
                                return 1;
                            else {
                                return -1;
                            }
                        }
                        else{
                            return -2;
                        }
                    }
                }
                // No account with this id gives 0 with a toast. A missing JSON key or unparsable
                // preference text throws and reaches the catch, which also returns 0.
                ShowToastMessage("Houve um erro ao recuperar as informações");
                return 0;
            } else {
                ShowToastMessage("Houve um erro ao recuperar as informações");
                return 0;
            }
        }
        catch (Exception ex) {
            ShowToastMessage("Houve um erro ao recuperar as informações");
            return 0;
        }
    }

    @SuppressWarnings("unused")
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver(){

        }

        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // The spinner is hidden before parsing, so every alarm reply, including failures,
            // brings the button rows back.
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_DISPARO".equals(action)) {
                showProgress(false);
                String jsonresult = intent.getStringExtra("HttpResult");
                String mensagem = "", resultado, acao;
                JSONObject json;
                // A null result passes this check. Any exception it causes in parsing is caught
                // below and ends in the same retry toast.
                if (!"".equals(jsonresult)) {
                    try {
                        json = new JSONObject(jsonresult);
                        resultado = json.getString("message");
                        // When message is OK, acao decides. GETZONAS puts the header in front of
                        // the zone list, and GETDESARMADO replaces the text with the server's
                        // description, without a header. OK, INSPETOR and any other action call
                        // FinalizarTratamento.
                        if (resultado.equals("OK")) {
                            acao = json.getString("acao");
                            if (acao.equals("GETZONAS")) {
                                mensagem = json.getString("zonas");
                                listZonas.setText("");
                                listZonas.setText(cabecalhoInfo + "\n\nZonas violadas:\n" + mensagem);
                            }
                            else if (acao.equals("OK")) {
                                FinalizarTratamento();
                            }
                            else if (acao.equals("INSPETOR")) {
                                FinalizarTratamento();
                            }
                            else if (acao.equals("GETDESARMADO")) {
                                mensagem = json.getString("desarmado");
                                listZonas.setText(mensagem);
                            }
                            else
                                FinalizarTratamento();
                        } else if (resultado.equals("WRONG_PASSWORD")) {
                            IncrementaSenhaErrada();
                            ShowToastMessage("Senha incorreta, por favor tente novamente");
                        }
                        else if (resultado.equals("COACAO_PASSWORD")) {
                            FinalizarTratamento();
                        }
                        else if (resultado.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }
                        else if (resultado.equals("MIGRANDO")) {
                            mensagem = "No momento seu acesso está indisponível";
                            if (json.has("motivo")) {
                                mensagem = json.getString("motivo");
                            }
                            ShowToastMessage(mensagem);
                            System.out.println(mensagem);
                        }
                        else{
                            ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        }
                    }
                    catch (Exception ex) {
                        ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        System.out.println(ex.getMessage());
                    }
                    }
                else {
                    ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                }
            }
            else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CAMERA".equals(action)) {
                String jsonresult = intent.getStringExtra("HttpResult");
                JSONObject json;
                int sizeCameras;
                JSONArray cameras;
                if (!"".equals(jsonresult)) {
                    try {
                        json = new JSONObject(jsonresult);
                        String resultado = json.getString("message");
                        if (resultado.equals("OK")) {
                            // The grid opens only for a positive countCameras. A count of zero or
                            // less shows a toast and never reads the "cameras" array.
                            sizeCameras = json.getInt("countCameras");
                            if (sizeCameras > 0) {
                                cameras = json.getJSONArray("cameras");
                                startCameras(cameras, sizeCameras);
                            } else {
                                ShowToastMessage("Não existem cameras vinculadas a esta conta");
                            }
                        }
                        else if (resultado.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }
                        else if (resultado.equals("MIGRANDO")) {
                            String mensagem = "No momento seu acesso está indisponível";
                            if (json.has("motivo")) {
                                mensagem = json.getString("motivo");
                            }
                            ShowToastMessage(mensagem);
                            System.out.println(mensagem);
                        }
                        else{
                            ShowToastMessage("Não foi possível carregar as câmeras");
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao carregar as cameras");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Não foi possível carregar as câmeras");
                }
            }
        }
    }
}
