/*
 * Runs the screen for requesting a service order: the user picks a date, which defaults to today,
 * in a date picker dialog and types a description. EnviarOs checks the description, converts the
 * shown date to yyyy-MM-dd and starts HttpService with the request, showing a progress view
 * meanwhile. The reply comes back as a local broadcast to HttpReceiver, which restores the form
 * and reports each server message with a toast. The toMain extra decides navigation: 0 just
 * finishes the screen, any other value restarts MainActivity in a cleared task. onResume recolours
 * the action bar, status bar, background and buttons with an account or app colour when one is
 * stored.
 */
package br.com.tallevel.somaseg;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Utilitarios;

import java.util.Calendar;

import org.json.JSONObject;

public class SomaOsActivity extends DrawerActivity {
    private LinearLayout formSomaos;
    private View osProgress;
    private Button mButtonEnviar;
    private Button mButtonCancelar;
    private TextView dateView;
    private DrawerLayout drawerLayout;
    private int year, month, day;
    private String idEmpresa, idConta;
    public HttpReceiver mHttpReceiver;
    private int toMain = 0;
    private Calendar calendar;
    private String idTokenEmpresaContaFonePush = "";

    private DatePicker datePicker;

    /**
     * The picker reports a zero-based month, so 1 is added before display; picking March gives
     * selectedMonth 2 and shows "03". The year, month and day fields are not updated here; they
     * only seed the dialog when onCreateDialog builds it.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new
            DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker,
                                      int selectedYear, int selectedMonth, int selectedDay) {
                    showDate(selectedYear, selectedMonth+1, selectedDay);
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // dateView must be looked up before showDate, which writes into it.
        dateView = findViewById(R.id.data);
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so the stored month stays zero-based for the dialog and
        // only the displayed value gets the +1.
        showDate(year, month+1, day);

        mButtonEnviar = findViewById(R.id.enviarButton);
        mButtonCancelar = findViewById(R.id.cancelarButton);
        osProgress = findViewById(R.id.os_progress);
        formSomaos = findViewById(R.id.form_somaos);

        drawerLayout = findViewById(R.id.drawer_layout);

        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");

        // A missing extra yields 0, which selects the back-arrow and finish-on-back behaviour.
        toMain = getIntent().getIntExtra("toMain", 0);
        if(getIntent().hasExtra("idTokenEmpresaContaFonePush")) {
            idTokenEmpresaContaFonePush = getIntent().getStringExtra("idTokenEmpresaContaFonePush");
        }

        VerificaArmadoDesarmado();

        // One receiver is registered under two filters, the service-order reply and the
        // armed/disarmed refresh, so the single unregister in onDestroy removes it from both.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter mIntentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_OS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);

            IntentFilter filter = new IntentFilter();
            filter.addAction("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
        }
        // When toMain is 0 the drawer icon is swapped for a back arrow, and onSupportNavigateUp
        // sends that tap to onBackPressed.
        if(toMain == 0 && getSupportActionBar() != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        if(toMain==0)
            onBackPressed();
        else
            super.onSupportNavigateUp();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Colour priority: the per-account colour for the push token wins, otherwise the stored
        // app colour; if both are empty the default theme is left as is.
        String cor = "";
        if(!idTokenEmpresaContaFonePush.equals("")) {
            cor = Utilitarios.getColorContaEmpresa(getApplicationContext(),idTokenEmpresaContaFonePush);
        } else if(!appPreferences.getString("corApp","").equals("")) {
            cor = appPreferences.getString("corApp","");
        }

        if(!cor.equals("")){
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the stored colour must be in a format it accepts.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(cor)));

            // setStatusBarColor exists only from API 21 onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                getWindow().setStatusBarColor(Color.parseColor(cor));
            }

            drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(cor));

            Utilitarios.personalizaButton(mButtonCancelar, cor, 1);
            Utilitarios.personalizaButton(mButtonEnviar, cor, 1);
       }
    }

    /**
     * The View argument is not used; it opens dialog id 999 through the managed-dialog mechanism,
     * which calls onCreateDialog the first time.
     */
    public void setDate(View view) {
        showDialog(999);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 999 produces a dialog; any other id returns null.
        if (id == 999) {
            return new DatePickerDialog(this,
                    myDateListener, year, month, day);
        }
        return null;
    }

    /**
     * Formats as dd/MM/yyyy with zero padding on day and month; day 5, month 3 gives "05/03/"
     * followed by the year. EnviarOs depends on this exact form when it splits the text.
     */
    private void showDate(int year, int month, int day) {
        dateView.setText(new StringBuilder().append((day < 10)?"0"+day:day).append("/")
                .append((month < 10)?"0"+month:month).append("/").append(year));
    }

    @Override
    public void onBackPressed() {
        // toMain 0 closes only this screen; any other value rebuilds the task around MainActivity.
        if(toMain == 0)
            this.finish();
        else
            backToMain();
    }

