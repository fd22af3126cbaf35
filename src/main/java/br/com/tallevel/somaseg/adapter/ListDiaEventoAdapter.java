/*
 * Shows an event history as a paged list in which each entry is either a day header, an event row,
 * or a null placeholder that renders as a loading row. A scroll listener set up in the constructor
 * calls the load-more callback once the user nears the end and then blocks further calls until
 * setLoaded or setLoading clears the flag; the caller appends results through insertList and
 * removes the trailing placeholder with setLoaded. Event rows get rounded backgrounds and icons
 * chosen by whether they start, continue, end or alone make up the run of events under one header.
 * When accounts have a follow-up, tapping an event with one opens ProvidenciaActivity with its
 * details.
 */
package br.com.tallevel.somaseg.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.ProvidenciaActivity;
import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.adapter.viewholder.ListDiaEventoDiaHolder;
import br.com.tallevel.somaseg.adapter.viewholder.ListDiaEventoEventoHolder;
import br.com.tallevel.somaseg.adapter.viewholder.ListDiaEventoLoadHolder;
import br.com.tallevel.somaseg.entity.DiaEvento;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ListDiaEventoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private ArrayList<DiaEvento> diaEventos;
  private Context context;
  /**
   * Only the value 1 enables the follow-up arrow and click handling in event rows; any other value
   * leaves the play view as it is.
   */
  private int temProvidencia;
  /**
   * Passed unchanged to ProvidenciaActivity as an extra.
   */
  private String idTokenEmpresaContaFonePush;

  private static final int TYPE_HEADER = 0;
  private static final int TYPE_ITEM = 1;
  private static final int TYPE_LOADING = 2;

  private static final int POSITION_TOP = 0;
  private static final int POSITION_MIDDLE = 1;
  private static final int POSITION_BOTTOM = 2;
  private static final int POSITION_UNIQUE = 3;

  private OnLoadMoreListener onLoadMoreListener;
  /**
   * True while a page is loading or after the caller has marked the end; while true, scrolling
   * never triggers another load.
   */
  private boolean isLoadingOREnd;
  /**
   * How many rows before the end the next load is triggered.
   */
  private int visibleThreshold = 5;
  private int lastVisibleItem, totalItemCount;

  public ListDiaEventoAdapter(RecyclerView recyclerView, ArrayList diaEventos, Context context, int temProvidencia, String idTokenEmpresaContaFonePush){
    this.diaEventos = diaEventos;
    this.context = context;
    this.temProvidencia = temProvidencia;
    this.idTokenEmpresaContaFonePush = idTokenEmpresaContaFonePush;

    // The RecyclerView must already have a LinearLayoutManager set, since the cast and the
    // position queries depend on it.
    final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        totalItemCount = linearLayoutManager.getItemCount();
        lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

        // Example: with 20 rows and the last visible at index 15, 20 <= 15 + 5 holds and a load
        // starts.
        if(!isLoadingOREnd && totalItemCount <= (lastVisibleItem
            + visibleThreshold)) {
          if (onLoadMoreListener != null) {
            onLoadMoreListener.onLoadMore();
          }

          // The flag is set even with no listener attached, so loading stays blocked until
          // setLoaded or setLoading resets it.
          isLoadingOREnd = true;
        }
      }
    });
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

    View view;

    // The layout is picked from the type given by getItemViewType, so each holder class matches
    // the row it is later cast to in onBindViewHolder.
    if (viewType == TYPE_HEADER) {
      view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.row_historico_diaevento_dia, parent,false);

      return new ListDiaEventoDiaHolder(view);
    } else if(viewType == TYPE_LOADING) {
      view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.row_historico_diaevento_load, parent,false);

      return new ListDiaEventoLoadHolder(view);

    } else {
      view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.row_historico_diaevento_evento, parent,false);

      return new ListDiaEventoEventoHolder(view);
    }
  }

  @Override
  public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder origHolder, int position) {
    try {
      final DiaEvento diaEvento = this.diaEventos.get(position);

      if (getItemViewType(position) == TYPE_HEADER) {

        ListDiaEventoDiaHolder holderDia = (ListDiaEventoDiaHolder) origHolder;

        // The header's date string must be in yyyy-MM-dd form; a parse failure ends up in the
        // catch below and leaves the row unbound.
        Date dataEvento = new SimpleDateFormat("yyyy-MM-dd").parse(diaEvento.getMesDiaAno());
        Calendar calendarEvento = Calendar.getInstance();
        calendarEvento.setTime(dataEvento);
        Date dataAtual = Calendar.getInstance().getTime();

        SimpleDateFormat formatoData = new SimpleDateFormat("yyyyMMdd");

        // Comparing the yyyyMMdd text of both dates checks the same calendar day while ignoring
        // the time of day.
        if (formatoData.format(dataEvento).equals(formatoData.format(dataAtual))) {
          holderDia.data_evento.setText("Hoje");
        } else {
          // Otherwise the text is the zero-padded day/month, two spaces, then the weekday name.
          holderDia.data_evento.setText( (getDiaMesFormatados(calendarEvento).concat("  ").concat(getDiaSemana(calendarEvento))) );
        }
      } else if (getItemViewType(position) == TYPE_LOADING) {
        ListDiaEventoLoadHolder holderLoad = (ListDiaEventoLoadHolder) origHolder;
        holderLoad.progressBar.setIndeterminate(true);
      } else {

        ListDiaEventoEventoHolder holderEv = (ListDiaEventoEventoHolder) origHolder;

        int corTipoEvento = getColorEvento(diaEvento.getTipo());
        // The position within the run of events decides both the corner rounding and the icon
        // variant below.
        int indicadorPosicao = getIndicadorPosicao(position);

        // In each case the row body carries the event-type colour while the icon and play views
        // stay white, and the three pieces share the same top and bottom rounding so they line up
        // as one shape.
        switch (indicadorPosicao) {
          case POSITION_TOP:
            holderEv.linear.setBackground(getShapeBorder(2, 0, corTipoEvento)); //TOP
            holderEv.imagem_evento.setBackground(getShapeBorder(0, 0, -1)); //LEFT_UP
            holderEv.play.setBackground(getShapeBorder(1, 0, -1)); //RIGHT_UP
            break;
          case POSITION_MIDDLE:
            holderEv.linear.setBackground(getShapeBorder(4, 0, corTipoEvento)); //NONE
            holderEv.imagem_evento.setBackground(getShapeBorder(4, 0, -1)); //NONE
            holderEv.play.setBackground(getShapeBorder(4, 0, -1)); //NONE
            break;
          case POSITION_BOTTOM:
            holderEv.linear.setBackground(getShapeBorder(2, 1, corTipoEvento)); //BOTTOM
            holderEv.imagem_evento.setBackground(getShapeBorder(0, 1, -1)); //LEFT_DOWN
            holderEv.play.setBackground(getShapeBorder(1, 1, -1)); //RIGHT_DOWN
            break;
          case POSITION_UNIQUE:
            holderEv.linear.setBackground(getShapeBorder(2, 2, corTipoEvento)); //TOP_BOTTOM
            holderEv.imagem_evento.setBackground(getShapeBorder(0, 2, -1)); //LEFT_UP_DOWN
            holderEv.play.setBackground(getShapeBorder(1, 2, -1)); //RIGHT_UP_DOWN
            break;
          default:
            break;
        }

        holderEv.descricao_evento.setText(" - ".concat(diaEvento.getTraducaoEvento()));
        holderEv.hora_evento.setText(diaEvento.getHora());
        holderEv.imagem_evento.setImageDrawable(getImagemTipoEvento(diaEvento.getTipo(), indicadorPosicao));

        // The flag picks whether the row names the user ("U") or the zone ("Z"); any other value
        // hides the line.
        if (diaEvento.usuarioZonaNulo.equals("U")) {
          String usuarioZona = String.valueOf(diaEvento.numeroUsuario).concat(" - ").concat(diaEvento.nomeUsuario);
          holderEv.usuario_zona.setText(usuarioZona);
          holderEv.usuario_zona.setVisibility(View.VISIBLE);
        } else if (diaEvento.usuarioZonaNulo.equals("Z")) {
          String usuarioZona = String.valueOf(diaEvento.numeroZona).concat(" - ").concat(diaEvento.nomeZona);
          holderEv.usuario_zona.setText(usuarioZona);
          holderEv.usuario_zona.setVisibility(View.VISIBLE);
        } else {
          holderEv.usuario_zona.setText("");
          holderEv.usuario_zona.setVisibility(View.GONE);
        }

        // A partition number of -1 means there is none, and the partition text is hidden.
        if (diaEvento.getNumeroParticao() != -1) {
          // The separator is added only when the user or zone text is shown in front of it.
          if (holderEv.usuario_zona.getVisibility() == View.GONE) { //Se textview 'usuario_zona' estiver em gone, então não colocar | (Pipe)
            holderEv.no_particao.setText("P".concat(String.valueOf(diaEvento.getNumeroParticao())));
          } else {
            holderEv.no_particao.setText(" | P".concat(String.valueOf(diaEvento.getNumeroParticao())));
          }

          holderEv.no_particao.setVisibility(View.VISIBLE);
        } else {
          holderEv.no_particao.setText("");
          holderEv.no_particao.setVisibility(View.GONE);
        }

        if (temProvidencia == 1) {
          // An id of 0 means the event has no follow-up, so the arrow and the click handler are
          // removed, which also clears them from a recycled holder.
          if (diaEvento.getIdProvidencia() != 0) {
            holderEv.play.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_keyboard_arrow_right_black_24dp));

            holderEv.play.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                 Intent intent = new Intent(context, ProvidenciaActivity.class);
                                                 intent.putExtra("idConta", diaEvento.getIdConta());
                                                 intent.putExtra("idProvidencia", diaEvento.getIdProvidencia());
                                                 intent.putExtra("descricaoEvento", diaEvento.getTraducaoEvento());
                                                 intent.putExtra("dataHora", diaEvento.getDataHora());
                                                 intent.putExtra("nomeUsuario", diaEvento.getNomeUsuario());
                                                 intent.putExtra("nomeZona", diaEvento.getNomeZona());
                                                 intent.putExtra("nomeParticao", diaEvento.getNomeParticao());
                                                 intent.putExtra("alarmeMensagem", diaEvento.getAlarmeMensagem());
                                                 intent.putExtra("idTokenEmpresaContaFonePush", idTokenEmpresaContaFonePush);
                                                 context.startActivity(intent);
                                               }
                                             }
            );
          } else {
            holderEv.play.setImageDrawable(null);
            holderEv.play.setOnClickListener(null);
          }
        }
      }
    } catch (Exception er) {
      er.printStackTrace();
      System.out.println("[ListDiaEventoAdapter][onBindViewHolder] - Erro: " + er.getMessage());
    }
  }

  private void ShowToastMessage(String message) { Toast.makeText(context, message, Toast.LENGTH_LONG).show(); }

  @Override
  public int getItemViewType(int position) {
    // Null entries are the loading placeholders appended while the next page is fetched.
    if (diaEventos.get(position) == null) {
      return TYPE_LOADING;
    }

    // Any non-zero header value makes the entry a day header.
    if (diaEventos.get(position).getCabecalho() == 0) {
      return TYPE_ITEM;
    } else {
      return TYPE_HEADER;
    }
  }

  @Override
  public int getItemCount() {
    return (diaEventos != null ? diaEventos.size() : 0);
  }

  public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
    this.onLoadMoreListener = onLoadMoreListener;
  }

  public void insertList(ArrayList<DiaEvento> insertDiaEventos) {
    for ( int i = 0; i < insertDiaEventos.size(); i++ ) {
      insertItem(insertDiaEventos.get(i));
    }
  }

  public void insertItem(DiaEvento diaEvento) {
    this.diaEventos.add(diaEvento);
    // The entry was appended, so its index is the new count minus one.
    notifyItemInserted(getItemCount() - 1);
  }

  public void clear() {
    this.diaEventos.clear();
    notifyDataSetChanged();
  }

  /**
   * Resets the loading flag and removes a trailing null placeholder if there is one; a list with a
   * single entry is never trimmed.
   */
  public void setLoaded(boolean isLoading) {
    this.isLoadingOREnd = isLoading;

    if ( getItemCount() > 1 ) {
      if ( diaEventos.get( getItemCount() - 1 ) == null ) {
        diaEventos.remove(getItemCount() - 1);
        // The count has dropped by one, so it is now the removed placeholder's index.
        notifyItemRemoved(getItemCount());
      }
    }
  }

  /**
   * Only changes the flag, for example to mark the end of the data or to re-enable loading,
   * without touching the list.
   */
  public void setLoading(boolean isLoading) {
    this.isLoadingOREnd = isLoading;
  }

  /**
   * Pads day and month to two digits; Calendar months start at 0, so one is added first. Example:
   * day 7 and month index 2 give "07/03".
   */
  private String getDiaMesFormatados(Calendar calendarDia) {

    String dia, mes;

    dia = String.valueOf(calendarDia.get(Calendar.DAY_OF_MONTH));
    if ( dia.length() < 2 ) { dia = "0".concat(dia); }

    mes = String.valueOf(calendarDia.get(Calendar.MONTH) + 1);
    if ( mes.length() < 2 ) { mes = "0".concat(mes); }

    return dia.concat("/").concat(mes);
  }

  /**
   * Returns an empty string for any value outside the seven Calendar weekday constants.
   */
  private String getDiaSemana(Calendar calendarDia) {
    String diaSemanaString = "";
    switch (calendarDia.get(Calendar.DAY_OF_WEEK)){
      case Calendar.SUNDAY:
        diaSemanaString = "Domingo";
        break;
      case Calendar.MONDAY:
        diaSemanaString = "Segunda-Feira";
        break;
      case Calendar.TUESDAY:
        diaSemanaString = "Terça-Feira";
        break;
      case Calendar.WEDNESDAY:
        diaSemanaString = "Quarta-Feira";
        break;
      case Calendar.THURSDAY:
        diaSemanaString = "Quinta-Feira";
        break;
      case Calendar.FRIDAY:
        diaSemanaString = "Sexta-Feira";
        break;
      case Calendar.SATURDAY:
        diaSemanaString = "Sábado";
        break;
      default:
        break;
    }
    return diaSemanaString;
  }

  /**
   * Classifies an event row by its neighbours: a header above starts a run, and a header, a
   * loading row or the end of the list below ends it. Example with [header, event, event, header,
   * event]: index 1 is TOP, index 2 is BOTTOM, and index 4 is UNIQUE because it follows a header
   * and is the last row. The count checks come before each look at position + 1, so the row after
   * the last one is never read.
   */
  private int getIndicadorPosicao(int position) {
    if ( (getItemViewType( position - 1 ) == TYPE_HEADER) && (getItemCount() > position + 1) && (getItemViewType( position + 1 ) == TYPE_ITEM) ) {
      return POSITION_TOP;
    } else if ( (getItemViewType( position - 1 ) == TYPE_HEADER) && (getItemCount() > position + 1) && ((getItemViewType( position + 1 ) == TYPE_HEADER
        || (getItemViewType( position + 1) == TYPE_LOADING)) ) ){
      return POSITION_UNIQUE;
    }else if ( (getItemViewType( position - 1 ) == TYPE_HEADER) && (getItemCount() == position + 1) ){
      return POSITION_UNIQUE;
    } else if ( (getItemViewType( position - 1 ) == TYPE_ITEM) && (getItemCount() > position + 1) && (getItemViewType( position + 1 ) == TYPE_ITEM) ) {
      return POSITION_MIDDLE;
    } else if ( (getItemViewType( position - 1 ) == TYPE_ITEM) && (getItemCount() > position + 1) && ((getItemViewType( position + 1 ) == TYPE_HEADER
        || (getItemViewType( position + 1) == TYPE_LOADING)) ) ){
      return POSITION_BOTTOM;
    }else if ( (getItemViewType( position - 1 ) == TYPE_ITEM) && (getItemCount() == position + 1) ){
      return POSITION_BOTTOM;
    } else {
      // Any other case, such as an event directly under a loading row, is drawn as a run of one.
      return POSITION_UNIQUE;
    }
  }

  /**
   * Event types 1 to 5 each have their own colour resource; every other type falls back to the
   * tipo_evento_null colour.
   */
  private int getColorEvento(int tipo) {

    int color_tipo;

    switch (tipo) {
      case 1:
        color_tipo = ContextCompat.getColor(context, R.color.tipo_evento_armado);
        break;
      case 2:
        color_tipo = ContextCompat.getColor(context, R.color.tipo_evento_desarmado);
        break;
      case 3:
        color_tipo = ContextCompat.getColor(context, R.color.tipo_evento_desarmado_forahora);
        break;
      case 4:
        color_tipo = ContextCompat.getColor(context, R.color.tipo_evento_alarme);
        break;
      case 5:
        color_tipo = ContextCompat.getColor(context, R.color.tipo_evento_warning);
        break;
      default:
        color_tipo = ContextCompat.getColor(context, R.color.tipo_evento_null);
    }

    return color_tipo;
  }

  /**
   * Builds a drawable resource name from the event type plus a suffix for the run position and
   * looks it up by name at runtime, so a drawable with each resulting name must exist. Example:
   * type 4 at the top of a run gives "alarme_down"; a UNIQUE row gets no suffix, as in "alarme".
   */
  private Drawable getImagemTipoEvento(int tipo, int position) {

    String nomeImagem = "";

    switch (tipo) {
      case 1:
        nomeImagem = "armado";
        break;
      case 2:
        nomeImagem = "desarmado";
        break;
      case 3:
        nomeImagem = "desarmado_forahora";
        break;
      case 4:
        nomeImagem = "alarme";
        break;
      case 5:
        nomeImagem = "warning";
        break;
      default:
        nomeImagem = "outro";
    }

    switch (position) {
      case POSITION_TOP:
        nomeImagem = nomeImagem.concat("_down");
        break;
      case POSITION_MIDDLE:
        nomeImagem = nomeImagem.concat("_all");
        break;
      case POSITION_BOTTOM:
        nomeImagem = nomeImagem.concat("_up");
        break;
      default:
        break;
    }

    int resID = context.getResources().getIdentifier(nomeImagem, "drawable", context.getPackageName());

    return ContextCompat.getDrawable(context, resID);

  }

  /**
   * typeBorder picks the corners that can be rounded (0 left side, 1 right side, 2 all four, other
   * values none), and positionBorder picks top (0), bottom (1) or both (any other value). A colour
   * of -1 means a white fill.
   */
  private GradientDrawable getShapeBorder(int typeBorder, int positionBorder, int color) {

    GradientDrawable shape = new GradientDrawable();
    shape.setShape(GradientDrawable.RECTANGLE);

    if (color == -1) {
      shape.setColor(Color.WHITE);
    } else {
      shape.setColor(color);
    }

    //PositionBorder = Up; Down; UpDown; --

    if (typeBorder == 0) { // typeBorder == 0 = Quadrantes 2 e 3 (LeftUp e LeftDown)

      if (positionBorder == 0) { // positionBorder == 0 = Up
        // setCornerRadii takes x and y radius pairs in the order top-left, top-right,
        // bottom-right, bottom-left, so only the top-left pair is non-zero here.
        shape.setCornerRadii(new float[]{40,35, 0,0, 0,0, 0,0});
      } else if (positionBorder == 1) { // positionBorder == 1 = Down
        shape.setCornerRadii(new float[]{0,0, 0,0, 0,0, 40,35});
      } else { // positionBorder == 2 = UpDown
        shape.setCornerRadii(new float[]{40,35, 0,0, 0,0, 40,35});
      }

    } else if (typeBorder == 1) { // typeBorder == 1 = Quadrantes 1 e 4 (RightUp e RightDown)

      if (positionBorder == 0) { // positionBorder == 0 = Up
        shape.setCornerRadii(new float[]{0,0, 35,35, 0,0, 0,0});
      } else if (positionBorder == 1) { // positionBorder == 1 = Down
        shape.setCornerRadii(new float[]{0,0, 0,0, 35,35, 0,0});
      } else { // positionBorder == 2 = UpDown
        shape.setCornerRadii(new float[]{0,0, 35,35, 35,35, 0,0});
      }

    } else if (typeBorder == 2) { // typeBorder == 2 = Quadrantes 1, 2, 3 e 4 (RightUp, RightDown, LeftUp e LeftDown)

      if (positionBorder == 0) { // positionBorder == 0 = Up
        shape.setCornerRadii(new float[]{40,35, 35,35, 0,0, 0,0});
      } else if (positionBorder == 1) { // positionBorder == 1 = Down
        shape.setCornerRadii(new float[]{0,0, 0,0, 35,35, 40,35});
      } else { // positionBorder == 2 = UpDown
        // All four corners are rounded, for an event that is the only one under its header.
        shape.setCornerRadii(new float[]{40,35, 35,35, 35,35, 40,35});
      }

    } else {
      // Any other typeBorder, including the 4 used for middle rows, gives square corners.
      shape.setCornerRadii(new float[]{0,0, 0,0, 0,0, 0,0});
    }

    return shape;
  }
}
