/*
 * Broadcast receiver that, on each broadcast, writes the device's last known network location to a
 * Firebase Realtime Database node keyed by the logged-in user's id. It reads the id from
 * LOGIN_PREFS and an isOffline flag from GEO_PREFS. It writes nothing when the flag is set or the
 * id is empty.
 */
package br.com.fenvofen.fenvofen;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class Geolocation extends BroadcastReceiver {
    private DatabaseReference geoReference;
    private SharedPreferences loginPrefs;
    private SharedPreferences geoStatus;

    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        // initializeApp runs before FirebaseDatabase.getInstance, which needs a default Firebase
        // app to exist.
        FirebaseApp.initializeApp(context);

        geoReference = FirebaseDatabase.getInstance().getReference().getRoot().child("geolocation");

        loginPrefs = context.getSharedPreferences("LOGIN_PREFS",Context.MODE_PRIVATE);
        geoStatus = context.getSharedPreferences("GEO_PREFS",Context.MODE_PRIVATE);

        String userId = loginPrefs.getString("userid", "");

        if (!geoStatus.getBoolean("isOffline",false) && !userId.isEmpty()) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // getLastKnownLocation returns a cached fix without asking for a new one, so it can be
            // stale or null; a null fix means nothing is written.
            @SuppressLint("MissingPermission") Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if(location != null) {
                Map<String, Object> new_location = new HashMap<>();
                new_location.put("latitude", location.getLatitude());
                new_location.put("longitude", location.getLongitude());
                // updateChildren replaces only latitude and longitude. Any other children under
                // the user's node are kept. The key read here is the same value as userId.
                geoReference.child(loginPrefs.getString("userid", "")).updateChildren(new_location);
                Log.d("oc_log", "new location " + location.getLatitude() + " | " + location.getLongitude());
            }
        }
    }
}
