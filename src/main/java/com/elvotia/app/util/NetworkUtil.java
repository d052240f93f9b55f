/*
 * Classifies the active network as unmetered, mobile or none, using ConnectivityManager's active
 * NetworkInfo. Every lookup failure (a null context, a missing service or a missing permission)
 * becomes TYPE_NOT_CONNECTED, and isNetworkAvailable only tests for that value.
 */
package com.elvotia.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvotia.app.PSApplication;

public class NetworkUtil {

    /**
     * Stored by ordinal in sync_history.i_connection_status, so new constants go at the end.
     * TYPE_WIFI covers every unmetered link type (wifi, ethernet); TYPE_MOBILE every other
     * connected link.
     */
    public enum ConnectionStatus {
        TYPE_WIFI,
        TYPE_MOBILE,
        TYPE_NOT_CONNECTED
    }

    /**
     * Static use only.
     */
    private NetworkUtil() {
    }

    /**
     * Never null.
     */
    public static ConnectionStatus getConnectionType(Context context) {
        NetworkInfo activeNetwork = activeNetworkInfo(context);
        // A network that exists but is still connecting counts as not connected.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return ConnectionStatus.TYPE_NOT_CONNECTED;
        }

        int type = activeNetwork.getType();
        // Only these two link types map to TYPE_WIFI; Bluetooth, VPN or any other connected type
        // falls through to TYPE_MOBILE.
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return ConnectionStatus.TYPE_WIFI;
        }
        return ConnectionStatus.TYPE_MOBILE;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getConnectionType(context) != ConnectionStatus.TYPE_NOT_CONNECTED;
    }

    /**
     * Uses the application context, so it can be called where no Context is at hand.
     */
    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(PSApplication.getAppContext());
    }

    private static NetworkInfo activeNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the state is unknown; report no connection.
            return null;
        }
    }
}
