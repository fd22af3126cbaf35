/*
 * Shows a paged, pull-to-refresh event history for one account. onCreate reads the account
 * identifiers from the launching intent, registers the inner receiver with the local broadcast
 * manager, builds an empty adapter and asks HttpService for the first page. Replies come back as
 * broadcasts, which the receiver parses into DiaEvento rows and appends to the list. The fields
 * contador and dataUltMsg carry the paging position between requests: each reply overwrites them,
 * the next request sends them back, and a refresh resets both. toMain decides whether leaving
 * returns to the caller or relaunches MainActivity.
 */
package br.com.tallevel.somaseg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.tallevel.somaseg.adapter.ListDiaEventoAdapter;
import br.com.tallevel.somaseg.adapter.OnLoadMoreListener;
import br.com.tallevel.somaseg.entity.DiaEvento;
import br.com.tallevel.somaseg.utils.Utilitarios;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoricoActivity extends DrawerActivity {
	private String idEmpresa;
	private String idConta;
	/**
	 * Stays empty unless the launching intent carries this extra. A non-empty value makes onResume
	 * look up the account colour instead of using the saved preference, and it is also passed to
	 * the adapter.
	 */
	private String idTokenEmpresaContaFonePush = "";
	private int temProvidencia = 0;
	/**
	 * Zero makes up and back simply finish this screen. Any other value makes them start
	 * MainActivity with a cleared task.
	 */
	private int toMain = 0;

	public HttpReceiver mHttpReceiver;
	/**
	 * Paging position sent with every request. Each OK reply replaces it with its "contador"
	 * value, and a refresh resets it to 0. The failure paths show the empty view only while it is
	 * 0, so rows already on screen are kept.
	 */
	private int contador;
	/**
	 * Date of the last header row received, sent back with the next page request. It is reset to
	 * empty on refresh.
	 */
	private String dataUltMsg = "";

	private RecyclerView listaEventos;
	private ListDiaEventoAdapter listDiaEventoAdapter;
	private ProgressBar progressBar;
	private TextView text_view_sem_evento;
	private SwipeRefreshLayout swipeContainer;
	private DrawerLayout drawerLayout;

	@Override
	protected int getLayoutResourceId() {
		return R.layout.list_historico;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		idEmpresa = getIntent().getStringExtra("idEmpresa");
		idConta = getIntent().getStringExtra("idConta");
		toMain = getIntent().getIntExtra("toMain", 0);
		if (getIntent().hasExtra("idTokenEmpresaContaFonePush"))
			idTokenEmpresaContaFonePush = getIntent().getStringExtra("idTokenEmpresaContaFonePush");

		// The field is always null on a new instance, so this block runs on each onCreate. One
		// receiver serves all three actions, so the single unregister in onDestroy removes it for
		// all of them.
		if (mHttpReceiver == null) {
			mHttpReceiver = new HttpReceiver();
			// Registra o receiver para as acoes do historico
			IntentFilter intentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_HISTORICO");
			LocalBroadcastManager.getInstance(HistoricoActivity.this).registerReceiver(mHttpReceiver, intentFilter);
			intentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
			LocalBroadcastManager.getInstance(HistoricoActivity.this).registerReceiver(mHttpReceiver, intentFilter);
			intentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_ATUALIZA_HISTORICO");
			LocalBroadcastManager.getInstance(HistoricoActivity.this).registerReceiver(mHttpReceiver, intentFilter);
		}
		text_view_sem_evento = findViewById(R.id.text_view_sem_evento);
		listaEventos = findViewById(R.id.recycler_view_layour_recycler);
		progressBar = findViewById(R.id.progress_view_loadEventos);
		drawerLayout = findViewById(R.id.drawer_layout);

		swipeContainer = findViewById(R.id.swipeContainer);
		// Setup refresh listener which triggers new data loading
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateListDiaEvento();
			}
		});
		// Configure the refreshing colors
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		// Must run before CriaListaAlarme, because the adapter is built with the value of
		// temProvidencia at that moment.
		getTemProvidencia();
		CriaListaAlarme();
		// The progress view stays up and the list stays hidden until the first
		// RECEIVE_HTTP_HISTORICO broadcast arrives, or until CriaServiceHttp finds no connection.
		showProgress(true);
		CriaServiceHttp();

		// With toMain 0 the drawer icon becomes a back arrow. onSupportNavigateUp then routes that
		// button to onBackPressed, which finishes the activity.
		if (toMain == 0) {
			if (getSupportActionBar() != null) {
				mDrawerToggle.setDrawerIndicatorEnabled(false);
				mDrawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
			}
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		if (toMain == 0) {
			onBackPressed();
		} else {
			super.onSupportNavigateUp();
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (toMain == 0) {
			finish();
		} else {
			// NEW_TASK with CLEAR_TOP brings MainActivity forward and removes the activities above
			// it, so back from there does not return here.
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		String corApp = "";
		// Colour priority is the per-account colour from the push token, then the saved "corApp"
		// preference. If both are empty the default theme stays. Color.parseColor throws on text
		// it cannot parse.
		if (!idTokenEmpresaContaFonePush.equals(""))
			corApp = Utilitarios.getColorContaEmpresa(getApplicationContext(), idTokenEmpresaContaFonePush);
		else
			if (!appPreferences.getString("corApp", "").equals(""))
				corApp = appPreferences.getString("corApp", "");

		if (!corApp.equals("")) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(corApp)));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				getWindow().setStatusBarColor(Color.parseColor(corApp));
			drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(corApp));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Setting the field to null after unregistering keeps a repeated call from unregistering
		// twice. An IllegalStateException is only logged, so destruction still completes.
		if (mHttpReceiver != null)
		{
			try {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
				mHttpReceiver = null;
			} catch (IllegalStateException e) {
				System.out.println("Não foi possível unregistrar httpreceiver");
			}
		}
	}

	/**
	 * Reached from pull-to-refresh and from the ACTION_ATUALIZA_HISTORICO broadcast. It empties
	 * the adapter and resets both paging fields, so the request asks for the first page again.
	 */
	public void updateListDiaEvento() {
		listDiaEventoAdapter.setLoading(true);
		listDiaEventoAdapter.clear();

		contador = 0;
		dataUltMsg = "";
		CriaServiceHttp();
	}

	private void CriaServiceHttp() {
		// When offline no request is sent and no reply broadcast will follow.
		if (isOnline()) {
			Intent intent = new Intent(getApplicationContext(), HttpService.class);
			intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_HISTORICO");
			// Dados da requisicao enviados ao servico
			intent.putExtra("Url", Constants.URL_SOMASEG_HISTORICO);
			intent.putExtra("Host", "10.0.0.151");
			intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
			intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
			intent.putExtra("idEmpresa", idEmpresa);
			intent.putExtra("idConta", idConta);
			intent.putExtra("token", token);
			// These two values tell the service where the previous page ended. They are 0 and
			// empty for the first page.
			intent.putExtra("contador", contador);
			intent.putExtra("dataUltMsg", dataUltMsg);
			getApplicationContext().startService(intent);
		} else {
			// No reply will come, so the refresh and progress views end here.
			swipeContainer.setRefreshing(false);
			showProgress(false);
			ShowToastMessage("Sem internet disponível no momento");
		}

	}

	private void CriaListaAlarme() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setInitialPrefetchItemCount(6);
		listaEventos.setLayoutManager(layoutManager);
		// The adapter starts with no rows. Rows arrive only through insertList in the receiver.
		listDiaEventoAdapter = new ListDiaEventoAdapter(listaEventos, new ArrayList<DiaEvento>(0), this, temProvidencia, idTokenEmpresaContaFonePush);
		listaEventos.setAdapter(listDiaEventoAdapter);
		listDiaEventoAdapter.notifyDataSetChanged();

		listDiaEventoAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// adds a null item while the next page is loaded
				listaEventos.post(new Runnable() {
					@Override
					public void run() {
						listDiaEventoAdapter.insertItem(null);
					}
				});
				CriaServiceHttp();
			}
		});

		contador = 0;
	}

	private void ShowNenhumResultado(final boolean nenhum_encontrado) {
		// True hides the list and shows the no-events text; false does the reverse.
		listaEventos.setVisibility(nenhum_encontrado ? View.GONE : View.VISIBLE);
		text_view_sem_evento.setVisibility(nenhum_encontrado ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the progress UI and hides the event list.
	 */
	private void showProgress(final boolean show) {
		listaEventos.setVisibility(show ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	protected boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Returns false when there is no active network, as well as when the active network is not
		// connected.
		return netInfo != null && netInfo.isConnected();
	}

	@Override
	protected void ShowToastMessage(final String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}

	// Receiver chamado pelo service
	private class HttpReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_HISTORICO".equals(action)) {
				// Every reply first stops the refresh spinner and the progress view, so the
				// failure branches below also leave the screen idle.
				if (swipeContainer.isRefreshing()) {
					swipeContainer.setRefreshing(false);
				}
				showProgress(false);
				String jsonRecebido = intent.getStringExtra("HttpResult");

				// A null or empty result is handled like a server failure.
				if (jsonRecebido != null && !jsonRecebido.equals("")) {
					try {
						JSONObject jsonServidor = new JSONObject(jsonRecebido);

						String ret = jsonServidor.getString("message");

						// The server's "message" selects the branch: "OK" carries data, "REDIRECT"
						// and "MIGRANDO" have their own handling, and any other text gets the
						// generic failure toast.
						if (ret.equals("OK")) {

							int tamanho = jsonServidor.getInt("countAlarmes");
							// contador is taken from the reply even when the page is empty. This
							// is why the empty-page branch can tell a first page from a later one.
							contador = jsonServidor.getInt("contador");
							if (tamanho > 0) {
								ArrayList<DiaEvento> alarmes = new ArrayList<>();
								// Para cada elemento do Array faca a leitura dos elementos
								JSONArray array = jsonServidor.getJSONArray("alarmes");
								JSONObject json_data;
								// The loop runs to countAlarmes, not to the array length. If the
								// array is shorter, getJSONObject throws and the catch below shows
								// the failure toast.
								for (int i = 0; i < tamanho; i++) {
									json_data = array.getJSONObject(i);
									DiaEvento evento = new DiaEvento();
									// Header rows carry only a date. Each header overwrites
									// dataUltMsg, so after the loop it holds the last header date
									// of this page.
									if (json_data.getString("cabecalho").equals("1")) {
										evento.setMesDiaAno(json_data.getString("dataCabecalho"));
										evento.setCabecalho(1);
										dataUltMsg = json_data.getString("dataCabecalho");
									} else {
										evento.setCabecalho(0);
										evento.setIdMsg(json_data.getInt("idMsg"));
										evento.setIdConta(json_data.getInt("idConta"));
										evento.setIdProvidencia(json_data.getInt("idProvidencia"));
										evento.setDataHora(json_data.getString("dataHora"));
										evento.setHora(json_data.getString("hora"));
										evento.setDescricaoEvento(json_data.getString("descricaoEvento"));
										evento.setNumeroUsuario(json_data.getInt("numeroUsuario"));
										evento.setNomeUsuario(json_data.getString("nomeUsuario"));
										evento.setNumeroZona(json_data.getInt("numeroZona"));
										evento.setNomeZona(json_data.getString("nomeZona"));
										evento.setNumeroParticao(json_data.getInt("numeroParticao"));
										evento.setNomeParticao(json_data.getString("nomeParticao"));
										evento.setAlarmeMensagem(json_data.getString("alarmeMensagem"));
										// "tipo" arrives as text and is parsed here. A non-numeric
										// value throws and ends up in the catch below.
										evento.setTipo(Integer.valueOf(json_data.getString("tipo")));
										evento.setFalhaRestaura(json_data.getString("falhaRestaura"));
										evento.setCategoriaEvento(json_data.getString("categoriaEvento"));
										evento.setUsuarioZonaNulo(json_data.getString("usuarioZonaNulo"));
										evento.setTraducaoEvento(json_data.getString("traducaoEvento"));
									}
									alarmes.add(evento);
								}
								// A full page is 100 rows. For example, 100 rows passes false so
								// scrolling can ask for more, while 37 rows passes true, marking
								// this as the last page.
								if (tamanho < 100) {
									listDiaEventoAdapter.setLoaded(true);
								} else {
									listDiaEventoAdapter.setLoaded(false);
								}
								ShowNenhumResultado(false);
								listDiaEventoAdapter.insertList(alarmes);
							} else {
								listDiaEventoAdapter.setLoaded(true);
								if (contador == 0) {
									ShowNenhumResultado(true);
								} else {
									ShowToastMessage("Não foram encontrados eventos para esta conta");
								}
							}
						} else if (ret.equals("REDIRECT")) {
							listDiaEventoAdapter.setLoaded(true);
							// The server data in the reply is saved through Utilitarios. The user
							// is then asked to retry, because no request is resent automatically.
							Utilitarios.salvarDadosServidor(HistoricoActivity.this.getApplicationContext(), jsonServidor);
							ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
							if (contador == 0)
								ShowNenhumResultado(true);
						} else if (ret.equals("MIGRANDO")) {
							listDiaEventoAdapter.setLoaded(true);
							String motivo = "No momento seu acesso está indisponível";
							// "motivo" is optional; without it the default message above is shown.
							if (jsonServidor.has("motivo"))
								motivo = jsonServidor.getString("motivo");
							ShowToastMessage(motivo);
							System.out.println(motivo);
							if (contador == 0)
								ShowNenhumResultado(true);
						} else {
							listDiaEventoAdapter.setLoaded(true);
							ShowToastMessage("Falha ao carregar os eventos");
							if (contador == 0)
								ShowNenhumResultado(true);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ShowToastMessage("Falha ao carregar os eventos");
						System.out.println(e.getMessage());
						listDiaEventoAdapter.setLoaded(true);
						if (contador == 0)
							ShowNenhumResultado(true);
					}
				} else {
					ShowToastMessage("Falha ao carregar os eventos");
					listDiaEventoAdapter.setLoaded(true);
					if (contador == 0)
						ShowNenhumResultado(true);
				}
			}
			// This is a separate if and not an else-if. The spinner is turned on by hand because
			// this refresh does not come from a swipe.
			if ("br.com.tallevel.gosecurity.action.ACTION_ATUALIZA_HISTORICO".equals(action)) {
				swipeContainer.setRefreshing(true);
				updateListDiaEvento();

			}
		}
	}

	private void getTemProvidencia() {
		try {
			// Without the key, the default of 0 stays. A value stored under a different type makes
			// getInt throw, which only shows a toast here.
			if (appPreferences.contains("temProvidencia")) {
				temProvidencia = appPreferences.getInt("temProvidencia", 0);
			}
		} catch (Exception e) {
			ShowToastMessage("Houve um erro ao recuperar as informações - HistoricoActivity");
		}
	}

}
