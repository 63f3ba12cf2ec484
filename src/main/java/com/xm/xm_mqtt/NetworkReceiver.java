/*
 * Converts each connectivity broadcast into a single boolean for one listener. The value is read
 * from the active network when the broadcast arrives, not from the intent's extras.
 */
package com.xm.xm_mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by MqttManager for android.net.conn.CONNECTIVITY_CHANGE; each broadcast tells the
 * listener whether a network is connected now.
 */
public class NetworkReceiver extends BroadcastReceiver {

    public interface NetworkListener {
        void onNetworkChange(boolean connected);
    }

    private NetworkListener networkListener;

    public void setNetworkListener(NetworkListener networkListener) {
        this.networkListener = networkListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before a listener is set are dropped without querying the system.
        if (networkListener == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and having no active network both report false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        networkListener.onNetworkChange(info != null && info.isConnected());
    }
}