    @Override
    public void onStop () {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is set to null only when unregistering succeeds; an IllegalStateException is
        // logged and ignored.
        if(mHttpReceiver != null) {
            try{
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch(IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }



    /**
     * Handles the service-order reply and the armed/disarmed refresh action; any other action is
     * ignored.
     */
    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_OS".equals(action)) {
                // Progress is hidden first so the form is usable again whatever the outcome.
                showProgress(false);

                String HttpResult = intent.getStringExtra("HttpResult");
                if(HttpResult != "") {
                    try {
                        JSONObject jsonDados = new JSONObject(HttpResult);
                        String httpMessage = jsonDados.getString("message");
                        // On success the screen leaves through onBackPressed, so toMain decides
                        // where the user lands.
                        if (httpMessage.equals("OK")) {
                            ShowToastMessage("Ordem de Serviço solicitada com sucesso");
                            onBackPressed();
                        } else if (httpMessage.equals("ERRO")) {
                            String motivo = "Falha ao solicitar ordem de serviço";
                            if(jsonDados.has("motivo")) {
                                motivo = jsonDados.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else if (httpMessage.equals("REDIRECT")){
                            // The server data is saved, but the request is not resent here; the
                            // user must press send again.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), jsonDados);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        }  else if (httpMessage.equals("MIGRANDO")){
                            String motivo = "No momento seu acesso está indisponível";
                            if(jsonDados.has("motivo")) {
                                motivo = jsonDados.getString("motivo");
                            }
                            ShowToastMessage(motivo);
                            System.out.println(motivo);
                        } else {
                            ShowToastMessage("Erro ao criar Ordem de Serviço");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ShowToastMessage("Erro ao criar Ordem de Serviço");
                        System.out.println(e.getMessage());
                    };
                } else {
                    ShowToastMessage("Erro ao criar Ordem de Serviço");
                }
            } else if("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                VerificaArmadoDesarmado();
            }
        }
    }

    /**
     * Builds the intent HttpService receives under the SEND_HTTP_OS action; the date is already in
     * yyyy-MM-dd form and the ids come from the launching intent.
     */
    private void CriaServiceHttp(String data, String descricao) {

        Intent mIntent = new Intent(getApplicationContext(), HttpService.class);
        mIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_OS");
        mIntent.putExtra("Url", Constants.URL_SOMASEG_OS);
        mIntent.putExtra("Host", "10.0.0.151");
        mIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        mIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        mIntent.putExtra("idEmpresa", idEmpresa);
        mIntent.putExtra("idConta", idConta);
        mIntent.putExtra("token", token);
        mIntent.putExtra("data", data);
        mIntent.putExtra("descricao", descricao);
        mIntent.putExtra("token", token);
        getApplicationContext().startService(mIntent);
    }

    /**
     * Shows the progress UI and hides the Os form.
     */
    private void showProgress(final boolean show) {
        // Both buttons are disabled while a request runs, blocking a second submission until the
        // reply arrives.
        mButtonEnviar.setClickable(!show);
        mButtonEnviar.setEnabled(!show);
        mButtonCancelar.setClickable(!show);
        mButtonCancelar.setEnabled(!show);
        formSomaos.setVisibility(show ? View.GONE : View.VISIBLE);
        osProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void backToMain() {
        Intent main = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TASK with NEW_TASK empties the current task, so MainActivity becomes its only
        // activity; finish also ends this one.
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
        finish();
    }

    public void EnviarOs(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validation so an error or toast is not covered.
        imm.hideSoftInputFromWindow (view.getWindowToken(), 0);

        TextView dateTextView = findViewById(R.id.data);
        EditText descricaoEditText = findViewById(R.id.descricao);

        View focusView = null;

        // Verifica descrição
        boolean cancel = false;

        // Only the description is checked; the date always holds text because onCreate fills it.
        if (TextUtils.isEmpty(descricaoEditText.getText().toString())) {
            descricaoEditText.setError("Este campo é obrigatório");
            focusView = descricaoEditText;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't send the request and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            if (isOnline()) {
                showProgress(true);
                // dd/MM/yyyy -> yyyy-MM-dd
                String dataEscolhida = dateTextView.getText().toString();
                // Relies on the dd/MM/yyyy text from showDate: "05/03/Y" splits into [05, 03, Y]
                // and becomes "Y-03-05".
                String[] partesData = dataEscolhida.split("/");
                dataEscolhida = partesData[2] + "-" + partesData[1] + "-" + partesData[0];
                CriaServiceHttp(dataEscolhida, descricaoEditText.getText().toString());
            } else {
                ShowToastMessage("Sem internet disponível no momento");
            }
        }
    }

    /**
     * Cancel behaves like the back button, so toMain again decides the destination.
     */
    public void CancelarOs(View view) {
        onBackPressed();
    }

    @Override
    protected int getLayoutResourceId(){
        // Supplies the layout this screen's content is built from.
        return R.layout.activity_soma_os;
    }
}
