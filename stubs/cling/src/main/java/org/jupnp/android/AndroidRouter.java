/*
 * Stand-in for Cling's Android part, which no registry serves (written against jUPnP and
 * relocated with it to org.fourthline.cling by the shade plugin): a router that follows Android's
 * connectivity broadcasts and restarts its transports when the network changes.
 */
package org.jupnp.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.RouterImpl;

public class AndroidRouter extends RouterImpl {

    private final Context context;
    private NetworkInfo networkInfo;
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo newNetworkInfo = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            try {
                // In this stub every connectivity broadcast disables the transports and re-enables
                // them if the network is connected, even when the network type is unchanged;
                // Cling's AndroidRouter ignores broadcasts that keep the same type.
                onNetworkTypeChange(networkInfo, newNetworkInfo);
            } catch (RouterException e) {
                e.printStackTrace();
            }
            networkInfo = newNetworkInfo;
        }
    };

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory,
                         Context context) {
        super(configuration, protocolFactory);
        this.context = context;
        networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        context.registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
    }

    protected void onNetworkTypeChange(NetworkInfo oldNetworkInfo, NetworkInfo newNetworkInfo)
            throws RouterException {
        disable();
        if (newNetworkInfo != null && newNetworkInfo.isConnected()) {
            enable();
        }
    }

    @Override
    public void shutdown() throws RouterException {
        context.unregisterReceiver(connectivityReceiver);
        super.shutdown();
    }
}
