package br.com.tallevel.somaseg;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.tallevel.somaseg.utils.Utilitarios;

import java.util.Iterator;
import java.util.Map;

import me.pushy.sdk.Pushy;

import net.grandcentrix.tray.AppPreferences;

/**
 * Entry screen that routes to the main, code or token screen from stored state and starts the
 * background service and alarm for logged-in users.
 */
public class LoginActivity extends AppCompatActivity
{
    public AppPreferences appPreferences;
    public PendingIntent alarmIntent;
    public AlarmManager alarmMgrB;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        appPreferences = new AppPreferences(getApplicationContext());

        //Inicia o serviço de escuta de Push.
        Pushy.listen(this);

        //verifica se está com os dados na forma antiga para migrar
        verificaEMigraDados();

        //verifica se há login do somaseg
        if (VerificaLoginSomaseg())
        {
            CreateAlarme();
            if( !isMyServiceRunning  (  ArmadoDesarmadoService.class))
            {
                Intent intentArmado = new Intent (getApplicationContext(), ArmadoDesarmadoService.class);
                // From API 26, background service starts are restricted, so a foreground start is
                // used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    getApplicationContext().startForegroundService(intentArmado);
                }
                else
                {
                    getApplicationContext().startService(intentArmado);
                }
            }

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);

            // This may switch the active account to the one holding a pending message. openApp is
            // then false.
            boolean existeMensagem = verificaSeTemMensagem();
            if (!existeMensagem)
            {
                intent.putExtra("openApp", true);
            }
            else
            {
                intent.putExtra("openApp", false);
            }

            startActivity(intent);
            // Finished so that Back does not return to this screen.
            finish();
        }
        else
        {
            //verifica se a conta já está ativada com o token e ou codigo cadastrado
            String status = VerificaAtivacao();
            Intent intent;

            // "TA" means token and code are both stored. "TN" (a token without a code) goes to the code screen and any
            // other status to the token screen.
            if (status.equals("TA"))
            {
                //inicia serviço de armado / desarmado somente se token e código estiverem cadastrados

                //verifica se o serviço já está sendo executado
                if( !isMyServiceRunning  (  ArmadoDesarmadoService.class))
                {
                    Intent intentArmado = new Intent (getApplicationContext(), ArmadoDesarmadoService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        getApplicationContext().startForegroundService(intentArmado);
                    }
                    else
                    {
                        getApplicationContext().startService(intentArmado);
                    }
                }

                intent = new Intent(getApplicationContext(), MainActivity.class);
            }
            else
            {
                if (status.equals("TN"))
                {
                    //envia para página code
                    intent = new Intent(getApplicationContext(), CodeActivity.class);
                }
                else
                {
                    //envia para página token
                    intent = new Intent(getApplicationContext(), TokenActivity.class);
                }
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Moves legacy "DataFile" data into appPreferences only when "Logado" is 1. The legacy file is
     * wiped only after a successful migration.
     */
    public void verificaEMigraDados()
    {
        //Variaveis temporárias
        int isLogado = 0;

        //Recupera o arquivo de preferência onde estão armazenados os dados do login.
        SharedPreferences loginSharedPreferences = getApplicationContext().getSharedPreferences("DataFile", Context.MODE_PRIVATE);

        //Verifica se tem o parametro informando que está logado
        if(loginSharedPreferences.contains("Logado"))
        {
            isLogado = loginSharedPreferences.getInt("Logado", 0);

            if (isLogado == 1)
            {
                //Grava as informações nas novas preferências.
                boolean migrate = Utilitarios.migrateToAppPreferences(getApplicationContext());

                if (migrate)
                {
                    //Apaga o arquivo com os dados de login e senha salvos no shared preference.
                    try
                    {
                        SharedPreferences.Editor edit = loginSharedPreferences.edit();

                        for (Iterator<? extends Map.Entry<String, ?>> it = loginSharedPreferences.getAll().entrySet().iterator(); it.hasNext(); )
                        {
                            Map.Entry<String, ?> entry = it.next();
                            edit.remove(entry.getKey());
                        }

                        // Removes every key one by one and then clears. Each commit is
                        // synchronous, so the file is empty before routing continues.
                        edit.commit();
                        edit.clear();
                        edit.commit();
                    }
                    catch (Exception ex)
                    {
                        Log.d("androidGoSecurity", "verificaEMigraDados: Falha ao migrar dados: " + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Returns "TA" when token and code are both non-empty, "TN" for a token without a code, and
     * "ST" when the token is missing or empty. It never returns an empty string.
     */
    public String VerificaAtivacao ()
    {
        String status = "";

        //Pegar informações vindas do CodeActivity e token
        if(appPreferences.contains("token"))
        {
            String token = appPreferences.getString ("token", "");
            String codigo  = appPreferences.getString ("code", "");

            if(!token.equals(""))
            {
                if (!codigo.equals(""))
                {
                    status = "TA"; //temAmbos
                }
                else
                {
                    status = "TN";
                }
            }
            else
            {
                //enviar para página token
                status = "ST"; //semToken
            }
        }
        else
        {
            //enviar para página token
            status = "ST"; //semToken
        }

        return status;
    }

    public boolean VerificaLoginSomaseg()
    {
        //Define um valor padrão vazio para a variavel
        int isLogado = 0;

        //Pegar persistencia se o login do somaseg foi feito
        try
        {
            //verifica se  usuario já fez o login
            if (appPreferences.contains("logado"))
            {
                isLogado = appPreferences.getInt("logado", 0);
            }

            // True only for the value 1. A missing key reads as 0.
            return isLogado == 1;
        }
        catch (Exception e)
        {
            // Any read failure counts as not logged in.
            ShowToastMessage("Houve um erro ao recuperar as informações - loginActivity");
        }
        return false;
    }

    private void ShowToastMessage(String message)
    {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }

    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matched by class name against the running services, so only a service of this exact
        // class counts.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    private void CreateAlarme()
    {
        // Scheduled once per activity instance. The fixed request code 1 with FLAG_UPDATE_CURRENT
        // yields the same PendingIntent, so a new launch replaces the alarm rather than adding
        // another.
        if (alarmMgrB == null)
        {
            alarmMgrB = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            intent.setAction("VERIFY_BACKGROUND");
            alarmIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Fires at once and then about every 30000 ms (30 s), waking the device. Repeating
            // alarms are inexact from API 19.
            alarmMgrB.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 30000L, alarmIntent);
        }
    }

    /**
     * Returns true only when a pending message exists, its account is found (position not -1) and
     * switching to it succeeds. Errors are logged and give false.
     */
    private boolean verificaSeTemMensagem()
    {
        try
        {
            //recupera da memória o id conta da última conta que tem mensagem caso inspetor ou notificação.
            String push_idConta = "";

            // A message counts as pending for an "inspetor" push of type AMBIENTEVIOLADO
            // (case-insensitive) or when "mensagem" is 1.
            if ((appPreferences.getInt("inspetor", 0) == 1 &&
                    appPreferences.getString("tipoResposta", "").equalsIgnoreCase("AMBIENTEVIOLADO")) ||
                    appPreferences.getInt("mensagem", 0) == 1)
            {
                push_idConta = appPreferences.getString("push_idConta", "");
            }

            if (!push_idConta.equals(""))
            {
                int position = Utilitarios.getPosicaoArrayIdConta(getApplicationContext(), push_idConta);

                if (position != -1)
                {
                    boolean result = Utilitarios.trocarConta(getApplicationContext(), position);
                    if (result)
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d("androidGoSecurity", "verificaSeTemMensagem: Erro ao buscar dados" + e.getMessage());
        }

        return false;
    }
}
