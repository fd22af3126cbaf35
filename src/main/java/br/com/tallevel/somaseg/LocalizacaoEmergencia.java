/*
 * Sends an emergency request to HttpService, with the device position if it can be obtained and
 * with coordinates of zero otherwise. inicializaGps builds and connects the Play services client.
 * onConnected checks the location settings and then either asks for high-accuracy updates through
 * getLastLocation or sends straight away. The first result that reaches mLocationCallback stops
 * the updates, disconnects the client and sends. The coordinate fields are shared between the
 * callbacks and createServiceHttp, so whatever they hold when the send happens is what goes out.
 */
package br.com.tallevel.somaseg;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

/**
 * Sends one emergency request, with the device position when a fix arrives and without it when
 * permission, location settings or Play services rule that out. The connection and location
 * callbacks drive the flow.
 */
public class LocalizacaoEmergencia implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Built once and reused. StopLocationUpdates disconnects it, so a later inicializaGps connects
     * again and goes back through onConnected.
     */
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    /**
     * True only while updates have been requested and no result has arrived yet. It stops
     * inicializaGps from requesting a second time on an already connected client.
     */
    private boolean locationUpdatesOn = false;
    private ProgressDialog progressDialog;
    private Context context;
    private LocationCallback mLocationCallback;
    /**
     * These stay 0 until a fix arrives, so every path that sends without a position reports
     * latitude and longitude as 0.
     */
    private double latitudeAtual = 0;
    private double longitudeAtual = 0;

    private String idEmpresa;
    private String idConta;
    private String acao;
    private String token;

    /**
     * acaoEmergencia must have at least four elements, in the order company id, account id, token,
     * action. Note that the token comes before the action.
     */
    public LocalizacaoEmergencia(Context context, ProgressDialog progressDialog, String[] acaoEmergencia)
    {
        this.progressDialog = progressDialog;
        this.context = context;

        idEmpresa = acaoEmergencia[0];
        idConta = acaoEmergencia[1];
        token = acaoEmergencia[2];
        acao = acaoEmergencia[3];
    }

    public void inicializaGps()
    {
        if (this.mGoogleApiClient == null)
        {
            // Registers this object for both connection callbacks, so connect() ends in
            // onConnected or onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(this.context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            mLocationRequest = LocationRequest.create();
            // Asks for a fix every 2 seconds, but accepts one as often as every 0.5 seconds. Only
            // the first result is used before updates stop.
            mLocationRequest.setInterval(2000);
            mLocationRequest.setFastestInterval(500);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        // Runs on every call, so mLocationCallback is a new instance before each request. Results
        // for an earlier instance are not tied to the current one.
        createLocationCallback();

        //Connect the client.
        if(!mGoogleApiClient.isConnected())
        {
            mGoogleApiClient.connect();
        }
        else if (!locationUpdatesOn)
        {
            // The client is already connected and nothing is pending, so the settings check is
            // skipped and updates are requested directly.
            getLastLocation();
        }
    }

    @SuppressLint("MissingPermission")
    public void getLastLocation()
    {
        // Position is refused only when both permissions are missing. Coarse permission on its own
        // is enough to go on to the request.
        if (ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            locationUpdatesOn = false;
            Toast.makeText(this.context, "O app não tem permissão para acessar a localização do dispositivo, por isso, a emergência foi enviada sem localização", Toast.LENGTH_LONG).show();
            StopLocationUpdates();
            // Without permission the emergency is still sent, with whatever coordinates are stored
            // (0 on the first run).
            createServiceHttp();
        }
        else
        {
            // The dialog stays up while waiting for a fix. It is not dismissed anywhere in this
            // class.
            if (!progressDialog.isShowing())
            {
                this.progressDialog.show();
            }

            locationUpdatesOn = true;
            // Despite the method's name, this does not read a cached position. It starts updates,
            // and the send happens in mLocationCallback.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    mLocationRequest,
                    mLocationCallback,
                    null
            );
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>()
        {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult)
            {
                locationSettingsResult.getStatus();
                LocationSettingsStates locationSettingsStates = locationSettingsResult.getLocationSettingsStates();

                // A fix is requested only when GPS and location are both present and usable.
                if (locationSettingsStates.isGpsPresent() &&
                    locationSettingsStates.isGpsUsable() &&
                    locationSettingsStates.isLocationPresent() &&
                    locationSettingsStates.isLocationUsable())
                {
                    getLastLocation();
                }
                else if (!locationSettingsStates.isGpsUsable() || !locationSettingsStates.isLocationUsable())
                {
                    // A disabled GPS or location service does not block the emergency. It goes out
                    // with the stored coordinates.
                    Toast.makeText(context, "O GPS está desabilitado, por isso, a emergência foi enviada sem localização", Toast.LENGTH_LONG).show();
                    StopLocationUpdates();
                    createServiceHttp();
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        System.out.println("On Connection Suspended");
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        System.out.println("On Connection Failed");
        // Without Play services no position can come, so the emergency goes without it.
        Toast.makeText(context, "Não foi possível obter a localização do dispositivo, por isso, a emergência foi enviada sem localização", Toast.LENGTH_LONG).show();
        createServiceHttp();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onLocationChanged(Location location)
    {
        // This only records the position. It neither stops updates nor sends, because the request
        // in getLastLocation delivers its results to mLocationCallback.
        mLastLocation = location;

        latitudeAtual = mLastLocation.getLatitude();
        longitudeAtual = mLastLocation.getLongitude();
    }

    private void StopLocationUpdates()
    {
        if (mGoogleApiClient != null)
        {
            // The flag is cleared even when the client is not connected, so inicializaGps can
            // request again.
            locationUpdatesOn = false;
            if (mGoogleApiClient.isConnected())
            {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                // Disconnecting forces the next inicializaGps to call connect() again.
                mGoogleApiClient.disconnect();
            }
        }
    }

    @SuppressLint("LongLogTag")
    private void createLocationCallback()
    {
        mLocationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                super.onLocationResult(locationResult);

                // getLastLocation can be null here. In that case the coordinates keep their
                // earlier values, which are 0 if no fix has ever arrived.
                mLastLocation = locationResult.getLastLocation();

                if (mLastLocation != null)
                {
                    latitudeAtual = mLastLocation.getLatitude();
                    longitudeAtual = mLastLocation.getLongitude();
                }

                // Stopping before the send keeps later results from sending the same emergency
                // again during this connection.
                StopLocationUpdates();
                createServiceHttp();
            }
        };
    }

    private void createServiceHttp()
    {
        // Each call starts HttpService with a new intent. The identifiers passed to the
        // constructor are sent unchanged, and the coordinates are sent as doubles.
        Intent intent = new Intent(this.context, HttpService.class);
        intent.setAction("br.com.tallevel.gosecurity.action.SEND_HTTP_EMERGENCIA");

        //Parâmetros com o endereço de destino
        intent.putExtra("Url", Constants.URL_SOMASEG_EMERGENCIA);
        intent.putExtra("Host", "10.0.0.151");

        //Parametros referente a conexão com o BD.
        intent.putExtra("DbUsername", "vS0vQB0Ia/AYFw+XT68BMA==");
        intent.putExtra("DbPassword", "dEkPOXBji0QRP950QBNN3s==");

        intent.putExtra("idEmpresa", idEmpresa);
        intent.putExtra("idConta", idConta);
        intent.putExtra("token", token);
        intent.putExtra("acao", acao);
        intent.putExtra("latitude", latitudeAtual);
        intent.putExtra("longitude", longitudeAtual);

        this.context.startService(intent);
    }
}
