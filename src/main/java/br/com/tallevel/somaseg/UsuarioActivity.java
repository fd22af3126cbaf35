/*
 * Loads and shows the users of one account. idEmpresa and idConta come from the launching intent,
 * and the request goes to HttpService as soon as the screen is created. The reply arrives as a
 * local broadcast, its JSON is turned into Usuario objects appended to itensLista, and the inline
 * ArrayAdapter renders each one as a row. The same receiver also listens for the armed/disarmed
 * broadcast and re-runs VerificaArmadoDesarmado. The theme colour from preferences is applied on
 * every resume. The receiver is unregistered in onDestroy.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.entity.Usuario;
import br.com.tallevel.somaseg.utils.Utilitarios;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsuarioActivity extends DrawerActivity{
    private ListView listView;
    /**
     * Backed by itensLista; the receiver adds to that list and then calls notifyDataSetChanged.
     */
    private ArrayAdapter<Usuario> mAdapter;

    private TextView text_sem_registros;
    private ArrayList<Usuario> itensLista;
    private ProgressBar progressBar;
    private DrawerLayout drawerLayout;

    private HttpReceiver mHttpReceiver;
    private String idEmpresa, idConta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressBar = findViewById(R.id.progress_list_item);
        text_sem_registros = findViewById(R.id.text_sem_registros_list_item);
        listView = findViewById(R.id.list_view_list_item);
        drawerLayout = findViewById(R.id.drawer_layout);

        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");

        // One receiver instance is registered for two actions, and onReceive tells them apart by
        // the intent action.
        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter intentFilterHttpReceiver = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_USUARIOS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, intentFilterHttpReceiver);

            IntentFilter filter = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
        }

        // Runs once at creation; later runs happen only when the armed/disarmed broadcast arrives.
        VerificaArmadoDesarmado();

        //*** Progress
        showProgress(true);

        //*** Server
        CriaServiceHttp();

        //*** ListView
        itensLista = new ArrayList<>();

        // Each call inflates a new row rather than reusing convertView, so hiding the partition
        // line never carries over to another row. For numero 3 and nome "Ana", the title reads
        // "Usuário 3 - Ana".
        mAdapter = new ArrayAdapter<Usuario>(this, R.layout.card_view_row_usuario, itensLista){
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                LayoutInflater inflater = getLayoutInflater();
                View row = inflater.inflate(R.layout.card_view_row_usuario, parent, false);

                final Usuario usuario = itensLista.get(position);

                TextView nomeUsuario = row.findViewById(R.id.nomeUsuario_card_view_row_usuario);
                TextView particao = row.findViewById(R.id.particao_card_view_row_usuario);
                LinearLayout linhaParticao = row.findViewById(R.id.linhaParticao_card_view_row_usuario);

                nomeUsuario.setText("Usuário "+usuario.numero+" - "+usuario.nome);
                particao.setText(usuario.nomeParticao);

                // A numeroParticao of -1 marks a user with no partition, and the partition line is
                // then hidden.
                if(usuario.numeroParticao == -1) {
                    linhaParticao.setVisibility(View.GONE);
                }

                return row;
            }
        };

        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies only when "corApp" is non-empty, and expects a string Color.parseColor accepts,
        // such as "#1A2B3C". The same colour goes to the action bar, the status bar on API 21+,
        // and the drawer's gradient background.
        if(!appPreferences.getString("corApp", "").equals("")){
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
                    Color.parseColor(appPreferences.getString("corApp", ""))));

            // Configura cor da statusbar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.parseColor(appPreferences.getString("corApp", "")));
            }

            drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(appPreferences.getString("corApp", "")));
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes to MainActivity in a cleared new task instead of returning to the
        // previous screen.
        Intent intentNova = new Intent(getApplicationContext(), MainActivity.class);
        intentNova.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentNova);
        finish();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.list_item;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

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

    private void CriaServiceHttp(){
        // The request is sent only when online; otherwise just a toast is shown.
        if(isOnline()) {
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_USUARIOS");
            intent.putExtra("Url", Constants.URL_SOMASEG_USUARIOS);
            intent.putExtra("Host", "10.0.0.151");
            intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            intent.putExtra("idEmpresa", idEmpresa);
            intent.putExtra("idConta", idConta);
            getApplicationContext().startService(intent);
        }else{
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * Swaps the list and the spinner; the no-results text is left untouched.
     */
    private void showProgress(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps the list and the no-results text; the spinner is left untouched.
     */
    private void ShowNenhumResultado(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        text_sem_registros.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private class HttpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_USUARIOS".equals(action)) {
                // Configurar action de sucesso da requisição do servidor
                showProgress(false);
                String httpResult = intent.getStringExtra("HttpResult");

                // Any reply other than OK, REDIRECT or MIGRANDO, and any parsing failure, shows
                // the no-results text plus an error toast.
                if(httpResult != ""){
                    try {
                        final JSONObject jsonObject = new JSONObject(httpResult);
                        String message = jsonObject.getString("message");

                        if(message.equals("OK")){
                            int countUsuarios = jsonObject.getInt("countUsuarios");

                            // The loop runs countUsuarios times, not over the array's length. If
                            // the count exceeds the array size, getJSONObject throws and the catch
                            // block shows the error. Rows are appended without clearing itensLista
                            // first.
                            if (countUsuarios > 0) {
                                JSONArray jsonArray = jsonObject.getJSONArray("usuarios");

                                // Navega pelo json
                                for (int i = 0; i < countUsuarios; i++)
                                {
                                    JSONObject o = jsonArray.getJSONObject(i);
                                    Usuario usuario = new Usuario();
                                    usuario.numero = o.getInt("numero");
                                    usuario.nome = o.getString("nome");
                                    usuario.numeroParticao = o.getInt("numeroParticao");
                                    usuario.nomeParticao = o.getString("nomeParticao");

                                    itensLista.add(usuario);
                                }

                                mAdapter.notifyDataSetChanged();
                            } else {
                                // A count of zero or below shows the no-results text instead of an
                                // empty list.
                                ShowNenhumResultado(true);
                            }
                        }else if(message.equals("REDIRECT")){
                            // The server data is saved and a retry is requested, but nothing
                            // resends the request from this screen.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jsonObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if(message.equals("MIGRANDO")){
                            String motivo = "No momento seu acesso está indisponível";
                            if(jsonObject.has("motivo"))
                                motivo = jsonObject.getString("motivo");
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao carregar usuários");
                        }

                    } catch (Exception e) {
                        ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao carregar usuários");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao carregar usuários");
                }
            } else if ("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // Re-checks the armed/disarmed state whenever that broadcast arrives,
                // independently of the user request.
                VerificaArmadoDesarmado();
            }
        }
    }
}
