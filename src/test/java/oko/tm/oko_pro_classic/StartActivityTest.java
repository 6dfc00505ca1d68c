/*
 * Drives StartActivity through Robolectric: the object list and what its items and settings button
 * open, the password gate that PasswordActivity keeps up, and the routing of TCP and SMS reports,
 * sent as local broadcasts, into each object's event log. Each log is a ring of 200 entries,
 * events_0 to events_199, with events_pointer naming the next slot to write. Every test builds
 * start, which tearDown destroys.
 */
package oko.tm.oko_pro_classic;

import static oko.tm.oko_pro_classic.Helpers.app;
import static oko.tm.oko_pro_classic.Helpers.lastEvent;
import static oko.tm.oko_pro_classic.Helpers.object;
import static oko.tm.oko_pro_classic.Helpers.prefs;
import static oko.tm.oko_pro_classic.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private ActivityController<StartActivity> start;

    @After
    public void tearDown() {
        start.destroy();
    }

    /**
     * Takes the oldest activity start not yet taken, or null if none is queued.
     */
    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void showsTheTenObjectsByName_opensTheirScreens_andStartsTcpClient() {
        // Index 2's name is kept in the start file under object_name3.
        prefs(StartActivity.START_PREFERENCES).edit().putString("object_name3", "Garage").commit();
        // Gives one object an Internet connection before start.
        object(4).edit().putString("connection", "2").commit();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
        start = Robolectric.buildActivity(StartActivity.class, launch).setup();

        ListView list = start.get().findViewById(R.id.list_objects);
        assertEquals(10, list.getCount());
        // Objects with no saved name show as Object and their number.
        assertEquals("Object 1", list.getItemAtPosition(0));
        assertEquals("Garage", list.getItemAtPosition(2));
        assertEquals("Object 10", list.getItemAtPosition(9));
        assertEquals(app().getString(R.string.not_connected),
                ((TextView) start.get().findViewById(R.id.connection)).getText().toString());
        Intent[] service = new Intent[1];
        waitFor("TCP_client to start", 5, () -> (service[0] = shadowOf(app()).getNextStartedService()) != null);
        assertEquals(TCP_client.class.getName(), service[0].getComponent().getClassName());

        prefs(StartActivity.START_PREFERENCES).edit().putString("object_name1", "Home").commit();
        // Pausing and resuming reloads the names into the same list view.
        start.pause().resume();
        assertEquals("Home", list.getItemAtPosition(0));

        // Item 2 opens a dialog; its option 2 starts MapsActivity with that object's settings file
        // and name.
        shadowOf(list).performItemClick(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent map = nextStarted();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("object_settings3", map.getStringExtra("oko.tm.oko_pro_classic.OBJECT_SETTING"));
        assertEquals("Garage", map.getStringExtra("oko.tm.oko_pro_classic.OBJECT_NAME"));

        // The settings button opens SettingsObj on the start file.
        start.get().findViewById(R.id.button_settings).performClick();
        Intent settings = nextStarted();
        assertEquals(SettingsObj.class.getName(), settings.getComponent().getClassName());
        assertEquals(StartActivity.START_PREFERENCES, settings.getStringExtra("oko.tm.oko_pro_classic.OBJECT_SETTING"));
    }

    /**
     * PasswordActivity finishes after each try, right or wrong; only need_check_password tells
     * them apart.
     */
    private static void enterPassword(Intent gate, String password) {
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, gate).setup().get();
        ((EditText) activity.findViewById(R.id.txtPassword_)).setText(password);
        activity.findViewById(R.id.button_password).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePasswordGateStaysUntilTheRightPassword() {
        // Set by hand to ask for the gate at the next start.
        StartActivity.need_check_password = true;
        prefs(StartActivity.START_PREFERENCES).edit().putString(StartActivity.START_PREFERENCES_APPPASSWORD, "1234").commit();
        start = Robolectric.buildActivity(StartActivity.class).setup();

        // A wrong and an empty password each leave the flag set, so the next resume raises the
        // gate again.
        for (String wrong : new String[] { "4321", "" }) {
            Intent gate = nextStarted();
            assertEquals(PasswordActivity.class.getName(), gate.getComponent().getClassName());
            enterPassword(gate, wrong);
            assertTrue(StartActivity.need_check_password);
            start.pause().resume();
        }
        enterPassword(nextStarted(), "1234");
        assertFalse(StartActivity.need_check_password);
        start.pause().resume();
        // With the flag cleared, resuming starts nothing.
        assertNull(nextStarted());
    }

    @Test
    public void withoutAPasswordThereIsNoGate() {
        StartActivity.need_check_password = true;
        start = Robolectric.buildActivity(StartActivity.class).setup();
        // No password saved: start clears the flag and opens no gate.
        assertFalse(StartActivity.need_check_password);
        assertNull(nextStarted());
    }

    @Test
    public void reportsGoToTheObjectWhoseImeiOrPhoneMatches() {
        // Near misses for index 0: its IMEI is 222222 short one digit and its phone differs in the
        // last digit, so its log must stay empty.
        object(0).edit().putString("imei", "22222").putString("phone", "0501234568").commit();
        object(1).edit().putString("imei", "222222").putString("phone", "80501234567").commit();
        start = Robolectric.buildActivity(StartActivity.class).setup();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app());

        broadcasts.sendBroadcast(new Intent(ClientThread.TCP_BROADCAST_TO_START_ACTION)
                .putExtra(ClientThread.PARAM_TYPE, ClientThread.DEVICE_DATA)
                .putExtra(ClientThread.PARAM_DATA, "{222222,10,OKO-S2}"));
        broadcasts.sendBroadcast(new Intent(SmsReceiver.SMS_BROADCAST_TO_START_ACTION)
                .putExtra("message", "ALARM").putExtra("sender", "+380501234567"));
        // PARAM_OBJECT 3 lands in index 2's log, the third object's.
        broadcasts.sendBroadcast(new Intent(ClientThread.TCP_BROADCAST_TO_START_ACTION)
                .putExtra(ClientThread.PARAM_TYPE, ClientThread.SYSTEM_DATA)
                .putExtra(ClientThread.PARAM_DATA, "No data").putExtra(ClientThread.PARAM_OBJECT, 3));
        // Local broadcasts reach receivers through the main looper, so idling delivers all three.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(lastEvent(0));
        SharedPreferences second = object(1);
        // Each entry is the date and time, a space, then the data; the first goes to events_0, and
        // two entries move the pointer to 2.
        assertTrue(second.getString("events_0", "").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d \\{222222,10,OKO-S2}"));
        assertTrue(second.getString("events_1", "").endsWith(" ALARM"));
        assertEquals(2, second.getInt("events_pointer", 0));
        assertTrue(lastEvent(2).endsWith(" No data"));
    }

    @Test
    public void theEventRingWrapsAfter200() {
        // The pointer starts at the last slot, so the first record fills events_199 and the second
        // wraps to events_0, leaving the pointer at 1.
        object(0).edit().putString("imei", "111111").putInt("events_pointer", 199).commit();
        start = Robolectric.buildActivity(StartActivity.class).setup();
        for (String code : new String[] { "10", "11" }) {
            LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(ClientThread.TCP_BROADCAST_TO_START_ACTION)
                    .putExtra(ClientThread.PARAM_TYPE, ClientThread.DEVICE_DATA)
                    .putExtra(ClientThread.PARAM_DATA, "{111111," + code + ",OKO-S2}"));
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(object(0).getString("events_199", "").endsWith("{111111,10,OKO-S2}"));
        assertTrue(object(0).getString("events_0", "").endsWith("{111111,11,OKO-S2}"));
        assertEquals(1, object(0).getInt("events_pointer", 0));
    }
}
