/*
 * Lists a customer's open titles in a table and lets the user ask the server to send them.
 * onCreate registers one receiver for two local broadcast actions before starting HttpService with
 * acao LISTAR, so the reply cannot arrive unheard; the send button goes through EnviarBoletos to
 * start the same service with acao ENVIAR. Each request first shows a progress indicator. The
 * reply comes back as a JSON string in the "HttpResult" extra of the RECEIVE_HTTP_BOLETO
 * broadcast, where the receiver resets both indicators and then branches on "message" and "acao".
 * onDestroy unregisters the receiver, and the other action just re-runs VerificaArmadoDesarmado.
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
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Utilitarios;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoletoActivity extends DrawerActivity {

    /**
     * Must be a TableLayout, because the receiver casts it and appends one row per title; it is
     * hidden while a listing request is pending.
     */
    private View mBoletoTable;
    private View mBoletoProgress;
    /**
     * Null means not registered; onDestroy sets it back to null after unregistering so a second
     * unregister is not attempted.
     */
    public HttpReceiver mHttpReceiver;

    /**
     * Disabled while a listing is pending, swapped for mEnviarProgress while a send is pending,
     * and left disabled when the listing has no titles.
     */
    private Button mEnviarButton;
    private View mEnviarProgress;

    /**
     * Kept only so onResume can give it the gradient background for the custom color.
     */
    private DrawerLayout drawerLayout;

    @Override
    protected int getLayoutResourceId(){
        return R.layout.activity_boleto;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBoletoTable = findViewById(R.id.boleto_table);
        mBoletoProgress = findViewById(R.id.boleto_progress);

        this.mEnviarButton = findViewById(R.id.enviar_button);
        this.mEnviarProgress = findViewById(R.id.enviar_progress);

        drawerLayout = findViewById(R.id.drawer_layout);

        // Called once here and again on every ACTION_READ_ARMADO_DESARMADO broadcast the receiver
        // gets.
        VerificaArmadoDesarmado();

        // The same receiver instance is registered under both filters, so the single
        // unregisterReceiver in onDestroy removes both registrations.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter iFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_BOLETO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, iFilter);

            IntentFilter iFilterArmado = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, iFilterArmado);
        }

        // Runs after registration, because LocalBroadcastManager delivers only to receivers
        // registered when the broadcast is sent.
        CriaServiceHttp(1);

    }


    @Override
    protected void onResume(){
        super.onResume();

        VerificaTrataPushMessage();

        // An empty "corApp" means no custom color. Otherwise the value must be a string
        // Color.parseColor accepts, such as "#1A2B3C". It then tints the action bar, the status
        // bar, the drawer gradient and the send button.
        if(!this.appPreferences.getString("corApp", "").equals(""))
        {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(this.appPreferences.getString("corApp", ""))));
            // Window.setStatusBarColor exists only from API 21, so older devices keep the default
            // status bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.parseColor(this.appPreferences.getString("corApp", "")));
            }
            drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(this.appPreferences.getString("corApp", "")));

            Utilitarios.personalizaButton(mEnviarButton, this.appPreferences.getString("corApp", ""), 1);
        }
    }

    @Override
    public void onBackPressed() {
        // These flags clear the task and start MainActivity at its root, so Back never returns
        // here; finish() then ends this screen.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        this.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A failed unregister is only logged, and the field then stays non-null.
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Takes a View so it can act as a click handler. It asks the server to send the titles (option
     * 2).
     */
    public void EnviarBoletos(View view){
        CriaServiceHttp(2);
    }

    // opcao 1 lists the open titles, opcao 2 asks the server to send them
    private void CriaServiceHttp(int opcao) {
        // Both branches send the same extras and differ only in "acao" and in which progress
        // indicator they show. Any other option value does nothing.
        if(opcao == 1){
            if (isOnline()) {
                // Hides the table and disables the send button until a reply arrives. The receiver
                // undoes this with showProgress(false) before reading the reply.
                showProgress(true);

                // idEmpresa, idConta and token come from the inherited DrawerActivity state and
                // identify the customer to the server.
                Intent slIntent = new Intent(getApplicationContext(), HttpService.class);
                slIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_BOLETO");
                slIntent.putExtra("Url", Constants.URL_SOMASEG_BOLETO);
                slIntent.putExtra("Host", "10.0.0.151");
                slIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                slIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                slIntent.putExtra("idEmpresa", idEmpresa);
                slIntent.putExtra("idConta", idConta);
                slIntent.putExtra("token", token);
                slIntent.putExtra("acao", "LISTAR");

                // Started on the application context; the result comes back only as a broadcast,
                // never as a return value.
                getApplicationContext().startService(slIntent);
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        } else if(opcao == 2){
            if (isOnline()) {
                // Sending keeps the table visible and swaps only the button for its spinner.
                showEnviarProgress(true);
                Intent slIntent = new Intent(getApplicationContext(), HttpService.class);
                slIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_BOLETO");
                slIntent.putExtra("Url", Constants.URL_SOMASEG_BOLETO);
                slIntent.putExtra("Host", "10.0.0.151");
                slIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                slIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                slIntent.putExtra("idEmpresa", idEmpresa);
                slIntent.putExtra("idConta", idConta);
                slIntent.putExtra("token", token);
                slIntent.putExtra("acao", "ENVIAR");

                getApplicationContext().startService(slIntent);
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_BOLETO".equals(action)) {
                // Both indicators are reset for every boleto reply, whichever "acao" was sent,
                // before the reply is read, so a listing without titles can disable the button.
                showProgress(false);
                showEnviarProgress(false);
                try {
                    String reply = intent.getStringExtra("HttpResult");

                    // A reply that fails this test goes to the generic error toast without
                    // parsing.
                    if (reply != "") {
                        JSONObject response = new JSONObject(reply);
                        String rMessage = response.getString("message");
                        // "message" picks the branch: OK is handled by "acao", REDIRECT and
                        // MIGRANDO have their own handling, and any other value shows the server's
                        // "resposta_message".
                        if (rMessage.equals("OK")) {
                            String acao = response.getString("acao");
                            if (acao.equals("LISTAR")) {
                                TableLayout tabela = (TableLayout) BoletoActivity.this.mBoletoTable;
                                // The loop runs to countTitulos, not to the array length. If
                                // countTitulos is 3 and "titulos" holds 2 entries, two rows are
                                // added, then getJSONObject(2) throws and the catch shows the
                                // error toast.
                                int countTitulos = response.getInt("countTitulos");
                                int textColor = getResources().getColor(R.color.colorTextCard);
                                if (countTitulos > 0) {
                                    JSONArray titulos = response.getJSONArray("titulos");
                                    // Each title becomes one row of four cells in columns 0 to 3:
                                    // tipo, numero, vencimento and valor. Only numero is
                                    // left-aligned.
                                    for (int iAux = 0; iAux < countTitulos; iAux++) {
                                        JSONObject titulo = titulos.getJSONObject(iAux);

                                        TableRow trBoleto = new TableRow(getApplicationContext());
                                        TextView cell1 = new TextView(getApplicationContext());
                                        TextView cell2 = new TextView(getApplicationContext());
                                        TextView cell3 = new TextView(getApplicationContext());
                                        TextView cell4 = new TextView(getApplicationContext());
                                        TableRow.LayoutParams cellP1 = new TableRow.LayoutParams();
                                        TableRow.LayoutParams cellP2 = new TableRow.LayoutParams();
                                        TableRow.LayoutParams cellP3 = new TableRow.LayoutParams();
                                        TableRow.LayoutParams cellP4 = new TableRow.LayoutParams();


                                        cell1.setText(titulo.getString("tipo"));
                                        cell2.setText(titulo.getString("numero"));
                                        cell3.setText(titulo.getString("vencimento"));
                                        cell4.setText(titulo.getString("valor"));

                                        cell1.setTextSize(14);
                                        cell1.setPadding(8, 8, 8, 8);
                                        cell1.setTextColor(textColor);
                                        cell1.setGravity(Gravity.CENTER);
                                        cell2.setTextSize(14);
                                        cell2.setPadding(8, 8, 8, 8);
                                        cell2.setTextColor(textColor);
                                        cell2.setGravity(Gravity.LEFT);
                                        cell3.setTextSize(14);
                                        cell3.setPadding(8, 8, 8, 8);
                                        cell3.setTextColor(textColor);
                                        cell3.setGravity(Gravity.CENTER);
                                        cell4.setTextSize(14);
                                        cell4.setPadding(8, 8, 8, 8);
                                        cell4.setTextColor(textColor);
                                        cell4.setGravity(Gravity.CENTER);

                                        cellP1.column = 0;
                                        trBoleto.addView(cell1, cellP1);
                                        cellP2.column = 1;
                                        trBoleto.addView(cell2, cellP2);
                                        cellP3.column = 2;
                                        trBoleto.addView(cell3, cellP3);
                                        cellP4.column = 3;
                                        trBoleto.addView(cell4, cellP4);
                                        // Rows are only ever appended, and nothing in this class
                                        // removes rows before a listing is added.
                                        tabela.addView(trBoleto);

                                    }
                                } else {
                                    // With no titles, a single message row spanning three columns
                                    // replaces the data rows.
                                    TableRow trBoleto = new TableRow(getApplicationContext());
                                    TextView titulosInfo = new TextView(getApplicationContext());
                                    TableRow.LayoutParams titulosP = new TableRow.LayoutParams();
                                    titulosInfo.setText("Não há titulos em aberto para este cliente");
                                    titulosInfo.setTextSize(20);
                                    titulosInfo.setPadding(8, 8, 8, 8);
                                    titulosInfo.setTextColor(textColor);
                                    titulosInfo.setGravity(Gravity.LEFT);
                                    titulosP.span = 3;
                                    titulosInfo.setLayoutParams(titulosP);
                                    trBoleto.addView(titulosInfo);
                                    tabela.addView(trBoleto);

                                    // This must come after the showProgress(false) call at the top
                                    // of onReceive, which had just re-enabled the button.
                                    mEnviarButton.setClickable(false);
                                    mEnviarButton.setEnabled(false);

                                }
                            } else if (acao.equals("ENVIAR")) {
                                // A successful send only reports the server's text; the table is
                                // left as it is.
                                ShowToastMessage(response.getString("resposta_message"));
                            } else {
                                ShowToastMessage("Ação inválida");
                            }
                        } else if (rMessage.equals("REDIRECT")) {
                            // The server data from the reply is stored through Utilitarios, but
                            // the request is not re-sent here, so the user is asked to retry.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), response);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if(rMessage.equals("MIGRANDO")){
                            // The fixed text is shown unless the reply carries a "motivo", which
                            // replaces it.
                            String erroRetorno = "No momento seu acesso está indisponível";
                            if(response.has("motivo")){
                                erroRetorno = response.getString("motivo");
                            }
                            ShowToastMessage(erroRetorno);
                            System.out.println(erroRetorno);
                        } else {
                            // If "resposta_message" is missing, getString throws and the catch
                            // shows the generic toast.
                            ShowToastMessage(response.getString("resposta_message"));
                        }
                    } else {
                        ShowToastMessage("Erro ao enviar boletos");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ShowToastMessage("Erro ao enviar boletos");
                    System.out.println(e.getMessage());
                }
            } else if("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                // Lets this screen refresh the armed state whenever another component broadcasts a
                // change.
                VerificaArmadoDesarmado();
            }
        }
    }

    /**
     * Shows the progress UI and hides the boleto table.
     */
    private void showProgress(final boolean show) {
        // The table and its spinner are always in opposite states, and the button is usable only
        // when no listing is pending.
        if(show == true){
            mBoletoTable.setVisibility(View.GONE);
        } else {
            mBoletoTable.setVisibility(View.VISIBLE);
        }

        mEnviarButton.setClickable(!show);
        mEnviarButton.setEnabled(!show);

        if(show == true){
            mBoletoProgress.setVisibility(View.VISIBLE);
        } else {
            mBoletoProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress UI in place of the send button.
     */
    private void showEnviarProgress(final boolean show) {
        // The button and its spinner swap places, so exactly one of the two is visible.
        mEnviarButton.setVisibility(show ? View.GONE : View.VISIBLE);
        mEnviarProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
