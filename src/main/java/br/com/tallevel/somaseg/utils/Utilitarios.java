/*
 * Static helpers for an Android app that keeps its accounts as one JSON array string under the
 * "Contas" key of a Tray AppPreferences store, plus color and drawable helpers for theming. Most
 * methods parse that array again on each call, find an account by idConta or
 * idTokenEmpresaContaFone, and then read a field or write the whole array back, so calls share no
 * parsed copy. trocarConta copies one account into flat keys (idConta, corApp, senhaMobile and
 * others) that describe the active account, and validaSenhaMobile reads those flat keys.
 * downloadLogosEmpresa fetches logos ahead of time into Glide's disk cache, and
 * preencheImageLogoEmpresa later shows them by reading only from that cache. Most failures are
 * printed and turned into a default return value rather than thrown.
 */
package br.com.tallevel.somaseg.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holds only static methods, so callers use it through the class name.
 */
public abstract class Utilitarios {

    /**
     * Builds a linear three-stop gradient: the primary color, a 30% lighter tint from
     * GetHexFromRGB, then the primary again, giving a light band across the middle along
     * GradientDrawable's default top-to-bottom orientation. pCorPrimary must be "#RRGGBB" because
     * GetHexFromRGB slices it by position, and Color.parseColor throws IllegalArgumentException on
     * text it cannot read.
     */
    public static Drawable GetBackgroudGradient(String pCorPrimary){
        String corSecondary = GetHexFromRGB(pCorPrimary,0.3);

        GradientDrawable back = new GradientDrawable();
        back.setColors(new int[]{Color.parseColor(pCorPrimary),Color.parseColor(corSecondary),Color.parseColor(pCorPrimary)});
        back.setShape(GradientDrawable.RECTANGLE);
        back.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        return back;
    }

