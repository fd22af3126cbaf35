/*
 * Sends a free-text commercial request from a form and reacts to the reply, on a screen built on
 * DrawerActivity, which supplies appPreferences, idEmpresa, idConta, isOnline, ShowToastMessage
 * and the armed/disarmed helpers. EnviarLead validates the text, swaps the form for a progress
 * view and starts HttpService with the request. One HttpReceiver listens for two local broadcasts:
 * the request reply, which restores the form and branches on "message", and an armed/disarmed
 * notice, which refreshes that state. Back, Cancel and a successful send all return to
 * MainActivity on a cleared task.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Utilitarios;

import org.json.JSONObject;

public class ComercialActivity extends DrawerActivity {
    private Button mButtonEnviar;
    private Button mButtonCancelar;
    private View leadProgress;
    private LinearLayout formComercial;
    public HttpReceiver mHttpReceiver;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mButtonEnviar = findViewById(R.id.enviarButton);
        mButtonCancelar = findViewById(R.id.cancelarButton);
        leadProgress = findViewById(R.id.lead_progress);
        formComercial = findViewById(R.id.form_comercial);
        drawerLayout = findViewById(R.id.drawer_layout);

        // Armed/disarmed state is read once at creation and again whenever the matching broadcast
        // arrives.
        VerificaArmadoDesarmado();

        // A single receiver is registered for two filters; onReceive tells them apart by action.
        if (mHttpReceiver == null){
            mHttpReceiver = new HttpReceiver();
            IntentFilter mIntentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_COMERCIAL");
            IntentFilter mIntentActionFilter = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentActionFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VerificaTrataPushMessage();

        // Theming is applied only when a color is stored; the value must be a string
        // Color.parseColor accepts, such as "#RRGGBB".
        if(!appPreferences.getString("corApp", "").equals("")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appPreferences.getString("corApp", ""))));

            // setStatusBarColor exists only from API 21, so older devices keep the default status
            // bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.parseColor(appPreferences.getString("corApp", "")));
            }
            drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(appPreferences.getString("corApp", "")));

            Utilitarios.personalizaButton(mButtonCancelar,appPreferences.getString("corApp", ""),1);
            Utilitarios.personalizaButton(mButtonEnviar,appPreferences.getString("corApp", ""),1);
        }
    }

    @Override
    public void onBackPressed(){
        // Back does not pop the stack; it starts MainActivity on a fresh task.
        backToMain();
    }

    @Override
    protected int getLayoutResourceId(){
        // Supplies this screen's layout to the DrawerActivity base class through its overridable
        // hook.
        return R.layout.activity_comercial;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHttpReceiver != null){
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * The request carries the inherited company and account ids along with the typed text.
     */
    private void CriaServiceHttp(String solicitacao) {
        Intent intencao = new Intent(getApplicationContext(), HttpService.class);
        intencao.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_COMERCIAL");
        intencao.putExtra("Url", Constants.URL_SOMASEG_COMERCIAL);
        intencao.putExtra("Host", "10.0.0.151");
        intencao.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        intencao.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        intencao.putExtra("idEmpresa", idEmpresa);
        intencao.putExtra("idConta", idConta);
        intencao.putExtra("solicitacao", solicitacao);

        getApplicationContext().startService(intencao);
    }

    /**
     * Disabling both buttons while the spinner shows stops a second send or a cancel until the
     * reply resets the form.
     */
    private void showProgress(boolean show) {

        mButtonEnviar.setClickable(!show);
        mButtonEnviar.setEnabled(!show);
        mButtonCancelar.setClickable(!show);
        mButtonCancelar.setEnabled(!show);

        formComercial.setVisibility(show ? View.GONE : View.VISIBLE);
        leadProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void EnviarLead(View view) {
        boolean cancel = false;
        View focusView = null;

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        EditText mSolicitacao = findViewById(R.id.solicitacao);

        // Only empty text is rejected; whitespace-only input passes and is sent.
        if (TextUtils.isEmpty(mSolicitacao.getText().toString())) {
            mSolicitacao.setError("Este campo é obrigatório");
            focusView = mSolicitacao;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView.requestFocus();
        } else {
            // Offline, the form stays visible and nothing is sent.
            if(isOnline()) {
                showProgress(true);
                CriaServiceHttp(mSolicitacao.getText().toString());
            }else{
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    public void CancelarLead(View view) {
        backToMain();
    }

    private void backToMain() {
        Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK discards this activity's stack, so MainActivity becomes the
        // only screen.
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainActivity);

        finish();
    }

    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_COMERCIAL".equals(action)) {
                // The form is restored before the result is inspected, so every branch below
                // leaves it usable.
                showProgress(false);

                String result = intent.getStringExtra("HttpResult");

                if(result != "") {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String message = jsonObject.getString("message");

                        // Only OK leaves the screen; every other outcome keeps the typed request
                        // for another try.
                        if (message.equals("OK")) {
                            ShowToastMessage("Solicitação enviada com sucesso");

                            backToMain();
                        }else if(message.equals("REDIRECT")){
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jsonObject);

                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }else if(message.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";
                            if(jsonObject.has("motivo")){
                                motivo = jsonObject.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        }else {
                            ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                }else{
                    ShowToastMessage("Erro ao enviar solicitação, por favor tente novamente");
                }
            } else if ("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // The arm state may change while this screen is open, so the drawer state is
                // re-read on each notice.
                VerificaArmadoDesarmado();
            }
        }
    }
}
