/*
 * Caches four views of one row, each found once in the constructor by its row_list_ativar_contas
 * id: two TextViews, a Switch and a plain divider View. They are exposed as public fields for an
 * adapter to set on each bind. A field is null if the inflated layout lacks its id.
 */
package br.com.tallevel.somaseg.adapter.viewholder;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.R;

public class ListAtivarContasHolder extends RecyclerView.ViewHolder {

    public TextView nome_empresa;
    public TextView descricao_conta;
    public Switch switch_ativar_conta;
    public View divider;

    public ListAtivarContasHolder(View itemView) {
        super(itemView);

        nome_empresa = itemView.findViewById(R.id.row_list_ativar_contas_nome_empresa);
        descricao_conta = itemView.findViewById(R.id.row_list_ativar_contas_descricao_conta);
        switch_ativar_conta = itemView.findViewById(R.id.row_list_ativar_contas_switch_ativar_conta);
        divider = itemView.findViewById(R.id.row_list_ativar_contas_divider);
    }

}
