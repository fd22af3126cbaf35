/*
 * Binds a list of Evento records to RecyclerView rows inflated from
 * row_historico_diaevento_evento. Each row shows a colored divider, an icon, a description and the
 * event's date-time. For every row, onBindViewHolder takes the event at that position and passes
 * its tipo to three helper methods. These map tipo 1 to 5 to a color, a drawable and a text, with
 * fallbacks for any other value. The icon also depends on the row position and on the
 * qtdEventosDia count given to the constructor, so the first, middle and last rows get different
 * drawable variants.
 */
package br.com.tallevel.somaseg.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.adapter.viewholder.ListEventoHolder;
import br.com.tallevel.somaseg.entity.Evento;

import java.util.ArrayList;

public class ListEventoAdapter extends RecyclerView.Adapter<ListEventoHolder> {

    /**
     * Read only by getImagemTipoEvento to choose the icon variant; it is separate from
     * eventos.size().
     */
    private int qtdEventosDia;
    private ArrayList<Evento> eventos;
    private Context context;

    /**
     * Stores the caller's list reference itself, so changes made by the caller or by updateList
     * are seen by both. qtdEventosDia is fixed here and does not change when updateList adds
     * events.
     */
    public ListEventoAdapter(ArrayList<Evento> eventos, Context context, int qtdEventosDia){
        this.eventos = eventos;
        this.context = context;
        this.qtdEventosDia = qtdEventosDia;
    }

