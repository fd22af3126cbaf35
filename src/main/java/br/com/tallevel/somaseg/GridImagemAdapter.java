/*
 * Supplies grid cells for a list of Foto objects, each cell showing one photo and its date-time
 * text. The URL is built from the photo's url field on the base URL_IMAGENS_INSPECAO. If the
 * account matching idConta in the stored "Contas" JSON has "urlRedirecionamento", the base is
 * replaced with that host. Glide then loads the image with disk caching, an error drawable and a
 * 15-second timeout.
 */
package br.com.tallevel.somaseg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.tallevel.somaseg.entity.Foto;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridImagemAdapter extends BaseAdapter
{
    private ArrayList<Foto> listaFotos;
    private Context context;
    private AppPreferences appPreferences;
    private String idConta;

    public GridImagemAdapter(Context context, ArrayList<Foto>  listaFotos, String idConta)
    {
        this.context = context;
        this.listaFotos = listaFotos;
        this.idConta = idConta;
        this.appPreferences = new AppPreferences(context);

    }

    @Override
    public int getCount() {
        // One cell per Foto; the list is used directly, not copied.
        return listaFotos.size();
    }

    @Override
    public Object getItem(int position) { return null; }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {



        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
        {
            // Inflation happens only when the grid offers no recycled view to reuse.
            convertView = inflater.inflate(R.layout.card_view_row_foto, null);
        }
        ImageView foto= convertView.findViewById(R.id.imagemInspecao_card_view_row_foto);
        TextView dataHora = convertView.findViewById(R.id.dataImagem_card_view_row_foto);
        try
        {
            Foto f = listaFotos.get(position);
            // For example, f.url "b.jpg" becomes URL_IMAGENS_INSPECAO + "/b.jpg".
            String url = Constants.URL_IMAGENS_INSPECAO.concat("/" + f.url);
            // The accounts preference is parsed anew on every getView call. A parse failure falls
            // into the catch, which here takes any Exception.
            JSONArray contas = new JSONArray(appPreferences.getString("Contas",""));
            // Usa o host de redirecionamento da conta, quando houver
            if (contas.length() > 0) {
                for (int i=0; i < contas.length() ; i++){
                    JSONObject jsonObject = contas.getJSONObject(i);
                    if(jsonObject.getString("idConta").equals(this.idConta)){
                        if (jsonObject.has("urlRedirecionamento")){
                            // The substring test covers the whole URL, so "https" anywhere in it
                            // selects the https scheme.
                            if(url.contains("https")){
                                // All occurrences of the base become scheme + redirect host, and
                                // the path after it is kept.
                                url = url.replace(Constants.URL_IMAGENS_INSPECAO,"https://".concat(jsonObject.getString("urlRedirecionamento")));
                            }else{
                                url = url.replace(Constants.URL_IMAGENS_INSPECAO,"http://".concat(jsonObject.getString("urlRedirecionamento")));
                            }
                        }
                        // Only the first account with a matching idConta is examined. Later
                        // entries with the same id are ignored.
                        break;
                    }
                }
            }
            RequestOptions requestOptions = new RequestOptions()
                    .error(R.drawable.error)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).timeout(15000);
            Glide.with(context).load(url).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade()).into(foto);
            // This runs only when every earlier step succeeded. After an exception, the text stays
            // as the inflated or recycled view had it.
            dataHora.setText(f.dataHora);
        }
        catch (Exception e)
        {
            // The exception is logged and the cell is still returned, so one bad entry does not
            // stop the grid.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
        return convertView;
    }
}
