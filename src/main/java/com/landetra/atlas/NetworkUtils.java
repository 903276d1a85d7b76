/*
 * Reports whether the device has a connected network by asking the system connectivity service
 * about its active network.
 */
package com.landetra.atlas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkUtils {

    /**
     * Returns true if the device has an active, connected network.
     */
    static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and the null check turns that
        // case into false instead of a NullPointerException.
        return networkInfo != null && networkInfo.isConnected();
    }
}
