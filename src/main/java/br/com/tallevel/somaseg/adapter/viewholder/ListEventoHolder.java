/*
 * Caches the four views that ListEventoAdapter sets on each bind: the divider it tints by event
 * tipo, the icon ImageView, and the date-time and description TextViews. They are found once by
 * row_historico_evento ids.
 */
package br.com.tallevel.somaseg.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.R;

public class ListEventoHolder extends RecyclerView.ViewHolder {

    public View divider;
    public ImageView imagem_evento;
    public TextView data_evento;
    public TextView descricao_evento;

    public ListEventoHolder(View itemView) {
        super(itemView);

        divider = itemView.findViewById(R.id.row_historico_evento_divider);
        imagem_evento = itemView.findViewById(R.id.row_historico_evento_imagem);
        data_evento = itemView.findViewById(R.id.row_historico_evento_data);
        descricao_evento = itemView.findViewById(R.id.row_historico_evento_descricao);

    }
}
