/*
 * Supplies grid cells for a JSON array of relative photo paths, one cell per array element. Each
 * cell turns its path into a full URL on the base URL_IMAGENS_INSPECAO. It then looks up the
 * account matching idConta in the stored "Contas" JSON, and if that entry has
 * "urlRedirecionamento" the base is swapped for that host. Glide then loads the URL into the
 * cell's ImageView, caching on disk, showing an error drawable on failure and timing out after 15
 * seconds.
 */
package br.com.tallevel.somaseg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridFotoAdapter extends BaseAdapter
{

    private Context context;
    private final JSONArray urlFotosInspecao;
    private AppPreferences appPreferences;
    private String idConta;

    public GridFotoAdapter(Context context, JSONArray  urlFotosInspecao,String idConta)
    {
        this.context = context;
        this.urlFotosInspecao = urlFotosInspecao;
        this.idConta = idConta;
        this.appPreferences = new AppPreferences(context);
    }

    @Override
    public int getCount() {
        return urlFotosInspecao.length();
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
        // Recycled cells are reused, so only the first use of a view inflates the layout.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.activity_grid_foto_foto, null);
        }
        ImageView foto= convertView.findViewById(R.id.grid_item_image);
        try
        {
            // For example, a path "a.jpg" becomes URL_IMAGENS_INSPECAO + "/a.jpg".
            String url = Constants.URL_IMAGENS_INSPECAO.concat("/" + this.urlFotosInspecao.getString(position));
            // The accounts preference is read and parsed again for every cell. If the stored text
            // does not parse, the catch below ends this cell without an image request.
            JSONArray contas = new JSONArray(appPreferences.getString("Contas",""));
            // Usa o host de redirecionamento da conta, quando houver
            if (contas.length() > 0) {
                for (int i=0; i < contas.length() ; i++){
                    JSONObject jsonObject = contas.getJSONObject(i);
                    if(jsonObject.getString("idConta").equals(this.idConta)){
                        if (jsonObject.has("urlRedirecionamento")){
                            // The test looks for "https" anywhere in the built URL, not only in
                            // its scheme.
                            if(url.contains("https")){
                                url = url.replace(Constants.URL_IMAGENS_INSPECAO,"https://".concat(jsonObject.getString("urlRedirecionamento")));
                            }else{
                                url = url.replace(Constants.URL_IMAGENS_INSPECAO,"http://".concat(jsonObject.getString("urlRedirecionamento")));
                            }
                        }
                        // The search stops at the first entry with a matching idConta, even if
                        // that entry has no redirect host.
                        break;
                    }
                }
            }
            RequestOptions requestOptions = new RequestOptions()
                    .error(R.drawable.error)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).timeout(15000);
            // Loading into a recycled ImageView replaces the request Glide had running for that
            // view.
            Glide.with(context).load(url).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade()).into(foto);
        }
        catch (JSONException e)
        {
            // The view is still returned, so the cell appears without a new image.
            e.printStackTrace();
            System.out.println(e.getMessage());
        }
        return convertView;
    }
}
