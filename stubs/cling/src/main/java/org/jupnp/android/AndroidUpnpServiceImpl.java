/*
 * Stand-in for Cling's Android part, which no registry serves (written against jUPnP and
 * relocated with it to org.fourthline.cling by the shade plugin): an Android service that owns a
 * running UpnpService, whose router it asks of createRouter. Written from CoreUpnpService's calls.
 */
package org.jupnp.android;

import android.app.Service;
import android.content.Context;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

public abstract class AndroidUpnpServiceImpl extends Service {

    protected UpnpService upnpService;

    @Override
    public void onCreate() {
        super.onCreate();
        UpnpServiceImpl service = new UpnpServiceImpl(createConfiguration()) {
            @Override
            protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                return AndroidUpnpServiceImpl.this.createRouter(getConfiguration(), protocolFactory,
                        AndroidUpnpServiceImpl.this);
            }
        };
        service.startup();
        upnpService = service;
    }

    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    protected AndroidRouter createRouter(UpnpServiceConfiguration configuration,
                                         ProtocolFactory protocolFactory, Context context) {
        return new AndroidRouter(configuration, protocolFactory, context);
    }

    @Override
    public void onDestroy() {
        upnpService.shutdown();
        super.onDestroy();
    }
}
