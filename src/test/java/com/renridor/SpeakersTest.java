package com.renridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renridor.activity.MainActivity;
import com.renridor.activity.MasterActivtiy;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevUtil;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Speakers: the stand-ins at 10.77.0.2 (MT2), .3 (MT1) and .4 (unsupported). */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {

    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        AppHost.stop();
    }

    /** Job 2: renderers are searched, probed on TCP 50001, and the two NAD ones listed. */
    @Test
    public void findsNadSpeakers() throws Exception {
        main = AppHost.launch(3);
        ActivityController<MasterActivtiy> master = Robolectric.buildActivity(MasterActivtiy.class).setup();
        AppHost.waitFor(() -> DevUtil.getDevList().size() == 2);
        List<DevEntity> devs = DevUtil.getDevList();
        assertEquals("Kitchen", devs.get(0).getDevName());
        assertTrue(devs.get(0).isTypeMT1());
        assertEquals("1.4.2", devs.get(0).getVersion());
        assertEquals("Living Room", devs.get(1).getDevName());
        assertFalse(devs.get(1).isTypeMT1());
        assertEquals(DevEntity.WHA_STATUS.DEFAULT, devs.get(1).getStatus());
        master.pause().stop().destroy();
    }
}
