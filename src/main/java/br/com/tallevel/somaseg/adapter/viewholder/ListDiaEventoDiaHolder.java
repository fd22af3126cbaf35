/*
 * Keeps the single TextView found by the row_historico_diaevento_data id, looked up once when the
 * row view is created.
 */
package br.com.tallevel.somaseg.adapter.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.R;

public class ListDiaEventoDiaHolder extends RecyclerView.ViewHolder {

    public TextView data_evento;

    public ListDiaEventoDiaHolder(View itemView) {
        super(itemView);

        data_evento = itemView.findViewById(R.id.row_historico_diaevento_data);

    }
}