    /**
     * Outlined button shape: white fill, a 20-pixel corner radius and a 3-pixel stroke in the
     * primary color.
     */
    public static GradientDrawable GetShapeButtonLeaked(String pCorPrimary){
        GradientDrawable shape = new GradientDrawable();
        shape.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.WHITE);
        shape.setCornerRadius(20f);
        shape.setStroke(3,Color.parseColor(pCorPrimary));
        return  shape;
    }

    /**
     * Same primary, tint, primary gradient as GetBackgroudGradient, but returned as
     * GradientDrawable so callers can still change its stroke or corners. Unlike
     * GetShapeButtonLeaked it sets no corner radius.
     */
    public static GradientDrawable GetShapeButtonFull(String pCorPrimary){
        String corSecondary = GetHexFromRGB(pCorPrimary,0.3);

        GradientDrawable shape = new GradientDrawable();
        shape.setColors(new int[]{Color.parseColor(pCorPrimary),Color.parseColor(corSecondary),Color.parseColor(pCorPrimary)});
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        return  shape;
    }


    /**
     * Mixes the color toward white when p is positive and toward black when p is negative, by the
     * fraction |p| on each channel: new = c + round((target − c)·|p|). Example "#336699" with
     * p=0.3: red 51+round(204·0.3)=112, green 102+round(153·0.3)=148, blue 153+round(102·0.3)=184,
     * giving "#7094B8". It reads characters 1 to 6 as RRGGBB, so the input must be one prefix
     * character followed by six hex digits.
     */
    public static String GetHexFromRGB(String pCorPrimary, double p){
        int percent;
        // A zero fraction is turned into a full mix, so p=0 returns "#FFFFFF" rather than the
        // input unchanged.
        if(p==0.0f) p=1.0f;
        // The sign of p picks the target channel value, 255 for white or 0 for black. After that,
        // p is made positive so it acts only as a fraction.
        if(p<0) percent=0;
        else percent=255;
        if (p<0) p=p*-1.0f;
        int r = Integer.parseInt(pCorPrimary.substring(1,3),16);
        int g = Integer.parseInt(pCorPrimary.substring(3,5),16);
        int b=Integer.parseInt(pCorPrimary.substring(5,7),16);

        // Math.round returns a long, hence the cast back to int. Example with p=-0.3 on red 51:
        // 51+round(-51·0.3)=51−15=36.
        int newR = (int) (r + Math.round((percent-r)*p));
        int newG = (int) (g + Math.round((percent-g)*p));
        int newB = (int) (b + Math.round((percent-b)*p));

        // Each channel is padded to two hex digits so values below 16 keep the six-digit layout,
        // e.g. 10 becomes "0a" and not "a".
        String strsecondaryRed;
        if(Integer.toHexString(newR).length()==1) strsecondaryRed = "0"+Integer.toHexString(newR);
        else strsecondaryRed = Integer.toHexString(newR);

        String strsecondaryGreen;
        if(Integer.toHexString(newG).length()==1) strsecondaryGreen = "0"+Integer.toHexString(newG);
        else strsecondaryGreen=Integer.toHexString(newG);

        String strsecondaryBlue;
        if(Integer.toHexString(newB).length()==1) strsecondaryBlue = "0"+Integer.toHexString(newB);
        else strsecondaryBlue=Integer.toHexString(newB);

        // The result is always upper case, e.g. "#7094B8".
        return ("#"+strsecondaryRed+strsecondaryGreen+strsecondaryBlue).toUpperCase();
    }

    /**
     * Shows an account's logo in imgView using only Glide's disk cache. On error it falls back to
     * a built-in logo, the horizontal variant when usarLogoHorizontal is true. The URL is the
     * fixed server prefix plus urlLogo, with the host swapped for the account's
     * urlRedirecionamento when the account identified by idConta has one. The URL must match,
     * character for character, the one downloadLogosEmpresa built, because Glide keys cached data
     * by the loaded model. The extension decides whether the image is decoded as SVG.
     */
    public static void preencheImageLogoEmpresa(String urlLogo, Context context, final ImageView imgView, boolean usarLogoHorizontal, String idConta){
        int errorImage = R.drawable.logo_somaseg;
        String urlLogoEmpresa = urlLogo;
        String extension="";
        if(usarLogoHorizontal == true){
            errorImage = R.drawable.logo_somaseg_horizontal;
        }
        try{
            // The prefix is applied before the lookup, so a failure below still leaves a full URL
            // to try against the cache.
            urlLogoEmpresa = "https://www.app-server.example"+urlLogoEmpresa;

            AppPreferences appPreferences = new AppPreferences(context);
            // A missing "Contas" key yields "", which JSONArray rejects with JSONException. The
            // catch then keeps the URL without redirection.
            JSONArray jsonArrayContas = new JSONArray(appPreferences.getString("Contas",""));

            if(jsonArrayContas.length() > 0){
                for(int h=0; h<jsonArrayContas.length(); h++){
                    JSONObject conta = jsonArrayContas.getJSONObject(h);
                    if(conta.getString("idConta").equals(idConta)) {
                        if(conta.has("urlRedirecionamento")){

                            urlLogoEmpresa = (urlLogoEmpresa.contains("https")) ? urlLogoEmpresa.replace("https://www.app-server.example","https://"+conta.getString("urlRedirecionamento")) : urlLogoEmpresa.replace("https://www.app-server.example","http://"+conta.getString("urlRedirecionamento"));
                        }
                        // Stops at the first account whose idConta matches, so later duplicates
                        // are ignored.
                        break;
                    }
                }
            }
        }catch (Exception e){
            System.out.println("Falha ao obter o path correto "+e.getMessage());
        }

        // With an empty path the extension stays "" and the generic Drawable branch is used.
        if(!urlLogo.isEmpty()){
            try{
                // Takes the text after the last dot of the whole URL, e.g. ".../logo.svg" gives
                // "svg".
                extension = getFileExtension(urlLogoEmpresa);
            }catch (Exception e){
                e.printStackTrace();
                System.out.println("Erro ao recuperar extensao do arquivo -> "+e.getMessage());
            }
        }

        // equalsIgnoreCase lets "SVG" match too. These images are decoded as PictureDrawable, with
        // SvgSoftwareLayerSetter as the request listener.
        if (extension.equalsIgnoreCase("svg")) {
            // onlyRetrieveFromCache(true) makes Glide skip the network, so a logo that
            // downloadLogosEmpresa has not fetched yet shows errorImage. The DATA strategy matches
            // the source-data caching used there.
            Glide.with(context)
                    .as(PictureDrawable.class)
                    .load( urlLogoEmpresa)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .onlyRetrieveFromCache(true)
                    .listener(new SvgSoftwareLayerSetter())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .error(errorImage)
                    .into(imgView);
        }
        else{
            // Same cache-only load for other formats, decoded as a plain Drawable.
            Glide.with(context)
                    .as(Drawable.class)
                    .load( urlLogoEmpresa)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .onlyRetrieveFromCache(true)
                    .listener(new RequestListener<Drawable>() {
                        // Both callbacks return false, which lets Glide continue its normal
                        // handling: on failure it shows errorImage, and on success it sets the
                        // image with the cross-fade.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .error(errorImage)
                    .into(imgView);

        }

    }

    /**
     * Returns the text after the last '.', or "" when there is no dot or the only dot is the first
     * character (".svg" gives ""). Example "a/b.logo.png" gives "png". Null is rejected with
     * IllegalArgumentException at the start.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            throw new IllegalArgumentException("fileName must not be null!");
        }

        String extension = "";

        int i = fileName.lastIndexOf('.');

        // The test is i > 0, not i >= 0, so a leading dot counts as part of the name.
        if (i > 0) {
            extension = fileName.substring(i + 1);
        }

        return extension;
    }

    /**
     * Prefetches each account's logo into Glide's disk cache, one account at a time, starting at
     * index and moving on by calling itself with index+1. Accounts are therefore handled strictly
     * in order and never in parallel. Each download runs on an AsyncTask pool thread, and the next
     * step starts from its Glide callback, whether it succeeded or failed. When index passes the
     * end of "Contas", or "Contas" is absent, it sends the local broadcast
     * ACTION_FINISHED_DOWNLOAD_LOGOS to mark the end of the chain.
     */
    public static void downloadLogosEmpresa(Context context, int index){
        AppPreferences appPreferences = new AppPreferences(context);

        if(appPreferences.contains("Contas")){
            // Records whether the array parsed, so the catch can tell a broken list from a broken
            // single entry.
            boolean lida = false;
            try {
                JSONArray jsonArrayContas = new JSONArray(appPreferences.getString("Contas",""));
                lida = true;
                // The length check is what ends the chain: once index reaches the array length,
                // control falls to the broadcast below.
                if(!jsonArrayContas.equals("") && jsonArrayContas.length() > index){
                    JSONObject conta = jsonArrayContas.getJSONObject(index);

                    // Accounts without logoAppMobile, or with an empty one, are skipped by
                    // recursing straight to index+1 on the current thread, with no download.
                    if(conta.has("logoAppMobile")) {
                        final String pathLogoEmpresa = conta.getString("logoAppMobile");

                        if(!pathLogoEmpresa.equals("")) {
                            // Built the same way as in preencheImageLogoEmpresa, so the cache key
                            // matches what that method later looks up.
                            String urlLogoEmpresa = "https://www.app-server.example"+pathLogoEmpresa;

                            if(conta.has("urlRedirecionamento")){
                                urlLogoEmpresa = (urlLogoEmpresa.contains("https")) ? urlLogoEmpresa.replace("https://www.app-server.example","https://"+conta.getString("urlRedirecionamento")) : urlLogoEmpresa.replace("https://www.app-server.example","http://"+conta.getString("urlRedirecionamento"));
                            }

                            // This copy is final so the anonymous Runnable can capture it.
                            final String finalUrlLogoEmpresa = urlLogoEmpresa;

                            // The work runs on a pool thread because submit(...).get() below
                            // blocks until the download finishes or fails.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // downloadOnly with the DATA strategy stores the source
                                        // bytes. timeout(10000) is in milliseconds.
                                        Glide.with(context)
                                                .downloadOnly()
                                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                                .timeout(10000)
                                                .load(finalUrlLogoEmpresa)
                                                .listener(new RequestListener<File>() {
                                                    @Override
                                                    public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                                                        // A failed download still advances the chain, so one
                                                        // broken logo does not stop the others or the final
                                                        // broadcast.
                                                        Utilitarios.downloadLogosEmpresa(context, index+1);
                                                        return false;
                                                    }

                                                    @Override
                                                    public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                                                        try{
                                                            // Saves the local path of the cached file on the
                                                            // account entry under logoEmpresaPath, in "Contas"
                                                            // read again so what was saved meanwhile stays.
                                                            JSONArray contasAtuais = new JSONArray(appPreferences.getString("Contas", ""));
                                                            // getJSONObject(index) needs the list to still have
                                                            // an entry at index. If not, the JSONException is
                                                            // printed and the chain continues below.
                                                            contasAtuais.getJSONObject(index).put("logoEmpresaPath", resource.getPath());
                                                            appPreferences.put("Contas", contasAtuais.toString());
                                                        }catch(JSONException e){
                                                            e.printStackTrace();
                                                        }

                                                        // Recursing from the callback keeps downloads
                                                        // sequential: the next account starts only after
                                                        // this one's result is known.
                                                        Utilitarios.downloadLogosEmpresa(context, index+1);
                                                        return false;
                                                    }

                                                })
                                                .submit(150, 150).get();

                                    } catch (Exception e){
                                        // Errors from get() are only printed here. Advancing the
                                        // chain is left to the listener callbacks.
                                        e.printStackTrace();
                                        System.out.println("Erro ao carregar logos: "+e.getMessage());
                                    }

                                }
                            });
                        }
                        else{
                            Utilitarios.downloadLogosEmpresa(context, index+1);
                        }
                    }
                    else{
                        Utilitarios.downloadLogosEmpresa(context, index+1);
                    }


                }
                else{
                    //Informa que todos os logos ja terminaram de ser baixados
                    Intent intent = new Intent("br.com.tallevel.gosecurity.action.ACTION_FINISHED_DOWNLOAD_LOGOS");
                    // Sent through LocalBroadcastManager, so only receivers registered with it
                    // inside this app receive it.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An unreadable list has no next account: it ends the chain as no accounts do.
                if (lida)
                    Utilitarios.downloadLogosEmpresa(context, index+1);
                else
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("br.com.tallevel.gosecurity.action.ACTION_FINISHED_DOWNLOAD_LOGOS"));
            }

        }
        else{
            //Informa que todos os logos ja terminaram de ser baixados
            Intent intent = new Intent("br.com.tallevel.gosecurity.action.ACTION_FINISHED_DOWNLOAD_LOGOS");
            // Same completion signal when "Contas" was never stored, so receivers waiting for it
            // still get it when there are no accounts.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Restyles a button whose background must already be a GradientDrawable, or the cast throws
     * ClassCastException. Status 0 gives the outlined look: a 2-pixel stroke and text in the theme
     * color, with the fill untouched. Any other status gives the filled look: theme-colored stroke
     * and fill with white text. The background drawable is changed in place.
     */
    public static void personalizaButton(Button btnButton, String corTema, int status){
        if(status==0){
            GradientDrawable btnShape = (GradientDrawable) btnButton.getBackground();
            btnShape.setStroke(2, Color.parseColor(corTema));
            btnButton.setTextColor(Color.parseColor(corTema));
        }
        else{
            btnButton.setTextColor(Color.WHITE);
            GradientDrawable btnShape = (GradientDrawable) btnButton.getBackground();
            btnShape.setStroke(2, Color.parseColor(corTema));

            // Fetches the same background again. Both references point to one drawable, so the
            // stroke set above is kept.
            btnShape = (GradientDrawable) btnButton.getBackground();
            btnShape.setColor(Color.parseColor(corTema));
        }
    }

    /**
     * Applies the filled style to the confirm and cancel buttons of a modal when they exist in
     * modalView. An id that is not found is skipped.
     */
    public static void personalizaButtonsModal(View modalView, String corTema){
        if(modalView.findViewById(R.id.enviar_button_modal) != null){
            Utilitarios.personalizaButton((Button)modalView.findViewById(R.id.enviar_button_modal), corTema,1);
        }
        if(modalView.findViewById(R.id.cancelar_button_modal) != null){
            Utilitarios.personalizaButton((Button)modalView.findViewById(R.id.cancelar_button_modal), corTema,1);
        }
    }

    /**
     * Returns true only if the string has no spaces, parses as java.net.URL, and passes both
     * URLUtil.isValidUrl and Patterns.WEB_URL. RTSP addresses are first rewritten into http form
     * so these http-oriented checks can judge them. Any exception, including one from a null url,
     * gives false.
     */
    public static boolean urlEhValida(String url) {
        try{
            if(url.contains(" ")){
                return false;
            }
			
            // Only a lower-case "rtsp" at position 0 triggers the rewrite.
            if(url.indexOf("rtsp") == 0)
            {
                int lastAt = url.lastIndexOf("@");

                if(lastAt != -1){
                    url = "http://"+url.substring(lastAt+1);
                }
                else{
                    // faz replace de rtsp por http, independente da capitalização
                    url = Pattern.compile("rtsp", Pattern.CASE_INSENSITIVE | Pattern.LITERAL | Pattern.UNICODE_CASE).matcher(url).replaceFirst(Matcher.quoteReplacement("http"));
                }
            }

            // Testa se a URL é válida
            URL novaUrl = new URL(url);
            // Both validators must agree. They check the text produced by the parsed URL's
            // toString.
            return (URLUtil.isValidUrl(novaUrl.toString()) && Patterns.WEB_URL.matcher(novaUrl.toString()).matches());
        }catch (Exception e){
            System.out.println("androidGoSecurity - [Utilitarios][urlEhValida] Erro ao verificar se url é válida -> "+url+" -> "+e.getMessage());

            return false;
        }
    }

    /**
     * Returns the corAppMobile of the first account whose idTokenEmpresaContaFone equals idToken
     * and whose color is not empty. Otherwise it returns the colorEscuraGradiente resource as
     * lower-case "#rrggbb". A matching account with an empty color does not stop the search.
     */
    public static String getColorContaEmpresa(Context context, String idToken){
        // Masking with 0xffffff drops alpha, so 0xFF1A2B3C formats as "#1a2b3c".
        String result = String.format("#%06x", ContextCompat.getColor(context, R.color.colorEscuraGradiente) & 0xffffff);
        AppPreferences appPreferences = new AppPreferences(context);
        if(appPreferences.contains("Contas")) {
            try {
                JSONArray jsonArray = new JSONArray(appPreferences.getString("Contas", ""));
                for(int indexConta=0; indexConta<jsonArray.length(); indexConta++){
                    JSONObject jsonObject = jsonArray.getJSONObject(indexConta);
                    // Accounts missing either key are passed over, so getString is never called
                    // for a key that is absent.
                    if(jsonObject.has("idTokenEmpresaContaFone") && jsonObject.has("corAppMobile")){
                        if (idToken.equals(jsonObject.getString("idTokenEmpresaContaFone"))){
                            if(!jsonObject.getString("corAppMobile").equals("")){
                                return jsonObject.getString("corAppMobile");
                            }
                        }
                    }
                }

                return result;
            }catch (Exception e){
                e.printStackTrace();
                System.out.println("Falha ao obter cor da empresa: "+e.getMessage());
            }
        }

        return result;
    }

    /**
     * Same lookup as getColorContaEmpresa, but for logoAppMobile. "%" is the not-found value,
     * returned when "Contas" is absent or unreadable or no match has a non-empty logo, so callers
     * must test for it.
     */
    public static String getPathLogoContaEmpresa(Context context, String idToken){
        String result = "%";
        AppPreferences appPreferences = new AppPreferences(context);
        if(appPreferences.contains("Contas")) {
            try {
                JSONArray jsonArray = new JSONArray(appPreferences.getString("Contas", ""));
                for(int indexConta=0; indexConta<jsonArray.length(); indexConta++){
                    JSONObject jsonObject = jsonArray.getJSONObject(indexConta);
                    if(jsonObject.has("idTokenEmpresaContaFone") && jsonObject.has("logoAppMobile")){
                        if (idToken.equals(jsonObject.getString("idTokenEmpresaContaFone"))){
                            if(!jsonObject.getString("logoAppMobile").equals("")){
                                return jsonObject.getString("logoAppMobile");
                            }
                        }
                    }
                }

                return result;
            }catch (Exception e){
                e.printStackTrace();
                System.out.println("Falha ao obter cor da empresa: "+e.getMessage());
            }
        }

        return result;
    }


    /**
     * Copies every entry of the private SharedPreferences file "DataFile" into AppPreferences,
     * keeping Boolean, Float, Integer and String types. Any other type is stored as its toString
     * text. Source entries are left in place. Returns true if at least one entry was written and
     * false for an empty file. An exception stops the copy and returns the status reached so far,
     * so true can mean a partial copy.
     */
    public static boolean migrateToAppPreferences(Context context){
        boolean status = false;

        try{
            SharedPreferences sharedPreferences = context.getSharedPreferences("DataFile", Context.MODE_PRIVATE);

            AppPreferences appPreferences = new AppPreferences(context);
            Map<String, ?> all = sharedPreferences.getAll();
            for (Map.Entry<String, ?> entry : all.entrySet()) {

                // all.get(key) is the entry's own value. It is converted through its text form
                // into the matching boxed type.
                if (all.get(entry.getKey()) instanceof Boolean) {
                    Boolean obj = Boolean.parseBoolean(entry.getValue().toString());
                    appPreferences.put(entry.getKey(), obj);
                }
                else if (all.get(entry.getKey()) instanceof Float) {
                    Float obj = Float.valueOf(entry.getValue().toString());
                    appPreferences.put(entry.getKey(), obj);
                }
                else if (all.get(entry.getKey()) instanceof Integer) {
                    Integer obj = Integer.valueOf(entry.getValue().toString());
                    // Any capitalization of this key, e.g. "Logado", is stored under lower-case
                    // "logado".
                    if(entry.getKey().equalsIgnoreCase("logado"))
                        appPreferences.put("logado", obj);
                    else
                        appPreferences.put(entry.getKey(), obj);
                }
                else if (all.get(entry.getKey()) instanceof String) {
                    appPreferences.put(entry.getKey(), entry.getValue().toString());
                }
                else{
                    appPreferences.put(entry.getKey(), entry.getValue().toString());
                }

                status = true;
            }
        }
        catch (Exception e){
            return status;
        }

        return status;
    }

    /**
     * Merges urlRedirecionamento, hostRedirecionamento and idServidorEmpresa from jsonDados into
     * the first stored account with the same idConta, then saves the whole "Contas" array again.
     * Fields absent from jsonDados keep their stored values. Returns true whenever no exception
     * occurred, even if jsonDados has no idConta or no account matched. It returns false when, for
     * example, "Contas" is missing, since the empty string fails to parse.
     */
    public static boolean salvarDadosServidor(Context context, JSONObject jsonDados){
        boolean ret = false;
        try{
            AppPreferences appPreferences = new AppPreferences(context);
            if(jsonDados.has("idConta")){
                String idConta = jsonDados.getString("idConta");

                JSONArray jsonArrayContas = new JSONArray(appPreferences.getString("Contas",""));

                if(jsonArrayContas.length() > 0){
                    for(int h=0; h<jsonArrayContas.length(); h++){
                        JSONObject conta = jsonArrayContas.getJSONObject(h);
                        if(conta.getString("idConta").equals(idConta)){
                            if(jsonDados.has("urlRedirecionamento")) conta.put("urlRedirecionamento", jsonDados.getString("urlRedirecionamento"));
                            if(jsonDados.has("hostRedirecionamento")) conta.put("hostRedirecionamento", jsonDados.getString("hostRedirecionamento"));
                            if(jsonDados.has("idServidorEmpresa")) conta.put("idServidorEmpresa", jsonDados.getString("idServidorEmpresa"));

                            // put(h, conta) writes back the object that was already changed in
                            // place. The array is then serialized so the new values persist.
                            jsonArrayContas.put(h, conta);
                            appPreferences.put("Contas", jsonArrayContas.toString());
                            break;
                        }
                    }
                }
            }

            ret = true;
        }catch (Exception e){
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
        }

        return ret;
    }

    /**
     * True only when account idConta has a partition numbered noParticao whose
     * quantidadeUsuarioParticao is above zero. It returns at the first matching partition. A
     * missing count, no match, no "Contas" or any parse error gives false. If several accounts
     * share idConta, later ones are searched only when earlier ones lack the partition.
     */
    public static boolean verificaSePodeArmarDesarmar(Context context, String idConta, int noParticao){
        boolean status=false;

        try{
            AppPreferences appPreferences = new AppPreferences(context);
            if(appPreferences.contains("Contas")){
                String sJSon = appPreferences.getString("Contas", "");
                // A stored empty string is skipped here instead of reaching JSONArray and failing.
                if(sJSon.length() > 0 && !sJSon.equals("")){
                    JSONArray jsonArray = new JSONArray(sJSon);
                    for(int indexConta=0; indexConta<jsonArray.length(); indexConta++){
                        JSONObject conta = jsonArray.getJSONObject(indexConta);
                        if(conta.getString("idConta").equals(idConta)){
                            JSONArray jsonArrayParticoes = conta.getJSONArray("particoes");

                            for(int indexParticao=0; indexParticao<jsonArrayParticoes.length(); indexParticao++){
                                JSONObject particao = jsonArrayParticoes.getJSONObject(indexParticao);
                                if(particao.getInt("noParticao") == noParticao){
                                    if(particao.has("quantidadeUsuarioParticao")){
                                        if(particao.getInt("quantidadeUsuarioParticao") > 0){
                                            status = true;
                                        }
                                    }
                                    return status;
                                }
                            }
                        }
                    }
                }

            }
        }catch (Exception e){
            System.out.println("Houve um erro ao obter as informações da partição");
            System.out.println(e.getMessage());
        }

        return status;
    }

    /**
     * Starts from true and turns false if any partition of a matching account has a
     * quantidadeUsuarioParticao of zero or less, or has none. No stored accounts, no matching
     * account, or an empty particoes list all give true. An exception ends the scan with the
     * status reached so far, which is still true if no partition had been checked yet.
     */
    public static boolean verificaSePodeArmarDesarmarTodasParticoes(Context context, String idConta){
        boolean status=true;

        try{
            AppPreferences appPreferences = new AppPreferences(context);
            if(appPreferences.contains("Contas")){
                String sJSon = appPreferences.getString("Contas", "");
                if(sJSon.length() > 0 && !sJSon.equals("")){
                    JSONArray jsonArray = new JSONArray(sJSon);
                    for(int indexConta=0; indexConta<jsonArray.length(); indexConta++){
                        JSONObject conta = jsonArray.getJSONObject(indexConta);
                        if(conta.getString("idConta").equals(idConta)){
                            JSONArray jsonArrayParticoes = conta.getJSONArray("particoes");

                            for(int indexParticao=0; indexParticao<jsonArrayParticoes.length(); indexParticao++){
                                JSONObject particao = jsonArrayParticoes.getJSONObject(indexParticao);
                                    if(particao.has("quantidadeUsuarioParticao")){
                                        if(particao.getInt("quantidadeUsuarioParticao") <= 0){
                                            status = false;
                                        }
                                    }
                                    else{
                                        status = false;
                                    }

                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            System.out.println("Houve um erro ao obter as informações da partição");
            System.out.println(e.getMessage());
        }

        return status;
    }

    /**
     * Index of the first account whose idConta matches; -1 when there is none, when "Contas" is
     * missing or empty, or on a parse error. Example: with accounts "7" and "9", idConta "9"
     * returns 1.
     */
    public static int getPosicaoArrayIdConta(Context context, String idConta){
        int position=-1;

        try{
            AppPreferences appPreferences = new AppPreferences(context);
            if(appPreferences.contains("Contas")){
                String sJSon = appPreferences.getString("Contas", "");
                if(sJSon.length() > 0 && !sJSon.equals("")){

                    JSONArray arrayContas = new JSONArray(sJSon);
                    for (int h = 0; h < arrayContas.length(); h++) {
                        JSONObject jsonConta = arrayContas.getJSONObject(h);
                        if (jsonConta.getString("idConta").equals(idConta)) {
                            return h;
                        }
                    }
                }

            }
        }catch (Exception e){
            System.out.println("Houve um erro ao obter as informações da conta");
            System.out.println(e.getMessage());
        }

        return position;
    }

    /**
     * Makes the account at position the active one by copying its fields into flat AppPreferences
     * keys, including the senhaMobile keys that validaSenhaMobile reads. getString and getInt
     * throw JSONException when a required key is missing, and so does an out-of-range position.
     * The method then returns false, but every put before the failure is already stored, so the
     * flat keys can mix values from two accounts.
     */
    public static boolean trocarConta(Context context, int position) {
        boolean ret = false;

        try {
            AppPreferences appPreferences = new AppPreferences(context);
            String sJSon = appPreferences.getString("Contas", "");

            JSONArray arrayContas = new JSONArray(sJSon);
            System.out.println("arrayContas.length()" + arrayContas.length());
            System.out.println("position)" + position);
            JSONObject jsonConta = arrayContas.getJSONObject(position);
            appPreferences.put("indexContaAtiva", position);
            appPreferences.put("nomeConta", jsonConta.getString("nomeConta"));
            appPreferences.put("idConta", jsonConta.getString("idConta"));
            appPreferences.put("idEmpresa", jsonConta.getString("idEmpresa"));
            appPreferences.put("corApp", jsonConta.getString("corAppMobile"));
            appPreferences.put("logoApp", jsonConta.getString("logoAppMobile"));
            appPreferences.put("idTokenEmpresaContaFone", jsonConta.getString("idTokenEmpresaContaFone"));

            appPreferences.put("temMakaw", jsonConta.getInt("temMakaw"));
            appPreferences.put("temPanico", jsonConta.getInt("temPanico"));

            appPreferences.put("temCamera", jsonConta.getInt("temCamera"));
            appPreferences.put("temOs", jsonConta.getInt("temOs"));
            appPreferences.put("temHistorico", jsonConta.getInt("temHistorico"));
            appPreferences.put("temBoleto", jsonConta.getInt("temBoleto"));
            appPreferences.put("temSac", jsonConta.getInt("temSac"));
            appPreferences.put("temPlano", jsonConta.getInt("temPlano"));
            appPreferences.put("temAutomacao", jsonConta.getInt("temAutomacao"));
            appPreferences.put("temPgm", jsonConta.getInt("temPgm"));
            appPreferences.put("temComercial", jsonConta.getInt("temComercial"));
            appPreferences.put("temEmergencia", jsonConta.getInt("temEmergencia"));
            appPreferences.put("temPaneVeicular", jsonConta.getInt("temPaneVeicular"));
            appPreferences.put("temEntradaSegura", jsonConta.getInt("temEntradaSegura"));
            appPreferences.put("temEntradaAssistida", jsonConta.getInt("temEntradaAssistida"));
            appPreferences.put("temContrato", jsonConta.getInt("temContrato"));

            appPreferences.put("pushAtiva", jsonConta.getInt("pushAtiva"));
            appPreferences.put("temProvidencia", jsonConta.getInt("temProvidencia"));
            appPreferences.put("temUsuario", jsonConta.getInt("temUsuario"));
            appPreferences.put("temZona", jsonConta.getInt("temZona"));
            appPreferences.put("temFoto", jsonConta.getInt("temFoto"));


            appPreferences.put("moduloAutomacao", jsonConta.getString("moduloAutomacao"));
            appPreferences.put("sistemaAberturaOS", jsonConta.getString("sistemaAberturaOS"));
            appPreferences.put("metodoTratamentoOS", jsonConta.getString("metodoTratamentoOS"));

            // Optional fields are copied only when present. When one is absent, the previous
            // account's value stays under that key.
            if(jsonConta.has("nomeContato")) appPreferences.put("nomeContato", jsonConta.getString("nomeContato"));
            if(jsonConta.has("senhaMobile")) appPreferences.put("senhaMobile", jsonConta.getString("senhaMobile"));
            if(jsonConta.has("senhaMobileCoacao")) appPreferences.put("senhaMobileCoacao", jsonConta.getString("senhaMobileCoacao"));
            if(jsonConta.has("senhaMobileHash")) appPreferences.put("senhaMobileHash", jsonConta.getString("senhaMobileHash"));
            if(jsonConta.has("senhaMobileCoacaoHash")) appPreferences.put("senhaMobileCoacaoHash", jsonConta.getString("senhaMobileCoacaoHash"));
            if(jsonConta.has("comandoDireto")) appPreferences.put("comandoDireto", jsonConta.getString("comandoDireto"));
            if(jsonConta.has("hostSocket")) appPreferences.put("hostSocket", jsonConta.getString("hostSocket"));
            if(jsonConta.has("portaSocket")) appPreferences.put("portaSocket", jsonConta.getString("portaSocket"));
            if(jsonConta.has("portaSocketSSL")) appPreferences.put("portaSocketSSL", jsonConta.getString("portaSocketSSL"));

            JSONArray particoes = jsonConta.getJSONArray("particoes");
            // The first partition becomes the current one. With no partitions, the previous
            // partition keys are left as they were.
            if (particoes.length() > 0) {
                appPreferences.put("ParticoesContaAtual", particoes.toString());
                JSONObject particao = particoes.getJSONObject(0);
                appPreferences.put("nomeParticaoAtual", particao.getString("nome"));
                appPreferences.put("noParticaoAtual", particao.getString("noParticao"));
                // Each value goes through getString and then Integer.parseInt, so a JSON number or
                // numeric text both work, e.g. 1 or "1" both become 1.
                appPreferences.put("ArmadoDesarmado", Integer.parseInt(particao.getString("armadoDesarmado")));

                if (particao.has("quantidadeUsuarioParticao")) {
                    appPreferences.put("quantidadeUsuarioParticao",Integer.parseInt(particao.getString("quantidadeUsuarioParticao")));
                } else {
                    // A missing count is stored as 0, so later reads find a defined value.
                    appPreferences.put("quantidadeUsuarioParticao",0);
                }

                if (particao.has("numeroUsuario")) {
                    appPreferences.put("numeroUsuario",Integer.parseInt(particao.getString("numeroUsuario")));
                }
            }

            JSONArray cameras = jsonConta.getJSONArray("cameras");

            if (cameras.length() > 0) {
                appPreferences.put("CamerasContaAtual", cameras.toString());
            } else {
                // Removed instead of left in place, so an account without cameras does not inherit
                // the previous account's list.
                if (appPreferences.contains("CamerasContaAtual")) {
                    appPreferences.remove("CamerasContaAtual");
                }
            }

            ret = true;
        } catch (Exception e) {
            System.out.println("Houve um erro ao trocar informações da conta :" + e.getMessage());
        }

        return ret;
    }

    /**
     * Sets one password on every stored account and on the active flat keys. tipo 0 targets the
     * senhaMobile/senhaMobileHash pair, and any other tipo targets the senhaMobileCoacao pair. A
     * non-empty senhaMobileHash is stored and the plain field blanked; otherwise senhaMobile is
     * stored and the hash blanked, so at most one field of the pair is non-empty. With no accounts
     * nothing is written, not even the flat keys.
     */
    public static void alterarSenhasContas(Context context, String senhaMobile, String senhaMobileHash, int tipo){
        try{
            AppPreferences appPreferences = new AppPreferences(context);
            JSONArray jsonArrayContas = new JSONArray(appPreferences.getString("Contas",""));

            if(jsonArrayContas.length() > 0){
                for(int h=0; h<jsonArrayContas.length(); h++){
                    JSONObject conta = jsonArrayContas.getJSONObject(h);

                    if(tipo == 0) {
                        if(!senhaMobileHash.isEmpty()) {
                            conta.put("senhaMobile", "");
                            conta.put("senhaMobileHash", senhaMobileHash);
                            appPreferences.put("senhaMobile", "");
                            appPreferences.put("senhaMobileHash", senhaMobileHash);
                        } else{
                            conta.put("senhaMobile", senhaMobile);
                            conta.put("senhaMobileHash", "");
                            appPreferences.put("senhaMobile", senhaMobile);
                            appPreferences.put("senhaMobileHash", "");
                        }
                    }
                    else{
                        if(!senhaMobileHash.isEmpty()) {
                            conta.put("senhaMobileCoacao", "");
                            conta.put("senhaMobileCoacaoHash", senhaMobileHash);
                            appPreferences.put("senhaMobileCoacao", "");
                            appPreferences.put("senhaMobileCoacaoHash", senhaMobileHash);
                        } else{
                            conta.put("senhaMobileCoacao", senhaMobile);
                            conta.put("senhaMobileCoacaoHash", "");
                            appPreferences.put("senhaMobileCoacao", senhaMobile);
                            appPreferences.put("senhaMobileCoacaoHash", "");
                        }
                    }

                    jsonArrayContas.put(h, conta);
                }

                // The array is saved once, after the loop. An exception midway leaves "Contas"
                // unchanged, although some flat keys may already be updated.
                appPreferences.put("Contas", jsonArrayContas.toString());
            }

        }catch (Exception e){
            System.out.println("Houve um erro ao atualizar senhas mobile");;
            System.out.println(e.getMessage());
        }
    }

    /**
     * Returns the nomeContato of the first account with this idConta that has the key, or ""
     * otherwise. If any account reached by the loop lacks idConta, getString throws and the search
     * ends with "".
     */
    public static String getNomeContatoConta(Context context, String idConta){
        String sNomeContato="";

        try{
            AppPreferences appPreferences = new AppPreferences(context);
            JSONArray jsonArrayContas = new JSONArray(appPreferences.getString("Contas",""));

            if(jsonArrayContas.length() > 0){
                for(int h=0; h<jsonArrayContas.length(); h++){
                    JSONObject conta = jsonArrayContas.getJSONObject(h);

                    if((conta.getString("idConta").equals(idConta)) && (conta.has("nomeContato"))){
                        sNomeContato = conta.getString("nomeContato");
                        break;
                    }
                }
            }

        }catch (Exception e){
            System.out.println("Houve um erro ao buscar a informação");;
            System.out.println(e.getMessage());
        }

        return sNomeContato;
    }

    /**
     * Same lookup for comandoDireto, with "" when it is not found or on error.
     */
    public static String getComandoDiretoConta(Context context, String idConta){
        String sComandoDireto="";

        try{
            AppPreferences appPreferences = new AppPreferences(context);
            JSONArray jsonArrayContas = new JSONArray(appPreferences.getString("Contas",""));

            if(jsonArrayContas.length() > 0){
                for(int h=0; h<jsonArrayContas.length(); h++){
                    JSONObject conta = jsonArrayContas.getJSONObject(h);

                    if((conta.getString("idConta").equals(idConta)) && (conta.has("comandoDireto"))){
                        sComandoDireto = conta.getString("comandoDireto");
                        break;
                    }
                }
            }

        }catch (Exception e){
            System.out.println("Houve um erro ao buscar a informação");;
            System.out.println(e.getMessage());
        }

        return sComandoDireto;
    }

    /**
     * Same lookup for hostSocket, with "" when it is not found or on error.
     */
    public static String getHostComandoDiretoConta(Context context, String idConta){
        String sHost="";

        try{
            AppPreferences appPreferences = new AppPreferences(context);
            JSONArray jsonArrayContas = new JSONArray(appPreferences.getString("Contas",""));

            if(jsonArrayContas.length() > 0){
                for(int h=0; h<jsonArrayContas.length(); h++){
                    JSONObject conta = jsonArrayContas.getJSONObject(h);

                    if((conta.getString("idConta").equals(idConta)) && (conta.has("hostSocket"))){
                        sHost = conta.getString("hostSocket");
                        break;
                    }
                }
            }

        }catch (Exception e){
            System.out.println("Houve um erro ao buscar a informação");;
            System.out.println(e.getMessage());
        }

        return sHost;
    }

    /**
     * Reads portaSocket from the first matching account that has the key, e.g. "8080" gives 8080.
     * An empty value gives 0. Non-numeric text makes Integer.valueOf throw NumberFormatException,
     * which the catch also turns into 0.
     */
    public static int getPortaComandoDiretoConta(Context context, String idConta){
        String sPorta="";

        try{
            AppPreferences appPreferences = new AppPreferences(context);
            JSONArray jsonArrayContas = new JSONArray(appPreferences.getString("Contas",""));

            if(jsonArrayContas.length() > 0){
                for(int h=0; h<jsonArrayContas.length(); h++){
                    JSONObject conta = jsonArrayContas.getJSONObject(h);

                    if((conta.getString("idConta").equals(idConta)) && (conta.has("portaSocket"))){
                        sPorta = conta.getString("portaSocket");
                        if(!sPorta.isEmpty()){
                            return Integer.valueOf(sPorta);
                        }

                        return 0;
                    }
                }
            }

        }catch (Exception e){
            System.out.println("Houve um erro ao buscar a informação");;
            System.out.println(e.getMessage());
        }

        return 0;
    }

    /**
     * Same as getPortaComandoDiretoConta, but reading portaSocketSSL.
     */
    public static int getPortaComandoSSLDiretoConta(Context context, String idConta){
        String sPorta="";

        try{
            AppPreferences appPreferences = new AppPreferences(context);
            JSONArray jsonArrayContas = new JSONArray(appPreferences.getString("Contas",""));

            if(jsonArrayContas.length() > 0){
                for(int h=0; h<jsonArrayContas.length(); h++){
                    JSONObject conta = jsonArrayContas.getJSONObject(h);

                    if((conta.getString("idConta").equals(idConta)) && (conta.has("portaSocketSSL"))){
                        sPorta = conta.getString("portaSocketSSL");
                        if(!sPorta.isEmpty()){
                            return Integer.valueOf(sPorta);
                        }

                        return 0;
                    }
                }
            }

        }catch (Exception e){
            System.out.println("Houve um erro ao buscar a informação");;
            System.out.println(e.getMessage());
        }

        return 0;
    }


    /**
     * Returns the numeroUsuario of partition noParticao in account idConta. It gives 0 when the
     * partition has no such key, is not found, or anything fails. getInt accepts numeric text as
     * well as numbers.
     */
    public static int getNumeroUsuarioParticao(Context context, String idConta, int noParticao) {
        int number = 0;
        try {
            AppPreferences appPreferences = new AppPreferences(context);
            JSONArray jsonArrayContas = new JSONArray(appPreferences.getString("Contas", ""));

            if (jsonArrayContas.length() > 0) {
                for (int indexConta = 0; indexConta < jsonArrayContas.length(); indexConta++) {
                    JSONObject conta = jsonArrayContas.getJSONObject(indexConta);

                    if (conta.getString("idConta").equals(idConta)) {
                        JSONArray jsonArrayParticoes = conta.getJSONArray("particoes");

                        for (int indexParticao = 0; indexParticao < jsonArrayParticoes.length(); indexParticao++) {
                            JSONObject particao = jsonArrayParticoes.getJSONObject(indexParticao);

                            if (particao.getInt("noParticao") == noParticao) {
                                if (particao.has("numeroUsuario")) {
                                    number = particao.getInt("numeroUsuario");
                                }
                                return number;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            System.out.println("Houve um erro ao buscar a informação");
            System.out.println(e.getMessage());
        }

        return 0;
    }

    /**
     * Current time as "yyyy-MM-dd HH:mm:ss" in the device's default time zone. A new
     * SimpleDateFormat is made on each call, so no instance is shared between threads, which
     * matters because the class is not thread-safe.
     */
    public static String getCurrentDateString(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return formatter.format(new Date());
    }

    /**
     * Same 24-hour pattern for a given date. A null date makes format throw.
     */
    public static String getDateString(Date date){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(date);
    }

    /**
     * Checks senhaMobile against the active account's stored password: tipo 1 uses the standard
     * password, and any other tipo uses the coacao one. The stored value and the input are passed
     * to Security.passwordValid. Exceptions from storage or from the check give false.
     */
    public static boolean validaSenhaMobile(Context context, String senhaMobile, int tipo){
        try{
            AppPreferences appPreferences = new AppPreferences(context);

            String senhaPadrao = "";
            String senhaCoacao = "";

            //Precisa verificar se a senha está salva em hash, se sim usa ela, se não usa a senha normal
            if(appPreferences.contains("senhaMobileHash")) {
                // The plain value is the fallback when the hash key is missing or empty.
                senhaPadrao = appPreferences.getString("senhaMobileHash", "");
            }
            // When neither key holds a value, senhaPadrao stays "" and that is what gets compared.
            if(senhaPadrao.isEmpty() && appPreferences.contains("senhaMobile")){
                senhaPadrao = appPreferences.getString("senhaMobile", "");
            }

            if(appPreferences.contains("senhaMobileCoacaoHash")) {
                senhaCoacao = appPreferences.getString("senhaMobileCoacaoHash", "");
            }
            if(senhaCoacao.isEmpty() && appPreferences.contains("senhaMobileCoacao")) {
                senhaCoacao = appPreferences.getString("senhaMobileCoacao", "");
            }

            //tipo 1 -> senha padrao
            //tipo 2 -> senha de coacao
            if(tipo == 1){
                if(Security.passwordValid(senhaMobile, senhaPadrao)){
                    return true;
                }
            }
            else{
                if(Security.passwordValid(senhaMobile, senhaCoacao)){
                    return true;
                }
            }

            return false;
        } catch (Exception e){
            System.out.println("[Utilitarios][validaSenhaMobile] -> Erro ao comparar senhas: "+e.getMessage());
            return false;
        }
    }
}
