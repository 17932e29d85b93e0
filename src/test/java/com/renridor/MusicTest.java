package com.renridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyroza.nadmediatuner.R;
import com.renridor.activity.DMSBrowserActivity;
import com.renridor.activity.DMSListActivity;
import com.renridor.activity.MainActivity;
import com.renridor.activity.NadApplication;
import com.renridor.activity.VtunerBrowserActivity;
import com.renridor.dlna.util.CloudBrowseHelper;
import com.renridor.dlna.util.DMSBrowseHelper;
import com.renridor.dlna.util.PlayShuffleState;
import com.renridor.dlna.util.UpnpDeviceManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.fourthline.cling.support.model.DIDLObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Music from the media server stand-in (minidlna, "Home NAS") on a speaker or on the phone. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * Set anew in launch() for each test and run down again in tearDown.
     */
    private ActivityController<MainActivity> main;
    private NadApplication app;

    @Before
    public void launch() throws Exception {
        main = AppHost.launch(3);
        app = (NadApplication) main.get().getApplication();
        // browse() and listsMusicSources expect exactly one server row, so the remote server must
        // be discovered before any test runs.
        AppHost.waitFor(() -> !UpnpDeviceManager.getInstance().getRemoteDmsMap().isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        main.pause().stop().destroy();
        AppHost.stop();
    }

    private DMSListActivity openSources() {
        main.get().findViewById(R.id.music).performClick();
        // Clicking only records the started intent in the shadow; the DMSListActivity is built
        // from that intent and taken through setup so that its views exist.
        return Robolectric.buildActivity(DMSListActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    /** Opens the media server and the folders named, and returns its browser. */
    private DMSBrowserActivity browse(String... folders) throws Exception {
        DMSListActivity sources = openSources();
        ListView servers = sources.findViewById(R.id.lv_ListRenderer);
        // The server list fills asynchronously, and clicking before the single row appears would
        // hit an empty adapter.
        AppHost.waitFor(() -> servers.getAdapter().getCount() == 1);
        servers.performItemClick(servers.getAdapter().getView(0, null, servers), 0, 0);
        DMSBrowserActivity browser = Robolectric.buildActivity(DMSBrowserActivity.class,
                shadowOf(sources).getNextStartedActivity()).setup().get();
        for (String folder : folders) {
            tap(browser, folder);
        }
        return browser;
    }

    /** Waits for the browser to list the title, then taps it. */
    private static void tap(DMSBrowserActivity browser, String title) throws Exception {
        ListView list = browser.findViewById(R.id.listviewServerContent);
        // A lambda can't assign a local variable, so the found position is passed out through a
        // one-element array.
        int[] at = {-1};
        AppHost.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (title.equals(((DIDLObject) list.getAdapter().getItem(i)).getTitle())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], 0);
    }

    /** Plays a track of the Jazz folder: the browser hands it to the main screen. */
    private void play(String title) throws Exception {
        DMSBrowserActivity browser = browse("Browse Folders", "Jazz");
        tap(browser, title);
        // Tapping a track starts MainActivity rather than playing inside the browser, and this
        // assert checks that hand-off.
        assertEquals(MainActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        main.pause().resume();
    }

    /** The sources are this phone, the servers found, and internet radio. */
    @Test
    public void listsMusicSources() throws Exception {
        DMSListActivity sources = openSources();
        ListView servers = sources.findViewById(R.id.lv_ListRenderer);
        AppHost.waitFor(() -> servers.getAdapter().getCount() == 1);
        assertEquals("Home NAS", ((TextView) servers.getAdapter().getView(0, null, servers)
                .findViewById(R.id.deviceName)).getText().toString());

        sources.findViewById(R.id.mydevmusic).performClick();
        // The phone's own music is browsed through a DMSBrowseHelper for LOCAL_UDN, kept as the
        // app's temporary browse helper.
        assertEquals(NadApplication.LOCAL_UDN, ((DMSBrowseHelper) app.getBrowseHelperTemp()).getDeviceUdn());
        assertEquals(DMSBrowserActivity.class.getName(), shadowOf(sources).getNextStartedActivity().getComponent().getClassName());

        sources.findViewById(R.id.myvtuner).performClick();
        // Radio gets a CloudBrowseHelper instead and opens VtunerBrowserActivity.
        assertTrue(app.getBrowseHelperTemp() instanceof CloudBrowseHelper);
        assertEquals(VtunerBrowserActivity.class.getName(), shadowOf(sources).getNextStartedActivity().getComponent().getClassName());
    }

    /** The server's folders are browsed, sorted and headed, and a track plays on the speaker. */
    @Test
    public void browsesServerAndPlaysTrackOnSpeaker() throws Exception {
        // Living Room is the speaker whose log is read as mt2 below.
        AppHost.chooseLivingRoom(main);
        DMSBrowserActivity browser = browse("Browse Folders", "Jazz");
        ListView list = browser.findViewById(R.id.listviewServerContent);
        // Waiting on the first title as well as on the count proves the list is sorted, not just
        // loaded: Autumn Leaves comes before Blue Train.
        AppHost.waitFor(() -> list.getAdapter().getCount() == 2
                && "Autumn Leaves".equals(((DIDLObject) list.getAdapter().getItem(0)).getTitle()));
        assertEquals("Blue Train", ((DIDLObject) list.getAdapter().getItem(1)).getTitle());
        // The first row's header is the initial of its title, A for Autumn Leaves.
        assertEquals("A", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.itemHeader)).getText().toString());
        // an album is listed in track order, also when its tracks carry no track number
        ListView album = browse("Music", "Album", "Jazz Album").findViewById(R.id.listviewServerContent);
        AppHost.waitFor(() -> album.getAdapter().getCount() == 2
                && "Autumn Leaves".equals(((DIDLObject) album.getAdapter().getItem(0)).getTitle()));

        // The Jazz browser is still alive, so the track is tapped there even after the album
        // browse.
        tap(browser, "Blue Train");
        // Paused and resumed as on return from the browser, so that the main screen takes up the
        // handed-over track.
        main.pause().resume();
        // The speaker must log the server's media URL, first set as the transport URI and then
        // played.
        AppHost.waitForSpeakerLog("mt2", "SetAVTransportURI http://10.77.0.2:8200/MediaItems/");
        AppHost.waitForSpeakerLog("mt2", "Play http://10.77.0.2:8200/MediaItems/");
        AppHost.waitFor(() -> "Blue Train".equals(((TextView) main.get().findViewById(R.id.song)).getText().toString()));
    }

    /** The main screen's controls drive the speaker, and its position is shown. */
    @Test
    public void controlsPlayback() throws Exception {
        AppHost.chooseLivingRoom(main);
        play("Autumn Leaves");
        TextView now = main.get().findViewById(R.id.nowtime);
        // The position leaves 00:00 once the speaker reports progress; the length check rules out
        // a blank field.
        AppHost.waitFor(() -> !"00:00".equals(now.getText().toString()) && now.getText().length() > 0);
        // The track is 30 seconds long, shown as 00:30.
        assertEquals("00:30", ((TextView) main.get().findViewById(R.id.totaltime)).getText().toString());

        // While the track plays, the play control pauses it.
        main.get().findViewById(R.id.play).performClick();
        AppHost.waitForSpeakerLog("mt2", "Pause");
        SeekBar position = main.get().findViewById(R.id.seektime);
        // setProgress alone sends nothing. The listener's onStopTrackingTouch is called by hand,
        // as at the end of a drag, and progress 2 reaches the speaker as Seek 00:00:02.
        position.setProgress(2);
        shadowOf(position).getOnSeekBarChangeListener().onStopTrackingTouch(position);
        AppHost.waitForSpeakerLog("mt2", "Seek 00:00:02");

        String song = ((TextView) main.get().findViewById(R.id.song)).getText().toString();
        main.get().findViewById(R.id.next).performClick();
        AppHost.waitFor(() -> "Blue Train".equals(((TextView) main.get().findViewById(R.id.song)).getText().toString()));
        // song was read before next was clicked, so this shows the title changed to Blue Train
        // from another track.
        assertNotEquals(song, "Blue Train");

        // Both controls step the one PlayShuffleState: shuffle sets SHUFFLE, and repeat then moves
        // it on to SHUFFLE_ALL.
        main.get().findViewById(R.id.shuffle).performClick();
        assertEquals(PlayShuffleState.SHUFFLE, app.getCurrentPlaybackHelper().getPlayShuffleState());
        main.get().findViewById(R.id.repeat).performClick();
        assertEquals(PlayShuffleState.SHUFFLE_ALL, app.getCurrentPlaybackHelper().getPlayShuffleState());
    }

    /** The phone itself plays the track, at its music stream's volume. */
    @Test
    public void playsOnPhone() throws Exception {
        // Every data source the MediaPlayer shadow sees reports a 3000 ms duration with no
        // preparation delay, so that local playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // No speaker is chosen, so the phone stays the renderer.
        play("Blue Train");
        AppHost.waitFor(() -> app.getCurrentPlaybackHelper().getDmrHelper().isLocalDevice()
                && "Blue Train".equals(((TextView) main.get().findViewById(R.id.song)).getText().toString()));
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        SeekBar volume = main.get().findViewById(R.id.seekvolume);
        View play = main.get().findViewById(R.id.play);
        // The play control's background turns into the pause drawable once playback runs.
        AppHost.waitFor(() -> shadowOf(play.getBackground()).getCreatedFromResId() == R.drawable.pause);
        // The listener is called directly, with fromUser true, and progress 70 must land as music
        // stream volume 7.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 70, true);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The phone's music library, as MediaStore would answer it: one track. */
    public static class PhoneMusic extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; servesPhoneMusic sets the path
         * before registering it.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns are whatever projection the caller asks for, so the eight values below
            // must match its length and order; MatrixCursor.addRow throws if the counts differ.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The duration of 65000 ms is 65 s, which the browser shows as 00:01:05.
            cursor.addRow(new Object[] {7L, "Morning Song", "Ann Artist", "First Album", path, "audio/mpeg", 11L, 65000L});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The phone's music is a media server that its browser lists and whose files it serves. */
    @Test
    public void servesPhoneMusic() throws Exception {
        // The file in the cache directory holds the bytes that the server must send back
        // unchanged.
        File file = new File(app.getCacheDir(), "morning.mp3");
        Files.write(file.toPath(), "ID3 fake mp3".getBytes(StandardCharsets.UTF_8));
        PhoneMusic.path = file.getPath();
        // Registers the provider under the media authority, so that MediaStore queries reach it.
        Robolectric.setupContentProvider(PhoneMusic.class, "media");
        // The refresh runs after the provider exists, so it reads the one track; it is given the
        // phone's address LOCAL_IP.
        app.getMusicServer().refresh(InetAddress.getByName(NadApplication.LOCAL_IP));

        DMSListActivity sources = openSources();
        sources.findViewById(R.id.mydevmusic).performClick();
        DMSBrowserActivity browser = Robolectric.buildActivity(DMSBrowserActivity.class,
                shadowOf(sources).getNextStartedActivity()).setup().get();
        ListView list = browser.findViewById(R.id.listviewServerContent);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 1);
        DIDLObject track = (DIDLObject) list.getAdapter().getItem(0);
        assertEquals("Morning Song", track.getTitle());
        assertEquals("00:01:05", track.getFirstResource().getDuration());

        // The track's resource URL points at the phone's own server, and fetching it must give
        // back the file's mime type and bytes.
        HttpURLConnection http = (HttpURLConnection) new URL(track.getFirstResource().getValue()).openConnection();
        assertEquals("audio/mpeg", http.getContentType());
        assertEquals("ID3 fake mp3", new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
