/*
 * Shows a grid of photos for one company account. onCreate reads idEmpresa and idConta from the
 * launching intent, registers one local broadcast receiver and asks HttpService for the photo
 * list, with the progress bar shown until a reply arrives. A RECEIVE_HTTP_FOTOS broadcast carries
 * the JSON reply; HttpReceiver turns it into itensLista, binds a GridImagemAdapter and makes each
 * tap open FotoActivity. An ACTION_READ_ARMADO_DESARMADO broadcast instead runs the inherited
 * VerificaArmadoDesarmado. onDestroy unregisters the receiver, and Back always restarts
 * MainActivity as a fresh task.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.entity.Foto;
import br.com.tallevel.somaseg.utils.Utilitarios;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImagemActivity extends DrawerActivity
{
    private GridView gridFotos;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    private HttpReceiver mHttpReceiver;
    private String idEmpresa;
    private String idConta;
    private DrawerLayout drawerLayout;
    /**
     * Photos parsed from the reply, in the order the server lists them; the grid adapter is built
     * on this list.
     */
    private ArrayList<Foto> itensLista;
    private TextView text_sem_registros;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressBar     = findViewById(R.id.grid_imagem_progress);
        text_sem_registros     = findViewById(R.id.text_sem_registros_grid_imagem);
        gridFotos       = findViewById(R.id.grid_imagem);
        drawerLayout    = findViewById(R.id.drawer_layout);

        itensLista      = new ArrayList<>();

        // Either extra is null if the launcher left it out; both values go unchanged into the
        // service request, and idConta also goes to the adapter and FotoActivity.
        idEmpresa       = getIntent().getStringExtra("idEmpresa");
        idConta         = getIntent().getStringExtra("idConta");

        // The same receiver instance is registered for both actions, which is why onReceive
        // dispatches on the intent action. It is registered before CriaServiceHttp starts the
        // service.
        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_FOTOS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);

            IntentFilter filterArmado = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filterArmado);
        }

        // The grid stays hidden behind the progress bar until the receiver calls
        // showProgress(false). When CriaServiceHttp finds no connection, no reply comes and the
        // bar stays visible.
        showProgress(true);
        CriaServiceHttp();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // An empty or missing corApp leaves the default colours. A non-empty value must be a
        // string Color.parseColor accepts, such as "#3366CC", or parseColor throws
        // IllegalArgumentException.
        if (!appPreferences.getString("corApp", "").equals("")) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appPreferences.getString("corApp", ""))));
            // Window.setStatusBarColor exists only from Lollipop on, so older devices keep their
            // status bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.parseColor(appPreferences.getString("corApp", "")));
            }
            drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(appPreferences.getString("corApp", "")));
        }
    }

    @Override
    public void onBackPressed() {
        // Together the three flags clear the whole back stack, so Back lands on a new MainActivity
        // rather than on the screen that opened this one.
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting the field to null after unregistering makes a second pass skip the call. An
        // IllegalStateException is only logged.
        if(mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch (IllegalStateException e){
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    private void CriaServiceHttp(){
        // When offline, only a toast is shown and no request is made.
        if(isOnline()) {
            // The outcome of this request reaches the activity only through the RECEIVE_HTTP_FOTOS
            // broadcast that HttpReceiver handles. The extras carry the endpoint, fixed connection
            // values and the two ids.
            Intent i = new Intent(getApplicationContext(), HttpService.class);
            i.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_FOTOS");
            i.putExtra("Url", Constants.URL_SOMASEG_FOTOS);
            i.putExtra("Host", "10.0.0.151");
            i.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            i.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            i.putExtra("idEmpresa", idEmpresa);
            i.putExtra("idConta", idConta);

            ImagemActivity.this.getApplicationContext().startService(i);
        }else{
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    /**
     * true hides the grid and shows the spinner, and false does the reverse. It never touches the
     * no-records text, which ShowNenhumResultado controls.
     */
    private void showProgress(boolean isEnviado) {
        if(isEnviado) {
            gridFotos.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            gridFotos.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * true swaps the grid for the no-records text, and false shows the grid and hides the text.
     */
    private void ShowNenhumResultado(boolean show) {
        if(show) {
            gridFotos.setVisibility(View.GONE);
            text_sem_registros.setVisibility(View.VISIBLE);
        }
        else {
            gridFotos.setVisibility(View.VISIBLE);
            text_sem_registros.setVisibility(View.GONE);
        }
    }

    /**
     * As an inner class, the receiver reads and changes the activity's views and fields directly.
     * LocalBroadcastManager delivers it on the main thread, so touching views here is allowed.
     */
    private class HttpReceiver extends BroadcastReceiver
    {
        public HttpReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_FOTOS".equals(action)) {
                // The spinner is hidden for every reply, whatever its outcome.
                showProgress(false);
                String result = intent.getStringExtra("HttpResult");
                if (result != "") {
                    try {
                        System.out.println(result);
                        JSONObject jObject  = new JSONObject(result);
                        String msg = jObject.getString("message");
                        if (msg.equals("OK")) {
                            // countFotos bounds the loop, so the fotos array must hold at least
                            // that many entries. With countFotos 3 and only 2 entries,
                            // getJSONObject(2) throws and the catch shows the error state.
                            int countFotos = jObject.getInt("countFotos");
                            if (countFotos > 0) {
                                ShowNenhumResultado(false);
                                JSONArray urlFotosInspecao = jObject.getJSONArray("fotos");
                                // Holds only the url strings, added in the same order as the
                                // photos in itensLista, so it can be handed to FotoActivity as one
                                // JSON text.
                                JSONArray jArrFotosInspecao = new JSONArray();
                                for (int i = 0; i < countFotos; i++) {
                                    JSONObject json_data = urlFotosInspecao.getJSONObject(i);
                                    Foto foto = new Foto();
                                    foto.url = json_data.getString("url");
                                    foto.dataHora = json_data.getString("dataHora");

                                    itensLista.add(foto);
                                    jArrFotosInspecao.put(foto.url);
                                }

                                GridImagemAdapter adapter = new GridImagemAdapter(getApplicationContext(), itensLista, idConta);
                                gridFotos.setAdapter(adapter);
                                // Each tap sends the full url list, its count, the tapped position
                                // and idConta. countFotos and jArrFotosInspecao are the values
                                // captured from this reply.
                                gridFotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                        Intent i = new Intent(getApplicationContext(), FotoActivity.class);
                                        i.putExtra("urlFotosInspecao", jArrFotosInspecao.toString());
                                        i.putExtra("countFotosInspecao", countFotos);
                                        i.putExtra("position", position);
                                        i.putExtra("idConta", idConta);
                                        startActivity(i);
                                    }
                                });
                            } else {
                                ShowNenhumResultado(true);
                            }
                        }else if (msg.equals("REDIRECT")) {
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (msg.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";
                            // A motivo field in the reply replaces the default unavailable-access
                            // text.
                            if (jObject.has("motivo")) {
                                motivo = jObject.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            ShowNenhumResultado(true);
                            ShowToastMessage("Erro ao carregar fotos");
                        }
                    } catch (Exception e) {
                        ShowNenhumResultado(true);
                        ShowToastMessage("Erro ao carregar fotos");
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                } else {
                    ShowNenhumResultado(true);
                    ShowToastMessage("Erro ao carregar fotos");
                }
            } else if ("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // This broadcast carries no data that is read here; it only triggers the inherited
                // check.
                VerificaArmadoDesarmado();
            }
        }
    }

    @Override
    protected int getLayoutResourceId() {
        // The layout that the base DrawerActivity inflates for this screen.
        return R.layout.activity_grid_imagem;
    }
}
