/*
 * Shows a grid of inspection photos whose relative paths arrive in the starting intent as a JSON
 * array string. The grid gets its cells from GridFotoAdapter. Tapping a cell opens FotoActivity
 * with the same array, the photo count, the tapped position and the account id. Each time the
 * screen resumes, an account color is applied to the action bar, status bar and drawer background.
 * That color comes from the push token when one was passed in, and otherwise from the stored
 * "corApp" preference.
 */
package br.com.tallevel.somaseg;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.tallevel.somaseg.utils.Utilitarios;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class GridFotoActivity extends AppCompatActivity {
    private AppPreferences appPreferences;
    GridView gridFotos;
    private String idTokenEmpresaContaFonePush = "";
    private String idConta = "";
    private View mProgressView;
    private DrawerLayout drawerLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPreferences = new AppPreferences(getApplicationContext());
        // Window.setElevation exists only from API 22, so older devices skip this call.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            getWindow().setElevation(0);
        }
        setContentView(R.layout.activity_grid_foto);
        mProgressView = findViewById(R.id.grid_foto_progress);
        gridFotos = findViewById(R.id.grid_foto);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Both ids default to empty strings when the extra is absent. An empty token makes
        // onResume fall back to the stored app color.
        if(getIntent().hasExtra("idTokenEmpresaContaFonePush")){
            idTokenEmpresaContaFonePush = getIntent().getStringExtra("idTokenEmpresaContaFonePush");
        }
        if(getIntent().hasExtra("idConta")){
            idConta = getIntent().getStringExtra("idConta");
        }
        try {
            // Defaults to 0 when absent. The grid does not use this count, because its cell count
            // comes from the array length; it is only forwarded to FotoActivity.
            final int countFotosInspecao = getIntent().getIntExtra("countFotosInspecao",0);
            final JSONArray urlFotosInspecao = new JSONArray (getIntent().getStringExtra("urlFotosInspecao"));

            // If the extra does not parse as a JSON array, the JSONException skips this block, and
            // the grid is left with no adapter and no click handling.
            gridFotos.setAdapter(new GridFotoAdapter(this,urlFotosInspecao,idConta));
            gridFotos.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Intent it = new Intent(getApplicationContext(), FotoActivity.class);
                    // Intents cannot carry a JSONArray, so it is passed back as text. The position
                    // is the tapped cell index, which matches the array index.
                    it.putExtra("urlFotosInspecao", urlFotosInspecao.toString());
                    it.putExtra("countFotosInspecao", countFotosInspecao);
                    it.putExtra("position", position);
                    it.putExtra("idConta", idConta);
                    startActivity(it);
                }
            });
            // The check only warns the user. The adapter is already set, so image loads are still
            // attempted.
            if (!isOnline()) {ShowToastMessage("Sem internet disponível no momento");}
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String corConta = "";
        // A push token takes precedence over the stored app color. If neither yields a value,
        // corConta stays empty and the default theme is kept.
        if (!idTokenEmpresaContaFonePush.equals("")){
            corConta = Utilitarios.getColorContaEmpresa(getApplicationContext(),idTokenEmpresaContaFonePush);
        }else if(!appPreferences.getString("corApp","").equals("")){
            corConta = appPreferences.getString("corApp","");
        }
        if (!corConta.equals("")){
            // Color.parseColor throws IllegalArgumentException unless the value is a color string
            // it accepts, such as "#RRGGBB".
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(corConta)));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                getWindow().setStatusBarColor(Color.parseColor(corConta));
            }
            drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(corConta));
        }
    }

    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }

    protected void ShowToastMessage(String msg)
    {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
