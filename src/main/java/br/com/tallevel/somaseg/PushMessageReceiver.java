/*
 * Handles push broadcasts by branching on the "tipoNotificacao" extra: ALARME and MENSAGEM do
 * nothing, CLEAR reopens MainActivity, and INSPETOR opens InspecaoActivity or MainActivity
 * depending on "tipoResposta". Every launch uses NEW_TASK, CLEAR_TOP and CLEAR_TASK, so the target
 * becomes the only activity in a fresh task.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if("br.com.tallevel.gosecurity.action.ACTION_RECEIVE_PUSH".equals(action)) {
            // "tipoNotificacao" must be present, because equals is called on the extra directly.
            if(intent.getStringExtra("tipoNotificacao").equals("ALARME")) {
                System.out.println("PushMessageReceiver/BaseAlarmeActivity -> Nao faz nada pq ja ta em tratamento");
            } else if(intent.getStringExtra("tipoNotificacao").equals("CLEAR")) {
                Intent i = new Intent(context, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                // non-Activity context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
            } else if(intent.getStringExtra("tipoNotificacao").equals("INSPETOR")) {
                // Only AMBIENTEOK and AMBIENTEVIOLADO trigger navigation; any other tipoResposta
                // is ignored.
                if(intent.getStringExtra("tipoResposta").equals("AMBIENTEOK")) {
                    Intent i = new Intent(context, InspecaoActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(i);
                } else if(intent.getStringExtra("tipoResposta").equals("AMBIENTEVIOLADO")) {
                    Intent i = new Intent(context, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(i);
                }
            } else if(intent.getStringExtra("tipoNotificacao").equals("MENSAGEM")) {
                // Nada a fazer para MENSAGEM
            }
        }
    }
}
