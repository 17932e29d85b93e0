/*
 * Stand-in for Cling's Android part, which no registry serves (written against jUPnP and
 * relocated with it to org.fourthline.cling by the shade plugin): the interface that a bound
 * client reaches the UPnP stack through. Written from CoreUpnpService's calls.
 */
package org.jupnp.android;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
