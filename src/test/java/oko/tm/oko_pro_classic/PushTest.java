/*
 * Feeds RemoteMessages built from Bundles to MyFirebaseMessagingService.onMessageReceived and
 * reads the posted notifications from Robolectric's NotificationManager. Setup gives object index
 * 1 the IMEI 222222, the name "Shop" and names for inputs, extensions and a radio sensor, which
 * the expected texts then use. Event messages are checked for title, text, icon and sound;
 * messages carrying a title and body for the text shown as sent; a new token for starting
 * StartActivity without a notification.
 */
package oko.tm.oko_pro_classic;

import static oko.tm.oko_pro_classic.Helpers.app;
import static oko.tm.oko_pro_classic.Helpers.object;
import static oko.tm.oko_pro_classic.Helpers.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A resource URI of the app's alarm sound, compared with the sound of the notification's
     * channel.
     */
    private static final String ALARM_SOUND = "android.resource://oko.tm.oko_pro_classic/" + R.raw.alarm;

    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // StartActivity reads object index i's name from "object_name" + (i + 1), so
        // "object_name2" names the object in objectsSettings[1].
        prefs(StartActivity.START_PREFERENCES).edit().putString("object_name2", "Shop").commit();
        object(1).edit().putString("imei", "222222").putString("name_input1", "Door")
                .putString("name_input8", "Window").putString("name_input2_ext0", "Gate")
                .putString("name_input3_ext2", "Shed").putString("name_radio3", "Hall").commit();
    }

    private static NotificationManager manager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> posted() {
        return shadowOf(manager()).getAllNotifications();
    }

    /** The one notification that the last message posted. */
    private static Notification last() {
        // receiveEvent cancels all notifications first, so exactly one here means the last message
        // posted one.
        assertEquals(1, posted().size());
        return posted().get(0);
    }

    private void receiveEvent(String imei, String event) {
        manager().cancelAll();
        Bundle data = new Bundle();
        data.putString("title", "");
        data.putString("body", "");
        data.putString("imei", imei);
        data.putString("event", event);
        service.onMessageReceived(new RemoteMessage(data));
    }

    /** From Android O on, the sound is the notification channel's. */
    private static String sound(Notification notification) {
        // String.valueOf also turns a channel without sound into "null", so the comparison does
        // not need a null check.
        return String.valueOf(manager().getNotificationChannel(notification.getChannelId()).getSound());
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void anObjectsEventIsNotifiedUnderItsName_withTheAlarmSound() {
        receiveEvent("222222", "301");
        Notification notification = last();
        assertEquals("Shop", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Door: alarm", text(notification));
        assertEquals(ALARM_SOUND, sound(notification));
        assertEquals(R.drawable.ic_warning_black_24dp, notification.getSmallIcon().getResId());

        // Event 200 posts nothing, and the cancel in receiveEvent ensures the door notification
        // does not remain.
        receiveEvent("222222", "200");
        assertTrue(posted().isEmpty());
    }

    @Test
    public void aMessageWithATitleShowsItAsItIs_andAMissingTitleOrBodyCountsAsEmpty() {
        Bundle data = new Bundle();
        data.putString("title", "Server");
        data.putString("body", "Maintenance at 22:00");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals("Server", last().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Maintenance at 22:00", text(last()));

        manager().cancelAll();
        Bundle notification = new Bundle();
        // The gcm.n.* keys make the Bundle a notification payload whose body is "Back online"; the
        // test expects that body shown even with no title.
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.body", "Back online");
        service.onMessageReceived(new RemoteMessage(notification));
        assertEquals("Back online", text(last()));

        manager().cancelAll();
        Bundle event = new Bundle();
        event.putString("imei", "222222");
        event.putString("event", "301");
        // No title or body keys at all: the event is still notified as an event.
        service.onMessageReceived(new RemoteMessage(event));
        assertEquals("Door: alarm", text(last()));
    }

    @Test
    public void eventCodesMapToInputsExtensionsRadioSensorsAndArmSources() {
        // Each code is sent with a fresh notification area; the code is the assertion message, so
        // a failure names the case.
        String[][] cases = {
                { "300", "Door: normal" },
                { "315", "Window: alarm" },
                { "476", "Door: alarm, short circuit" },
                { "499", "Window: alarm" },
                { "1024", "Gate: normal" },
                { "988", "Gate: alarm" },
                { "797", "Shed: alarm, wire break" },
                { "956", "Shed: alarm" },
                { "376", "Hall - violation" },
                { "379", "Hall - sensor battery low" },
                { "337", "tamper: alarm" },
                { "700", "Disarmed by key 7" },
                { "730", "Disarmed by key fob 9" },
                { "650", "Armed by owner 1" },
        };
        for (String[] c : cases) {
            receiveEvent("222222", c[0]);
            assertEquals(c[0], c[1], text(last()));
        }
        // a normal is no alarm
        receiveEvent("222222", "300");
        // The normal state is posted with a sound other than the alarm.
        assertNotEquals(ALARM_SOUND, sound(last()));
    }

    @Test
    public void aNewTokenStartsStartActivity() {
        service.onNewToken("token");
        assertEquals(StartActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // A new token posts no notification; the only effect checked is the started activity.
        assertTrue(posted().isEmpty());
    }
}
