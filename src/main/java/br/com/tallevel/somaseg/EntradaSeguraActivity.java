package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Secure entry: starts EntradaSeguraService with the account's extras and the remaining time, and
 * shows the countdown the service broadcasts ("MM:SS", then "FIM", "ERRO" or "MIGRANDO").
 */
public class EntradaSeguraActivity extends DrawerActivity {
    private TextView mTempo;
    public TempoReceiver mTempoReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTempo = (TextView) findViewById(R.id.tempo_entrada_segura);

        if (mTempoReceiver == null) {
            mTempoReceiver = new TempoReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mTempoReceiver,
                    new IntentFilter(Constants.ACTION_RECEIVE_TEMPO_ENTRADA_SEGURA));
        }

        Intent servico = new Intent(getApplicationContext(), EntradaSeguraService.class);
        servico.putExtra("idEmpresa", getIntent().getStringExtra("idEmpresa"));
        servico.putExtra("idConta", getIntent().getStringExtra("idConta"));
        servico.putExtra("token", getIntent().getStringExtra("token"));
        servico.putExtra("tempoRestante", getIntent().getLongExtra("tempoRestante", 180000));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(servico);
        } else {
            getApplicationContext().startService(servico);
        }
    }

    @Override
    public void onBackPressed() {
        callHomeActivity(null);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_entrada_segura;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTempoReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mTempoReceiver);
            mTempoReceiver = null;
        }
    }

    public class TempoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String tempo = intent.getStringExtra("tempo");
            if ("FIM".equals(tempo)) {
                mTempo.setText("Entrada segura concluída");
                stopService(new Intent(getApplicationContext(), EntradaSeguraService.class));
            } else if ("ERRO".equals(tempo)) {
                ShowToastMessage("Falha ao avisar a central, nova contagem iniciada");
            } else if ("MIGRANDO".equals(tempo)) {
                ShowToastMessage("No momento seu acesso está indisponível");
            } else {
                mTempo.setText(tempo);
            }
        }
    }
}
