/*
 * Holds the four endpoint URLs the app talks to, plus a check for whether the device currently has
 * a connected active network.
 */
package com.cyronor.itsscanner.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Constants {
    public static final String LOGIN = "https://www.app-host.example/api/login_api.php";
    public static final String MIQAAT = "https://www.app-host.example/api/miqaat_api.php";
    public static final String UPLOAD = "https://www.app-host.example/api/upload_api.php";
    public static final String VERIFY = "https://www.app-host.example/api/verify_its_api.php";
    private static ConnectivityManager connectivityManager;
    private static NetworkInfo activeNetworkInfo;

    /**
     * Returns false when there is no active network or it is not connected; the two static fields
     * are overwritten on each call and only hold the last lookup.
     */
    public static boolean CheckInternet(Context ctx) {
        connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }




}
