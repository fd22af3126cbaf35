/*
 * Lists the account's cameras by name and opens CameraVideoActivity with the link of the tapped
 * camera. onCreate registers one receiver for two local broadcast actions, adds a loading footer
 * and an empty adapter, then asks HttpService for the camera list. The receiver parses the JSON
 * reply, fills two index-aligned lists (names backing the adapter, links alongside) and drops the
 * footer. The click listener reads both lists at the same position. onDestroy unregisters the
 * receiver.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.tallevel.somaseg.utils.Utilitarios;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraActivity extends DrawerActivity {

    private ListView listCameras;
    /**
     * Backed by itensLista, so adding to that list and calling notifyDataSetChanged is how rows
     * appear.
     */
    private ArrayAdapter mAdapter;
    private ArrayList<String> itensLista;
    /**
     * Holds the link for the name at the same index in itensLista; it stays empty when only the
     * "no cameras" placeholder is shown.
     */
    private ArrayList<String> itensListaValor;
    /**
     * A loading footer shown until the first OK reply removes it; after errors it stays.
     */
    private View footerView;
    public HttpReceiver mHttpReceiver;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_camera;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VerificaArmadoDesarmado();

        // One receiver under both filters, so the single unregister in onDestroy removes both
        // registrations.
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter iFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CAMERA");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, iFilter);

            IntentFilter iFilterArmado = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, iFilterArmado);
        }

        listCameras = findViewById(R.id.list_cameras);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.list_footer, null, false);
        // Added before setAdapter, which ListView required on older Android versions for footers.
        listCameras.addFooterView(footerView);

        itensLista = new ArrayList<String>();
        itensListaValor = new ArrayList<String>();
        mAdapter = new ArrayAdapter<String>(this, R.layout.camera_list_item, itensLista);

        listCameras.setAdapter(mAdapter);

        listCameras.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, final int position, long id) {
                // When no links are loaded, any tap, whether on the placeholder row or on the
                // footer, does nothing.
                if (itensListaValor.size() > 0) {
                    // The position indexes both lists alike because names and links are always
                    // appended together in the same order.
                    String urlCamera = itensListaValor.get(position);
                    String nomeCamera = itensLista.get(position);

                    Intent intent = new Intent(getApplicationContext(), CameraVideoActivity.class);
                    intent.putExtra("urlCamera", urlCamera);
                    intent.putExtra("nomeCamera", nomeCamera);
                    startActivity(intent);
                }
            }
        });

        // Sent after the receiver is registered, so the reply broadcast has a listener.
        CriaServiceHttp();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException e) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    private void CriaServiceHttp() {
        if (isOnline()) {
            Intent slIntent = new Intent(getApplicationContext(), HttpService.class);
            slIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_CAMERA");
            slIntent.putExtra("Url", Constants.URL_SOMASEG_CAMERA);
            slIntent.putExtra("Host", "10.0.0.151");
            slIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
            slIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
            slIntent.putExtra("idEmpresa", idEmpresa);
            slIntent.putExtra("idConta", idConta);

            getApplicationContext().startService(slIntent);
        } else {
            ShowToastMessage("Sem internet disponível no momento");
        }
    }

    private class HttpReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Only this action carries a camera reply; the other one only refreshes the armed
            // state.
            if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_CAMERA".equals(action)) {
                try {
                    String reply = intent.getStringExtra("HttpResult");

                    if (reply != "") {
                        JSONObject response = new JSONObject(reply);
                        String rMessage = response.getString("message");
                        if (rMessage.equals("OK")) {
                            // The loop runs to countCameras. Names and links are collected into
                            // arrays first and added only after the loop, so if countCameras is 3
                            // but "cameras" has 2 entries, getJSONObject(2) throws and neither
                            // list changes.
                            int countCameras = response.getInt("countCameras");
                            if (countCameras > 0) {
                                JSONArray cameras = response.getJSONArray("cameras");
                                String[] arListCameras = new String[countCameras];
                                String[] arListCamerasValores = new String[countCameras];
                                for (int i = 0; i < countCameras; i++) {
                                    JSONObject camera = cameras.getJSONObject(i);
                                    arListCameras[i] = camera.getString("nome");
                                    arListCamerasValores[i] = camera.getString("link");
                                }

                                // The footer is removed just before the rows are added, so loading
                                // ends in the same pass that fills the list.
                                listCameras.removeFooterView(footerView);
                                Collections.addAll(itensLista, arListCameras);
                                Collections.addAll(itensListaValor, arListCamerasValores);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // The placeholder is added without a link, which keeps
                                // itensListaValor empty and makes the click listener ignore it.
                                listCameras.removeFooterView(footerView);
                                String[] arListCameras = new String[1];
                                arListCameras[0] = "Não há cameras para esta conta";
                                Collections.addAll(itensLista, arListCameras);
                                mAdapter.notifyDataSetChanged();
                            }
                        } else if (rMessage.equals("REDIRECT")) {
                            // The server data from the reply is stored through Utilitarios, but
                            // the list is not requested again here.
                            Utilitarios.salvarDadosServidor(getApplicationContext(), response);
                            ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                        } else if (rMessage.equals("MIGRANDO")) {
                            // The fixed text is shown unless the reply carries a "motivo", which
                            // replaces it.
                            String erroRetorno = "No momento seu acesso está indisponível";
                            if (response.has("motivo")) {
                                erroRetorno = response.getString("motivo");
                            }
                            ShowToastMessage(erroRetorno);
                            System.out.println(erroRetorno);
                        } else {
                            ShowToastMessage("Erro ao carregar os alarmes");
                        }

                    } else {
                        ShowToastMessage("Erro ao carregar os alarmes");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ShowToastMessage("Erro ao carregar os alarmes");
                    System.out.println(e.getMessage());
                }
            } else if ("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
                VerificaArmadoDesarmado();
            }
        }
    }

}
