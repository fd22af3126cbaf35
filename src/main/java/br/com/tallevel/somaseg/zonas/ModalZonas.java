/*
 * Shows a dialog listing an account's zones that the user may arm or disarm, and sends a command
 * for the zones the user picks. ShowModal inflates the views and calls getZonasFromSomaseg, which
 * posts a Volley request. Its response fills particoesZonas (every permitted zone, grouped by
 * partition) and zonas (the adapter's list, optionally limited to one partition). ForcarArme or
 * ModalSenha sets password and calls EnviarComando. That method either checks the password locally
 * and hands the request to a WebSocketClient, or starts HttpService and waits for its broadcast.
 * Both paths end in trataRetornoComandoAutomacao, and destroy must run on teardown to release the
 * queue, the receiver and the dialogs.
 */
package br.com.tallevel.somaseg.zonas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.Constants;
import br.com.tallevel.somaseg.HttpService;
import br.com.tallevel.somaseg.HttpServiceAsync;
import br.com.tallevel.somaseg.R;
import br.com.tallevel.somaseg.adapter.ListZonasAbertasAdapter;
import br.com.tallevel.somaseg.entity.ParticaoZona;
import br.com.tallevel.somaseg.entity.Zona;
import br.com.tallevel.somaseg.utils.Security;
import br.com.tallevel.somaseg.utils.Utilitarios;
import br.com.tallevel.somaseg.webSocket.WebSocketClient;
import br.com.tallevel.somaseg.webSocket.WebSocketProcessListener;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog that lists the zones of an account, grouped by partition, and sends the bypass command
 * for the selected ones. The result comes back through trataRetornoComandoAutomacao: from the
 * WebSocket client for a direct command, from retornoHttp for one sent through HttpService.
 */
public class ModalZonas implements WebSocketProcessListener {

    /**
     * Set as the Volley tag on each zone-list request, so cancelAll in destroy reaches only
     * requests made here.
     */
    public static final String TAG = "ZonaModal";

    /**
     * Null until the first getZonasFromSomaseg call, which creates it; later loads reuse the same
     * queue.
     */
    public RequestQueue mRequestQueue;
    public final Activity activity;
    private String idEmpresa;
    private String idConta;
    /**
     * Read only in the constructor: the value "viaweb", in any letter case, forces temAutomacao to
     * 0.
     */
    private String moduloAutomacao;
    private String token;
    private AlertDialog modalSenha;
    /**
     * Written by ForcarArme (from senhaComando) or by the password dialog, and read by
     * EnviarComando for the local check and for the request extras.
     */
    private String password;
    private int wrongPassword = 0;
    /**
     * ShowModal builds the dialog only when this is exactly 1.
     */
    private int temAutomacao = 0;
    /**
     * Every zone the user may arm or disarm, grouped by partition number, with partitions in the
     * order first seen in the response. getZonasSelecionadas and gerNumeroUsuarioParticaoZona read
     * the selection from here.
     */
    private ArrayList<ParticaoZona> particoesZonas;
    /**
     * The list the adapter holds. It is cleared and refilled in place rather than reassigned, so
     * the adapter keeps seeing it. It holds the same Zona instances as particoesZonas, so a
     * selecionada flag set on a listed zone is the one that getZonasSelecionadas reads.
     */
    private ArrayList<Zona> zonas;
    public AlertDialog modalAviso;
    public AlertDialog modalZonasAbertas;
    public ProgressDialog progressDialog;
    public ListZonasAbertasAdapter listZonasAbertasAdapter;
    public RecyclerView listaZonasAbertas;
    public ProgressBar progressBar;
    public TextView textSemRegistro;
    public TextView textLegenda;
    public Button buttonAnularArmar;
    public Button buttonFechar;
    /**
     * When greater than 0, only that partition's zones are copied into zonas for display; -1 or 0
     * shows every partition. particoesZonas keeps all partitions either way.
     */
    public int noParticaoSelecionada = -1;
    /**
     * ForcarArme sends this as the password, so the caller must set it before buttonAnularArmar is
     * pressed.
     */
    public String senhaComando = "";

    /**
     * Read by ModalSenha for the "corApp" colour.
     */
    public AppPreferences appPreferences;

