/*
 * Keeps app-wide state for the process. onCreate publishes the instance, sets up the image loader,
 * reloads the saved user from a JSON file and starts location tracking. Other code reaches this
 * state through the static getInstance and addToRequestQueue. Location arrives through the
 * LocationListener callbacks: each fix overwrites latitude and longitude and then tries a reverse
 * geocode for the city name. The login flag and push client id live in a private SharedPreferences
 * file, and the user object lives in a file under the app's files directory.
 */
package com.welneto.maomao;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welneto.maomao.log.Logger;
import com.welneto.maomao.model.UserVO;
import com.welneto.maomao.util.AppUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Application: holds the request queue, the logged-in state and user, the push client id and the
 * last known location.
 */
public class MaoMaoApplication extends Application implements LocationListener {
    private static final String TAG = "MaoMaoApplication";
    /**
     * Set in onCreate. getInstance and addToRequestQueue read it, so they depend on the
     * Application having been created.
     */
    private static MaoMaoApplication instance;
    /**
     * Created lazily on the first addToRequestQueue call and reused for every later request.
     */
    private RequestQueue requestQueue;
    private UserVO currentUser;
    /**
     * -200 marks a location that is not known (yet).
     */
    private double latitude = -200;
    /**
     * Uses the same -200 marker as latitude. Both values lie outside the range of any real
     * coordinate, so callers can test either one.
     */
    private double longitude = -200;
    /**
     * Stays null until a reverse geocode returns a locality. After that it changes only when a
     * later lookup finds one.
     */
    private String currentCity;

    public static MaoMaoApplication getInstance() {
        return instance;
    }

    public static void addToRequestQueue(Request request) {
        if (instance.requestQueue == null) {
            instance.requestQueue = Volley.newRequestQueue(instance);
        }
        instance.requestQueue.add(request);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, because startLocating below may call onLocationChanged at once, and the
        // static helpers read instance.
        instance = this;

        // Configured before any adapter calls displayImage. Any display call made without its own
        // options gets the placeholder for loading and failure, plus memory and disk caching.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_no_img_default)
                .showImageOnFail(R.drawable.img_no_img_default)
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options).build());

        // Restores the user written by saveCurrentUser in an earlier run. What comes back when the
        // file is absent is up to AppUtils.
        currentUser = AppUtils.readObjectFromJson(getUserFile(), UserVO.class);
        startLocating();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("maomao_shared_pref", Context.MODE_PRIVATE);
    }

    private File getUserFile() {
        return new File(getFilesDir(), "uservo.gson");
    }

    public boolean isLoggedIn() {
        return AppUtils.isLoggedIn(this, null);
    }

    public void setLoggedIn(boolean loggedIn) {
        // apply() writes to disk asynchronously, but the in-memory preferences see the new value
        // at once.
        getPrefs().edit().putBoolean("logged_in", loggedIn).apply();
    }

    public UserVO getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserVO user) {
        currentUser = user;
    }

    /**
     * Writes the current user to the file the start screen looks for; a null user deletes it.
     */
    public boolean saveCurrentUser() {
        return AppUtils.writeObjectToFile(currentUser, getUserFile());
    }

    public void setClientId(String clientId) {
        getPrefs().edit().putString("client_id", clientId).apply();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCurrentCity() {
        return currentCity;
    }

    /**
     * Takes the last known position at once and keeps following the location providers' updates.
     */
    public void startLocating() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        // One try covers the whole loop, so a SecurityException on one provider also stops every
        // provider after it from being registered.
        try {
            // Only enabled providers are asked. Each cached fix is fed to onLocationChanged in
            // turn, so the last provider with a cached fix sets the starting position. Updates are
            // then requested at most every 60000 ms and only after 100 m of movement.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    onLocationChanged(last);
                }
                manager.requestLocationUpdates(provider, 60000, 100, this);
            }
        } catch (SecurityException e) {
            Logger.warn(TAG, "location permission not granted: " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        try {
            // Asks for a single address. A lookup that throws is only logged, and latitude and
            // longitude keep the new fix.
            List<Address> addresses = new Geocoder(this, Locale.getDefault())
                    .getFromLocation(latitude, longitude, 1);
            // The previous city is kept when the result is null, empty or has no locality.
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
                currentCity = addresses.get(0).getLocality();
            }
        } catch (Exception e) {
            Logger.warn(TAG, "city lookup failed: " + e.getMessage());
        }
    }

    /**
     * The remaining listener callbacks are left empty; only position changes are used.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
