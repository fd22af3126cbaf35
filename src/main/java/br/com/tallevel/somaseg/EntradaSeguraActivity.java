/*
 * Runs the countdown screen of a secure entry. onCreate registers one TempoReceiver for both the
 * service's ticks and the HTTP reply broadcast, then starts EntradaSeguraService with the intent's
 * extras. confirmarEntradaSegura sends the encrypted password through HttpService, and the
 * receiver routes each broadcast either to reply handling or to the countdown display. encerrar is
 * the single ending path: it stops the service, hides the password controls and unregisters the
 * receiver; onDestroy unregisters only if encerrar has not already done so.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import br.com.tallevel.somaseg.utils.Security;
import br.com.tallevel.somaseg.utils.Utilitarios;

/**
 * Secure entry: starts EntradaSeguraService with the account's extras and the remaining time, and
 * shows the countdown the service broadcasts ("MM:SS", then "FIM", "ERRO" or "MIGRANDO"). Before
 * zero the user confirms the entry with the password (acao SEGURO), which ends the countdown.
 */
public class EntradaSeguraActivity extends DrawerActivity {
    private TextView mTempo;
    private EditText mSenha;
    private Button mConfirmar;
    /**
     * Non-null exactly while the receiver is registered; encerrar and onDestroy set it back to
     * null so it is never unregistered twice.
     */
    public TempoReceiver mTempoReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTempo = findViewById(R.id.tempo_entrada_segura);
        mSenha = findViewById(R.id.senha_entrada_segura);
        mConfirmar = findViewById(R.id.confirmar_entrada_segura);

