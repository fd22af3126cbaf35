/*
 * Collects a six-digit activation code, checks it, and sends it with the stored token to
 * HttpService as a started service; the reply comes back as a local broadcast handled by the inner
 * HttpReceiver. onCreate registers that receiver and onDestroy unregisters it, so replies are only
 * handled while the activity exists. EnviarCode validates the input, shows a blocking progress
 * dialog and stores the digits in the code field before CriaServiceHttpCode builds the request.
 * The receiver hides the dialog and branches on the reply's "message": it saves the code and opens
 * account activation, clears preferences and returns to token entry, saves redirect data and
 * resends, or shows an error.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Mask;
import br.com.tallevel.somaseg.utils.Utilitarios;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class CodeActivity extends AppCompatActivity {
    private EditText mCode;
    private ProgressDialog progressDialog;
    /**
     * Reset to empty at the start of each EnviarCode and set only after validation and the
     * connectivity check pass; CriaServiceHttpCode sends it, and a REDIRECT reply resends the same
     * value.
     */
    public String code;
    public HttpReceiver mHttpReceiver;
    public AppPreferences appPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_code);

        mCode = findViewById(R.id.code_ativacao);

        // The mask formats what is typed, but its formatting characters are stripped again by the
        // non-digit filter in EnviarCode before validation.
        mCode.addTextChangedListener(Mask.insert(Mask.CODE_MASK, mCode));

        // One receiver serves the whole activity lifetime; registering it here pairs with the
        // unregister in onDestroy.
        if (mHttpReceiver == null){
            mHttpReceiver = new HttpReceiver();
            IntentFilter mIntentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CODE");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);
        }

        appPreferences = new AppPreferences(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        mCode.requestFocus();
        // The keyboard is requested 500 ms after resume instead of immediately, after focus has
        // been moved to the code field.
        mCode.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(mCode, InputMethodManager.SHOW_IMPLICIT);
            }
        },500);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mHttpReceiver != null){
            try {
                // An IllegalStateException is only logged, and the field stays set in that case.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    public void EnviarCode(View view) {
        code = "";
        boolean cancel = false;
        View focusView = null;

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Only digits are kept, so "123-456" becomes "123456", and "12-3" becomes "123", which
        // fails the length check below.
        String strCode = mCode.getText().toString().replaceAll("[^0-9]","");

        if (TextUtils.isEmpty(strCode)) {
            mCode.setError("Este campo é obrigatório");
            focusView = mCode;
            cancel = true;
        } else if (strCode.length() < 6) {
            mCode.setError("O campo deve possuir 6 dígitos. Por exemplo 123-456");
            focusView = mCode;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView.requestFocus();
        } else {
            // With no connection the request is never started and the progress dialog is not
            // shown.
            if(isOnline()) {
                showProgress(true, "Validando código de acesso...");
                code = strCode;
                CriaServiceHttpCode();
            }else{
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    private void CriaServiceHttpCode() {
        String token = "";
        // When no token has been stored an empty string is sent.
        if(appPreferences.contains("token")) {
            token = appPreferences.getString("token", "");
        }

        // Each extra is passed to HttpService: the code endpoint URL, host, credential values,
        // token and the validated code.
        Intent intencao = new Intent(getApplicationContext(), HttpService.class);
        intencao.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_CODE");
        intencao.putExtra("Url", Constants.URL_SOMASEG_CODE);
        intencao.putExtra("Host", "10.0.0.151");
        intencao.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        intencao.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        intencao.putExtra("token", token);
        intencao.putExtra("code", code);

        getApplicationContext().startService(intencao);
    }

    /**
     * Stores the server's "code" value from the reply, not the typed one; if the key is missing
     * getString throws, the user sees a toast and false stops the success path.
     */
    public boolean SalvaCode(JSONObject data) {
        try {
            appPreferences.put("code",data.getString("code"));

            return true;
        }catch (Exception e){
            ShowToastMessage("Houve um erro ao salvar as informações");
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
            return false;
        }
    }

    private void removeToken() {
        // clear() wipes every entry in AppPreferences, not only the token.
        appPreferences.clear();
    }

    /**
     * The dialog is created lazily and reused; when it is already visible only its message
     * changes, and hiding a dialog that is not showing does nothing.
     */
    private void showProgress(boolean show, String message) {
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
        }

        if (show) {
            progressDialog.setMessage(message);

            if(!progressDialog.isShowing()) {
                // Non-cancelable, so the user cannot dismiss the dialog while the request is in
                // flight; it goes away only when a reply arrives.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else {
            if(progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void ShowToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CODE".equals(action)) {
                String result = intent.getStringExtra("HttpResult");

                if(result != "") {
                    try {
                        // The dialog is dismissed before parsing so every branch below ends with
                        // it hidden; on REDIRECT the request is resent without showing it again.
                        showProgress(false, "");

                        JSONObject jsonObject = new JSONObject(result);
                        String message = jsonObject.getString("message");
                        JSONArray empresasContas;

                        if (message.equals("OK")) {
                            if(SalvaCode(jsonObject)){

                                empresasContas = jsonObject.getJSONArray("EmpresasContas");

                                // An empty account list leaves the user on this screen with a
                                // toast.
                                if(empresasContas.length() > 0) {
                                    Intent intentAtivarContas = new Intent(getApplicationContext(), AtivarContasActivity.class);
                                    // Clearing the task means Back from the activation screen
                                    // cannot return here.
                                    intentAtivarContas.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intentAtivarContas.putExtra("empresasContas", empresasContas.toString());

                                    startActivity(intentAtivarContas);

                                    finish();
                                }else{
                                    ShowToastMessage("Não exitem contas disponíveis");
                                }

                            }
                        }else{
                            if(message.equals("NOTOKEN")) {
                                removeToken();
                                Intent intentToken = new Intent(getApplicationContext(), TokenActivity.class);
                                startActivity(intentToken);

                                finish();
                            }else if(message.equals("REDIRECT")){
                                // Server data from the reply is saved first so the resend below
                                // can use it, then the same code is sent again.
                                Utilitarios.salvarDadosServidor(getApplicationContext(), jsonObject);
                                CriaServiceHttpCode();
                            }else if(message.equals("MIGRANDO")) {
                                String motivo = "No momento seu acesso está indisponível";
                                // The server's "motivo" replaces the default text only when
                                // present.
                                if(jsonObject.has("motivo")){
                                    motivo = jsonObject.getString("motivo");
                                }
                                ShowToastMessage(motivo);
                                System.out.println(motivo);
                            }else{
                                ShowToastMessage("Código inválido.");
                            }
                        }
                    } catch (Exception e) {
                        showProgress(false, "");
                        ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                }else{
                    showProgress(false, "");
                    ShowToastMessage("Erro ao solicitar a ativação, por favor tente novamente");
                }
            }
        }
    }
}
