/*
 * Sends the boot broadcast to the app and checks, through Robolectric's record of started
 * services, that TCP_client starts only once some object's connection is "2".
 */
package oko.tm.oko_pro_classic;

import static oko.tm.oko_pro_classic.Helpers.app;
import static oko.tm.oko_pro_classic.Helpers.object;
import static oko.tm.oko_pro_classic.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnBootReceiverTest {

    private static final Intent BOOT = new Intent(Intent.ACTION_BOOT_COMPLETED);

    @Test
    public void bootStartsTcpClientOnlyForAnObjectOnConnection2() throws InterruptedException {
        object(3).edit().putString("connection", "1").commit();
        app().sendBroadcast(BOOT);
        shadowOf(Looper.getMainLooper()).idle();
        // With connection "1" there is no start to wait for, so the test gives background work a
        // fixed 300 ms to show that no service starts.
        Thread.sleep(300);
        assertNull(shadowOf(app()).getNextStartedService());

        object(7).edit().putString("connection", "2").commit();
        app().sendBroadcast(BOOT);
        shadowOf(Looper.getMainLooper()).idle();
        Intent[] started = new Intent[1];
        // The start may come after the broadcast has returned, so the test polls;
        // getNextStartedService removes each entry it returns, so the result is kept in the
        // holder.
        waitFor("TCP_client to start", 5, () -> (started[0] = shadowOf(app()).getNextStartedService()) != null);
        assertEquals(TCP_client.class.getName(), started[0].getComponent().getClassName());
    }
}
