/*
 * A form screen where the user types a complaint and sends it to the server through HttpService.
 * EnviarSac checks that the text is not empty, locks the buttons behind a progress view and starts
 * the service; HttpReceiver shows the outcome of the reply broadcast. The same receiver also
 * listens for an armed/disarmed broadcast and then calls VerificaArmadoDesarmado again. Back,
 * Cancel and a successful send all restart MainActivity as a fresh task and finish this screen.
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

public class SacActivity extends DrawerActivity {
    public HttpReceiver mHttpReceiver;
    private View sacProgress;
    private Button mButtonEnviar, mButtonCancelar;
    private LinearLayout formSac;
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mButtonEnviar = findViewById(R.id.enviarButton);
        mButtonCancelar = findViewById(R.id.cancelarButton);

        sacProgress = findViewById(R.id.sac_progress);
        formSac = findViewById(R.id.form_sac);
        drawerLayout = findViewById(R.id.drawer_layout);

        VerificaArmadoDesarmado();

        // One receiver instance is registered under two filters; the single unregisterReceiver
        // call in onDestroy removes both registrations.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter mIntentFilterHttp = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_SAC");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilterHttp);

            IntentFilter mIntentFilterVS = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilterVS);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_sac;
    }

    @Override
    protected void onResume() {
        super.onResume();

        VerificaTrataPushMessage();

        // The "corApp" preference drives the action bar, status bar, drawer gradient and both
        // buttons; when it is empty, the default theme is left untouched.
        if(!appPreferences.getString("corApp", "").equals("")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appPreferences.getString("corApp", ""))));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                this.getWindow().setStatusBarColor(Color.parseColor(appPreferences.getString("corApp", "")));

            drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(appPreferences.getString("corApp", "")));

            //Configura cores dos botoes
            Utilitarios.personalizaButton(mButtonCancelar, appPreferences.getString("corApp", ""), 1);
            Utilitarios.personalizaButton(mButtonEnviar, appPreferences.getString("corApp", ""), 1);
        }
    }

    /**
     * Overridden so the back key, and the onBackPressed call after a successful send, both go
     * through backToMain and do not simply pop this activity.
     */
    @Override
    public void onBackPressed(){
        backToMain();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * No connectivity check is made here; EnviarSac checks isOnline before calling this.
     */
    private void CriaServiceHttp(String reclamacao) {
        Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
        mIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_SAC");
        mIntent.putExtra("Url", Constants.URL_SOMASEG_SAC);
        mIntent.putExtra("Host", "10.0.0.151");
        mIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        mIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        mIntent.putExtra("idEmpresa", idEmpresa);
        mIntent.putExtra("idConta", idConta);
        mIntent.putExtra("reclamacao", reclamacao);
        getApplicationContext().startService(mIntent);
    }

    private void showProgress(boolean show) {
        // Both buttons are disabled while the request is in flight, so the complaint cannot be
        // sent twice or the screen left midway through Cancel.
        mButtonEnviar.setClickable(!show);
        mButtonEnviar.setEnabled(!show);

        mButtonCancelar.setClickable(!show);
        mButtonCancelar.setEnabled(!show);

        formSac.setVisibility(show ? View.GONE : View.VISIBLE);
        sacProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void EnviarSac(View view) {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the tapped view's window token before validating.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        View focusView = null;
        boolean cancel = false;
        EditText reclamacao = findViewById(R.id.reclamacao);

        // TextUtils.isEmpty rejects only zero-length text, so a complaint of "   " passes
        // validation and is sent.
        if (TextUtils.isEmpty(reclamacao.getText().toString())) {
            reclamacao.setError("Este campo é obrigatório");
            focusView = reclamacao;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            if(isOnline()) {
                showProgress(true);
                CriaServiceHttp(reclamacao.getText().toString());
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    public void CancelarSac(View view) {
        backToMain();
    }

    /**
     * Relaunches MainActivity with NEW_TASK, CLEAR_TOP and CLEAR_TASK so it starts a fresh task
     * with nothing else on the back stack, then finishes this screen.
     */
    private void backToMain() {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_SAC".equals(action)) {
                // The form is re-enabled on every reply before parsing, so a failure leaves the
                // typed text editable for another attempt.
                showProgress(false);
                String result = intent.getStringExtra("HttpResult");
                // Only an empty string is stopped here; a null result goes on to parsing and, if
                // that throws, ends in the catch block.
                if (!"".equals(result)) {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        String message = jObject.getString("message");
                        if (message.equals("OK")) {
                            ShowToastMessage("Mensagem enviada com sucesso");
                            onBackPressed();
                        } else if (message.equals("REDIRECT")) {
                            // On REDIRECT the server data is saved and the user is asked to send
                            // again; the typed complaint stays in the form.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (message.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";
                            if (jObject.has("motivo")) {
                                motivo = jObject.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            ShowToastMessage("Erro ao enviar mensagem");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ShowToastMessage("Erro ao enviar mensagem");
                        System.out.println(ex.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao enviar mensagem");
                }
            } else if("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                VerificaArmadoDesarmado();
            }
        }
    }
}
