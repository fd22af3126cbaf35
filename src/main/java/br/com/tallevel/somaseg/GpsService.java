/*
 * Answers a GET_GPS_POSITION intent with a location, broadcast locally as RECEIVE_GPS_HTTP. It
 * checks which providers are enabled, preferring GPS over network, registers itself for updates,
 * then reads the provider's last known fix. The reply carries the incoming extras plus latitude
 * and longitude, which are 0 when nothing was found. The location field keeps a GPS fix between
 * intents handled by the same instance. After replying, the service removes its updates when
 * location permission is held.
 */
package br.com.tallevel.somaseg;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class GpsService extends IntentService implements LocationListener  {

    /**
     * Recomputed for every intent before any lookup.
     */
    boolean isGPSEnabled = false;

    boolean isNetworkEnabled = false;

    boolean canGetLocation = false;

    Location location;
    protected LocationManager locationManager;

    /**
     * Updates need a move of at least 10 m, together with MIN_TIME_BW_UPDATES of 1 ms between
     * them.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    private static final long MIN_TIME_BW_UPDATES = 1;


    public GpsService() {
        super("GpsService");
    }

    /**
     * Only logs. The reported position comes from getLastKnownLocation, not from this callback.
     */
    @Override
    public void onLocationChanged(Location location) {
        System.out.println("Location changed");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("br.com.tallevel.gosecurity.action.GET_GPS_POSITION".equals(action)) {
                double latitude = 0;
                double longitude = 0;
                try {

                    locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

                    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    // With both providers off, nothing is looked up and the reply carries 0, 0.
                    if (!isGPSEnabled && !isNetworkEnabled) {
                    } else {
                        if (isGPSEnabled) {
                            // Looks up only while no location is stored from an earlier intent
                            // handled by this instance; a stored one is reported as it is.
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            } else {
                                locationManager.requestLocationUpdates(
                                        LocationManager.GPS_PROVIDER,
                                        MIN_TIME_BW_UPDATES,
                                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                                if (locationManager != null) {
                                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                    if (location != null) {
                                        latitude = location.getLatitude();
                                        longitude = location.getLongitude();
                                    }
                                }
                            }
                        }
                        else {
                            // The network provider is used only when GPS is off.
                            if (isNetworkEnabled) {
                                locationManager.requestLocationUpdates(
                                        LocationManager.NETWORK_PROVIDER,
                                        MIN_TIME_BW_UPDATES,
                                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                                if (locationManager != null) {
                                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                    if (location != null) {
                                        latitude = location.getLatitude();
                                        longitude = location.getLongitude();
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception, such as a SecurityException from requestLocationUpdates
                    // without permission, is logged here. The reply still goes out with the values
                    // read so far, or 0.
                    System.out.println("ERRO AO OBTER LOCALIZACAO");
                    System.out.println(e.getMessage());
                }

                Intent broadcastIntent = new Intent("br.com.tallevel.gosecurity.action.RECEIVE_GPS_HTTP");
                // Copies every incoming extra, such as origem, so receivers can tell whose reply
                // this is.
                broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra("latitude",latitude);
                broadcastIntent.putExtra("longitude", longitude);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

                if(locationManager != null) {
                    // Without either location permission the method returns here without removing
                    // updates.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Unregisters this service so no listener stays attached after the intent is
                    // handled.
                    locationManager.removeUpdates(this);
                }
            }
        }
    }
}
