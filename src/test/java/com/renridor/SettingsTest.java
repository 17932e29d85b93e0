package com.renridor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyroza.nadmediatuner.R;
import com.renridor.activity.MainActivity;
import com.renridor.activity.SetEcoActivity;
import com.renridor.activity.SetFirmwareActivity;
import com.renridor.activity.SetNetActivity;
import com.renridor.activity.SettingActivity;
import com.renridor.activity.SettingMenuActivity;
import com.renridor.activity.SoundSetActivity;
import com.renridor.socket.util.Command;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Speaker settings, on the stand-ins Kitchen (MT1, 10.77.0.3) and Living Room (MT2, 10.77.0.2). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ActivityController<MainActivity> main;
    private ActivityController<SettingActivity> settings;
    private ListView speakers;

    @Before
    public void openSettings() throws Exception {
        // The settings activity is built from the intent that the settings control recorded, and
        // is kept as a controller.
        main = AppHost.launch(3);
        main.get().findViewById(R.id.setting).performClick();
        settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        speakers = settings.get().findViewById(R.id.speakers);
        // The adapter is null until the speakers are found, so it is checked before the count.
        AppHost.waitFor(() -> speakers.getAdapter() != null && speakers.getAdapter().getCount() == 2);
    }

    @After
    public void tearDown() throws Exception {
        main.pause().stop().destroy();
        AppHost.stop();
    }

    /** Opens a row's settings menu, then the menu entry given, and returns that screen. */
    private <T extends Activity> T openEntry(int row, int entry, Class<T> screen) {
        speakers.getAdapter().getView(row, null, speakers).findViewById(R.id.setting).performClick();
        Intent menuIntent = shadowOf(settings.get()).getNextStartedActivity();
        SettingMenuActivity menu = Robolectric.buildActivity(SettingMenuActivity.class, menuIntent).setup().get();
        ListView entries = menu.findViewById(R.id.setmenulist);
        entries.getAdapter().getView(entry, null, entries).findViewById(R.id.menuName).performClick();
        if (screen == SettingMenuActivity.class) {
            return screen.cast(menu);
        }
        return Robolectric.buildActivity(screen, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    /** The speakers are listed with their names and firmware versions. */
    @Test
    public void listsSpeakersWithVersions() {
        // Row 1 is Living Room and row 0 is Kitchen, as in renamesSpeaker and updatesFirmware.
        View row = speakers.getAdapter().getView(1, null, speakers);
        assertEquals("Living Room", ((TextView) row.findViewById(R.id.speakername)).getText().toString());
        assertEquals("1.35.0", ((TextView) row.findViewById(R.id.version)).getText().toString());
    }

    /** Entry 0 renames the speaker, on the speaker itself too. */
    @Test
    public void renamesSpeaker() throws Exception {
        openEntry(0, 0, SettingMenuActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.devicetype)).setText("Pantry");
        dialog.findViewById(R.id.ok).performClick();
        // The new name reaches Kitchen as a frame of type 0201.
        AppHost.waitForSpeakerLog("mt1", "frame 0201 Pantry");
        // The name is read back from the speaker itself and then set to Kitchen again, so that
        // later tests find the first name.
        assertEquals("Pantry", new Command().recvDeviceName(AppHost.ask("10.77.0.3", new Command().getDeviceName())));
        AppHost.ask("10.77.0.3", new Command().setDeviceName("Kitchen"));
    }

    /** A Wi-Fi network of the phone's scan is sent with its cipher, security and password. */
    @Test
    public void sendsWifiSettings() throws Exception {
        // A WPA2 network with a CCMP cipher, as if the phone's scan had found it.
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        home.BSSID = "00:11:22:33:44:55";
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        home.level = -40;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(home));
        SetNetActivity net = openEntry(1, 1, SetNetActivity.class);
        // The broadcast makes the screen read the scan results set above; without it the list
        // stays empty.
        net.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ListView networks = net.findViewById(R.id.wifilist);
        AppHost.waitFor(() -> networks.getAdapter() != null && networks.getAdapter().getCount() == 1);
        networks.performItemClick(networks.getAdapter().getView(0, null, networks), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passwd)).setText("secret99");
        dialog.findViewById(R.id.ok).performClick();
        // A 0307 frame comes first, then the network name, two codes and the password, each in its
        // own frame.
        AppHost.waitForSpeakerLog("mt2", "frame 0307 ");
        for (String line : new String[] {"frame 0301 HomeNet", "frame 0303 1", "frame 0302 3", "frame 0304 secret99"}) {
            AppHost.waitForSpeakerLog("mt2", line);
        }
    }

    /** Eco mode is switched on and off. */
    @Test
    public void switchesEcoMode() throws Exception {
        SetEcoActivity eco = openEntry(1, 2, SetEcoActivity.class);
        eco.findViewById(R.id.ecoon).performClick();
        // The eco value is polled from the speaker until the switch has taken effect: 1 for on, 0
        // for off.
        AppHost.waitFor(() -> ask(new Command().getEcoFeature()) == 1);
        eco.findViewById(R.id.ecooff).performClick();
        AppHost.waitFor(() -> ask(new Command().getEcoFeature()) == 0);
    }

    /** The firmware list offers the MT1 a newer firmware, whose update it is sent. */
    @Test
    public void updatesFirmware() throws Exception {
        SetFirmwareActivity firmware = openEntry(0, 3, SetFirmwareActivity.class);
        // Kitchen runs 1.32.0, so the 1.34.0 image in the firmware list is newer.
        assertEquals("1.32.0", ((TextView) firmware.findViewById(R.id.fwversionno)).getText().toString());
        // The dialog open before the check is kept so that the wait can tell when a new dialog
        // appears.
        Dialog before = ShadowDialog.getLatestDialog();
        firmware.findViewById(R.id.firmwareCheck).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(firmware.getText(R.string.newfw), ((TextView) offer.findViewById(R.id.infofwtitle)).getText());
        offer.findViewById(R.id.ok).performClick();
        // The update is sent to Kitchen as a 0600 frame carrying the image URL.
        AppHost.waitForSpeakerLog("mt1", "frame 0600 http://firmware.example/firmwares/mt1-1.34.0.bin");
    }

    /** The gains and the stereo mode are read, set and reset. */
    @Test
    public void setsSound() throws Exception {
        // the settings list's eco queries are answered first, so that the sound screen's replies
        // arrive on their own (its receiver reads the first frame of a read only)
        long settled = System.currentTimeMillis() + 1500;
        AppHost.waitFor(() -> System.currentTimeMillis() > settled);
        SoundSetActivity sound = openEntry(1, 4, SoundSetActivity.class);
        SeekBar bass = sound.findViewById(R.id.bassseekbar);
        // The two readings match gain = progress + 94: progress 6 is gain 100, and 9 is 103.
        AppHost.waitFor(() -> bass.getProgress() == 6);
        // onStopTrackingTouch is called by hand, after the progress is set, so the new bass value
        // is sent as at the end of a drag.
        shadowOf(bass).getOnSeekBarChangeListener().onStopTrackingTouch(bassAt(bass, 9));
        AppHost.waitFor(() -> ask(new Command().getBassGain()) == 103);
        sound.findViewById(R.id.radioleft).performClick();
        AppHost.waitFor(() -> ask(new Command().getStereoFeature()) == 1);
        // Reset restores the starting values: the bar goes back to 6 and the gain to 100.
        sound.findViewById(R.id.redo).performClick();
        assertEquals(6, bass.getProgress());
        AppHost.waitFor(() -> ask(new Command().getBassGain()) == 100);
        sound.findViewById(R.id.radionormal).performClick();
        AppHost.waitFor(() -> ask(new Command().getStereoFeature()) == 0);
    }

    /**
     * Returns the bar, so that it can be set and handed to the listener in one expression.
     */
    private static SeekBar bassAt(SeekBar bar, int progress) {
        bar.setProgress(progress);
        return bar;
    }

    /** The payload byte of Living Room's reply to a request. */
    private static int ask(byte[] request) {
        try {
            // Byte 5 of the reply is read as unsigned. Any failure returns -1, so a polled check
            // stays false and waits instead of throwing.
            return AppHost.ask("10.77.0.2", request)[5] & 0xff;
        } catch (Exception e) {
            return -1;
        }
    }
}
