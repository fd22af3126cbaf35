package br.com.tallevel.somaseg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.adapter.viewholder.ListZonasAbertasHolder;
import br.com.tallevel.somaseg.entity.Zona;

import java.util.ArrayList;

/**
 * Checkbox list of zones. Each tick is written back into its Zona, so getListItens returns the
 * user's choices.
 */
public class ListZonasAbertasAdapter extends RecyclerView.Adapter<ListZonasAbertasHolder> {

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;

    private ArrayList<Zona> zonas;
    private Context context;

    public ListZonasAbertasAdapter(ArrayList zonas, Context context){

        this.zonas = zonas;
        this.context = context;

    }

    @Override
    public ListZonasAbertasHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_modal_zonas_abertas, parent, false);
        return new ListZonasAbertasHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ListZonasAbertasHolder holder, int position) {
        try{
            final Zona zonaAberta = zonas.get(position);

            holder.divider.setVisibility(View.GONE);

            holder.nomeZona.setText(zonaAberta.numero + " - " + zonaAberta.nome);
            // The previous bind's listener goes first, so setting this zone's state does not write
            // it into the zone the recycled holder showed before.
            holder.nomeZona.setOnCheckedChangeListener(null);
            holder.nomeZona.setChecked(zonaAberta.selecionada);

            // A zone with anulada 1 is shown unchecked and disabled. Its selecionada flag is
            // cleared, so it is never reported as selected. Any other zone is enabled again, as a
            // recycled holder may have shown a bypassed one.
            if(zonaAberta.anulada == 1){
                holder.nomeZona.setChecked(false);
                holder.nomeZona.setEnabled(false);
                holder.nomeZona.setClickable(false);
                holder.nomeZona.setAlpha(0.7f);
                zonaAberta.selecionada = false;
            } else {
                holder.nomeZona.setEnabled(true);
                holder.nomeZona.setClickable(true);
                holder.nomeZona.setAlpha(1f);
            }

            // A new listener is set on every bind, so a recycled holder writes only to the zone it
            // is bound to now.
            holder.nomeZona.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    zonaAberta.selecionada = isChecked;
                }
            });
        }catch(Exception e){
            e.printStackTrace();
            System.out.println("[ListZonasAbertasAdapter][onBindViewHolder] - Erro: "+e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        return zonas != null ? zonas.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    public ArrayList<Zona> getListItens(){
        return zonas;
    }

    public void insertList(ArrayList<Zona> lists) {

        for(int i = 0; i < lists.size(); i++){
            insertItem(lists.get(i));
        }
    }

    public void insertItem(Zona zona){
        zonas.add(zona);
        // After the add, the new item is at the last index.
        notifyItemInserted(getItemCount() - 1);

    }

    public void clear() {
        zonas.clear();
        // Every position changes at once, so the whole set is refreshed.
        notifyDataSetChanged();
    }

}
