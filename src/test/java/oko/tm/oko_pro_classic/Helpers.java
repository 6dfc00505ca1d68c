package oko.tm.oko_pro_classic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests share: the app, its settings files, and waiting on the app's own threads. */
final class Helpers {

    private Helpers() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static SharedPreferences object(int index) {
        return prefs(StartActivity.objectsSettings[index]);
    }

    /**
     * Runs the main looper until the condition holds, for about the given seconds of real time
     * (counted in sleeps: Robolectric's clock stands still unless a test moves it).
     */
    static void waitFor(String what, int seconds, BooleanSupplier condition) {
        for (int tries = seconds * 20; ; tries--) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (tries == 0) fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The newest entry of an object's event log. */
    static String lastEvent(int index) {
        SharedPreferences prefs = object(index);
        int pointer = prefs.getInt("events_pointer", 0);
        return prefs.getString("events_" + ((pointer + 199) % 200), null);
    }
}
