/*
 * Screen where an inspector acts on a pending alarm message. It shows the account name and message
 * held in fields of the BaseAlarmeActivity superclass. Liberar, Aguardar and Fotos send the codes
 * 1, 2 and 3 to CriaServiceHttp, which hides the button row behind a progress view and asks
 * HttpService to perform LIBERAR, AGUARDAR or FOTOS. The reply comes back as a
 * RECEIVE_HTTP_INSPECAO broadcast. For LIBERAR and AGUARDAR, HttpReceiver finishes the handling;
 * for FOTOS it opens GridFotoActivity with the returned urls. onResume sends the user to
 * MainActivity when VerificaInspetor fails, and in every case reapplies the account colours.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Utilitarios;

import org.json.JSONArray;
import org.json.JSONObject;

public class InspecaoActivity extends BaseAlarmeActivity {
    private LinearLayout drawerLayout;
    private TextView nomeContaV;
    private TextView statusInspecao;
    public HttpReceiver mHttpReceiver;
    private View fila1;
    private View inspecaoProgress;
    private Button button_aguardar;
    private Button button_fotos;
    private Button button_liberar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fila1 = findViewById(R.id.fila1);
        inspecaoProgress      = findViewById(R.id.inspecao_progress);
        nomeContaV     = findViewById(R.id.nome_conta);
        statusInspecao     = findViewById(R.id.status_inspecao);
        drawerLayout    = findViewById(R.id.drawer_layout);
        button_fotos    = findViewById(R.id.button_fotos);
        button_aguardar    = findViewById(R.id.button_aguardar);
        button_liberar    = findViewById(R.id.button_liberar);


        // These inherited values are set only here and are not refreshed in onResume.
        nomeContaV.setText(nomeContaInspetor);
        statusInspecao.setText(mensagemInspetor);

        // The photos button is only ever enabled here. When the flag is missing or not "1", the
        // button keeps whatever state the layout gives it.
        if(VerificaTemFotoInspecao()){
            button_fotos.setEnabled(true);
            button_fotos.setClickable(true);
        }

        // The receiver is registered before any button can send a request, so replies to those
        // requests reach a registered receiver.
        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter filter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_INSPECAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
        }


    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // finish() does not end this method, so the colouring below still runs on an activity that
        // is finishing.
        if(!VerificaInspetor()){
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }else {
            // A pending modal message is handed to the inherited TrataMensagem only after the
            // inspector check passes.
            if(VerificaMensagem()) {
                TrataMensagem(mensagemModal);
            }
        }

        // The colour is looked up by the inherited push token id. The result goes straight into
        // Color.parseColor, which throws on an unparseable string.
        String colorContaEmpresa = Utilitarios.getColorContaEmpresa(getApplicationContext(), idTokenEmpresaContaFonePushInspetor);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(colorContaEmpresa)));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.action_bar_center, null);

        // The custom view is centred and fills the bar's height. The cast below requires the first
        // child of action_bar_center to be a TextView, or a ClassCastException is thrown.
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        LinearLayout actionbar_layout = (LinearLayout) actionBar.getCustomView();
        final TextView textview = (TextView) (actionbar_layout).getChildAt(0); //Assuming that textview is the first element
        textview.setText(getTitle());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(colorContaEmpresa));
        }
        drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(colorContaEmpresa));
        // All three buttons get the same styling from the account colour.
        Utilitarios.personalizaButton(button_fotos, colorContaEmpresa, 1);
        Utilitarios.personalizaButton(button_aguardar, colorContaEmpresa, 1);
        Utilitarios.personalizaButton(button_liberar, colorContaEmpresa, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the field to null after unregistering makes a repeated call skip. An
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

    /**
     * acao selects the server action: 1 is LIBERAR, 2 is AGUARDAR and 3 is FOTOS. The three
     * branches differ only in that string. Any other value sends nothing and leaves the button row
     * visible.
     */
    private void CriaServiceHttp(int acao){
        if(acao == 1) {
            // The button row is hidden now and restored by the receiver when the reply arrives. If
            // no reply comes, the row stays hidden.
            showProgress(true);
            Intent i = new Intent(getApplicationContext(), HttpService.class);
            i.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_INSPECAO");
            i.putExtra("Url", Constants.URL_SOMASEG_INSPECAO);
            i.putExtra("Host", "10.0.0.151");
            i.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            i.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            i.putExtra("idEmpresa", idEmpresaInspetor);
            i.putExtra("idConta", idContaInspetor);
            i.putExtra("idMsg", idMsgInspetor);
            i.putExtra("acao", "LIBERAR");

            InspecaoActivity.this.getApplicationContext().startService(i);
        }else if(acao == 2) {
            showProgress(true);
            Intent i = new Intent(getApplicationContext(), HttpService.class);
            i.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_INSPECAO");
            i.putExtra("Url", Constants.URL_SOMASEG_INSPECAO);
            i.putExtra("Host", "10.0.0.151");
            i.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            i.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            i.putExtra("idEmpresa", idEmpresaInspetor);
            i.putExtra("idConta", idContaInspetor);
            i.putExtra("idMsg", idMsgInspetor);
            i.putExtra("acao", "AGUARDAR");

            InspecaoActivity.this.getApplicationContext().startService(i);
        }else if(acao == 3) {
            showProgress(true);
            Intent i = new Intent(getApplicationContext(), HttpService.class);
            i.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_INSPECAO");
            i.putExtra("Url", Constants.URL_SOMASEG_INSPECAO);
            i.putExtra("Host", "10.0.0.151");
            i.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            i.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            i.putExtra("idEmpresa", idEmpresaInspetor);
            i.putExtra("idConta", idContaInspetor);
            i.putExtra("idMsg", idMsgInspetor);
            i.putExtra("acao", "FOTOS");

            InspecaoActivity.this.getApplicationContext().startService(i);
        }
    }

    /**
     * The three handlers take a View and pass it on nowhere; each only picks the action code.
     */
    public void Liberar(View view) {CriaServiceHttp(1);}
    public void Aguardar(View view) {CriaServiceHttp(2);}
    public void Fotos(View view) {CriaServiceHttp(3);}

    /**
     * true hides the button row fila1 behind the progress view, and false brings the row back.
     */
    private void showProgress(boolean isEnviado) {
        if(isEnviado) {
            fila1.setVisibility(View.GONE);
            inspecaoProgress.setVisibility(View.VISIBLE);
        }
        else {
            fila1.setVisibility(View.VISIBLE);
            inspecaoProgress.setVisibility(View.GONE);
        }
    }

    private class HttpReceiver extends BroadcastReceiver
    {
        public HttpReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_INSPECAO".equals(action))
            {
                // The button row comes back for every reply, so the user can try again after an
                // error.
                showProgress(false);
                String result = intent.getStringExtra("HttpResult");
                if (result != "") {
                    try {
                        JSONObject jObject = new JSONObject(result);
                        String msg = jObject.getString("message");
                        if (msg.equals("OK")) {
                            // The server echoes the action it performed, and that echo, not the
                            // button pressed, chooses what happens next.
                            String acao = jObject.getString("acao");
                            if(acao.equals("LIBERAR")){
                                // idMsgInspetor is copied before ApagarInfoInspetor and written
                                // back after it. Whatever that call does to the field,
                                // FinalizarTratamento then sees the id of the message that was
                                // acted on.
                                String auxIdMsg = idMsgInspetor;
                                ApagarInfoInspetor();
                                idMsgInspetor = auxIdMsg;
                                FinalizarTratamento();
                            }else if(acao.equals("AGUARDAR")) {
                                String auxIdMsg = idMsgInspetor;
                                ApagarInfoInspetor();
                                idMsgInspetor = auxIdMsg;
                                FinalizarTratamento();
                            }else if(acao.equals("FOTOS")) {
                                // With countFotosInspecao 0, nothing opens and no message is
                                // shown; only the button row reappears.
                                int countFotos = jObject.getInt("countFotosInspecao");
                                if(countFotos > 0) {
                                    JSONArray urlFotosInspecao = jObject.getJSONArray("urlFotosInspecao");
                                    startGridFoto(urlFotosInspecao, countFotos);
                                }
                            }
                        } else if (msg.equals("REDIRECT")) {
                            // REDIRECT saves the server data sent in the reply and asks the user
                            // to retry; the action is not resent.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jObject);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (msg.equals("MIGRANDO")) {
                            String motivo = "No momento seu acesso está indisponível";
                            // A motivo field in the reply replaces the default unavailable-access
                            // text.
                            if(jObject.has("motivo")){
                                motivo = jObject.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        }
                    }catch (Exception e){
                        ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                        System.out.println(e.getMessage());
                    }
                }else{
                    ShowToastMessage("Erro ao enviar ação, por favor tente novamente");
                }
            }
        }
    }

    /**
     * Returns true only when the push_temFotoInspecao preference holds the string "1". A missing
     * key or any other value gives false. An exception while reading it also gives false, after a
     * toast.
     */
    protected boolean VerificaTemFotoInspecao()
    {
        String temFotoInspecao = "";
        try {
            if (appPreferences.contains("push_temFotoInspecao")) {
                temFotoInspecao = appPreferences.getString("push_temFotoInspecao", "");
            }

            if (temFotoInspecao.equals("1")) {
                return true;
            }
        }catch (Exception e){
            ShowToastMessage("Houve um erro ao recuperar as informações - Notificacao");
        }
        return false;
    }

    /**
     * JSONArray is not a Parcelable extra, so the urls travel as their JSON text together with the
     * count, push token id and account id.
     */
    protected void startGridFoto(JSONArray urlFotosInspecao, int countFotos)
    {
        Intent i = new Intent(getApplicationContext(), GridFotoActivity.class);
        i.putExtra("urlFotosInspecao", urlFotosInspecao.toString());
        i.putExtra("countFotosInspecao", countFotos);
        i.putExtra("idTokenEmpresaContaFonePush", idTokenEmpresaContaFonePushInspetor);
        i.putExtra("idConta", idContaInspetor);
        startActivity(i);
    }

    @Override
    protected int getLayoutResourceId() {
        // The layout that the base activity inflates for this screen.
        return R.layout.activity_inspecao;
    }

    @Override
    protected void AcaoModal(int position)
    {

    }
}
