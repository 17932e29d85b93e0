/*
 * Checks the helper classes directly, with no activity running: speaker frame building and its
 * checksum, Wi-Fi capability parsing, time and title-initial formatting, and the radio's XML
 * parsers, request URLs and list cache. Each block builds its input inline and asserts the exact
 * output.
 */
package com.renridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.mlsdev.android.vtuner.data.DirectoryItem;
import com.mlsdev.android.vtuner.data.ItemBase;
import com.mlsdev.android.vtuner.data.PreviousItem;
import com.mlsdev.android.vtuner.data.RadioStationItem;
import com.mlsdev.android.vtuner.io.ResponseParser;
import com.mlsdev.android.vtuner.io.XMLToJSONParser;
import com.mlsdev.android.vtuner.utils.Cache;
import com.mlsdev.android.vtuner.utils.UrlBuilder;
import com.renridor.dlna.util.CharacterParser;
import com.renridor.dlna.util.Utility;
import com.renridor.socket.util.ByteOrStringHelper;
import com.renridor.socket.util.Command;
import com.renridor.socket.util.WifiAdmin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: frames, Wi-Fi capabilities, times and spellings, radio pages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void framesCarryTextBothWays() {
        Command command = new Command();
        byte[] rename = command.setDeviceName("Küche");
        // The name's bytes start at offset 5 of the frame, so decoding from there to the end gives
        // the text back.
        assertEquals("Küche", ByteOrStringHelper.ByteToString(Arrays.copyOfRange(rename, 5, rename.length)));
        // The reply is padded to 50 bytes. Bytes 3 and 4 are set before byte 2 is recomputed by
        // getSum, so the checksum covers them.
        byte[] reply = Arrays.copyOf(rename, 50);
        reply[3] = 0;
        reply[4] = 5;
        reply[2] = command.getSum(reply);
        assertEquals("Küche", command.recvProductName(reply));
        // Changing byte 2 makes the checksum disagree with the frame, so the reply is refused with
        // REQUEST_FAILED.
        reply[2]++;
        assertEquals(Command.REQUEST_FAILED, command.recvProductName(reply));
    }

    @Test
    public void readsWifiCapabilitiesAsTheSpeakerTakesThem() {
        // When WPA and WPA2 are both listed, WPA2 is reported.
        assertEquals("WPA2", WifiAdmin.scanSecurity("[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]"));
        assertEquals("WPA", WifiAdmin.scanSecurity("[WPA-PSK-TKIP][ESS]"));
        assertEquals("WEP", WifiAdmin.scanSecurity("[WEP][ESS]"));
        // Without a WPA or WEP marker the network counts as NONE.
        assertEquals("NONE", WifiAdmin.scanSecurity("[ESS]"));
        // A CCMP cipher is reported as AES, and TKIP as TKIP.
        assertEquals("AES", WifiAdmin.scanCipher("[WPA2-PSK-CCMP][ESS]"));
        assertEquals("TKIP", WifiAdmin.scanCipher("[WPA-PSK-TKIP][ESS]"));
    }

    @Test
    public void showsTimesAndHeadsTitles() {
        assertEquals("00:00", Utility.toTimeString(0));
        // 205 s is 3 min 25 s, shown as 03:25.
        assertEquals("03:25", Utility.toTimeString(205));
        // 3725 s is 1 h 2 min 5 s; from one hour up, an hour field without a leading zero is
        // added.
        assertEquals("1:02:05", Utility.toTimeString(3725));
        // A Chinese title heads under a lowercase letter, while a Latin title keeps its own
        // capital.
        assertEquals("b", CharacterParser.getSpellingFirst("北京"));
        assertEquals("A", CharacterParser.getSpellingFirst("Autumn"));
        // A title starting with a digit, or an empty one, heads under #.
        assertEquals("#", CharacterParser.getSpellingFirst("2 Become 1"));
        assertEquals("#", CharacterParser.getSpellingFirst(""));
    }

    @Test
    public void parsesRadioPagesAndKeepsThemInTheCache() throws Exception {
        String page = "<ListOfItems><ItemCount>120</ItemCount>"
                + "<Item><ItemType>Previous</ItemType><UrlPrevious>http://radio.example/p</UrlPrevious></Item>"
                + "<Item><ItemType>Dir</ItemType><Title>Jazz &amp; Blues</Title><UrlDir>http://radio.example/d</UrlDir></Item>"
                + "<Item><ItemType>Unknown</ItemType><Title>skipped</Title></Item>"
                + "<Item><ItemType>Station</ItemType><StationId>S1</StationId><StationName>One</StationName></Item>"
                + "</ListOfItems>";
        List<ItemBase> items = new ArrayList<ItemBase>();
        Xml.parse(page, new ResponseParser(items));
        // The Unknown item is dropped, so four items parse to three.
        assertEquals(3, items.size());
        assertTrue(items.get(0) instanceof PreviousItem);
        // The ItemCount from the list header is carried by the parsed items.
        assertEquals(120, items.get(0).getItemCount());
        assertEquals("Jazz & Blues", ((DirectoryItem) items.get(1)).getTitle());
        assertEquals("S1", ((RadioStationItem) items.get(2)).getStationId());
        JSONObject json = new JSONObject();
        Xml.parse(page, new XMLToJSONParser(json));
        // The JSON conversion keeps all four items, the Unknown one included.
        assertEquals(4, json.getJSONObject("ListOfItems").getJSONArray("Item").length());

        UrlBuilder urls = UrlBuilder.getInstance();
        urls.setMacValue(RuntimeEnvironment.getApplication(), "tok");
        // getRequestUrlAndr appends mac and dlang. No & is added after a URL ending in ?, but one
        // is added after a URL ending in a parameter.
        assertEquals("http://radio.example/login.asp?mac=tok&dlang=eng", urls.getRequestUrlAndr("http://radio.example/login.asp?"));
        assertEquals("http://radio.example/fav.asp?empty=&mac=tok&dlang=eng", urls.getRequestUrlAndr("http://radio.example/fav.asp?empty="));

        Cache cache = Cache.getInstance();
        List<ItemBase> shown = new ArrayList<ItemBase>(items.subList(1, 2));
        // addList keeps the list object itself, so appendToList grows that same list: shown holds
        // 2 items afterwards.
        cache.addList("root>Favorites>x", shown);
        cache.appendToList("root>Favorites>x", items.subList(2, 3));
        assertSame(shown, cache.getList("root>Favorites>x"));
        assertEquals(2, shown.size());
        // Clears the list stored under a key that holds Favorites.
        cache.removeAll("Favorites");
        assertNull(cache.getList("root>Favorites>x"));
    }
}
