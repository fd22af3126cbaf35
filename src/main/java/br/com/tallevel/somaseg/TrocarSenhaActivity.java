/*
 * Shows a form for a new password of at least four characters, validates it and hands it,
 * encrypted, to HttpService. The reply comes back as a local broadcast to HttpReceiver, so the
 * path is EnviarSenha → CriaServiceHttp → HttpService → HttpReceiver.onReceive. tipoSenha selects
 * one of two modes. Mode 0 changes the regular password, then restarts this activity in mode 1 and
 * passes along the typed password. Mode 1 sets the coercion password, which must differ from that
 * one, and then returns to MainActivity. The receiver is registered in onCreate and unregistered
 * in onDestroy, and showProgress swaps the form and the spinner while a request is pending.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Security;
import br.com.tallevel.somaseg.utils.Utilitarios;

import org.json.JSONObject;

public class TrocarSenhaActivity extends BaseAlarmeActivity{
    private EditText mNovaSenha;
    private Button mButtonEnviarSenha;
    private View mProgressView;
    private TextView mLabelTrocarSenha;
    private LinearLayout mFormView;

    private ImageView mLogoEmpresa;
    private ScrollView mScrollView;

    private String token;
    private String idEmpresa;
    /**
     * Mode selector read from the intent: 0 (also the default when the extra is absent) is a
     * regular change and 1 is the coercion password. It decides the label, the extra validation,
     * whether back is allowed and what follows a successful reply.
     */
    private int tipoSenha;
    private String senhaMobile;
    /**
     * In mode 0, CriaServiceHttp sets this to the password just submitted, and the receiver
     * forwards it to the mode 1 instance. There, EnviarSenha rejects a coercion password equal to
     * it.
     */
    private String senhaDigitada = "";
    public HttpReceiver mHttpReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "tipoSenha" extra yields 0, so a plain launch behaves as a regular password
        // change.
        tipoSenha = getIntent().getIntExtra("tipoSenha", 0);
        senhaMobile = getIntent().getStringExtra ("senhaMobile");
        senhaDigitada = getIntent().getStringExtra("senhaDigitada");

        // Set up the senha form
        mNovaSenha = findViewById(R.id.nova_senha);
        mButtonEnviarSenha = findViewById(R.id.enviar_button);
        mProgressView = findViewById(R.id.trocar_senha_progress);
        mLabelTrocarSenha = findViewById(R.id.label_trocar_senha);
        mFormView = findViewById(R.id.form_senha_trocar_senha);
        mLogoEmpresa = findViewById(R.id.activity_trocar_senha_logo_empresa);
        mScrollView = findViewById(R.id.activity_trocar_senha_scrollView);

        // Only mode 1 overrides the label; in mode 0 the text defined in the layout is kept.
        if(tipoSenha == 1){
            mLabelTrocarSenha.setText("Defina sua senha de coação");
        }

        // Registered once per instance for the reply action only. The matching unregister is in
        // onDestroy, so replies are still handled while the activity is stopped but not yet
        // destroyed.
        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilterHttpReceiver = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_TROCAR_SENHA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilterHttpReceiver);
        }
    }

    @Override
    protected void AcaoModal(int tipoModal) {

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume(){
        super.onResume();
        try{
            // The 0xFFFFFF mask drops the alpha byte so the colour becomes six hex digits, e.g.
            // 0xFF1A2B3C formats as "#1a2b3c".
            String stringColorPrimaria = String.format("#%06x", (0xFFFFFF & ContextCompat.getColor(this, R.color.colorEscuraGradiente)));
            Utilitarios.personalizaButton(mButtonEnviarSenha, stringColorPrimaria, 0);
        }catch (Exception e){
            e.printStackTrace();
            System.out.println("Falha ao setar cor original na trocarActivity");
        }

        mNovaSenha.requestFocus();
        // The keyboard request runs 500 ms after requestFocus rather than right away. It is
        // repeated on every resume.
        mNovaSenha.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(mNovaSenha, InputMethodManager.SHOW_IMPLICIT);
            }

        }, 500);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_trocar_senha;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregistering is wrapped because it may throw IllegalStateException. The field is
        // cleared only when unregistering succeeds.
        if(mHttpReceiver != null) {
            try {
                LocalBroadcastManager
                        .getInstance(this)
                        .unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException ise) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    public void EnviarSenha(View view){
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the window token of the view passed in, before validation runs.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        EditText mSenhaField = findViewById(R.id.nova_senha);

        String senha = mSenhaField.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // The checks run in order and the first failure wins: empty, then shorter than four
        // characters, then, in mode 1 only, equal to the mode 0 password. For example, "12" fails
        // the length check, and "1234" in mode 1 after "1234" was set in mode 0 fails the last
        // one.
        if (TextUtils.isEmpty(senha)) {
            mSenhaField.setError("Este campo é obrigatório");
            focusView = mSenhaField;
            cancel = true;
        } else if(mSenhaField.getText().toString().length() < 4) {
            mSenhaField.setError("A senha deve conter 4 dígitos");
            focusView = mSenhaField;
            cancel = true;
        } else if (tipoSenha == 1) {
            if (senhaDigitada.equals(mSenhaField.getText().toString())) {
                mSenhaField.setError("Por favor insira uma senha diferente");
                focusView = mSenhaField;
                cancel = true;
            }
        }

        // Connectivity is checked only after validation passes, and the form is hidden only when a
        // request is actually sent. Offline, the user gets a toast and the form stays editable.
        if (cancel) {
            focusView.requestFocus();
        } else if(isOnline()){
            showProgress(true);
            CriaServiceHttp(mSenhaField.getText().toString());
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    @Override
    public boolean isOnline() {
        // Online means an active network exists and reports itself connected; a null active
        // network counts as offline.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private void CriaServiceHttp(String senha){
        // Each value is read only if its key exists; otherwise the field keeps its previous value,
        // which is null before the first read.
        if(appPreferences.contains("token")){ token = appPreferences.getString("token", ""); }
        if(appPreferences.contains("idEmpresa")){ idEmpresa = appPreferences.getString("idEmpresa", ""); }

        Intent intent = new Intent(getApplicationContext(), HttpService.class);
        intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_TROCAR_SENHA");
        intent.putExtra("Url", Constants.URL_TROCAR_SENHA);
        intent.putExtra("Host", "10.0.0.151");
        intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        intent.putExtra("idEmpresa", idEmpresa);
        intent.putExtra("token", token);
        intent.putExtra("tipoSenha", tipoSenha);
        // The password goes into the intent only after passing through Security.encrypt; the other
        // extras are fixed or read from preferences.
        intent.putExtra("senha", Security.encrypt(senha));

        // Only mode 0 records the submitted password, because mode 1 must keep the value it
        // received to compare against.
        if (tipoSenha == 0) {
            senhaDigitada = senha;
        }

        getApplicationContext().startService(intent);
    }

    /**
     * While a request is pending, the button and field are disabled and the form is swapped for
     * the progress view. Passing false reverses all four changes.
     */
    private void showProgress(final boolean show) {
        mButtonEnviarSenha.setClickable(!show);
        mNovaSenha.setEnabled(!show);

        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // In mode 1 back presses are ignored, so the user cannot leave before setting the coercion
        // password.
        if(tipoSenha == 0) {
            // pode deixar sair apenas se for troca de senha
            super.onBackPressed();
        }
    }

    private class HttpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_TROCAR_SENHA".equals(action)) {
                // The progress view is hidden before parsing, so the form comes back on every
                // outcome, including errors and retries.
                showProgress(false);
                String httpResult = intent.getStringExtra("HttpResult");

                if(httpResult != ""){
                    try {
                        final JSONObject jsonObject = new JSONObject(httpResult);
                        String message = jsonObject.getString("message");

                        if(message.equals("OK")){
                            String senhaRecebida;
                            String senhaHash;

                            // On success in mode 0, any non-empty password returned by the server
                            // is stored through Utilitarios.alterarSenhasContas. A new instance
                            // then starts in mode 1 carrying senhaDigitada, and this one finishes,
                            // so both screens are never active at once.
                            if (tipoSenha == 0) {
                                senhaRecebida = jsonObject.getString("senha");
                                senhaHash = jsonObject.getString("senhaHash");

                                if (!senhaRecebida.isEmpty()) {
                                    Utilitarios.alterarSenhasContas(getApplicationContext(), senhaRecebida, senhaHash,
                                            tipoSenha);
                                }

                                // Segue para a tela de definição da senha de coação
                                Intent intentNova = new Intent(getApplicationContext(), TrocarSenhaActivity.class);
                                intentNova.putExtra("senhaDigitada", senhaDigitada);
                                intentNova.putExtra("tipoSenha", 1);
                                intentNova.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentNova);
                                finish();
                            } else {
                                // Mode 1 stores the returned password the same way but passes
                                // tipoSenha 1. It then opens MainActivity as a fresh task, which
                                // removes this screen from the back stack.
                                senhaRecebida = jsonObject.getString("senha");
                                senhaHash = jsonObject.getString("senhaHash");

                                if (!senhaRecebida.isEmpty()) {
                                    Utilitarios.alterarSenhasContas(getApplicationContext(), senhaRecebida, senhaHash,
                                            tipoSenha);
                                }

                                ShowToastMessage("Senha alterada com sucesso!");
                                Intent intentNova = new Intent(getApplicationContext(), MainActivity.class);
                                intentNova.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentNova);
                                finish();
                            }
                        }else if(message.equals("REDIRECT")){
                            // The server data in the reply is saved and the user is asked to
                            // resend; the form is visible again because progress was already
                            // hidden.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if(message.equals("MIGRANDO")){
                            // The server's "motivo" text is shown when present; otherwise a
                            // default message is used.
                            String motivo = "No momento seu acesso está indisponível";
                            if(jsonObject.has("motivo"))
                                motivo = jsonObject.getString("motivo");
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        }else {
                            ShowToastMessage("Erro ao solicitar a alteração de senha, por favor tente novamente");
                        }

                    } catch (Exception e) {
                        ShowToastMessage("Erro ao solicitar a alteração de senha, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowToastMessage("Erro ao solicitar a alteração de senha, por favor tente novamente");
                }
            }
        }
    }
}
