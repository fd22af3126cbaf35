/*
 * Caches one row's CheckBox and divider by their row_list_zonas_abertas ids.
 * ListZonasAbertasAdapter hides the divider and uses the CheckBox to show a zone's number and name
 * and to toggle its selecionada flag.
 */
package br.com.tallevel.somaseg.adapter.viewholder;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.R;

public class ListZonasAbertasHolder extends RecyclerView.ViewHolder {

    public CheckBox nomeZona;
    public View divider;

    public ListZonasAbertasHolder(View itemView) {
        super(itemView);

        nomeZona = itemView.findViewById(R.id.row_list_zonas_abertas_checkbox);
        divider = itemView.findViewById(R.id.row_list_zonas_abertas_divider);

    }
}
