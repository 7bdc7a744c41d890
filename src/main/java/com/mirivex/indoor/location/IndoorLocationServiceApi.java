/*
 * Connects to Google Play services on behalf of the indoor location service. Once connected, it
 * streams high-accuracy fused positions into the service at the service's refresh interval. It can
 * also register circular geofences around building boxes, whose enter and exit events update the
 * service's set of nearby buildings. The constructor starts the connection, and locServices and
 * geofencingApi are assigned only in onConnected. disconnect and addGeofences return at once while
 * not connected.
 */
package com.mirivex.indoor.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mirivex.indoor.Building;
import com.mirivex.links.sdk.Shape;
import com.mirivex.links.sdk.geometry.Box;

import java.util.ArrayList;
import java.util.List;

class IndoorLocationServiceApi implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Geofence timeout in milliseconds.
     */
    private static final int GEOFENCE_DWELL_TIMEOUT = 1000 * 10;
    /**
     * Starts true because onConnected requests updates immediately. requestLocationUpdates and
     * removeLocationUpdates set it.
     */
    private boolean requestingLocationUpdates = true;
    private Context context;
    private GoogleApiClient googleApi;
    private FusedLocationProviderApi locServices;
    private GeofencingApi geofencingApi;
    private IndoorLocationService ils;
    private long refresh;

    IndoorLocationServiceApi(IndoorLocationService ils) {
        this.ils = ils;
        this.context = ils.getContext();
        this.refresh = ils.getRefresh();
        // The field initializer ran before refresh was known
        locRequest.setInterval(refresh);
        googleApi = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        googleApi.connect();
    }

    private LocationRequest locRequest = new LocationRequest().setInterval(refresh).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private LocationListener locListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location l) {
            // Packs latitude, longitude and accuracy in metres, in that order, into the array the
            // service reads, then flags a position as available.
            double[] pos = new double[3];
            pos[0] = l.getLatitude();
            pos[1] = l.getLongitude();
            pos[2] = l.getAccuracy();
            ils.setGooglePos(pos);
            ils.setPositionAvailable(true);
        }
    };

    @Override
    public void onConnected(Bundle connectionHint) {
        locServices = LocationServices.FusedLocationApi;
        geofencingApi = LocationServices.GeofencingApi;
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }
    
    /**
     * Unregistering the geofence receiver throws if addGeofences never registered it, so that
     * error is swallowed.
     */
    void disconnect(){
        if(!googleApi.isConnected())
            return;
        locServices.removeLocationUpdates(googleApi, locListener);
        try{
           context.unregisterReceiver(callbackGeofences); 
        }catch (Exception e){
            
        }
        googleApi.disconnect();
    }
    
    void requestLocationUpdates(){
        locServices.requestLocationUpdates(googleApi, locRequest, locListener);
        requestingLocationUpdates = true;
    }
    
    void removeLocationUpdates(){
        locServices.removeLocationUpdates(googleApi, locListener);
        requestingLocationUpdates = false;
    }
    
    void addGeofences(List<Building> buildings){
        if(!googleApi.isConnected())
            return;
        List<Geofence> geofences = new ArrayList<Geofence>();
        for( Building b : buildings){
           try {
               // A geometry that does not unmarshal to a Box, or fails to parse, is logged and
               // that building is skipped.
               Box box = (Box)Shape.unmarshal(b.getGeometry());
               float[] res = new float[3];
               // Y is taken as latitude and X as longitude. The circle sits at the box centre with
               // a radius of half the diagonal, so it covers the whole box: a 300 m by 400 m box
               // has a 500 m diagonal and a 250 m radius.
               Location.distanceBetween(box.bottomLeftY,box.bottomLeftX,box.upperRightY,box.upperRightX, res);
               Geofence geo = new Geofence.Builder()
               .setCircularRegion((box.bottomLeftY + box.upperRightY)/2.0, (box.bottomLeftX + box.upperRightX)/2.0, res[0]/2.0f)
               .setExpirationDuration(Geofence.NEVER_EXPIRE)
               .setRequestId(b.getId())
               .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
               geofences.add(geo);
           } catch (Exception e) {
               e.printStackTrace();
           }
            
        }
        // No building gave a geofence, and a request without geofences is refused.
        if(geofences.isEmpty())
            return;
        
        GeofencingRequest.Builder requestBuilder = new GeofencingRequest.Builder();
        // Asks for an enter event at once for buildings the device is already inside.
        requestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        requestBuilder.addGeofences(geofences);
        GeofencingRequest geofenceRequest = requestBuilder.build();
        // The broadcast action is this class's name, matching the receiver registered below.
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        IntentFilter intF = new IntentFilter(getClass().getName());
        Intent in = new Intent(getClass().getName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
        context.registerReceiver(callbackGeofences, intF);
        geofencingApi.addGeofences(googleApi, geofenceRequest, pi );
    }
    
    private BroadcastReceiver callbackGeofences = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract the data included in the Intent
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            
            // Each triggering geofence adds or removes its building id and moves the count by one.
            // The service's task is then updated once per event, and other transition kinds are
            // ignored.
            if(event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER){
                List<Geofence> geos = event.getTriggeringGeofences();
                for(Geofence geo : geos){
                    Log.e("JC","Entering "+geo.getRequestId());
                    ils.addGeofencesBuildingId(geo.getRequestId());
                    ils.incGeofenceCount();
                }
                ils.updateTask();
            }else if(event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT){
                List<Geofence> geos = event.getTriggeringGeofences();
                for(Geofence geo : geos){
                    ils.removeGeofencesBuildingId(geo.getRequestId());
                    ils.decGeofenceCount();
                }
                ils.updateTask();
            }
        }
    };
    
    boolean isRequestingLocationUpdates(){
        return requestingLocationUpdates;
    }
}
