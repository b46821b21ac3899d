package com.ixnotia.admediation.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

/**
 * The library's Volley request queue and connectivity monitor. The first getInstance needs a
 * context; later calls may pass null.
 */
public class DGAdNetwork {
    private static DGAdNetwork sInstance = null;

    private final Context mContext;
    private RequestQueue mRequestQueue = null;
    private final ArrayList<DGAdNetworkListener> mListeners = new ArrayList<>();
    private BroadcastReceiver mReceiver = null;

    private DGAdNetwork(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DGAdNetwork getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DGAdNetwork(context != null ? context : DGAdUtils.getContext());
        }
        return sInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * The active network, or null when the device has none.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public void registerListener(DGAdNetworkListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Connectivity broadcasts are relayed to the listeners on the UI thread until stopMonitoring.
     */
    public void startMonitoring() {
        if (mReceiver != null) {
            return;
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = getNetworkInfo();
                for (DGAdNetworkListener listener : new ArrayList<>(mListeners)) {
                    listener.onNetworkStatusDidChange(info);
                }
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stopMonitoring() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
