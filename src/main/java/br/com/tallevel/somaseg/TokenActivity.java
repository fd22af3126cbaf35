/*
 * Runs phone-number registration: the user types a mobile number, masked while typing, and
 * EnviarToken strips it to digits, requires at least 11 and starts HttpService with it. The
 * telefone field carries that number to CriaServiceHttp, so a REDIRECT reply resends the same
 * number without user action. HttpReceiver handles the reply broadcast: OK stores the returned
 * token with logado set to 0 in AppPreferences and moves on to CodeActivity, while every other
 * outcome restores the form and shows a toast.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Mask;
import br.com.tallevel.somaseg.utils.Utilitarios;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

public class TokenActivity extends AppCompatActivity {
    private EditText mTelefoneToken;
    private View mProgressView;
    private View mButtonEnviarLogin;
    private LinearLayout mFormLoginView;
    public HttpReceiver mHttpReceiver;
    public AppPreferences appPreferences;
    /**
     * Digits-only number of the last accepted submission; read by CriaServiceHttp, including on a
     * resend after REDIRECT.
     */
    public String telefone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token);
        // Set up the login form.
        setTitle("");

        mButtonEnviarLogin = findViewById(R.id.enviar_solicitacao);
        mProgressView = findViewById(R.id.token_progress);
        mFormLoginView = findViewById(R.id.login_form_token);

        mTelefoneToken = findViewById(R.id.telefone_token);
        // The mask only formats the display; EnviarToken removes the punctuation again before
        // validating.
        mTelefoneToken.addTextChangedListener(Mask.insert(Mask.CELULAR_MASK, mTelefoneToken));

        // The receiver lives from onCreate to onDestroy, so replies that arrive while the screen
        // is stopped are still handled.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter mIntentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_TOKEN");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);
        }
        this.appPreferences = new AppPreferences(getApplicationContext());
    }

    @Override
    protected void onStop () {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mHttpReceiver != null) {
            try{
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch(IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }



    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_TOKEN".equals(action)) {
                String HttpResult = intent.getStringExtra("HttpResult");
                if(HttpResult != "") {
                    try {
                        JSONObject jsonDados = new JSONObject(HttpResult);
                        String httpMessage = jsonDados.getString("message");
                        // Moves on only when SalvaToken stored the token; finishing keeps this
                        // screen out of the back stack.
                        if (httpMessage.equals("OK")) {
                            if(SalvaToken(jsonDados)) {
                                Intent mIntent = new Intent(getApplicationContext(), CodeActivity.class);
                                startActivity(mIntent);
                                finish();
                            } else {
                                showProgress(false);
                                ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                            }
                        } else if (httpMessage.equals("REDIRECT")){
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jsonDados);
                            CriaServiceHttp();
                        } else if (httpMessage.equals("MIGRANDO")){
                            String motivo = "No momento seu acesso está indisponível";
                            if(jsonDados.has("motivo")) {
                                motivo = jsonDados.getString("motivo");
                            }
                            showProgress(false);
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            showProgress(false);
                            ShowToastMessage("Número de telefone inválido");
                            System.out.println("Número de telefone inválido");
                        }
                    } catch (Exception e) {
                        showProgress(false);
                        ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    showProgress(false);
                    ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus is set at once, but the keyboard is requested 500 ms later against that focused
        // field.
        mTelefoneToken.requestFocus();
        mTelefoneToken.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(mTelefoneToken, InputMethodManager.SHOW_IMPLICIT);
            }
        },500);
    }


    public void EnviarToken(View view) {
        // Cleared first so a failed validation leaves no stale number for a later resend.
        telefone ="";
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow (view.getWindowToken(), 0);
        // Mantém apenas os dígitos do telefone
        String checkTelefone = this.mTelefoneToken.getText().toString().replaceAll("[^0-9]", "");

        // Verifica telefone
        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(checkTelefone)) {
            this.mTelefoneToken.setError("Este campo é obrigatório");
            focusView = this.mTelefoneToken;
            cancel = true;
        } else if(checkTelefone.length() < 11) {
            this.mTelefoneToken.setError("O campo deve possuir 11 dígitos com DDD. Exemplo: (67) 99999-9999");
            focusView = this.mTelefoneToken;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send the request and focus the
            // form field with an error.
            focusView.requestFocus();
        } else if (isOnline()) {
            showProgress(true);
            this.telefone = checkTelefone;
            CriaServiceHttp();
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null with no active network, so offline gives false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Builds the SEND_HTTP_TOKEN request for HttpService from the telefone field, which must
     * already hold the validated digits.
     */
    private void CriaServiceHttp() {
        Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
        mIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_TOKEN");
        mIntent.putExtra("Url", Constants.URL_SOMASEG_TOKEN);
        mIntent.putExtra("Host", "10.0.0.151");
        mIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        mIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        mIntent.putExtra("telefone", this.telefone);
        getApplicationContext().startService(mIntent);
    }

    /**
     * Returns false when the reply has no "token" key, since getString throws; logado is reset to
     * 0 only after the token is stored.
     */
    public boolean SalvaToken(JSONObject json)  {
        try{
            this.appPreferences.put("token", json.getString("token"));
            this.appPreferences.put("logado", 0);
            return true;
        }catch(Exception e) {
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
        }

        return false;
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // Only the button's clickability and the phone field are toggled; the form is hidden while
        // the progress view shows.
        mButtonEnviarLogin.setClickable(!show);
        mTelefoneToken.setEnabled(!show);
        mFormLoginView.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void ShowToastMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
