/*
 * Screen that asks for the current password before letting the user change it. EnviarSenha checks
 * that the field is not empty and that the device is online, then shows progress and has
 * CriaServiceHttp start HttpService with the stored token, the company id and the encrypted
 * password. The reply arrives as a local broadcast handled by HttpReceiver, which is registered in
 * onCreate and unregistered in onDestroy. An "OK" reply opens TrocarSenhaActivity and closes this
 * screen. Three "ERRO" replies counted since the last "OK" clear stored alarm and inspector data
 * and log the user out.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Security;
import br.com.tallevel.somaseg.utils.Utilitarios;

import org.json.JSONObject;

public class ValidarSenhaActivity extends BaseAlarmeActivity {
    private LinearLayout mFormView;
    private View mSenhaAtual;
    private View mProgressView;
    private Button mButtonEnviarSenha;
    private String token;
    private String idEmpresa;
    /**
     * Registered in onCreate and set back to null once unregistered; the null checks keep
     * registration and unregistration to once each.
     */
    public HttpReceiver mHttpReceiver;
    /**
     * Counts "ERRO" replies and is reset only by "OK"; it is a plain instance field, so a
     * recreated activity starts again from 0.
     */
    private int numTentativas = 0;
    private ImageView mLogoEmpresa;
    private ScrollView mScrollView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSenhaAtual = findViewById(R.id.senha_atual);
        mButtonEnviarSenha = findViewById(R.id.enviar_button);
        mProgressView = findViewById(R.id.validar_senha_progress);
        mFormView = findViewById(R.id.form_senha_validar_senha);
        mLogoEmpresa = findViewById(R.id.activity_validar_senha_logo_empresa);
        mScrollView = findViewById(R.id.activity_validar_senha_scrollview);

        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            // This action must match the one checked in onReceive, or replies are ignored.
            IntentFilter filter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_VALIDAR_SENHA");
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mHttpReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus is requested first so the delayed showSoftInput targets the password field.
        mSenhaAtual.requestFocus();
        //Mostra teclado programaticamente
        mSenhaAtual.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) ValidarSenhaActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSenhaAtual, InputMethodManager.SHOW_IMPLICIT);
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
        // An IllegalStateException while unregistering is only printed, and the field then stays
        // non-null.
        if(mHttpReceiver != null){
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch (IllegalStateException err){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    public void EnviarSenha(View v) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of the clicked view.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        boolean cancel = false;
        View focusView = null;

        // Verify Senha Atual.
        View senhaAtualView = findViewById(R.id.senha_atual);
        EditText senhaAtualEditView = (EditText) senhaAtualView;
        // An empty field gets an inline error and focus, and no request is sent.
        if (TextUtils.isEmpty(senhaAtualEditView.getText().toString())) {
            senhaAtualEditView.setError("Este campo é obrigatório");
            focusView = senhaAtualView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView.requestFocus();
        } else {
            // When offline, a toast is shown and the form stays enabled, since showProgress is
            // called only on the online path.
            if (isOnline()) {
                showProgress(true);
                CriaServiceHttp(senhaAtualEditView.getText().toString());
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    @Override
    public boolean isOnline() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void AcaoModal(int acao) {

    }

    private void CriaServiceHttp(String senha){
        // Token and company id keep their previous values, null at first, when the preferences
        // lack them.
        if(appPreferences.contains("token")){
            token = appPreferences.getString("token", "");
        }
        if(appPreferences.contains("idEmpresa")){
            idEmpresa = appPreferences.getString("idEmpresa", "");
        }
        Intent mServiceIntent = new Intent(getApplicationContext(), HttpService.class);
        mServiceIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_VALIDAR_SENHA");
        mServiceIntent.putExtra("Url", Constants.URL_VALIDAR_SENHA);
        mServiceIntent.putExtra("Host", "10.0.0.151");
        mServiceIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        mServiceIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        mServiceIntent.putExtra("idEmpresa", idEmpresa);
        mServiceIntent.putExtra("token", token);
        // The password is passed through Security.encrypt before it is put into the intent.
        mServiceIntent.putExtra("senha", Security.encrypt(senha));

        // Started with the application context; the result returns through the local broadcast,
        // not as a return value.
        getApplicationContext().startService(mServiceIntent);
    }

    private void showProgress(final boolean show) {
        // Disables the button and the field while a request is in flight, and swaps the form for
        // the spinner.
        mButtonEnviarSenha.setClickable(!show);
        mSenhaAtual.setEnabled(!show);
        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_VALIDAR_SENHA".equals(intent.getAction())) {
                // Progress is hidden first for every reply, so the form comes back whatever the
                // outcome.
                showProgress(false);
                String output = intent.getStringExtra("HttpResult");
                if(output != "") {
                    try {
                        // Unparseable output or a missing "message" falls into the catch below and
                        // shows the generic failure toast.
                        JSONObject json = new JSONObject(output);
                        String message = json.getString("message");
                        System.out.println(json.toString());
                        if (message.equals("OK")) {
                            // On success the counter resets, and TrocarSenhaActivity opens with
                            // tipoSenha 0 and CLEAR_TOP before this screen finishes.
                            numTentativas = 0;
                            Intent intentTrocarSenha = new Intent(getApplicationContext(), TrocarSenhaActivity.class);
                            intentTrocarSenha.putExtra("tipoSenha", 0);
                            intentTrocarSenha.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intentTrocarSenha);
                            finish();
                        }else if(message.equals("ERRO")){
                            numTentativas++;

                            // Example: the first and second "ERRO" show the retry toast; the third
                            // brings numTentativas to 3, clearing alarm and inspector data and
                            // logging out.
                            if(numTentativas>=3) {
                                ApagarInfoAlarme();
                                ApagarInfoInspetor();
                                Logout();
                            }else
                                ShowToastMessage("Senha incorreta, por favor tente novamente");
                        }else if(message.equals("REDIRECT")) {
                            // Saves the server data carried by the reply and asks the user to
                            // retry; nothing is resent automatically.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), json);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if(message.equals("MIGRANDO")) {
                            // The default message is replaced by the reply's "motivo" when
                            // present.
                            String motivo = "No momento seu acesso está indisponível";
                            if (json.has("motivo")) {
                                motivo = json.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        }else
                            ShowToastMessage("Não foi possível solicitar a alteração de senha, por favor tente novamente");
                    } catch (Exception e) {
                        ShowToastMessage("Não foi possível solicitar a alteração de senha, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                }else {
                    ShowToastMessage("Não foi possível solicitar a alteração de senha, por favor tente novamente");
                }
            }
        }
    }

    @Override
    protected int getLayoutResourceId() {
        // Supplies the layout the base activity inflates, which must contain every view id looked
        // up in onCreate.
        return R.layout.activity_validar_senha;
    }
}
