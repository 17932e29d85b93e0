/*
 * Walks every public field of R.layout by reflection and inflates each one whose name resolves to
 * the same id in the packaged resources, counting them as it goes. It then checks that two layouts
 * hold the view classes expected under given ids.
 */
package com.renridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.ListView;

import com.cyroza.nadmediatuner.R;
import com.renridor.activity.MySlider;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources that aapt packages carry R.java's ids: every layout the app has inflates by its R id. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void inflatesEveryLayoutByItsRId() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        int inflated = 0;
        for (Field f : R.layout.class.getFields()) {
            int id = f.getInt(null);
            // A field whose name resolves to another id, or to none (0), is skipped rather than
            // inflated, so only ids the package really carries are counted.
            if (res.getIdentifier(f.getName(), "layout", "com.cyroza.nadmediatuner") == id) {
                // The field name is the assert message, so a failing layout is named in the
                // report.
                assertTrue(f.getName(), inflater.inflate(id, null) != null);
                inflated++;
            }
        }
        // Adding or removing a layout changes this count.
        assertEquals(24, inflated);
        assertTrue(inflater.inflate(R.layout.main, null).findViewById(R.id.seekvolume) instanceof MySlider);
        assertTrue(inflater.inflate(R.layout.dmsbrowser_activity, null).findViewById(R.id.listviewServerContent) instanceof ListView);
    }
}
