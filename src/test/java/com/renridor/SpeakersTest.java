package com.renridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyroza.nadmediatuner.R;
import com.renridor.activity.MainActivity;
import com.renridor.activity.MasterActivtiy;
import com.renridor.activity.NadApplication;
import com.renridor.socket.util.Command;
import com.renridor.socket.util.CommandValue;
import com.renridor.socket.util.DevEntity;
import com.renridor.socket.util.DevUtil;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Speakers: the stand-ins at 10.77.0.2 (MT2), .3 (MT1) and .4 (unsupported). */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {

    private ActivityController<MainActivity> main;
    private ActivityController<MasterActivtiy> master;
    private ListView speakers;

    @Before
    public void openSpeakerList() throws Exception {
        main = AppHost.launch(3);
        master = AppHost.openSpeakers(main);
        speakers = master.get().findViewById(R.id.speakers);
    }

    @After
    public void tearDown() throws Exception {
        // The speaker screen goes through pause, stop and destroy before main is destroyed, the
        // reverse of the order in which they were opened.
        master.pause().stop().destroy();
        main.destroy();
        AppHost.stop();
    }

    /** Renderers are searched, probed on TCP 50001, and the two NAD ones listed. */
    @Test
    public void findsNadSpeakers() {
        List<DevEntity> devs = DevUtil.getDevList();
        // Index 0 is the MT1 Kitchen speaker and index 1 the MT2 Living Room one, the order the
        // other tests rely on when they pick rows 0 and 1.
        assertEquals(2, devs.size());
        assertEquals("Kitchen", devs.get(0).getDevName());
        assertTrue(devs.get(0).isTypeMT1());
        assertEquals("1.32.0", devs.get(0).getVersion());
        assertEquals("Living Room", devs.get(1).getDevName());
        assertFalse(devs.get(1).isTypeMT1());
        assertEquals(DevEntity.WHA_STATUS.DEFAULT, devs.get(1).getStatus());
    }

    /** A tapped speaker plays and its volume buttons reach it; "my device" plays again. */
    @Test
    public void choosesSpeakerAndSetsItsVolume() throws Exception {
        DevEntity living = DevUtil.getDevList().get(1);
        // Row 1's view is taken from the adapter and its name clicked, which must make the Living
        // Room speaker's UUID the application's current renderer UDN.
        speakers.getAdapter().getView(1, null, speakers).findViewById(R.id.speakername).performClick();
        NadApplication app = (NadApplication) main.get().getApplication();
        assertEquals(living.getUuid(), app.getCurrentDmrDeviceUdn());

        master.get().onBackPressed();
        // Back on the speaker screen starts MainActivity, so main is brought back by hand with
        // restart, start and resume to show the chosen speaker.
        assertEquals(MainActivity.class.getName(), shadowOf(master.get()).getNextStartedActivity().getComponent().getClassName());
        master.pause().stop();
        main.restart().start().resume();
        TextView name = main.get().findViewById(R.id.speakername);
        assertEquals("Living Room", name.getText().toString());
        SeekBar volume = main.get().findViewById(R.id.seekvolume);
        int before = AppHost.ask("10.77.0.2", new Command().getVolume())[5];
        AppHost.waitFor(() -> volume.getProgress() == before * 10);

        // the main volume row's buttons; the per-speaker rows have their own
        View volumeRow = (View) volume.getParent();
        // One plus click must raise the slider by 10 and the speaker by 1. The speaker is polled
        // until it agrees, and a failed ask only counts as not yet.
        volumeRow.findViewById(R.id.plus).performClick();
        AppHost.waitFor(() -> volume.getProgress() == before * 10 + 10);
        AppHost.waitFor(() -> {
            try {
                return AppHost.ask("10.77.0.2", new Command().getVolume())[5] == before + 1;
            } catch (Exception e) {
                return false;
            }
        });
        volumeRow.findViewById(R.id.minus).performClick();
        AppHost.waitFor(() -> volume.getProgress() == before * 10);

        // the MT1's volume is not set from the slider; the phone's is again
        ActivityController<MasterActivtiy> kitchen = AppHost.openSpeakers(main);
        ListView rows = kitchen.get().findViewById(R.id.speakers);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.speakername).performClick();
        kitchen.get().onBackPressed();
        kitchen.pause().stop().destroy();
        main.restart().start().resume();
        assertFalse(volume.isEnabled());

        ActivityController<MasterActivtiy> again = AppHost.openSpeakers(main);
        again.get().findViewById(R.id.mydevice).performClick();
        assertEquals(NadApplication.LOCAL_UDN, app.getCurrentDmrDeviceUdn());
        again.pause().stop().destroy();
        main.restart().start().resume();
        assertTrue(volume.isEnabled());
        // a volume report with no speaker as the main device leaves the screen up
        main.get().onUpdateVolume(3);
        ShadowLooper.idleMainLooper();
    }

    /** The master button groups a speaker and makes it stand-alone; two masters ask for a reboot. */
    @Test
    public void groupsSpeakers() throws Exception {
        DevEntity kitchen = DevUtil.getDevList().get(0);
        DevEntity living = DevUtil.getDevList().get(1);
        // Clicking masterset on a DEFAULT speaker makes it master. The wait also needs
        // isSettingWHA to be false, so that the second click comes only after the first change has
        // finished.
        speakers.getAdapter().getView(1, null, speakers).findViewById(R.id.masterset).performClick();
        AppHost.waitFor(() -> living.getStatus() == DevEntity.WHA_STATUS.MASTER && !living.isSettingWHA());
        speakers.getAdapter().getView(1, null, speakers).findViewById(R.id.masterset).performClick();
        AppHost.waitFor(() -> living.getStatus() == DevEntity.WHA_STATUS.DEFAULT && !living.isSettingWHA());
        // Byte 5 of the WHA status reply shows that the speaker itself, not only the app's entity,
        // is back to status 0.
        assertEquals(0, AppHost.ask("10.77.0.2", new Command().getWHAStatus())[5]);

        speakers.getAdapter().getView(0, null, speakers).findViewById(R.id.masterset).performClick();
        AppHost.waitFor(() -> kitchen.getStatus() == DevEntity.WHA_STATUS.MASTER);
        speakers.getAdapter().getView(1, null, speakers).findViewById(R.id.masterset).performClick();
        AppHost.waitFor(() -> living.getStatus() == DevEntity.WHA_STATUS.MASTER);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(speakers.getAdapter().getCount(), speakers.getCount());
        AppHost.waitForSpeakerLog("mt1", "frame 0307");
        AppHost.waitForSpeakerLog("mt2", "frame 0307");
        AppHost.ask("10.77.0.2", new Command().setWHAStatus(CommandValue.WHA_STAND_ALONE));
        AppHost.ask("10.77.0.3", new Command().setWHAStatus(CommandValue.WHA_STAND_ALONE));
    }
}
