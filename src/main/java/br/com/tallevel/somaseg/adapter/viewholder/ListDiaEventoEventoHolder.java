/*
 * Caches eight views of one event row: a LinearLayout, a divider View, two ImageViews and four
 * TextViews. Each is found once by its row_historico_evento id and exposed as a public field. The
 * divider, imagem, data and descricao ids are the same ones ListEventoHolder reads.
 */
package br.com.tallevel.somaseg.adapter.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.R;

public class ListDiaEventoEventoHolder extends RecyclerView.ViewHolder {

    public LinearLayout linear;
    public View divider;
    public ImageView imagem_evento;
    public TextView descricao_evento;
    public TextView hora_evento;
    public TextView usuario_zona;
    public ImageView play;
    public TextView no_particao;

    public ListDiaEventoEventoHolder(View itemView) {
        super(itemView);

        linear = itemView.findViewById(R.id.row_historico_evento_linear);
        divider = itemView.findViewById(R.id.row_historico_evento_divider);
        imagem_evento = itemView.findViewById(R.id.row_historico_evento_imagem);
        // hora_evento is bound to the _data id, so setting it writes into the view the layout
        // names data.
        hora_evento = itemView.findViewById(R.id.row_historico_evento_data);
        descricao_evento = itemView.findViewById(R.id.row_historico_evento_descricao);
        usuario_zona = itemView.findViewById(R.id.row_historico_evento_usuario_zona);
        no_particao = itemView.findViewById(R.id.row_historico_evento_no_particao);
        // play is bound to the _segue id.
        play = itemView.findViewById(R.id.row_historico_evento_segue);
    }
}
