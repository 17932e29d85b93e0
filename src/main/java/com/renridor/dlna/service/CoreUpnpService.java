/*
 * Runs the Cling UPnP stack as a bound Android service and gives clients a binder that exposes the
 * stack's service, configuration, registry and control point. onCreate stores the application
 * object so that the custom router can reach it when the network type changes. On such a change,
 * the router looks up the device's local address and passes it to the application's music server
 * through refresh. Connectivity listening is switched on so the router is told about those
 * changes.
 */
package com.renridor.dlna.service;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.renridor.activity.NadApplication;
import com.renridor.dlna.music.MusicServer;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.RouterException;

public class CoreUpnpService extends AndroidUpnpServiceImpl
{
    private Binder binder = new Binder();
    private NadApplication myApp;
    /**
     * Each getter reads upnpService when it is called, so clients always see the stack the
     * superclass created, not a copy taken at bind time.
     */
    public class Binder extends android.os.Binder implements AndroidUpnpService
    {
        public UpnpService get(){
            return CoreUpnpService.this.upnpService;
        }
        public UpnpServiceConfiguration getConfiguration(){
            return CoreUpnpService.this.upnpService.getConfiguration();
        }
        public Registry getRegistry(){
            return CoreUpnpService.this.upnpService.getRegistry();
        }
        public ControlPoint getControlPoint (){
            return CoreUpnpService.this.upnpService.getControlPoint();
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();

        myApp = (NadApplication) getApplication();
    }

    @Override
    protected AndroidRouter createRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, final Context context) {
        return new AndroidRouter(configuration, protocolFactory, context) {
            @Override
            protected void onNetworkTypeChange(NetworkInfo oldNetworkInfo, NetworkInfo newNetworkInfo) throws RouterException {
                // The superclass handles the network switch first; only then is the music server
                // given the new address.
                super.onNetworkTypeChange(oldNetworkInfo,newNetworkInfo);
                // If the local address can't be resolved, the exception is only logged and refresh
                // is not called for that change.
                try {
                    InetAddress addr = MusicServer.getLocalIpAddress(context);

                    myApp.getMusicServer().refresh(addr);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Always answers true, so this service asks to be told about connectivity changes.
     */
    protected boolean isListeningForConnectivityChanges() {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder instance, created together with the service.
        return binder;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
}
