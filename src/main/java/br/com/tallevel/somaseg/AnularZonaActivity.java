/*
 * Shows an account's zones grouped by partition and lets the user pick zones and send command "3"
 * (anular) for them, confirmed by a password. onCreate registers HttpReceiver for three local
 * broadcast actions and calls CriaServiceHttp(1), which starts HttpService to load the zones. The
 * zone reply rebuilds particoesZonas and one RecyclerView section per partition. The button leads
 * through showModalSenha and ModalSenha to CriaServiceHttp(2), which sends the command either
 * through WebSocketClient or through HttpService with an encrypted password. Both routes end in
 * trataRetornoComandoAutomacao, which reloads the list on success and counts wrong passwords in
 * wrongPassword, logging out at three.
 */
package br.com.tallevel.somaseg;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.tallevel.somaseg.entity.ParticaoZona;
import br.com.tallevel.somaseg.entity.Zona;
import br.com.tallevel.somaseg.utils.Security;
import br.com.tallevel.somaseg.utils.Utilitarios;
import br.com.tallevel.somaseg.webSocket.WebSocketClient;
import br.com.tallevel.somaseg.webSocket.WebSocketProcessListener;
import br.com.tallevel.somaseg.zonas.AnularZonaAdapter;

import com.cruxlab.sectionedrecyclerview.lib.SectionDataManager;
import com.cruxlab.sectionedrecyclerview.lib.SectionHeaderLayout;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the layout, drawer, appPreferences, token, isOnline, ShowToastMessage and Logout from
 * DrawerActivity, and acts as the WebSocketProcessListener for command replies.
 */
public class AnularZonaActivity extends DrawerActivity implements WebSocketProcessListener {
	
	private ProgressBar progressBar;
    private TextView text_sem_registros;
    private TextView text_legenda;
    private RecyclerView recyclerView;
    private SectionHeaderLayout sectionHeaderLayout;
    private SectionDataManager sectionDataManager;
    private Random random;
    private HttpReceiver mHttpReceiver;
    /**
     * Partitions shown on screen, each owning its zone list; the adapters share these Zona
     * objects, so getZonasSelecionadas reads the user's selection straight from them.
     */
    private ArrayList<ParticaoZona> particoesZonas;
    private String idConta;
    private String idEmpresa;
    private String moduloAutomacao;
    private MaterialButton buttonAnular;
    private ProgressDialog progressDialog;
    /**
     * Set by the password modal right before CriaServiceHttp(2), which reads it both for local
     * validation and for the outgoing request.
     */
    private String password;
    /**
     * Failures counted for this activity instance, whether rejected locally or by the central
     * reply; it is only incremented, never reset here.
     */
    private int wrongPassword = 0;
    /**
     * Kept as a field so the modal's own button listeners can dismiss it.
     */
    private AlertDialog modalSenha;
    /**
     * Only the value 1 enables selection and the anular button; every other value leaves the
     * screen read-only.
     */
    private int temAutomacao = 0;
    private DrawerLayout drawerLayout;
    
    @Override
    protected int getLayoutResourceId() {
  	  return R.layout.activity_anular_zonas;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
  	  super.onCreate(savedInstanceState);
  	  
  	  progressBar = findViewById(R.id.progress_list_item);
    	text_sem_registros = findViewById(R.id.text_sem_registros_list_item);
    	text_legenda = findViewById(R.id.text_legenda);
    	drawerLayout = findViewById(R.id.drawer_layout);
    	buttonAnular = findViewById(R.id.button_anular_activity_anular_zona);
    	
    	recyclerView = findViewById(R.id.recycler_view);
  	  sectionHeaderLayout = findViewById(R.id.section_header_layout);
        idEmpresa = getIntent().getStringExtra("idEmpresa");
        idConta = getIntent().getStringExtra("idConta");
        moduloAutomacao = getIntent().getStringExtra("moduloAutomacao");
        temAutomacao = getIntent().getIntExtra("temAutomacao", 0);
        // The viaweb module always forces read-only mode, whatever temAutomacao the intent
        // carried.
        if (moduloAutomacao.equalsIgnoreCase("viaweb")) {
        	temAutomacao = 0;
        }
  	  
  	  //Recebe Broadcasts
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter statusIntentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ZONAS");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, statusIntentFilter);

            statusIntentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, statusIntentFilter);