    /** Waits for the HttpService reply of EnviarComando, once. */
    private final BroadcastReceiver retornoHttp = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering before handling makes the receiver react to a single reply;
            // EnviarComando registers it again before each HTTP command.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
            trataRetornoComandoAutomacao(intent.getStringExtra("HttpResult"));
        }
    };

    /**
     * configuracoes must hold "temAutomacao" as integer text, or Integer.parseInt throws and no
     * instance is built. Example: "1" with moduloAutomacao "ViaWeb" leaves temAutomacao at 0, so
     * ShowModal does nothing.
     */
    public ModalZonas(Activity act, HashMap<String, String> configuracoes) {
        this.activity = act;
        this.idEmpresa = configuracoes.get("idEmpresa");
        this.idConta = configuracoes.get("idConta");
        this.moduloAutomacao = configuracoes.get("moduloAutomacao");
        this.temAutomacao = Integer.parseInt(configuracoes.get("temAutomacao"));
        this.token = configuracoes.get("token");
        if (this.moduloAutomacao != null) {
            if (this.moduloAutomacao.equalsIgnoreCase("viaweb")) {
                this.temAutomacao = 0;
            }
        }
        // Created once here, and only cleared afterwards, because the adapter keeps a reference to
        // zonas.
        this.particoesZonas = new ArrayList<>();
        this.zonas = new ArrayList<>();

        this.appPreferences = new AppPreferences(act.getApplicationContext());
    }

    /**
     * Cancels only the requests tagged with TAG, stops the request queue's threads and closes
     * every dialog this class opened, so none of them outlives the activity. Call it on teardown.
     */
    public void destroy () {
        if(mRequestQueue != null) {
            mRequestQueue.cancelAll(TAG);
            mRequestQueue.stop();
        }
        // LocalBroadcastManager ignores a receiver that is not registered, so this runs whether or
        // not a command was ever sent over HTTP.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(retornoHttp);

        // The progress dialog is closed only while it is showing. The other dialogs are dismissed
        // whenever they exist.
        if(progressDialog != null) {
            if(progressDialog.isShowing()){
                progressDialog.hide();
                progressDialog.dismiss();
            }
        }

        if(modalSenha != null) {
            modalSenha.dismiss();
        }

        if(modalAviso != null) {
            modalAviso.dismiss();
        }
        if (modalZonasAbertas != null && modalZonasAbertas.isShowing()) {
            modalZonasAbertas.dismiss();
        }
    }

    //MOSTRA OU ESCONDE O LOADING
    private void ShowProgress(boolean show) {
        // Does nothing until ShowModal has bound progressBar, and then assumes listaZonasAbertas
        // is bound too. The spinner and the list are always set to opposite visibilities.
        if(show) {
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                listaZonasAbertas.setVisibility(View.GONE);
            }
        } else if(!show) {
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
                listaZonasAbertas.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void ShowToastMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Needs ShowModal to have run, because the views are not null-checked here. buttonAnularArmar
     * is hidden when there is nothing to list, so no command can be started from an empty list.
     */
    private void ShowNenhumResultado(boolean show) {
        textSemRegistro.setVisibility((show) ? View.VISIBLE : View.GONE);
        buttonAnularArmar.setVisibility((show) ? View.GONE : View.VISIBLE);
    }

    /**
     * Each call inflates a new layout and replaces the view fields and the adapter. Both lists are
     * cleared first, so zones from an earlier load are not shown while the new one runs.
     */
    public void ShowModal() {
        if(temAutomacao == 1) {
            if(zonas != null) {
                zonas.clear();
            }
            if(particoesZonas != null) {
                particoesZonas.clear();
            }
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated without a parent, because the AlertDialog built below supplies the
            // container through setView.
            View view = inflater.inflate(R.layout.modal_zonas_abertas, null);

            listaZonasAbertas = view.findViewById(R.id.list_zonas_abertas);
            progressBar = view.findViewById(R.id.modal_zonas_progress);
            textSemRegistro = view.findViewById(R.id.text_sem_registros_modal_zonas);
            textLegenda = view.findViewById(R.id.text_legenda_modal_zonas);

            buttonAnularArmar = view.findViewById(R.id.bt_modalZonasAbertas_1);
            buttonAnularArmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ForcarArme();
                }
            });

            buttonFechar = view.findViewById(R.id.bt_modalZonasAbertas_2);
            buttonFechar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes only the dialog; a zone request still in flight is not cancelled
                    // here, only by destroy.
                    modalZonasAbertas.dismiss();
                }
            });

            // The adapter gets the zonas field itself, which is what lets the response handler
            // refill the list in place.
            listZonasAbertasAdapter = new ListZonasAbertasAdapter(
                    zonas, activity);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            listaZonasAbertas.setLayoutManager(linearLayoutManager);
            listaZonasAbertas.setAdapter(listZonasAbertasAdapter);
            listZonasAbertasAdapter.notifyDataSetChanged();

            // Starts the fetch and turns the spinner on before the dialog is created. Volley
            // delivers the response on the main thread later, after show().
            getZonasFromSomaseg();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Anular Zonas");
            builder.setView(view);
            modalZonasAbertas = builder.create();
            modalZonasAbertas.show();
        }
    }

    /**
     * Walks every partition and every zone in order and returns the ids flagged selecionada. It
     * returns an empty list for null or empty input. Example: partition 1 with zone 10 selected
     * and zone 11 not, and partition 2 with zone 20 selected, gives [10, 20]. Each partition built
     * by the response handler gets a non-null zone list, which the isEmpty check relies on.
     */
    public ArrayList<Integer> getZonasSelecionadas(ArrayList<ParticaoZona> particoes) {
        ArrayList<Integer> zonasSelecionadas = new ArrayList<Integer>();
        if(particoes != null && !particoes.isEmpty()) {
            for (ParticaoZona p : particoes) {
                if (!p.zonas.isEmpty()) {
                    for (Zona z : p.zonas) {
                        if(z.selecionada) {
                            zonasSelecionadas.add(z.id);
                        }
                    }
                }
            }
        }
        return  zonasSelecionadas;
    }

    /**
     * Sends with senhaComando and shows no password dialog; ModalSenha is the path that asks the
     * user instead.
     */
    public void ForcarArme() {
        ArrayList<Integer> idZonasSelecionadas = getZonasSelecionadas(this.particoesZonas);

        // Stops here with a toast, so EnviarComando is never reached from this button with an
        // empty selection.
        if(idZonasSelecionadas.size() == 0) {
            ShowToastMessage("Deve ser selecionada pelo menos uma zona");
            return;
        }

        password = senhaComando;
        EnviarComando(idZonasSelecionadas);
    }



    /**
     * Builds the form parameters and lets httpService.getDadosRedirect replace the url, host and
     * parameters whenever it returns a map. It then appends the host and the default keys, splits
     * the string into a map and queues a POST whose reply rebuilds both zone lists.
     */
    public void getZonasFromSomaseg() {
        // Instantiate the request queue
        if(mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this.activity);
        }
        String url;
        String host;
        String urlParameters;

        HttpService httpService = new HttpService();
        httpService.outside = true;
        httpService.outsideContext = this.activity;

        url = Constants.URL_SOMASEG_ZONAS;
        host = "10.0.0.151";

        urlParameters = "&dbUsername=vS0vQB0Ia/AYFw+XT68BMA==&dbPassword=dEkPOXBji0QRP950QBNN3s==&idEmpresa=" + this.idEmpresa + "&idConta=" + this.idConta;
        // The token and id of the current account come from the HttpService instance configured
        // just above.
        urlParameters += "&tokenEmpresaConta=" + httpService.getTokenContaAtual() + "&idEmpresaConta=" + httpService.getIdEmpresaContaAtual();

        HashMap<String, String> dadosRedirect = httpService.getDadosRedirect(url, host, urlParameters, null);
        if (dadosRedirect != null) {
            url = dadosRedirect.get("link");
            host = dadosRedirect.get("host");
            urlParameters = dadosRedirect.get("urlParameters");
        }

        // Appended after the redirect lookup, so it carries the redirected host when there is one.
        urlParameters = urlParameters + "&host=" + host;
        //Checando parâmetros para verificação
        if (!urlParameters.contains("aplicativoPortal=")) {
            urlParameters += "&aplicativoPortal=GoSecurity";
        }

        if (!urlParameters.contains("versaoMetodo=")) {
            urlParameters += "&versaoMetodo=1";
        }

        final Map<String,String> parametrosHM = new HashMap<String, String>();
        // Each non-empty piece is split at its first "=", so values keep theirs (Base64 "==") and
        // may be empty. A key that repeats later in the string overwrites the earlier value.
        String[] parametros = urlParameters.split("&");
        for(String p : parametros) {
            if(p == null || p.isEmpty()) { continue; }
            // Each piece must contain "=". Without one, p2 has a single element and p2[1] throws
            // before the request is queued.
            String[] p2 = p.split("=", 2);
            parametrosHM.put(p2[0], p2[1]);
        }

        // The override of getParams at the end makes Volley send parametrosHM as the POST form
        // body.
        StringRequest request = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The spinner is hidden first, so every outcome below, including a thrown
                // exception, leaves the list visible.
                ShowProgress(false);
                // The lists are emptied again before parsing, because another load may have filled
                // them since ShowModal cleared them.
                if(particoesZonas != null) {
                    if (particoesZonas.size() != 0)
                        particoesZonas.clear();
                }
                if(zonas != null) {
                    if (zonas.size() != 0)
                        zonas.clear();
                }

                try {
                    JSONObject jsonResposta = new JSONObject(response);
                    String message = jsonResposta.getString("message");
                    if (message.equals("OK")) {
                        // countZonas, not the array length, drives the loop. If it exceeds the
                        // array size, getJSONObject throws, the catch shows an error toast, and
                        // the zones parsed so far stay in the lists.
                        int countZonas = jsonResposta.getInt("countZonas");
                        if(countZonas > 0) {
                            ShowNenhumResultado(false);

                            JSONArray jsonZonas = jsonResposta.getJSONArray("zonas");
                            for(int i = 0; i < countZonas; i++) {
                                JSONObject jsonZona = jsonZonas.getJSONObject(i);
                                Zona zona = new Zona();
                                zona.id = jsonZona.getInt("id");
                                zona.numero = jsonZona.getInt("numero");
                                zona.nome = jsonZona.getString("nome");
                                zona.anulada = jsonZona.getInt("anulada");
                                zona.violada = jsonZona.getInt("violada");
                                zona.numeroParticao = jsonZona.getInt("numeroParticao");
                                zona.nomeParticao = jsonZona.getString("nomeParticao");
                                zona.selecionada = false;
                                // Zones of partitions the user may not arm or disarm are dropped.
                                // If every zone is dropped, particoesZonas stays empty and the
                                // no-result branch below runs.
                                boolean permiteDesarmar = Utilitarios.verificaSePodeArmarDesarmar(activity.getApplicationContext(), idConta, zona.numeroParticao);
                                if(permiteDesarmar) {
                                    boolean achouPAddItem = false;
                                    // A new partition is created only when no existing one
                                    // matches, so partition numbers stay unique and at most one
                                    // match adds the zone. Example: zones in partitions 1, 2, 1
                                    // give partition 1 with two zones, then partition 2 with one.
                                    for(int p = 0; p < particoesZonas.size(); p++) {
                                        if(particoesZonas.get(p).numeroParticao == zona.numeroParticao) {
                                            particoesZonas.get(p).zonas.add(zona);
                                            achouPAddItem = true;
                                        }
                                    }
                                    if(!achouPAddItem) {
                                        ParticaoZona particaoZona = new ParticaoZona();
                                        particaoZona.numeroParticao = zona.numeroParticao;
                                        particaoZona.nomeParticao = zona.nomeParticao;
                                        particaoZona.zonas = new ArrayList<Zona>();
                                        particaoZona.zonas.add(zona);
                                        particoesZonas.add(particaoZona);
                                    }
                                }
                            }

                            // Copies the zones of the chosen partition, or of all partitions, into
                            // the adapter's list. These are the same objects, not copies.
                            if(!particoesZonas.isEmpty()){
                                for(ParticaoZona pz : particoesZonas) {
                                    if(noParticaoSelecionada > 0) {
                                        if(pz.numeroParticao == noParticaoSelecionada) {
                                            for(Zona z : pz.zonas) {
                                                zonas.add(z);
                                            }
                                        }
                                    } else {
                                        for(Zona z : pz.zonas) {
                                            zonas.add(z);
                                        }
                                    }
                                }
                            } else {
                                ShowNenhumResultado(true);
                                ShowToastMessage("Não foram encontradas zonas para esta conta. Por favor, tente novamente!");
                            }
                        } else {
                            ShowNenhumResultado(true);
                        }
                    } else if(message.equals("REDIRECT")) {
                        ShowNenhumResultado(true);
                        ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
                    } else if(message.equals("MIGRANDO")) {
                        ShowNenhumResultado(true);
                        String motivo = "No momento seu acesso está indisponível";
                        if(jsonResposta.has("motivo")) {
                            motivo = jsonResposta.getString("motivo");
                        }
                        ShowToastMessage(motivo);
                    } else {
                        ShowToastMessage("Erro ao carregar zonas");
                        ShowNenhumResultado(true);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    ShowToastMessage("Houve um erro ao processar requisição. Por favor, tente novamente");
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs on a network error or after the retries time out; the list is shown again,
                // still empty from the earlier clear.
                ShowProgress(false);
                ShowToastMessage("Houve um erro ao enviar requisição. Por favor, tente novamente");
            }
        }) {
            @Override
            protected Map<String, String> getParams(){
                return parametrosHM;
            }
        };

        // The tag lets destroy cancel this request. Under the retry policy that follows, Volley
        // makes one retry, and multiplier 1.0 raises its timeout from 5000 to 10000 ms, so a
        // silent server is reported after about 15 seconds.
        request.setTag(TAG);

        // Make the request time out after 5 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0F));

        // Add the request to the queue
        mRequestQueue.add(request);


        //ESCONDE AS LISTAS E MOSTRA O LOADING DE CARREGANDO
        ShowProgress(true);
    }

    /**
     * Asks for the password and sends only when the field is non-empty and at least 4 characters
     * long. Longer input and non-digit input are accepted, so "123" is rejected and "12345" is
     * sent.
     */
    protected void ModalSenha(final ArrayList<Integer> idZonasSelecionadas) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.modal_senha, null);

        // The custom button colour is applied only when the "corApp" preference is non-empty.
        if(!appPreferences.getString("corApp", "").equals("")) {
            Utilitarios.personalizaButtonsModal(
                    view,
                    appPreferences.getString("corApp", ""));
        }

        View enviarButton = view.findViewById(R.id.enviar_button_modal);
        enviarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The field is found through the root of the clicked button, which is the dialog's
                // own view tree.
                EditText editTextSenha = v.getRootView().findViewById(R.id.senha_modal);
                View viewAtual = null;
                boolean cancel = false;

                if(TextUtils.isEmpty(editTextSenha.getText().toString())) {
                    editTextSenha.setError("Este campo é obrigatório");
                    viewAtual = editTextSenha;
                    cancel = true;
                } else if(editTextSenha.getText().toString().length() < 4) {
                    editTextSenha.setError("A senha deve conter 4 dígitos");
                    viewAtual = editTextSenha;
                    cancel = true;
                }

                if(cancel) {
                    viewAtual.requestFocus();
                } else {
                    // The dialog is dismissed and password is set before sending, because
                    // EnviarComando reads the field and opens its progress dialog next.
                    modalSenha.dismiss();
                    password = editTextSenha.getText().toString();
                    EnviarComando(idZonasSelecionadas);
                }
            }
        });

        View cancelarButton = view.findViewById(R.id.cancelar_button_modal);
        cancelarButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                modalSenha.dismiss();
            }
        });

        TextView titulo = view.findViewById(R.id.titulo_modal_senha);
        titulo.setVisibility(View.VISIBLE);
        titulo.setText("Anular zonas");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        modalSenha = builder.create();
        // A touch outside does not close the dialog, so the user must use one of its two buttons.
        modalSenha.setCanceledOnTouchOutside(false);
        modalSenha.show();
    }

    /**
     * Returns the user number for the partition of the first selected zone, searching
     * particoesZonas in order. It returns 0 when nothing is selected or the lookup throws.
     */
    public int gerNumeroUsuarioParticaoZona (int idZona) {
        try {
            for (ParticaoZona p : particoesZonas) {
                if (!p.zonas.isEmpty()) {
                    for (Zona z : p.zonas) {
                        if (z.selecionada) {
                            return Utilitarios.getNumeroUsuarioParticao(activity, idConta, z.numeroParticao);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Falha ao obter o numero da partição");
        }
        return 0;
    }

    /**
     * Joins the ids, for example [10, 20] into "10,20", and builds one intent holding every
     * request field. Accounts whose direct-command setting is "M" or "T" check the password
     * locally and go through a WebSocketClient. Every other account sends an encrypted password
     * through HttpService.
     */
    public void EnviarComando(ArrayList<Integer> idZonasSelecionadas) {
        //MOSTRA PROGRESSDIALOG
        String ids = "";
        int numUsuario = 0;
        // ForcarArme already rejects an empty list. Here an empty list only adds a toast, and the
        // rest still runs with ids "" and numUsuario 0.
        if(idZonasSelecionadas.size() > 0) {
            ids = TextUtils.join(",", idZonasSelecionadas);
            numUsuario = gerNumeroUsuarioParticaoZona(idZonasSelecionadas.get(0));
        } else {
            ShowToastMessage("Selecione pelo menos uma zona");
        }

        // A new progress dialog replaces the field on each call. The WebSocket path hands this
        // exact instance to the client.
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setMessage("Enviando comando e aguardando resposta da central...");
        this.progressDialog.setCanceledOnTouchOutside( false );
        this.progressDialog.show();

        Intent httpService = new Intent(this.activity.getApplicationContext(), HttpService.class);
        httpService.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_AUTOMACAO");
        httpService.putExtra("Url", Constants.URL_SOMASEG_AUTOMACAO);
        httpService.putExtra("Host", "10.0.0.151");
        httpService.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        httpService.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
        httpService.putExtra("idEmpresa", this.idEmpresa);
        httpService.putExtra("idConta", this.idConta);
        httpService.putExtra("token", this.token);
        httpService.putExtra("acao", "COMANDO");
        httpService.putExtra("senha", this.password);
        httpService.putExtra("idZonasSelecionadas", ids);
        httpService.putExtra("nomeContato", Utilitarios.getNomeContatoConta(activity.getApplicationContext(), idConta));
        httpService.putExtra("numeroUsuario", numUsuario);

        httpService.putExtra("comando", "1");

        List<String> aComandoDireto = Arrays.asList("M", "T");
        String comandoDireto = Utilitarios.getComandoDiretoConta(activity.getApplicationContext(), this.idConta);
        boolean temComandoDireto = aComandoDireto.contains(comandoDireto);

        if(temComandoDireto) {
            String host = Utilitarios.getHostComandoDiretoConta(this.activity.getApplicationContext(), this.idConta);
            int porta = Utilitarios.getPortaComandoDiretoConta(this.activity.getApplicationContext(), this.idConta);
            int portaSSL = Utilitarios.getPortaComandoSSLDiretoConta(this.activity.getApplicationContext(), this.idConta);
            // The check with argument 2 selects the coercion branch, and the check with argument 1
            // below is the normal password test.
            final boolean senhaCoacao = Utilitarios.validaSenhaMobile(this.activity.getApplicationContext(), this.password, 2);

            boolean enviarComando = true;

            // With a coercion password, a coercion event is started through HttpServiceAsync and
            // the command is still sent afterwards.
            if(senhaCoacao) {
                enviarComando = true;
                //SE A SENHA FOR DE COAÇÃO GERA O EVENTO DE COAÇÃO
                Intent httpServiceCoacao = new Intent(this.activity.getApplicationContext(), HttpServiceAsync.class);
                httpServiceCoacao.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GERA_EVENTO_COACAO");
                httpServiceCoacao.putExtra("Url", Constants.URL_SOMASEG_GERA_EVENTO_COACAO);
                httpServiceCoacao.putExtra("Host", "10.0.0.151");
                httpServiceCoacao.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
                httpServiceCoacao.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
                httpServiceCoacao.putExtra("idEmpresa", this.idEmpresa);
                httpServiceCoacao.putExtra("idConta", this.idConta);
                httpServiceCoacao.putExtra("token", this.token);
                httpServiceCoacao.putExtra("senha", this.password);
                this.activity.getApplicationContext().startService(httpServiceCoacao);
            } else {
                // A password that fails the normal check closes the progress dialog and shows a
                // toast, and no request is made.
                enviarComando = Utilitarios.validaSenhaMobile(this.activity.getApplicationContext(), this.password, 1);
                if(!enviarComando) {
                    if(this.progressDialog != null) {
                        if (this.progressDialog.isShowing()) {
                            this.progressDialog.dismiss();
                            this.progressDialog.hide();
                        }
                    }
                    ShowToastMessage("Senha incorreta, por favor tente novamente");
                }
            }

            if(enviarComando) {
                // A non-empty host and at least one positive port are required; for example porta
                // 0 with portaSSL 443 still connects. On this path the intent keeps the password
                // unencrypted.
                if(!host.isEmpty() && ( porta > 0 || portaSSL > 0) ) {
                    WebSocketClient webSocketClient = new WebSocketClient(this.activity, this.progressDialog);
                    webSocketClient.setHost(host);
                    webSocketClient.setPorta(porta);
                    webSocketClient.setPortaSSL(portaSSL);
                    // The client reports back through this listener, which is
                    // trataRetornoComandoAutomacao.
                    webSocketClient.setWebSocketProcessListener(this);
                    webSocketClient.start(httpService);
                } else {
                    if(this.progressDialog != null) {
                        if (this.progressDialog.isShowing()) {
                            this.progressDialog.dismiss();
                            this.progressDialog.hide();
                        }
                    }
                    ShowToastMessage("Falha ao enviar pedido de comando. Por favor, sincronize seu aplicativo e tente novamente");
                }
            }
        } else {
            // Only the HTTP path replaces the password with the result of Security.encrypt.
            httpService.removeExtra("senha");
            httpService.putExtra("senha", Security.encrypt(this.password));
            //INICIA SERVICE DE COMANDO
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(retornoHttp);
            LocalBroadcastManager.getInstance(activity).registerReceiver(retornoHttp,
                    new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO"));
            this.activity.getApplicationContext().startService(httpService);
        }
    }

    @Override
    public void trataRetornoComandoAutomacao(String retorno) {
        Log.d("androidGoSecurity", "finalizaExecucao: FINALIZOU EXECUCAO");
        if(this.progressDialog != null) {
            if (this.progressDialog.isShowing()) {
                this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.hide();
                        progressDialog.dismiss();
                    }
                });
            }
        }
        // The reply's "message" field picks the toast. A reply without that key, or text that is
        // not JSON, ends in the catch with a generic error.
        if(retorno != "") {
            try {
                JSONObject jsonMessage = new JSONObject(retorno);
                String message = jsonMessage.getString("message");
                if (message.equals("OK")) {
                    if(jsonMessage.has("descricao")) {
                        ShowToastMessageUiThread(jsonMessage.getString("descricao"));
                    } else {
                        ShowToastMessageUiThread("Comando enviado com sucesso");
                    }

                } else if(message.equals("WRONG_PASSWORD")) {
                    ShowToastMessageUiThread("Senha incorreta, por favor tente novamente");
                } else if(message.equals("COACAO_PASSWORD")) {
                    ShowToastMessageUiThread("Comando enviado com sucesso");
                } else if(message.equals("ERROR")) {
                    if(jsonMessage.has("descricao")) {
                        ShowToastMessageUiThread(jsonMessage.getString("descricao"));
                    } else {
                        ShowToastMessageUiThread("Erro ao enviar comando");
                    }
                } else if(message.equals("REDIRECT")){
                    Utilitarios.salvarDadosServidor(this.activity.getApplicationContext(), jsonMessage);
                    ShowToastMessageUiThread("Falha ao enviar requisição. Por favor, tente novamente!");
                } else if(message.equals("MIGRANDO")) {
                    String motivo = "No momento seu acesso está indisponível";
                    if(jsonMessage.has("motivo")) {
                        motivo = jsonMessage.getString("motivo");
                    }
                    ShowToastMessageUiThread(motivo);
                    System.out.println(motivo);
                } else {
                    ShowToastMessageUiThread("Erro ao enviar comando");
                }

            } catch (Exception e) {
                e.printStackTrace();
                ShowToastMessageUiThread("Erro ao recuperar informações da conta");
                System.out.println(e.getMessage());
            }
        } else {
            ShowToastMessageUiThread("Erro ao recuperar informações da conta");
        }
    }

    /**
     * Lets code running on any thread show a toast by posting ShowToastMessage to the UI thread.
     */
    public void ShowToastMessageUiThread(final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                ShowToastMessage(message);
            }
        });
    }
}
