package com.renridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renridor.activity.MainActivity;
import com.renridor.activity.NadApplication;
import com.renridor.dlna.util.UpnpDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the UPnP service and the phone's music server come up and the phone is the renderer. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithPhoneAsRenderer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppHost.waitFor(() -> !NadApplication.LOCAL_UDN.isEmpty()
                && ((NadApplication) activity.getApplication()).getCurrentPlaybackHelper() != null);

        NadApplication app = (NadApplication) activity.getApplication();
        assertEquals(NadApplication.LOCAL_UDN, app.getCurrentDmrDeviceUdn());
        assertTrue(app.getCurrentPlaybackHelper().getDmrHelper().isLocalDevice());
        assertFalse(NadApplication.LOCAL_IP.isEmpty());
        assertNotNull(UpnpDeviceManager.getInstance().getLocalDmsMap().get(NadApplication.LOCAL_UDN));
        controller.pause().stop().destroy();
        AppHost.stop();
    }
}