            statusIntentFilter = new IntentFilter("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO");
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, statusIntentFilter);
        }
  	  
  	  particoesZonas = new ArrayList<>();//é uma lista de particoes, cada particao tem uma lista de zonas
  	  
  	  LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
  	  recyclerView.setLayoutManager(linearLayoutManager);
  	  recyclerView.setHasFixedSize(false);

        // The manager starts empty; sections are added only when the zone reply arrives in
        // HttpReceiver.
        sectionDataManager = new SectionDataManager();
        RecyclerView.Adapter adapter= sectionDataManager.getAdapter();
        recyclerView.setAdapter(adapter);

        //SectionHeaderLayout keeps the header on top of the list
        sectionHeaderLayout.attachTo(recyclerView, sectionDataManager);
        
     // The click listener is attached only in automation mode; otherwise the button also stays
     // hidden, because showProgress and ShowNenhumResultado show it only when temAutomacao is 1.
     if (temAutomacao == 1) {
   	  
   		text_legenda.setText("Selecione as zonas que deseja anular");
   		buttonAnular.setOnClickListener(new View.OnClickListener() {
   	    	@Override
   			    public void onClick(View view) {
   				    showModalSenha(view);
   			    }
   		  });
   	  } else {
   		  if (moduloAutomacao.equalsIgnoreCase("viaweb")) {
   			text_legenda.setText("Para sua central utilize a opção ZONAS");
       	} else {
       		text_legenda.setText("Sem permissão para anular zonas");
       	}
   	  }
        
  	  // The spinner stays up until the RECEIVE_HTTP_ZONAS broadcast is handled, which calls
  	  // showProgress(false) first.
  	  showProgress(true);
  	  CriaServiceHttp(1, null);
    }
    
    @Override
    protected void onResume() {
      super.onResume();

      //Personaliza app
      if (!appPreferences.getString("corApp", "").equals("")) {
          getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appPreferences.getString("corApp", ""))));
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              getWindow().setStatusBarColor(Color.parseColor(appPreferences.getString("corApp", "")));
          }

          drawerLayout.setBackground(Utilitarios.GetBackgroudGradient(appPreferences.getString("corApp", "")));
      }
    }
    
    @Override
    public void onBackPressed() {
  	  // Back always returns to MainActivity with the task cleared, instead of popping to whatever
  	  // screen opened this one.
  	  Intent intent = new Intent(getApplicationContext(), MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
  	  startActivity(intent);
        finish();
    }
    
    @Override
    public void onDestroy() {
      super.onDestroy();
      // One unregister call drops all three filters registered for this receiver; nulling it
      // guards against a second unregister.
      if (mHttpReceiver != null) {
          try { 
        	  LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
        	  mHttpReceiver = null;
          } catch (IllegalStateException e) {
        	  System.out.println("Não foi possível unregistrar httpreceiver");
          }
      }
    }
    
    /**
     * Walks every partition and collects ids of zones flagged selecionada, in list order; for
     * example, partition A with ids 5 (selected) and 7 and partition B with 9 (selected) gives [5,
     * 9]. A null or empty input returns an empty list.
     */
    public ArrayList<Integer> getZonasSelecionadas(ArrayList<ParticaoZona> particoesZonas) {
    	ArrayList<Integer> idZonasSelecionadas = new ArrayList<Integer>();
    	if (particoesZonas != null && !particoesZonas.isEmpty()) {
    		for (ParticaoZona particaoZona : particoesZonas) {
    			if (!particaoZona.zonas.isEmpty()) {
    				for (Zona zona : particaoZona.zonas) {
    					if (zona.selecionada) {
    						idZonasSelecionadas.add(zona.id);
    					}
    				}
    			}
    		}
    	}
    	return idZonasSelecionadas;
    }
    
    /**
     * Repeatedly removes section 0 until none remain, so the list can be rebuilt from scratch.
     * loopCount caps the loop at 1000 passes, so a removal that keeps throwing cannot spin
     * forever.
     */
    public void removeSecao(SectionDataManager sec) {
  	  int loopCount = 0;
  	  if (sec != null) {
	    	  while (sec.getSectionCount() > 0 && loopCount < 1000) {
	    		try {
	    		  sec.removeSection(0);
	    		} catch (Exception e) {
	    			System.out.println("Falha ao remover seção");
	    			Log.d("androidGoSecurity", "Falha ao remover seção");
	    		}
	    		loopCount++;
	    	  }
  	  }
    }
    
    /**
     * Creates the Random lazily. nextInt(Short.MAX_VALUE + 1) returns 0 to 32767, so the cast to
     * short always gives a non-negative value for addSection.
     */
    public Short getRandomShort() {
  	  if (random == null) {
  		  random = new Random();
  	  }
  	  
  	  return (short)random.nextInt(Short.MAX_VALUE + 1);
    }
    
    /**
     * acao 1 loads the zones and acao 2 sends the anular command; any other value does nothing,
     * and when offline only a toast is shown.
     */
    private void CriaServiceHttp(int acao, ArrayList<Integer> idZonasSelecionadas) {
  	  String CodEstacao = "10.0.0.151";
  	  if (isOnline()) {
  		  if (acao == 1) {
  			//Inicia HttpService solicitando informações das zonas da conta para a Central
  			  Intent msgIntent = new Intent(getApplicationContext(), HttpService.class);
  			  msgIntent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_ZONAS");
  			  msgIntent.putExtra("Url", Constants.URL_SOMASEG_ZONAS);
  			  msgIntent.putExtra("Host", CodEstacao);
  			  msgIntent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
  			  msgIntent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
  			  msgIntent.putExtra("idEmpresa", idEmpresa);
  			  msgIntent.putExtra("idConta", idConta);
  			  getApplicationContext().startService(msgIntent);
  		  } else if (acao == 2) {
  			  String list_id_zonas = "";
  			  // The ids are joined with commas, so [5, 9] becomes "5,9"; the modal path only calls
  			  // this with at least one id.
  			  if (idZonasSelecionadas.size() > 0) {
  				  list_id_zonas = TextUtils.join(",", idZonasSelecionadas);
  			  } else {
  				  ShowToastMessage("Selecione pelo menos uma zona");
  			  }
  			  
  			  //Envia comando para Central através de WebSocket/HttpService
  			  progressDialog = new ProgressDialog(this);
  			  progressDialog.setMessage("Enviando comando e aguardando resposta da central...");
  			  progressDialog.setCanceledOnTouchOutside(false);
  			  progressDialog.show();
  			  
  			  // The same intent serves both routes: WebSocketClient.start receives it with the
  			  // password as typed, while the HttpService route swaps in an encrypted password
  			  // first.
  			  Intent msgIntentAutomacao = new Intent(getApplicationContext(), HttpService.class);
  			  msgIntentAutomacao.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_AUTOMACAO");
  			  msgIntentAutomacao.putExtra("Url", Constants.URL_SOMASEG_AUTOMACAO);
  			  msgIntentAutomacao.putExtra("Host", CodEstacao);
  			  msgIntentAutomacao.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
  			  msgIntentAutomacao.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
  			  msgIntentAutomacao.putExtra("idEmpresa", idEmpresa);
  			  msgIntentAutomacao.putExtra("idConta", idConta);
  			  msgIntentAutomacao.putExtra("token", token);
  			  msgIntentAutomacao.putExtra("acao", "COMANDO");
  			  msgIntentAutomacao.putExtra("comando", "3");
  			  msgIntentAutomacao.putExtra("senha", password);
  			  msgIntentAutomacao.putExtra("idZonasSelecionadas", list_id_zonas);
  			  
  			  boolean continuarExecucao = true;
  			  // Only accounts whose direct-command type is "M" or "T" use the WebSocket route,
  			  // along with the host and ports stored for that account.
  			  List<String> tiposPermitidos = Arrays.asList("M", "T");
  			  String comandoDireto = Utilitarios.getComandoDiretoConta(getApplicationContext(), idConta);
  			  if (tiposPermitidos.contains(comandoDireto)) {
  				  String host = Utilitarios.getHostComandoDiretoConta(getApplicationContext(), idConta);
  				  int porta = Utilitarios.getPortaComandoDiretoConta(getApplicationContext(), idConta);
  				  int portaSSL = Utilitarios.getPortaComandoSSLDiretoConta(getApplicationContext(), idConta);
  				  
  				//Valida senha
  				  if (Utilitarios.validaSenhaMobile(getApplicationContext(), password, 2)) {
  		    			//Senha de coação
  		    			//Registra alarme de coação
  		    			Intent msgIntentCoacao = new Intent(getApplicationContext(), HttpServiceAsync.class);
  		    			msgIntentCoacao.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_GERA_EVENTO_COACAO");
  		    			msgIntentCoacao.putExtra("Url", Constants.URL_SOMASEG_GERA_EVENTO_COACAO);
  		    			msgIntentCoacao.putExtra("Host", CodEstacao);
  		    			msgIntentCoacao.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
  		    			msgIntentCoacao.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");
  		    			msgIntentCoacao.putExtra("idEmpresa", idEmpresa);
  		    			msgIntentCoacao.putExtra("idConta", idConta);
  		    			msgIntentCoacao.putExtra("token", token);
  		    			msgIntentCoacao.putExtra("senha", password);
  		    			getApplicationContext().startService(msgIntentCoacao);
  		    		} else {
  		    			//Não é senha de coação
  		    			
  		    			//Valida senha normal
  		    			if (!Utilitarios.validaSenhaMobile(getApplicationContext(), password, 1)) {
  		    				continuarExecucao = false;
  		    				if (progressDialog != null) {
  		    					if (progressDialog.isShowing()) {
  		    						progressDialog.dismiss();
  		    						progressDialog.hide();
  		    					}
  		    				}
  		    				
  		    				IncrementaSenhaErrada();
  		    				ShowToastMessage("Senha incorreta, por favor tente novamente");
  		    			}
  		    		}
  				
  				if (continuarExecucao) {
  				  // A host plus at least one positive port is enough; for example, porta 0 with
  				  // portaSSL 443 still connects.
  				  if (!host.isEmpty() && (porta > 0 || portaSSL > 0)) {
  				  	  //Cria WebSocketClient e envia comando
  	    	  		  WebSocketClient client = new WebSocketClient(this, progressDialog);
  	    	  		  client.setHost(host);
  	    	  		  client.setPorta(porta);
  	    	  		  client.setPortaSSL(portaSSL);
  	    	  		  client.setWebSocketProcessListener(this);
  	    	  		  client.start(msgIntentAutomacao);
  	    	  	  } else {
  	    	  		  if (progressDialog != null) {
  	    	  			  if (progressDialog.isShowing()) {
  	    	  				  progressDialog.dismiss();
  	    	  				  progressDialog.hide();
  	    	  			  }
  	    	  		  }
  	    	  		  
  	    	  		  ShowToastMessage("Falha ao enviar pedido de comando. Por favor, sincronize seu aplicativo e tente novamente");
  	    	  	  }
  				}
  				
  			  } else {
  				  //Criptografa a senha antes de enviar pelo HttpService
				  msgIntentAutomacao.removeExtra("senha");
  	    	  msgIntentAutomacao.putExtra("senha", Security.encrypt(password));
  			      getApplicationContext().startService(msgIntentAutomacao);
  			  }
  		  }
  	  } else {
  		  ShowToastMessage("Sem internet disponível no momento");
  	  }
    }
    
    /**
     * true hides the list, the legend, the button and the empty text and shows the bar. false
     * reverses this but leaves text_sem_registros as it was, so an earlier empty state stays
     * visible.
     */
    private void showProgress(boolean mostrar) {
    	sectionHeaderLayout.setVisibility(mostrar ? View.GONE : View.VISIBLE);
	    	text_legenda.setVisibility(mostrar ? View.GONE : View.VISIBLE);
	    	progressBar.setVisibility(mostrar ? View.VISIBLE : View.GONE);
	    	if (mostrar) {
	    		text_sem_registros.setVisibility(View.GONE);
	    	}
	    	
	    	if (temAutomacao == 1 && !mostrar) {
	    		buttonAnular.setVisibility(View.VISIBLE);
	    	} else {
	    		buttonAnular.setVisibility(View.GONE);
	    	}
	  }
    
    /**
     * true swaps the list for the empty-state text and hides the legend. false shows the list
     * again but does not bring the legend back.
     */
    private void ShowNenhumResultado(boolean mostrar) {
  	  if (mostrar) {
  		  sectionHeaderLayout.setVisibility(View.GONE);
  	  } else {
  		  sectionHeaderLayout.setVisibility(View.VISIBLE);
  	  }
  	  
  	  text_sem_registros.setVisibility(mostrar ? View.VISIBLE : View.GONE);
  	  if (mostrar) {
  		  text_legenda.setVisibility(View.GONE);
  	  }
  	  
  	  if (temAutomacao == 1 && !mostrar) {
    		buttonAnular.setVisibility(View.VISIBLE);
    	} else {
    		buttonAnular.setVisibility(View.GONE);
    	}
    }
    
    //---------------
	//Mostra modal de senha para confirmar comando
	//---------------
	public void showModalSenha(View v) {
		
		// Selection is checked before the modal opens, so CriaServiceHttp(2) is only reached with
		// a non-empty id list.
		ArrayList<Integer> idZonasSelecionadas = getZonasSelecionadas(particoesZonas);
		if (idZonasSelecionadas.size() == 0) {
			ShowToastMessage("Selecione pelo menos uma zona para anular");
		} else {
			ModalSenha(idZonasSelecionadas);
		}
		
	}
	
	//---------------
	//Modal com campo de senha para confirmar identidade/permissão
	//---------------
	
	protected void ModalSenha(final ArrayList<Integer> idZonasSelecionadas) {
    	// Each call inflates a fresh modal view, so no earlier error text or typed password
    	// carries over.
    	LayoutInflater inflater = getLayoutInflater();
    	//Infla o layout para o alerta
    	View view = inflater.inflate(R.layout.modal_senha, null);
      
    	//Personaliza app
    	if (!appPreferences.getString("corApp", "").equals("")) {
    		Utilitarios.personalizaButtonsModal(view, appPreferences.getString("corApp", ""));
    	}

        //Define um botão como positivo
        view.findViewById(R.id.enviar_button_modal).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View focusView = null;
				boolean cancel = false;
				
				// The field is found through the clicked button's root view, which is the modal's
				// inflated layout.
				View view_senha = v.getRootView().findViewById(R.id.senha_modal);

	            EditText senha_modal = (EditText) view_senha;
	            
	            // Check for a valid password, if the user entered one.
	     		 if (TextUtils.isEmpty(senha_modal.getText().toString())) {
	     			senha_modal.setError("Este campo é obrigatório");
	     	        focusView = view_senha;
	     	        cancel = true;
	     		 } else if (senha_modal.getText().toString().length() < 4) {
	     			 senha_modal.setError("A senha deve conter 4 dígitos");
	     			 focusView = view_senha;
	     			 cancel = true;
	     		 }
	            
				if (cancel) {
					// There was an error; focus the field with the error.
					focusView.requestFocus();
				} else {
					// The password field must be stored before CriaServiceHttp runs, because that
					// method reads it rather than taking it as an argument.
					modalSenha.dismiss();
					password = senha_modal.getText().toString();
					//Inicia processo de anulação de zonas para Central
					CriaServiceHttp(2, idZonasSelecionadas);
				}
			}	  
        });
        
        //Seta botão de cancelar
        view.findViewById(R.id.cancelar_button_modal).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				modalSenha.dismiss();
			}	  
        });
        
        // The shared modal_senha layout hides its title by default here; this screen makes it
        // visible with its own text.
        TextView titulo = view.findViewById(R.id.titulo_modal_senha);
        titulo.setVisibility(View.VISIBLE);
        titulo.setText("Anular zonas");
        
        // Monta o AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        //Exibe
        modalSenha = builder.create();
        modalSenha.show();
    }
	
	/**
	 * Logout runs on the third failure, counting both local rejections and WRONG_PASSWORD replies
	 * together.
	 */
	private void IncrementaSenhaErrada() {
  		wrongPassword++;
  		if (wrongPassword >= 3) {
  			Logout();
  		}
    }
    
    @Override
    public void trataRetornoComandoAutomacao(final String result) {
    	// Runs on the UI thread so the same handler works whether the WebSocket client or the
    	// broadcast receiver delivers the reply.
    	this.runOnUiThread(new Runnable() {
            public void run() {
            	if (progressDialog != null) {
            		if (progressDialog.isShowing()) {
				progressDialog.dismiss();
            			progressDialog.hide();
            		}
            	}
            	
            	// Restores the list and the button before the reply is parsed; an OK reply then
            	// shows the spinner again while it reloads.
            	showProgress(false);
            	
            	String erro = "Erro ao enviar comando";
            	// A non-empty reply is parsed as JSON and routed on "message". A null reply fails
            	// this equality test, so JSONObject throws and the catch shows the generic error.
            	if (!"".equals(result)) {
            		try {
            			JSONObject json = new JSONObject(result);
            			String message = json.getString("message");
            			// OK shows descricao if present, else a default text, then reloads the
            			// zones with acao 1 so the new anulada states appear.
            			if (message.equals("OK")) {
            				if (json.has("descricao")) {
            					ShowToastMessage(json.getString("descricao"));
            				} else {
            					ShowToastMessage("Comando enviado com sucesso");
            				}
            				
            				//Recarrega lista de zonas
            				showProgress(true);
            				CriaServiceHttp(1, null);
            			} else if (message.equals("ERROR")) {
		    					erro = "Falha ao processar comando";
		    					if (json.has("descricao")) {
		    						erro = json.getString("descricao");
		    					}
		    					
		    					ShowToastMessage(erro);
            			} else if (message.equals("WRONG_PASSWORD")) {
            				//Senha incorreta
                  IncrementaSenhaErrada();
                  ShowToastMessage("Senha incorreta, por favor tente novamente");
            			} else if (message.equals("COACAO_PASSWORD")) {
            				//Senha coação
            				ShowToastMessage("Comando enviado com sucesso");
            				
            				//Fecha esta tela
            				finish();
            			} else if (message.equals("REDIRECT")) {
  	  					//Redireciona
  	  					Utilitarios.salvarDadosServidor(getApplicationContext(), json);
  	  					ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
  	  				} else if (message.equals("MIGRANDO")) {
  	  					String motivo = "No momento seu acesso está indisponível";
  	  					if (json.has("motivo")) {
  	  						motivo = json.getString("motivo");
  	  					}
  	  					ShowToastMessage(motivo);
  	  					System.out.println(motivo);
            			} else {
            				// The empty state is shown only when no partitions are loaded, so a
            				// failed command keeps an existing list on screen.
            				boolean existemResultadosMostrados = true;
            				if (particoesZonas == null || particoesZonas.size() == 0) {
            					existemResultadosMostrados = false;
            				}
            				if (!existemResultadosMostrados) {
            					ShowNenhumResultado(true);
            				}
            				
            				ShowToastMessage(erro);
            			}
            		} catch (Exception e) {
            			// A malformed reply or a missing "message" key ends here, with the same
            			// empty-state rule as an unknown message.
            			boolean existemResultadosMostrados = true;
        				if (particoesZonas == null || particoesZonas.size() == 0) {
        					existemResultadosMostrados = false;
        				}
        				if (!existemResultadosMostrados) {
        					ShowNenhumResultado(true);
        				}
		    				ShowToastMessage(erro);
		    				e.printStackTrace();
		    				System.out.println(e.getMessage());
            		}
            	} else {
            		boolean existemResultadosMostrados = true;
    				if (particoesZonas == null || particoesZonas.size() == 0) {
    					existemResultadosMostrados = false;
    				}
    				if (!existemResultadosMostrados) {
    					ShowNenhumResultado(true);
    				}
            		ShowToastMessage("Erro ao recuperar informações da conta");
            	}
            }
        });
    }
    
    /**
     * Dispatches on the intent action: the zone list reply, the command reply, or the armed state
     * check.
     */
    private class HttpReceiver extends BroadcastReceiver {
    	public HttpReceiver() {}
  	  @Override
        public void onReceive(Context context, Intent intent) {
  		 String action = intent.getAction();
      	 if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_ZONAS".equals(action)) {
  			 //Pegar retorno com informações das zonas configuradas na Central e montar tela com normalidade
		    		if (particoesZonas != null) {
		    			if (particoesZonas.size() != 0) {
		    				particoesZonas.clear();
		    			}
		    		}
		    		
	    		removeSecao(sectionDataManager);
	    		
	    		showProgress(false);
	      	 
	    	  // The reply arrives as a JSON string in the HttpResult extra.
	    	  String retornoHttpService = intent.getStringExtra("HttpResult");
	    	  if (!"".equals(retornoHttpService)) {
	    		  try {
	    			  JSONObject json = new JSONObject(retornoHttpService);
	    			  String message = json.getString("message");
	    			  if (message.equals("OK")) {
	    				  // countZonas, not the array length, drives the loop; if it is larger
	    				  // than the array, getJSONObject throws and the catch shows "Erro ao
	    				  // carregar zonas".
	    				  int countZonas = json.getInt("countZonas");
	    				  if (countZonas > 0) {
	    					  ShowNenhumResultado(false);
	    				  
			    				JSONArray zonas = json.getJSONArray("zonas");
			    				for (int i = 0; i < countZonas; i++) {
			    					JSONObject cont = zonas.getJSONObject(i);
			    					
			    					Zona zona = new Zona();
			    					zona.id = cont.getInt("id");
			    					zona.numero = cont.getInt("numero");
			    					zona.nome = cont.getString("nome");
			    					zona.anulada = cont.getInt("anulada");
			    					zona.violada = cont.getInt("violada");
			    					zona.numeroParticao = cont.getInt("numeroParticao");
			    					zona.nomeParticao = cont.getString("nomeParticao");
			    					zona.selecionada = false;
			    			    	
			    			    	// Zones are grouped by numeroParticao in order of first
			    			    	// appearance; for example, partitions 1, 2, 1 give two groups,
			    			    	// partition 1 with two zones and partition 2 with one.
			    			    	boolean add_zona = false;
			       				 for (int c = 0; c < particoesZonas.size(); c++) {
			       					 if (particoesZonas.get(c).numeroParticao == zona.numeroParticao) {
			       						particoesZonas.get(c).zonas.add(zona);
			       						add_zona = true;
			       					 }
			       				 }
			       				 
			    			    	if (!add_zona) {
			    			    		ParticaoZona particaoZona = new ParticaoZona();
			    			    		particaoZona.numeroParticao = zona.numeroParticao;
			    			    		particaoZona.nomeParticao = zona.nomeParticao;
			    			    		particaoZona.zonas = new ArrayList<Zona>();
				    				particaoZona.zonas.add(zona);
			    					particoesZonas.add(particaoZona);
			    			    	}
							}
						
			   				 
			   				//Add as seções
							if (!particoesZonas.isEmpty()) {
			   				 for (ParticaoZona particaoZona : particoesZonas) {
			   					AnularZonaAdapter adapter;
			   					
			   					 // -1 marks an account without partitions; that single group gets
			   					 // an adapter built with both flags false.
			   					 if (particaoZona.numeroParticao != -1) {//Caso tenha partições (-1 quando não tem partições)
			   						 adapter = new AnularZonaAdapter(getApplicationContext(), true, true, particaoZona, temAutomacao);
		 			                // The section type passed to addSection comes from
		 			                // getRandomShort.
		 			                sectionDataManager.addSection(adapter, getRandomShort());
			   					 } else {
			   						 adapter = new AnularZonaAdapter(getApplicationContext(), false, false, particaoZona, temAutomacao);
		 			                sectionDataManager.addSection(adapter, getRandomShort());
			   					 }
			   				 }
							} else {
								ShowToastMessage("Não foram encontradas zonas para esta conta. Por favor, tente novamente!");
								onBackPressed();
							}
	    				  } else {
						  ShowNenhumResultado(true);
					  }
	    			  } else if (message.equals("REDIRECT")) {
	    				  ShowNenhumResultado(true);
	    				  
	    				  //Redireciona
	    				  Utilitarios.salvarDadosServidor(getApplicationContext(), json);
	    				  ShowToastMessage("Falha ao enviar requisição. Por favor, tente novamente!");
	    			  } else if (message.equals("MIGRANDO")) {
	    				  ShowNenhumResultado(true);

	    				  String motivo = "No momento seu acesso está indisponível";
	    				  if (json.has("motivo")) {
	    					  motivo = json.getString("motivo");
	    				  }
	    				  ShowToastMessage(motivo);
	    				  System.out.println(motivo);
	    			  } else {
	    				  ShowNenhumResultado(true);
	    				  
	    				  ShowToastMessage("Erro ao carregar zonas");
	    			  }
	    		  } catch (Exception e) {
	    			  ShowNenhumResultado(true);
	    			  
		    			ShowToastMessage("Erro ao carregar zonas");
		    			e.printStackTrace();
		    			System.out.println(e.getMessage());
	    		  }
	    	  } else {
	    		  ShowNenhumResultado(true);
    	    		  
    	    		  ShowToastMessage("Erro ao carregar zonas");
	    	  }
  		 } else if ("br.com.tallevel.gosecurity.action.RECEIVE_HTTP_AUTOMACAO".equals(action)) {
  			String result = intent.getStringExtra("HttpResult");
					trataRetornoComandoAutomacao(result);
      	 } else if ("br.com.tallevel.gosecurity.action.ACTION_READ_ARMADO_DESARMADO".equals(action)) {
	      		// VerificaArmadoDesarmado is inherited; this broadcast only triggers it.
	      		VerificaArmadoDesarmado();
	       	}
  	  }
    }
}
