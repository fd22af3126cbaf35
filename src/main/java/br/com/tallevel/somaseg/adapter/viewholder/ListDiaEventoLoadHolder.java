/*
 * Keeps the ProgressBar found by the row_historico_diaevento_progress id, looked up once per
 * created row view, in a public field for an adapter to reach.
 */
package br.com.tallevel.somaseg.adapter.viewholder;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.R;

public class ListDiaEventoLoadHolder extends RecyclerView.ViewHolder {

    public ProgressBar progressBar;

    public ListDiaEventoLoadHolder(View itemView) {
        super(itemView);

        progressBar = itemView.findViewById(R.id.row_historico_diaevento_progress);

    }
}
