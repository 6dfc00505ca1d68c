/*
 * Fills object 4's event ring directly in its settings file, opens EventLog with that file and a
 * name, and checks the title and the rows: the whole 200-slot ring is listed newest first, each
 * row numbered from 1.
 */
package oko.tm.oko_pro_classic;

import static oko.tm.oko_pro_classic.Helpers.app;
import static oko.tm.oko_pro_classic.Helpers.object;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    @Test
    public void showsTheObjectsRingNewestFirst_numbered_underItsName() {
        // Pointer 3 makes slot 2 the newest: rows run c, b, a, then wrap to slot 199 ("z"), and
        // the last row is slot 3, never written, so it shows only its number and the separator.
        object(4).edit().putString("events_0", "a").putString("events_1", "b").putString("events_2", "c")
                .putString("events_199", "z").putInt("events_pointer", 3).commit();
        EventLog log = Robolectric.buildActivity(EventLog.class, new Intent(app(), EventLog.class)
                .putExtra("oko.tm.oko_pro_classic.OBJECT_SETTING", StartActivity.objectsSettings[4])
                .putExtra("oko.tm.oko_pro_classic.OBJECT_NAME", "Garage")).setup().get();

        assertEquals("Event log, Garage", log.getTitle().toString());
        ListView list = log.findViewById(R.id.listView_event_log);
        assertEquals(200, list.getCount());
        assertEquals("1  c", list.getItemAtPosition(0));
        assertEquals("3  a", list.getItemAtPosition(2));
        assertEquals("4  z", list.getItemAtPosition(3));
        assertEquals("200  ", list.getItemAtPosition(199));
    }
}
