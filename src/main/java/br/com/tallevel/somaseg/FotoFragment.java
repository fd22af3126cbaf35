/*
 * Shows one inspection photo, chosen by page number, loaded with Glide. create packs the page, the
 * JSON array of photo paths and the account id into arguments. onCreate builds the URL from the
 * base image address plus the page's path. If the stored Contas list has a urlRedirecionamento for
 * the account, onCreate swaps the base address for that host. onCreateView then loads the URL.
 */
package br.com.tallevel.somaseg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FotoFragment extends Fragment {

    public static final String ARG_PAGE = "page";
    private int mPageNumber;
    private String mImgUrl;

    /**
     * Everything goes into arguments, which survive recreation by the pager, so onCreate can
     * rebuild the URL from them each time.
     */
    public static FotoFragment create(int pageNumber, String urlFotosInspecao, String idConta) throws JSONException {
        FotoFragment fragment = new FotoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putString("urlFotosInspecao",urlFotosInspecao);
        args.putString("idConta",idConta);

        fragment.setArguments(args);
        return fragment;
    }

    public FotoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);


        try {
            String url = Constants.URL_IMAGENS_INSPECAO;
            // With paths ["a.jpg","b.jpg"] and page 1, the URL is the base plus "/b.jpg". A page
            // past the end of the array throws JSONException.
            url = url.concat("/"+new JSONArray(getArguments().getString("urlFotosInspecao")).getString(mPageNumber));

            String idConta = "";
            // idConta may be a JSON array with one account per photo, indexed by page like the
            // URLs. Otherwise it is the account's id itself.
            try {
                idConta = new JSONArray(getArguments().getString("idConta")).getString(mPageNumber);
            }catch( JSONException e) {
                idConta = getArguments().getString("idConta");
            }

            AppPreferences appPreferences = new AppPreferences(getContext());

            // Usa o servidor de redirecionamento da conta, se houver
            JSONArray contas = new JSONArray(appPreferences.getString("Contas","[]"));
            if(contas.length()>0) {
                for(int i = 0; i < contas.length(); i++) {
                    JSONObject conta = contas.getJSONObject(i);

                    // The first account whose idConta matches decides. Without urlRedirecionamento
                    // the base address stays as it is.
                    if(conta.getString("idConta").equals(idConta)) {
                        if(conta.has("urlRedirecionamento")) {
                            if(url.contains("https")) {
                                url = url.replace(Constants.URL_IMAGENS_INSPECAO,"https://" + conta.getString("urlRedirecionamento"));
                            }
                            else {
                                url = url.replace(Constants.URL_IMAGENS_INSPECAO,"http://" + conta.getString("urlRedirecionamento"));
                            }
                        }

                        break;
                    }
                }
            }


            // If any JSON step above throws, this is skipped and mImgUrl stays null.
            mImgUrl = url;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_foto, container, false);

        ImageView imgDisplay = rootView.findViewById(R.id.imgDisplay);

        // A failed load shows R.drawable.error. DiskCacheStrategy.ALL caches both the source and
        // the transformed image on disk. The request gives up after 15000 ms.
        RequestOptions options = new RequestOptions()
                .error(R.drawable.error)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .timeout(15000);
        Glide.with(this).load(mImgUrl).apply(options).transition(DrawableTransitionOptions.withCrossFade()).into(imgDisplay);
        return rootView;
    }

    public int getPageNumber() {
        return mPageNumber;
    }
}