        // On a fresh instance the field is always null, so this always registers; the one receiver
        // gets two filters, and onReceive tells them apart by action.
        if (mTempoReceiver == null) {
            mTempoReceiver = new TempoReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mTempoReceiver,
                    new IntentFilter(Constants.ACTION_RECEIVE_TEMPO_ENTRADA_SEGURA));
            LocalBroadcastManager.getInstance(this).registerReceiver(mTempoReceiver,
                    new IntentFilter(Constants.ACTION_RECEIVE_HTTP_ENTRADA_SEGURA));
        }

        Intent servico = new Intent(getApplicationContext(), EntradaSeguraService.class);
        servico.putExtra("idEmpresa", getIntent().getStringExtra("idEmpresa"));
        servico.putExtra("idConta", getIntent().getStringExtra("idConta"));
        servico.putExtra("token", getIntent().getStringExtra("token"));
        // Without the extra the countdown starts from 180000 ms, which is three minutes.
        servico.putExtra("tempoRestante", getIntent().getLongExtra("tempoRestante", 180000));
        // From API 26 the service must be started as a foreground service, and the platform then
        // expects it to call startForeground shortly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(servico);
        } else {
            getApplicationContext().startService(servico);
        }
    }

    /** The user arrived safely: acao SEGURO with the password, on the endpoint of the service's NAOSEGURO. */
    public void confirmarEntradaSegura(View view) {
        String senha = mSenha.getText().toString();
        // Empty input or input shorter than four characters is refused with an error on the field;
        // longer input passes, so "12345" is sent.
        if (TextUtils.isEmpty(senha)) {
            mSenha.setError("Este campo é obrigatório");
            mSenha.requestFocus();
        } else if (senha.length() < 4) {
            mSenha.setError("A senha deve conter 4 dígitos");
            mSenha.requestFocus();
        } else {
            // The dialog cannot be cancelled, so it stays up until TempoReceiver dismisses it when
            // the reply broadcast arrives.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Confirmando entrada segura");
            progressDialog.setCancelable(false);
            progressDialog.show();

            Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
            mIntent.setAction(Constants.ACTION_SEND_HTTP_ENTRADA_SEGURA);
            mIntent.putExtra("Url", Constants.URL_SOMASEG_ENTRADA_SEGURA);
            mIntent.putExtra("Host", "10.0.0.151");
            mIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mIntent.putExtra("idEmpresa", getIntent().getStringExtra("idEmpresa"));
            mIntent.putExtra("idConta", getIntent().getStringExtra("idConta"));
            mIntent.putExtra("token", getIntent().getStringExtra("token"));
            // Only the output of Security.encrypt goes into the intent, never the typed text.
            mIntent.putExtra("senha", Security.encrypt(senha));
            mIntent.putExtra("acao", "SEGURO");
            // The answer comes back as an ACTION_RECEIVE_HTTP_ENTRADA_SEGURA broadcast, with the
            // JSON in the HttpResult extra.
            getApplicationContext().startService(mIntent);
        }
    }

    /** The job is over: the service and its countdown stop, and the screen says how it ended. */
    private void encerrar(String texto) {
        // The final text is set first; stopping the service ends the ticks, and hiding the
        // controls prevents a second confirmation.
        mTempo.setText(texto);
        stopService(new Intent(getApplicationContext(), EntradaSeguraService.class));
        mSenha.setVisibility(View.GONE);
        mConfirmar.setVisibility(View.GONE);
        // After this, onDestroy finds the field null and skips its own unregister.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTempoReceiver);
        mTempoReceiver = null;
    }

    @Override
    public void onBackPressed() {
        // Back goes through callHomeActivity instead of the default finish.
        callHomeActivity(null);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_entrada_segura;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is not stopped here; only the receiver is unregistered, and only if encerrar
        // has not already done it.
        if (mTempoReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mTempoReceiver);
            mTempoReceiver = null;
        }
    }

    public class TempoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies are handled and return early; every other broadcast is a countdown tick
            // carrying the tempo extra.
            if (Constants.ACTION_RECEIVE_HTTP_ENTRADA_SEGURA.equals(intent.getAction())) {
                progressDialog.dismiss();
                try {
                    // Any failure to parse HttpResult or to read its message field lands in the
                    // generic error toast below.
                    JSONObject json = new JSONObject(intent.getStringExtra("HttpResult"));
                    String message = json.getString("message");
                    // The coercion password also confirms the entry; its alarm is the central's.
                    if (message.equals("OK") || message.equals("COACAO_PASSWORD")) {
                        encerrar("Entrada segura confirmada");
                    } else if (message.equals("WRONG_PASSWORD")) {
                        ShowToastMessage("Senha incorreta, por favor tente novamente");
                    } else if (message.equals("REDIRECT")) {
                        // On REDIRECT the reply's server data is stored and the user is asked to
                        // retry; the countdown keeps running.
                        Utilitarios.salvarDadosServidor(getApplicationContext(), json);
                        ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                    } else if (message.equals("MIGRANDO")) {
                        ShowToastMessage(json.has("motivo") ? json.getString("motivo") : "No momento seu acesso está indisponível");
                    } else {
                        ShowToastMessage(json.has("descricao") ? json.getString("descricao") : "Erro ao confirmar a entrada segura");
                    }
                } catch (Exception e) {
                    ShowToastMessage("Erro ao confirmar a entrada segura");
                }
                return;
            }
            // tempo is one of the sentinels FIM, ERRO or MIGRANDO, or otherwise the text shown as
            // it is, such as "02:41".
            String tempo = intent.getStringExtra("tempo");
            if ("FIM".equals(tempo)) {
                // FIM ends the screen through encerrar, as a confirmation does, but with text
                // saying the central was told.
                encerrar("Entrada não confirmada: a central foi avisada");
            } else if ("ERRO".equals(tempo)) {
                // ERRO and MIGRANDO only show a toast; the receiver stays registered and the
                // password controls stay visible, so later ticks keep updating the screen.
                ShowToastMessage("Falha ao avisar a central, nova contagem iniciada");
            } else if ("MIGRANDO".equals(tempo)) {
                ShowToastMessage("No momento seu acesso está indisponível");
            } else {
                mTempo.setText(tempo);
            }
        }
    }
}
