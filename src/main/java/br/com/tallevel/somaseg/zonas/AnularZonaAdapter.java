/*
 * Adapts one partition and its zones to one section of a sectioned RecyclerView. The header row
 * names the partition, and each item row binds a Zona to a checkbox and a state text. The
 * selection lives in the Zona objects, not in the holders, so it survives scrolling and holder
 * reuse. Binding forces it back to false for zones that cannot be selected.
 */
package br.com.tallevel.somaseg.zonas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cruxlab.sectionedrecyclerview.lib.SectionAdapter;

import java.util.ArrayList;

import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.entity.ParticaoZona;
import br.com.tallevel.somaseg.entity.Zona;

/**
 * One section of the zone lists of ZonaActivity and AnularZonaActivity: a header with the
 * partition, then one row per zone of it with a checkbox ("numero - nome") and the zone's state
 * (anulada = bypassed, violada = open).
 * <p>
 * Ticking a row sets selecionada on the same Zona object the screen holds; the screens read those
 * flags to build the command and clear them themselves. A zone can be ticked only when
 * temAutomacao is 1 and it is not already bypassed (as in ListZonasAbertasAdapter).
 */
public class AnularZonaAdapter extends SectionAdapter<AnularZonaAdapter.ZonaHolder, AnularZonaAdapter.ParticaoHolder> {

    private final ParticaoZona particaoZona;
    private final int temAutomacao;

    /**
     * @param context      the callers pass the application context; rows are inflated with the
     *                     RecyclerView's own context instead, so they get the activity theme
     * @param headerVisible whether the partition header is a row of the list (false for the
     *                     "no partition" case, numeroParticao -1, and for a single chosen partition)
     * @param headerPinned whether that header stays pinned on top while its zones scroll
     * @param particaoZona the partition and its zones (zonas must not be null)
     * @param temAutomacao 1 when the account may send commands; otherwise nothing can be ticked
     */
    public AnularZonaAdapter(Context context, boolean headerVisible, boolean headerPinned,
                             ParticaoZona particaoZona, int temAutomacao) {
        super(headerVisible, headerPinned);
        this.particaoZona = particaoZona;
        this.temAutomacao = temAutomacao;
    }

    private ArrayList<Zona> zonas() {
        // A null list is treated as an empty section, so getItemCount returns 0 rather than
        // failing.
        return particaoZona.zonas != null ? particaoZona.zonas : new ArrayList<Zona>();
    }

    @Override
    public int getItemCount() {
        return zonas().size();
    }

    @Override
    public ZonaHolder onCreateItemViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_anular_zona, parent, false);
        return new ZonaHolder(view);
    }

    @Override
    public void onBindItemViewHolder(ZonaHolder holder, int position) {
        final Zona zona = zonas().get(position);

        // The old listener belongs to the zone this holder showed before: drop it before setChecked.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(zona.numero + " - " + zona.nome);
        holder.estado.setText(estado(zona));

        // Computed once per bind and captured by the listener below, so the listener always judges
        // by this zone's rule.
        final boolean selecionavel = temAutomacao == 1 && zona.anulada != 1;
        if (!selecionavel) {
            // Clearing the flag keeps a zone that has become bypassed, or any zone of an account
            // without commands, out of a command even if it was ticked before.
            zona.selecionada = false;
        }
        holder.checkBox.setChecked(zona.selecionada);
        holder.checkBox.setEnabled(selecionavel);
        holder.itemView.setEnabled(selecionavel);
        // Only the bypassed zones of an account with commands are dimmed. Without commands, every
        // row stays at full opacity though disabled.
        holder.itemView.setAlpha(selecionavel || temAutomacao != 1 ? 1f : 0.6f);

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking is always allowed; only a tick on an unselectable zone is undone. The
                // setChecked(false) re-enters this listener with isChecked false, and that call
                // just stores false.
                if (isChecked && !selecionavel) {
                    // A disabled checkbox still toggles through performClick: undo it.
                    buttonView.setChecked(false);
                    return;
                }
                zona.selecionada = isChecked;
            }
        });
    }

    /** The zone's state as the legend describes it. */
    static String estado(Zona zona) {
        // Any value other than 1 counts as not set. For example, anulada 0 with violada 1 gives
        // "Violada".
        if (zona.anulada == 1 && zona.violada == 1) {
            return "Anulada, violada";
        } else if (zona.anulada == 1) {
            return "Anulada";
        } else if (zona.violada == 1) {
            return "Violada";
        }
        return "Normal";
    }

    @Override
    public ParticaoHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_anular_zona_header, parent, false);
        return new ParticaoHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(ParticaoHolder holder) {
        // A null name prints as empty, e.g. numeroParticao 2 gives "Partição 2 - ".
        String nome = particaoZona.nomeParticao != null ? particaoZona.nomeParticao : "";
        holder.nome.setText("Partição " + particaoZona.numeroParticao + " - " + nome);
    }

    /**
     * Holds the row's checkbox and state text. The row's click listener is set once here, while
     * the checkbox listener is replaced on every bind.
     */
    public static class ZonaHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView estado;

        ZonaHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.row_anular_zona_checkbox);
            estado = itemView.findViewById(R.id.row_anular_zona_estado);
            // A tap anywhere on the row ticks its checkbox.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the rows of unselectable zones do nothing, because their checkbox is
                    // disabled. toggle fires the listener set in the last bind, which updates the
                    // zone.
                    if (checkBox.isEnabled()) {
                        checkBox.toggle();
                    }
                }
            });
        }
    }

    public static class ParticaoHolder extends RecyclerView.ViewHolder {
        final TextView nome;

        ParticaoHolder(View itemView) {
            super(itemView);
            nome = itemView.findViewById(R.id.row_anular_zona_header_nome);
        }
    }
}
