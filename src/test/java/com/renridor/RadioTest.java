package com.renridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.cyroza.nadmediatuner.R;
import com.mlsdev.android.vtuner.data.DirectoryItem;
import com.mlsdev.android.vtuner.data.ItemBase;
import com.mlsdev.android.vtuner.data.RadioStationItem;
import com.mlsdev.android.vtuner.utils.Cache;
import com.renridor.activity.DMSListActivity;
import com.renridor.activity.MainActivity;
import com.renridor.activity.NadApplication;
import com.renridor.activity.VtunerBrowserActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Internet radio from the web stand-in, which the app reaches as its HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private ActivityController<MainActivity> main;
    private ListView list;

    @Before
    public void openRadio() throws Exception {
        // the radio's cache lives as long as the app; each test starts with it empty
        Cache.getInstance().removeAll("");
        Cache.getInstance().setHasGetFavorite(false);
        main = AppHost.launch(3);
    }

    @After
    public void tearDown() throws Exception {
        Files.deleteIfExists(Paths.get("target/stand-ins/down"));
        main.pause().stop().destroy();
        AppHost.stop();
    }

    private VtunerBrowserActivity browser() {
        main.get().findViewById(R.id.music).performClick();
        DMSListActivity sources = Robolectric.buildActivity(DMSListActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        sources.findViewById(R.id.myvtuner).performClick();
        VtunerBrowserActivity radio = Robolectric.buildActivity(VtunerBrowserActivity.class,
                shadowOf(sources).getNextStartedActivity()).setup().get();
        list = radio.findViewById(R.id.listviewServerContent);
        return radio;
    }

    /** Waits for a row with the title, then taps the view of the row given. */
    private void tap(String title, int view) throws Exception {
        int[] at = {-1};
        AppHost.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (title.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.itemName)).getText().toString())) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        list.getAdapter().getView(at[0], null, list).findViewById(view).performClick();
    }

    private ItemBase item(int i) {
        return (ItemBase) list.getAdapter().getItem(i);
    }

    /** Token, login and root list, a folder that arrives in pages, and back from the cache. */
    @Test
    public void browsesRadioFolders() throws Exception {
        // the primary host is down: every request goes to the backup
        Files.write(Paths.get("target/stand-ins/down"), "radio.example\n".getBytes());
        VtunerBrowserActivity radio = browser();
        AppHost.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Genres", ((DirectoryItem) item(0)).getTitle());
        AppHost.waitForSpeakerLog("web", "GET http://radio-backup.example/setupapp/partner/asp/browsexml/loginXML.asp?startitems=1&enditems=50&mac=");

        tap("Local Radio", R.id.itemName);
        AppHost.waitFor(() -> list.getAdapter().getCount() == 60);
        assertEquals("Local 60", ((RadioStationItem) item(59)).getName());
        AppHost.waitForSpeakerLog("web", "GET http://radio-backup.example/setupapp/partner/asp/browsexml/navXML.asp?path=root%3ELocal%20Radio&startitems=51&enditems=100&mac=");

        radio.onBackPressed();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Local Radio", ((DirectoryItem) item(1)).getTitle());
    }

    /** With both hosts down, the browser says that browsing failed. */
    @Test
    public void saysWhenRadioIsDown() throws Exception {
        Files.write(Paths.get("target/stand-ins/down"), "radio.example\nradio-backup.example\n".getBytes());
        VtunerBrowserActivity radio = browser();
        AppHost.waitFor(() -> radio.getString(R.string.browseFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getAdapter().getCount());
    }

    /** A station's icon adds it to the favourites, a long press removes it. */
    @Test
    public void addsAndRemovesFavourite() throws Exception {
        browser();
        tap("Genres", R.id.itemName);
        tap("Jazz", R.id.itemName);
        tap("Jazz FM", R.id.itemIcon);
        RadioStationItem jazz = (RadioStationItem) item(0);
        AppHost.waitFor(() -> Cache.getInstance().isFavorite(jazz));
        assertEquals(R.drawable.music_radio_fav, shadowOf(((android.widget.ImageView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.itemIcon)).getDrawable()).getCreatedFromResId());

        list.getAdapter().getView(0, null, list).findViewById(R.id.itemIcon).performLongClick();
        AppHost.waitFor(() -> !Cache.getInstance().isFavorite(jazz));
        AppHost.waitForSpeakerLog("web", "GET http://radio.example/setupapp/partner/asp/browsexml/RemoveFavs.asp?empty=&ID=S100");
    }

    /** A tapped station is sent to the speaker with its mime code, and plays there. */
    @Test
    public void playsStationOnSpeaker() throws Exception {
        AppHost.chooseLivingRoom(main);
        NadApplication app = (NadApplication) main.get().getApplication();

        VtunerBrowserActivity radio = browser();
        tap("Genres", R.id.itemName);
        tap("Rock", R.id.itemName);
        tap("Indie Waves", R.id.itemName);
        assertEquals(MainActivity.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
        main.pause().resume();
        AppHost.waitForSpeakerLog("mt2", "frame 0700 \u0003http://stream.radio.example/S201.mp3");
        android.view.View play = main.get().findViewById(R.id.play);
        AppHost.waitFor(() -> shadowOf(play.getBackground()).getCreatedFromResId() == R.drawable.pause);
        assertEquals("Indie Waves", ((TextView) main.get().findViewById(R.id.singer)).getText().toString());
        AppHost.waitFor(() -> app.getCurrentPlaybackHelper().getSongImage() != null);
        assertNotNull(app.getCurrentPlaybackHelper().getSongImage());
        assertTrue(app.getCurrentPlaybackHelper().getBrowseHelper().getSmscMimeCode() == 3);
    }
}
