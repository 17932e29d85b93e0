/*
 * Launches the main activity and checks the state the app reaches on start. The current renderer
 * is the phone's own LOCAL_UDN, and its helper reports a local device. A local media server is
 * registered under that same UDN, and the main screen shows MY_MODEL as the speaker name.
 */
package com.renridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyroza.nadmediatuner.R;
import com.renridor.activity.MainActivity;
import com.renridor.activity.NadApplication;
import com.renridor.dlna.util.UpnpDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The UPnP service and the phone's music server come up and the phone is the renderer. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithPhoneAsRenderer() throws Exception {
        ActivityController<MainActivity> main = AppHost.launch(0);
        NadApplication app = (NadApplication) main.get().getApplication();
        assertEquals(NadApplication.LOCAL_UDN, app.getCurrentDmrDeviceUdn());
        assertTrue(app.getCurrentPlaybackHelper().getDmrHelper().isLocalDevice());
        assertEquals("10.77.0.1", NadApplication.LOCAL_IP);
        // The local server map is keyed by UDN, so one id names the phone both as renderer and as
        // server.
        assertNotNull(UpnpDeviceManager.getInstance().getLocalDmsMap().get(NadApplication.LOCAL_UDN));
        assertEquals(NadApplication.MY_MODEL, ((TextView) main.get().findViewById(R.id.speakername)).getText().toString());
        main.pause().stop().destroy();
        AppHost.stop();
    }
}
