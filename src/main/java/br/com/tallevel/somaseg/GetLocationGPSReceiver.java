/*
 * Gets one device location when broadcast to and sends it back as a local RECEIVE_GPS_HTTP
 * broadcast. onReceive keeps the received intent and context, then inicializaGps builds a
 * high-accuracy request and checks whether the location settings allow it. On success the fused
 * provider delivers an update, updates stop and the result goes out. On failure the last known
 * location is used instead. The reply reuses the incoming intent, so extras such as origem travel
 * back, and apenasVerificaStatusProvidencia is true only when no location was found.
 */
package br.com.tallevel.somaseg;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class GetLocationGPSReceiver extends BroadcastReceiver {

    private String idEmpresa;
    private String idMessagePanico;
    private String origem = "";

    /**
     * Stay 0 when no location is found. That 0 goes out with the failure reply.
     */
    private double latitude = 0;
    private double longitude = 0;

    private LocationRequest mLocationRequest;

    private FusedLocationProviderClient mFusedLocationProviderClient;

    private SettingsClient mSettingsClient;

    private Location mLastLocation;

    private LocationSettingsRequest mLocationSettingsRequest;

    private LocationCallback mLocationCallback;
    /**
     * The received intent, reused as the reply so that its extras go back together with the added
     * location fields.
     */
    private Intent mIntent;
    private Context context;



    @Override
    public void onReceive(Context context, Intent intent) {
        idEmpresa = intent.getStringExtra("idEmpresa");
        idMessagePanico = intent.getStringExtra("idMessagePanico");
        origem = intent.getStringExtra("origem");
        this.context = context;
        this.mIntent = intent;

        inicializaGps();
    }

    public GetLocationGPSReceiver() {

    }

    public boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public void inicializaGps() {

        // Each object is built once per receiver instance and then reused.
        if (mLocationRequest == null) {
            mLocationRequest = LocationRequest.create();
            // The 2000 ms and 500 ms intervals hardly matter, because the callback stops updates
            // after the first result.
            mLocationRequest.setInterval(2000);
            mLocationRequest.setFastestInterval(500);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        if (mFusedLocationProviderClient == null) {
            mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        }

        if (mSettingsClient == null) {
            mSettingsClient = LocationServices.getSettingsClient(context);
        }

        if (mLocationSettingsRequest == null) {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);
            mLocationSettingsRequest = builder.build();
        }

        // The callback is rebuilt on every call, so StopLocationUpdates removes the one registered
        // most recently.
        createLocationCallback();

        startLocationUpdates();
    }

    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                mLastLocation = locationResult.getLastLocation();

                // A result without a location still ends the request and sends whatever latitude
                // and longitude hold, with the flag false.
                if (mLastLocation != null) {
                    latitude = mLastLocation.getLatitude();
                    longitude = mLastLocation.getLongitude();
                }

                StopLocationUpdates();
                returnResult(false);
            }
        };
    }

    private void startLocationUpdates() {
        mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        // With no executor given, the task listener runs on the main thread, so
                        // updates come on the main looper.
                        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                        // A settings failure, such as location being turned off, falls back to the
                        // cached location without asking the user to change anything.
                        getLastKnownLocation();
                    }
                });
    }

    @SuppressLint("MissingPermission")
    private void getLastKnownLocation() {
        mFusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        StopLocationUpdates();

                        // getLastLocation can succeed with null when no fix is cached. In that
                        // case a toast is shown and the reply carries true.
                        if(location != null) {
                            mLastLocation = location;
                            latitude = mLastLocation.getLatitude();
                            longitude = mLastLocation.getLongitude();

                            returnResult(false);
                        }
                        else {
                            Toast.makeText(context,context.getResources().getString(R.string.app_name) + " - Falha ao tentar obter a localização do dispositivo. Verifique as configurações e permissões de localização", Toast.LENGTH_LONG).show();
                            returnResult(true);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        StopLocationUpdates();
                        Toast.makeText(context,context.getResources().getString(R.string.app_name) + " - Falha ao tentar obter a localização do dispositivo. Verifique as configurações e permissões de localização", Toast.LENGTH_LONG).show();
                        returnResult(true);
                    }
                });

    }

    private void StopLocationUpdates() {
        // Does nothing when the client was never created.
        if (mFusedLocationProviderClient != null) {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * The flag is true only on the two failure paths of getLastKnownLocation.
     */
    private void returnResult(boolean apenasVerificaStatusProvidencia) {
        mIntent.setAction("br.com.tallevel.gosecurity.action.RECEIVE_GPS_HTTP");
        mIntent.putExtra("latitude",latitude);
        mIntent.putExtra("longitude",longitude);
        mIntent.putExtra("apenasVerificaStatusProvidencia",apenasVerificaStatusProvidencia);

        // Sent locally, so only receivers registered through LocalBroadcastManager in this process
        // get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
    }
}
