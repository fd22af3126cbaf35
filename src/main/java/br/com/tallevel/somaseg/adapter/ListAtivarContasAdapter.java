/*
 * Binds a list of company accounts to rows with a switch, where rows flagged as headers also show
 * the company name, and writes each switch change straight back into the matching entity. The list
 * passed to the constructor is the same instance that the switches update and that getListItens
 * returns, so a caller can read the chosen states from it after the user is done.
 */
package br.com.tallevel.somaseg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.adapter.viewholder.ListAtivarContasHolder;
import br.com.tallevel.somaseg.entity.EmpresaContas;

import java.util.ArrayList;

public class ListAtivarContasAdapter extends RecyclerView.Adapter<ListAtivarContasHolder> {

  /**
   * Shared with the caller: entries are mutated by the switch listeners and appended by
   * insertItem.
   */
  private ArrayList<EmpresaContas> empresasContas;
  private Context context;

  private static final int TYPE_HEADER = 0;
  private static final int TYPE_ITEM = 1;

  public ListAtivarContasAdapter(ArrayList empresasContas, Context context){
    this.empresasContas = empresasContas;
    this.context = context;
  }

  @NonNull
  @Override
  public ListAtivarContasHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.row_list_ativar_contas, parent,false);

    return new ListAtivarContasHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull final ListAtivarContasHolder holder, int position) {
    try {
      final EmpresaContas empresaContas = this.empresasContas.get(position);

      // Holders are recycled, so the divider is reset on every bind and only turned back on for a
      // header that is not the first row.
      holder.divider.setVisibility(View.GONE);

      if (getItemViewType(position) == TYPE_HEADER) {
        holder.nome_empresa.setText(empresaContas.getNomeEmpresa());
        holder.nome_empresa.setVisibility(View.VISIBLE);

        if (position != 0) {
          holder.divider.setVisibility(View.VISIBLE);
        }
      } else {
        // Item rows clear and hide the name so a recycled header holder does not keep showing a
        // company.
        holder.nome_empresa.setText("");
        holder.nome_empresa.setVisibility(View.GONE);
      }

      holder.descricao_conta.setText(empresaContas.getIdPainel().concat(" - ").concat(empresaContas.getNomeConta()));

      // The listener is removed before setChecked; otherwise setting the state of a recycled
      // holder would fire the listener left from its previous row and overwrite that other
      // entity's flag.
      holder.switch_ativar_conta.setOnCheckedChangeListener(null);

      if( empresaContas.getAtiva() ) {
        holder.switch_ativar_conta.setChecked(true);
      } else {
        holder.switch_ativar_conta.setChecked(false);
      }

      // The listener captures this row's entity, so a later toggle updates exactly the entity
      // bound here.
      holder.switch_ativar_conta.setOnCheckedChangeListener(
          new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
              empresaContas.setAtiva(isChecked);
            }
          }
      );

    }catch (Exception er){
      // Any binding error is logged and swallowed, which can leave the row partly bound.
      er.printStackTrace();
      System.out.println("[ListAtivarContasAdapter][onBindViewHolder] - Erro: " + er.getMessage());
    }
  }

  @Override
  public int getItemViewType(int position) {
    // The header flag of the entry alone decides the type.
    if (empresasContas.get(position).getCabecalho()) {
      return TYPE_HEADER;
    } else {
      return TYPE_ITEM;
    }
  }

  @Override
  public int getItemCount() {
    return (empresasContas != null ? empresasContas.size() : 0);
  }

  public ArrayList<EmpresaContas> getListItens(){
    return empresasContas;
  }

  public void insertList(ArrayList<EmpresaContas> insertEmpresasContas) {
    for ( int i = 0; i < insertEmpresasContas.size(); i++ ) {
      insertItem(insertEmpresasContas.get(i));
    }
  }

  public void insertItem(EmpresaContas empresaContas) {
    this.empresasContas.add(empresaContas);
    // The new entry was appended, so its index is the new count minus one.
    notifyItemInserted(getItemCount() - 1);
  }

  public void clear() {
    this.empresasContas.clear();
    notifyDataSetChanged();
  }
}
