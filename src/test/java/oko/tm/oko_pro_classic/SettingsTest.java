/*
 * Opens the two preference screens under Robolectric, SettingsObj on the start settings file and
 * SettingsApp on an object's file, each told its file through the OBJECT_SETTING extra. Values go
 * in through choose, which acts as a preference dialog would, so the screens' change listeners run
 * as they do for a user. The tests then read summaries, which preferences are enabled, and the
 * saved files. The second test also closes an object screen and checks the IMEI broadcast and the
 * TCP_client start that follow.
 */
package oko.tm.oko_pro_classic;

import static oko.tm.oko_pro_classic.Helpers.app;
import static oko.tm.oko_pro_classic.Helpers.object;
import static oko.tm.oko_pro_classic.Helpers.prefs;
import static oko.tm.oko_pro_classic.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The android.preference classes used here are deprecated.
 */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static <T extends PreferenceActivity> ActivityController<T> open(Class<T> screen, String file) {
        return Robolectric.buildActivity(screen,
                new Intent(app(), screen).putExtra("oko.tm.oko_pro_classic.OBJECT_SETTING", file)).setup();
    }

    /** What the preference's dialog does with a value the user picked or typed. */
    private static void choose(Preference preference, String value) {
        // A listener that returns false rejects the value: it is neither shown nor saved. With no
        // listener the value is always stored. Any preference that is not a ListPreference is cast
        // to EditTextPreference.
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference) ((ListPreference) preference).setValue(value);
            else ((EditTextPreference) preference).setText(value);
        }
    }

    @Test
    public void startSettingsAreSavedWithTheirSummaries_andUpReturnsToStart() {
        // Saved before the screen opens, so the summary shows it on creation.
        prefs(StartActivity.START_PREFERENCES).edit().putString("object_name1", "Home").commit();
        SettingsObj screen = open(SettingsObj.class, StartActivity.START_PREFERENCES).get();
        assertEquals("Home", screen.findPreference("object_name1").getSummary());
        // Nothing is saved for port in this fresh file, yet its summary shows 31200.
        assertEquals("31200", screen.findPreference("port").getSummary());

        choose(screen.findPreference("server"), "127.0.0.1");
        // Connection "1" disables the server field and "2" enables it again.
        choose(screen.findPreference("connection_"), "1");
        assertFalse(screen.findPreference("server").isEnabled());
        choose(screen.findPreference("connection_"), "2");
        assertTrue(screen.findPreference("server").isEnabled());
        choose(screen.findPreference(StartActivity.START_PREFERENCES_APPPASSWORD), "1234");
        assertEquals("127.0.0.1", screen.findPreference("server").getSummary());
        // The summary shows the list entry, "Own server", while the file holds the value "2".
        assertEquals("Own server", screen.findPreference("connection_").getSummary());
        assertEquals("127.0.0.1", prefs(StartActivity.START_PREFERENCES).getString("server", null));
        assertEquals("2", prefs(StartActivity.START_PREFERENCES).getString("connection_", null));
        assertEquals("1234", prefs(StartActivity.START_PREFERENCES).getString(StartActivity.START_PREFERENCES_APPPASSWORD, null));

        // Up goes through Activity.navigateUpTo, which Robolectric leaves to the system: the test
        // sees the click handled and the parent it goes to
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(StartActivity.class.getName(),
                NavUtils.getParentActivityIntent(screen).getComponent().getClassName());
    }

    @Test
    public void aliveTimeoutFollowsConnection_andClosingRegistersTheImeis() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // Written before the screen opens, so alive_timeout starts enabled and the summary reads
        // Internet.
        object(0).edit().putString("connection", "2").putString("imei", "111111").commit();
        ActivityController<SettingsApp> controller = open(SettingsApp.class, StartActivity.objectsSettings[0]);
        SettingsApp screen = controller.get();
        Preference aliveTimeout = screen.findPreference("alive_timeout");
        Preference connection = screen.findPreference("connection");
        assertTrue(aliveTimeout.isEnabled());
        assertEquals("Internet", connection.getSummary());

        choose(connection, "1");
        assertFalse(aliveTimeout.isEnabled());
        assertEquals("SMS", connection.getSummary());
        choose(connection, "2");
        assertTrue(aliveTimeout.isEnabled());
        choose(screen.findPreference("imei"), "999999");
        assertEquals("999999", screen.findPreference("imei").getSummary());
        // The typed IMEI reaches index 0's file at once, before the screen closes.
        assertEquals("999999", object(0).getString("imei", null));

        // a new object's connection is "1": no keep-alive timeout
        assertFalse(open(SettingsApp.class, StartActivity.objectsSettings[5]).get()
                .findPreference("alive_timeout").isEnabled());

        List<String> registered = new ArrayList<>();
        // Registered before the screen closes, so it records the imei of each
        // CLIENT_BROADCAST_RECIEVE_COMMAND broadcast.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registered.add(intent.getStringExtra("imei"));
            }
        }, new IntentFilter(ClientThread.CLIENT_BROADCAST_RECIEVE_COMMAND));
        // Closing the screen runs its pause, stop and destroy; idling the main looper delivers the
        // local broadcast, and exactly one must arrive, with the IMEI typed above.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("999999"), registered);
        Intent[] service = new Intent[1];
        // TCP_client is expected among the started services after the screen closes.
        waitFor("TCP_client to start", 5, () -> (service[0] = shadowOf(app()).getNextStartedService()) != null);
        assertEquals(TCP_client.class.getName(), service[0].getComponent().getClassName());
        start.destroy();
    }
}
