/*
 * Shows one alarm event, whose details arrive as extras on the launching Intent, and loads the
 * list of actions (providências) for that event from the server. onCreate fills the header from
 * the extras, registers a local broadcast receiver, shows the progress bar and asks HttpService to
 * run the request. HttpReceiver later parses the JSON reply into itensLista, which backs mAdapter,
 * or switches to the empty-state text with a toast. The receiver is registered before the service
 * is started so the reply has a listener, and it is unregistered in onDestroy. onResume applies a
 * theme color taken from the push token extra or from saved preferences.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Utilitarios;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProvidenciaActivity extends BaseActivity {
    private ProgressBar progressBar;
    private TextView text_sem_registros;
    private ListView listView;
    private LinearLayout linearLayout;
    private ArrayAdapter<HashMap<String, String>> mAdapter;
    /**
     * Backing list shared with mAdapter: the receiver appends parsed rows here and then calls
     * notifyDataSetChanged so the ListView redraws.
     */
    private ArrayList<HashMap<String, String>> itensLista;
    private int idConta, idProvidencia;
    /**
     * Only idTokenEmpresaContaFonePush has an initializer, so onResume can call equals on it even
     * when the launching Intent carried no such extra; the other strings are null until onCreate
     * reads them.
     */
    private String descricaoEvento, nomeUsuario, nomeZona, nomeParticao, dataHora, alarmeMensagem, idTokenEmpresaContaFonePush = "";
    private HttpReceiver mHttpReceiver;

    /**
     * Routes the action bar Up arrow through onBackPressed so it behaves like the back key;
     * returning true reports the navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        progressBar = findViewById(R.id.progress_list_providencia);
        text_sem_registros = findViewById(R.id.text_sem_registros_list_providencia);
        listView = findViewById(R.id.list_view_list_providencia);
        linearLayout = findViewById(R.id.activity_providencia_linearLayout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        Intent mIntent = getIntent();
        // A missing int extra yields 0 for idConta and idProvidencia, and that 0 is what the
        // service request then sends.
        idConta = mIntent.getIntExtra("idConta", 0);
        idProvidencia = mIntent.getIntExtra("idProvidencia", 0);
        descricaoEvento = mIntent.getStringExtra("descricaoEvento");
        dataHora = mIntent.getStringExtra("dataHora");
        nomeUsuario = mIntent.getStringExtra("nomeUsuario");
        nomeZona = mIntent.getStringExtra("nomeZona");
        nomeParticao = mIntent.getStringExtra("nomeParticao");
        alarmeMensagem = mIntent.getStringExtra("alarmeMensagem");

        // The extra is checked first because getStringExtra returns null when it is absent, which
        // would replace the "" default and break the equals check in onResume.
        if(getIntent().hasExtra("idTokenEmpresaContaFonePush")) {
            idTokenEmpresaContaFonePush = mIntent.getStringExtra("idTokenEmpresaContaFonePush");
        }

        // The null guard keeps a second receiver from being created and registered for the same
        // action.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter mIntentFilterHttp = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_PROVIDENCIAS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilterHttp);
        }

        // The header is filled and the spinner is shown before the request starts, so the list
        // area is hidden until a reply arrives.
        InsereDadosEvento();
        showProgress(true);
        CriaServiceHttp();

        itensLista = new ArrayList<HashMap<String, String>>();
        // getView inflates a fresh row on every call and never reuses convertView; each row shows
        // only the "descricaoProvidencia" entry of the map at that position.
        mAdapter = new ArrayAdapter<HashMap<String, String>>(this, R.layout.card_view_row_providencia, itensLista) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.card_view_row_providencia, parent, false);

                TextView textoProvidencia = view.findViewById(R.id.providencia_card_view_row_providencia);
                textoProvidencia.setText(itensLista.get(position).get("descricaoProvidencia"));

                return view;
            }
        };

        listView.setAdapter(mAdapter);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.list_providencia;
    }

    @Override
    protected void onResume() {
        super.onResume();

        String corApp = "";

        // A company color looked up for the push token takes priority over the saved "corApp"
        // preference; if both are empty, the default theme is left untouched.
        if(!idTokenEmpresaContaFonePush.equals("")) {
            corApp = Utilitarios.getColorContaEmpresa(getApplicationContext(), idTokenEmpresaContaFonePush);
        } else if(!appPreferences.getString("corApp", "").equals("")) {
            corApp = appPreferences.getString("corApp", "");
        }

        if(!corApp.equals("")) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot read, such
            // as one without the leading '#'.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(corApp)));

            // Window.setStatusBarColor exists only from Lollipop on, so older devices keep their
            // default status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                this.getWindow().setStatusBarColor(Color.parseColor(corApp));

            linearLayout.setBackground(Utilitarios.GetBackgroudGradient(corApp));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHttpReceiver != null) {
            try {
                // IllegalStateException is caught so that a failed unregister only logs a line and
                // does not crash teardown.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Copies the Intent extras into the header TextViews, colors the event text and hides each
     * detail row whose text is a placeholder.
     */
    private void InsereDadosEvento() {
        TextView evento = findViewById(R.id.evento_list_providencia);
        TextView dataHora = findViewById(R.id.dataHora_list_providencia);
        TextView usuario = findViewById(R.id.usuario_list_providencia);
        TextView zona = findViewById(R.id.zona_list_providencia);
        TextView particao = findViewById(R.id.particao_list_providencia);

        LinearLayout usuarioProvidencia = findViewById(R.id.linear_usuario_providencia);
        LinearLayout zonaProvidencia = findViewById(R.id.linear_zona_providencia);
        LinearLayout particaoProvidencia = findViewById(R.id.linear_particao_providencia);

        evento.setText(descricaoEvento);
        // this.dataHora is needed because the local TextView named dataHora shadows the field.
        dataHora.setText(this.dataHora);
        usuario.setText(nomeUsuario);
        zona.setText(nomeZona);
        particao.setText(nomeParticao);

        // alarmeMensagem must be present in the extras, since equals is called on it; "A" gives
        // red text and any other value gives blue.
        if(alarmeMensagem.equals("A")) {
            evento.setTextColor(Color.RED);
        } else {
            evento.setTextColor(Color.BLUE);
        }

        // A row is hidden only when its text is exactly the placeholder, for example "Sem
        // usuário"; any other value, including an empty one, keeps the row visible.
        if(usuario.getText().equals("Sem usuário")) {
            usuarioProvidencia.setVisibility(LinearLayout.GONE);
        } else {
            usuarioProvidencia.setVisibility(LinearLayout.VISIBLE);
        }

        if(zona.getText().equals("Sem zona")) {
            zonaProvidencia.setVisibility(LinearLayout.GONE);
        } else {
            zonaProvidencia.setVisibility(LinearLayout.VISIBLE);
        }

        if(particao.getText().equals("Sem partição")) {
            particaoProvidencia.setVisibility(LinearLayout.GONE);
        } else {
            particaoProvidencia.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Starts the request only when isOnline reports a connection; otherwise a toast is shown and
     * the spinner started in onCreate stays on, because no reply will ever hide it.
     */
    private void CriaServiceHttp() {
        if(isOnline()) {
            Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
            // The action string tells HttpService which request to run, and the reply is expected
            // on the RECEIVE action that the receiver was registered for.
            mIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_PROVIDENCIAS");
            mIntent.putExtra("Url", Constants.URL_SOMASEG_PROVIDENCIAS);
            mIntent.putExtra("Host", "10.0.0.151");
            mIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            mIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            mIntent.putExtra("idEmpresa", idEmpresa);
            mIntent.putExtra("idConta", idConta);
            mIntent.putExtra("idProvidencia", idProvidencia);
            getApplicationContext().startService(mIntent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    @Override
    protected void ShowToastMessage(String mensagem) {
        Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected boolean isOnline() {
        // Reads the currently active network from ConnectivityManager; a null result, meaning no
        // active network, counts as offline.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Toggles between the list and the spinner; ShowNenhumResultado below toggles between the list
     * and the empty-state text instead.
     */
    private void showProgress(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void ShowNenhumResultado(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_PROVIDENCIAS".equals(action)) {
                // The spinner is hidden on every reply, before parsing, so no outcome leaves it on
                // screen.
                showProgress(false);
                String result = intent.getStringExtra("HttpResult");
                if (result != "") {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        String message = jObject.getString("message");
                        if (message.equals("OK")) {
                            // countProvidencias, not jArray.length(), bounds the loop: with a
                            // count of 3 and an array of 2, getJSONObject(2) throws and the catch
                            // shows the error state.
                            int countProvidencias = jObject.getInt("countProvidencias");
                            if (countProvidencias > 0) {
                                JSONArray jArray = jObject.getJSONArray("providencias");
                                List<HashMap<String, String>> itens = new ArrayList<HashMap<String, String>>();

                                for (int i = 0; i < countProvidencias; i++) {
                                    HashMap<String, String> item = new HashMap<String, String>();
                                    JSONObject jObjectProvidencia = jArray.getJSONObject(i);
                                    item.put("descricaoProvidencia", jObjectProvidencia.getString("descricaoProvidencia"));

                                    itens.add(i, item);
                                }

                                // addAll appends to whatever the list already holds, then
                                // notifyDataSetChanged makes the adapter rebuild its rows.
                                itensLista.addAll(itens);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                ShowNenhumResultado(true);
                            }
                        } else if (message.equals("REDIRECT")) {
                            ShowNenhumResultado(true);
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (message.equals("MIGRANDO")) {
                            ShowNenhumResultado(true);
                            String motivo = "No momento seu acesso está indisponível";
                            // The server's "motivo" replaces the default message only when the key
                            // is present.
                            if (jObject.has("motivo")) {
                                motivo = jObject.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao carregar providencias");
                        }
                    } catch (Exception ex) {
                        ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao carregar providencias");
                        ex.printStackTrace();
                        System.out.println(ex.getMessage());
                    }
                } else {
                    ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao carregar providencias");
                }
            }
        }
    }
}
