package com.renridor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.cyroza.nadmediatuner.R;
import com.renridor.activity.MainActivity;
import com.renridor.activity.MasterActivtiy;
import com.renridor.activity.NadApplication;
import com.renridor.dlna.service.CoreUpnpService;
import com.renridor.dlna.util.UpnpDeviceManager;
import com.renridor.socket.service.SocketService;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What Android does for the app and Robolectric leaves out: it creates the UPnP service that the
 * activities bind, runs the services they start, and turns the main looper while the app works.
 */
public final class AppHost {

    private static CoreUpnpService upnpService;

    /** Creates CoreUpnpService and hands its binder to every bindService. */
    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, CoreUpnpService.class);
        upnpService = Robolectric.buildService(CoreUpnpService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CoreUpnpService.class), upnpService.onBind(intent));
    }

    /** Starts the app at its launcher activity and waits until the phone plays and the speakers are seen. */
    public static ActivityController<MainActivity> launch(int renderers) throws InterruptedException {
        start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        NadApplication app = (NadApplication) main.get().getApplication();
        waitFor(() -> app.getCurrentPlaybackHelper() != null
                && UpnpDeviceManager.getInstance().getRemoteDmrMap().size() >= renderers);
        return main;
    }

    /** Opens the speaker list from the main screen, as its speaker button does, once both NAD speakers are listed. */
    public static ActivityController<MasterActivtiy> openSpeakers(ActivityController<MainActivity> main) throws InterruptedException {
        main.get().findViewById(R.id.speaker).performClick();
        ActivityController<MasterActivtiy> master = Robolectric.buildActivity(MasterActivtiy.class,
                shadowOf(main.get()).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        main.pause().stop();
        master.setup();
        ListView speakers = master.get().findViewById(R.id.speakers);
        waitFor(() -> speakers.getAdapter().getCount() == 2);
        return master;
    }

    /** Chooses the Living Room speaker in the speaker list and goes back to the main screen. */
    public static void chooseLivingRoom(ActivityController<MainActivity> main) throws InterruptedException {
        ActivityController<MasterActivtiy> master = openSpeakers(main);
        ListView speakers = master.get().findViewById(R.id.speakers);
        speakers.getAdapter().getView(1, null, speakers).findViewById(R.id.speakername).performClick();
        master.get().onBackPressed();
        master.pause().stop().destroy();
        main.restart().start().resume();
    }

    /** Sends one frame to a speaker stand-in on its own connection and returns its reply. */
    public static byte[] ask(String ip, byte[] frame) throws IOException {
        try (Socket socket = new Socket(ip, 50001)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(frame);
            byte[] reply = new byte[50];
            socket.getInputStream().read(reply);
            return reply;
        }
    }

    /** Waits until a stand-in's log holds a line that starts so; it writes one for each request it takes. */
    public static void waitForSpeakerLog(String speaker, String line) throws InterruptedException {
        waitFor(() -> {
            try {
                return Files.readAllLines(Paths.get("target/stand-ins/" + speaker + ".log")).stream()
                        .anyMatch(l -> l.startsWith(line));
            } catch (IOException e) {
                return false;
            }
        });
    }

    /**
     * Ends the UPnP service. Requests it cuts short call back with their failure: those callbacks
     * are run here, while this test's screens still exist, not in the next test.
     */
    public static void stop() throws InterruptedException {
        if (upnpService != null) {
            upnpService.onDestroy();
            upnpService = null;
        }
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the services the app started, as Android would. */
    public static void runStartedServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SocketService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(SocketService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** Turns the main looper, running started services, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            runStartedServices();
            // the main looper's clock moves on with real time, so delayed work runs as on a phone
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }
}