    @Override
    public ListEventoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_historico_diaevento_evento, parent, false);
        return new ListEventoHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ListEventoHolder holder, final int position) {
        // All four views come from the event at this position. tipo picks the divider color, the
        // description and, together with position, the icon; getDataHora is shown as given.
        holder.divider.setBackgroundColor(getColorEvento(eventos.get(position).getTipo()));
        holder.imagem_evento.setImageDrawable(getImagemTipoEvento(eventos.get(position).getTipo(), position));
        holder.descricao_evento.setText(getDescricaoTipoEvento(eventos.get(position)));
        holder.data_evento.setText(eventos.get(position).getDataHora());
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return eventos != null ? eventos.size() : 0;
    }

    /**
     * Appends each element, in order, through insertItem to the list that getItemCount and
     * onBindViewHolder read. No notify method is called here, so this method does not tell
     * RecyclerView about the new rows.
     */
    public void updateList(ArrayList<Evento> list) {
        for (int i = 0; i < list.size(); i++) {
            insertItem(list.get(i));
        }
    }

    private void insertItem(Evento evento) {
        eventos.add(evento);
    }

    private void updateItem(int position) {
        Evento evento = eventos.get(position);
    }

    /**
     * Resolves the color through ContextCompat against the adapter's context. It starts as
     * tipo_evento_null, so any tipo outside 1 to 5, such as 0, keeps that color.
     */
    private int getColorEvento(int tipo){

        // 1 - Armado
        // 2 - Desarmado
        // 3 - Desarmado fora da hora
        // 4 - Alarme
        // 5 - Warning

        int color = ContextCompat.getColor(context, R.color.tipo_evento_null);

        switch(tipo){
            case 1:
                color = ContextCompat.getColor(context, R.color.tipo_evento_armado);
                break;
            case 2:
                color = ContextCompat.getColor(context, R.color.tipo_evento_desarmado);
                break;
            case 3:
                color = ContextCompat.getColor(context, R.color.tipo_evento_desarmado_forahora);
                break;
            case 4:
                color = ContextCompat.getColor(context, R.color.tipo_evento_alarme);
                break;
            case 5:
                color = ContextCompat.getColor(context, R.color.tipo_evento_warning);
                break;
        }

        return color;
    }

    /**
     * tipo picks the icon family and position picks its variant. With qtdEventosDia 1, every
     * position gets the plain drawable. Otherwise position 0 gets _down, a position whose
     * position+1 is below qtdEventosDia gets _all, and any later one gets _up. For example, with
     * qtdEventosDia 3, position 0 gives _down, position 1 gives 2 < 3 so _all, and position 2
     * gives 3 < 3 false so _up. A qtdEventosDia of 0 gives _down at position 0 and _up after it.
     */
    private Drawable getImagemTipoEvento(int tipo, int position){

        // 1 - Armado
        // 2 - Desarmado
        // 3 - Desarmado fora da hora
        // 4 - Alarme
        // 5 - Warning

        Drawable drawable;

        if(tipo == 1){

            // Position 0, or a day count of 1, falls to the else branch; every tipo below repeats
            // this same test.
            if(position!=0 && qtdEventosDia!=1){
                int countPosition = position+1;
                if(countPosition<qtdEventosDia){
                    drawable = ContextCompat.getDrawable(context, R.drawable.armado_all);
                }else{
                    drawable = ContextCompat.getDrawable(context, R.drawable.armado_up);
                }
            }else{
                if(qtdEventosDia==1){
                    drawable = ContextCompat.getDrawable(context, R.drawable.armado);
                }else{
                    drawable = ContextCompat.getDrawable(context, R.drawable.armado_down);
                }
            }

        }else if(tipo == 2){

            if(position!=0 && qtdEventosDia!=1){
                int countPosition = position+1;
                if(countPosition<qtdEventosDia){
                    drawable = ContextCompat.getDrawable(context, R.drawable.desarmado_all);
                }else{
                    drawable = ContextCompat.getDrawable(context, R.drawable.desarmado_up);
                }
            }else{
                if(qtdEventosDia==1){
                    drawable = ContextCompat.getDrawable(context, R.drawable.desarmado);
                }else{
                    drawable = ContextCompat.getDrawable(context, R.drawable.desarmado_down);
                }
            }

        }else if(tipo == 3){

            if(position!=0 && qtdEventosDia!=1){
                int countPosition = position+1;
                if(countPosition<qtdEventosDia){
                    drawable = ContextCompat.getDrawable(context, R.drawable.desarmado_forahora_all);
                }else{
                    drawable = ContextCompat.getDrawable(context, R.drawable.desarmado_forahora_up);
                }
            }else{
                if(qtdEventosDia==1){
                    drawable = ContextCompat.getDrawable(context, R.drawable.desarmado_forahora);
                }else{
                    drawable = ContextCompat.getDrawable(context, R.drawable.desarmado_forahora_down);
                }
            }

        }else if(tipo == 4){

            if(position!=0 && qtdEventosDia!=1){
                int countPosition = position+1;
                if(countPosition<qtdEventosDia){
                    drawable = ContextCompat.getDrawable(context, R.drawable.alarme_all);
                }else{
                    drawable = ContextCompat.getDrawable(context, R.drawable.alarme_up);
                }
            }else{
                if(qtdEventosDia==1){
                    drawable = ContextCompat.getDrawable(context, R.drawable.alarme);
                }else{
                    drawable = ContextCompat.getDrawable(context, R.drawable.alarme_down);
                }
            }

        }else if(tipo == 5){

            if(position!=0 && qtdEventosDia!=1){
                int countPosition = position+1;
                if(countPosition<qtdEventosDia){
                    drawable = ContextCompat.getDrawable(context, R.drawable.warning_all);
                }else{
                    drawable = ContextCompat.getDrawable(context, R.drawable.warning_up);
                }
            }else{
                if(qtdEventosDia==1){
                    drawable = ContextCompat.getDrawable(context, R.drawable.warning);
                }else{
                    drawable = ContextCompat.getDrawable(context, R.drawable.warning_down);
                }
            }

        }else{

            // Any tipo outside 1 to 5 gets the same warning drawables as tipo 5.
            if(position!=0 && qtdEventosDia!=1){
                int countPosition = position+1;
                if(countPosition<qtdEventosDia){
                    drawable = ContextCompat.getDrawable(context, R.drawable.warning_all);
                }else{
                    drawable = ContextCompat.getDrawable(context, R.drawable.warning_up);
                }
            }else{
                if(qtdEventosDia==1){
                    drawable = ContextCompat.getDrawable(context, R.drawable.warning);
                }else{
                    drawable = ContextCompat.getDrawable(context, R.drawable.warning_down);
                }
            }

        }

        return drawable;
    }

    /**
     * Builds the row text from a fixed Portuguese phrase for the tipo followed by getNomeUsuario.
     * Any tipo outside 1 to 5 shows getDescricaoEvento unchanged instead.
     */
    private String getDescricaoTipoEvento(Evento evento){

        // 1 - Armado
        // 2 - Desarmado
        // 3 - Desarmado fora da hora
        // 4 - Alarme
        // 5 - Warning

        String descricao;

        switch(evento.getTipo()){
            case 1:
                descricao = "Armado por "+evento.getNomeUsuario();
                break;
            case 2:
                descricao = "Desarmado por "+evento.getNomeUsuario();
                break;
            case 3:
                descricao = "Desarmado fora de hora por "+evento.getNomeUsuario();
                break;
            case 4:
                descricao = "Disparo na "+evento.getNomeUsuario();
                break;
            case 5:
                descricao = "Armado por "+evento.getNomeUsuario();
                break;
            default:
                descricao = evento.getDescricaoEvento();
                break;
        }

        return descricao;
    }

}
