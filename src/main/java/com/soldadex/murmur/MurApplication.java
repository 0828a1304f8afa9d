/*
 * Sets up process-wide services when the app starts: a repeating alarm for the push service, the
 * shared Volley request queue, location tracking, network state, the device udid and channel, the
 * Baidu map manager and push initialization. Location fixes come from the last known location and
 * from later updates. Both pass through printGpsLocation, which reverse-geocodes them and stores
 * the position and region name in Utils. Activities reach the queue and the async HTTP client
 * through static getters, so getQueue returns null until onCreate has run.
 */
package com.soldadex.murmur;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.BMapManager;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.PushService;
import com.soldadex.utils.Utils;
import com.loopj.android.http.AsyncHttpClient;

import java.io.IOException;
import java.util.List;

public class MurApplication extends Application {

    public static final String TAG = "MurApplication";
    
    static {
        // Loaded in the static initializer so that the native map library is present before
        // BMapManager is created in onCreate.
        System.loadLibrary("BaiduMapSDK_v2_4_1");
    }
    
    private static RequestQueue mQueue;
    
    private static AsyncHttpClient httpClient = new AsyncHttpClient();
    
    private static BMapManager mBMapMan = null;
	
    private Geocoder mGeocoder;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        startPendingIntent();
        
        mQueue = Volley.newRequestQueue(getApplicationContext());
        setupGPS();
        getAPNType();
        Utils.setupUdid(this);
        Utils.setupChannel(this);

        mBMapMan = new BMapManager(this);
        mBMapMan.init(null);
        mBMapMan.start();
        
        PushManager.getInstance().initialize(this.getApplicationContext());
    }

    private void setupGPS() {
        mGeocoder = new Geocoder(this);

        LocationManager gpsManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        // Passing true returns only an enabled provider. When none is enabled, no location work is
        // set up at all.
        String bestProvider = gpsManager.getBestProvider(criteria, true);
        if (bestProvider != null) {
            // Updates arrive at most every 20 seconds (20 * 1000 ms) and only after a move of at
            // least 10 metres. The last known fix is handled right away, so a position can be
            // stored before the first update arrives.
            gpsManager.requestLocationUpdates(bestProvider, 20 * 1000, 10, new GpsLocationListener());
            Location location = gpsManager.getLastKnownLocation(bestProvider);
            printGpsLocation(location);
        }
    }

    private void getAPNType(){
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, and it is handed to Utils.setNetwork as it is.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        Utils.setNetwork(networkInfo);
    }
    
    private void printGpsLocation(Location loc) {
        if (loc == null) {
            Log.d(TAG, "loc is null");

        } else {
            Log.d(TAG, "lat=" + loc.getLatitude());
            Log.d(TAG, "longi=" + loc.getLongitude());

            String cityName = "";
            List<Address> addList = null;
            try {
                // Asks for at most one address. On a geocoder IOException the list stays null and
                // cityName stays empty, and that empty name is still stored with the location.
                addList = mGeocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                
            } catch (IOException e) {
                ;
            }
            if (addList != null && addList.size() > 0) {
                // Admin area names are concatenated, so several results would run together with no
                // separator.
                for (int i = 0; i < addList.size(); i++) {
                    Address add = addList.get(i);
                    cityName += add.getAdminArea();
                }
            }

            Log.i(TAG, "city = " + cityName);

            Utils.setGPS(loc, cityName);
        }
    }

    private class GpsLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            printGpsLocation(loc);
        }

        @Override
        public void onProviderDisabled(String str) {
            Log.d(TAG, "onProviderDisabled : " + str);
        }

        @Override
        public void onProviderEnabled(String str) {
            Log.d(TAG, "onProviderEnabled : " + str);
        }

        @Override
        public void onStatusChanged(String str, int arg1, Bundle arg2) {
            Log.d(TAG, "onStatusChanged : " + str + ", " + arg1);
        }

    }

    public static RequestQueue getQueue() {
        return mQueue;
    }
    
    public static AsyncHttpClient getHttpClient(){
        return httpClient;
    }
    
    public void startPendingIntent(){
        AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);  
        Intent intent=new Intent(this,PushService.class);  
        // Request code 0 and no flags mean each app start gets the same PendingIntent, so
        // setRepeating replaces the earlier schedule rather than adding another.
        PendingIntent pi=PendingIntent.getService(this, 0, intent, 0);  
        // 5 * 60 * 1000 = 300000 ms. The first alarm fires one interval from now and then repeats
        // at that period, and RTC alarms do not wake a sleeping device.
        int interval=5*60*1000;//5min
        long triggerAtTime=System.currentTimeMillis()+interval;  
        am.setRepeating(AlarmManager.RTC,triggerAtTime, interval, pi);  
    }
}
