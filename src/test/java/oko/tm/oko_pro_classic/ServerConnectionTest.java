/*
 * Runs TCP_client as a Robolectric service against a ServerSocket that the test owns on the
 * loopback address, and plays the server: it reads the lines the client writes and answers with
 * CRLF-ended lines. setUp points the start settings at that socket and gives three objects IMEIs,
 * two on connection "2" and one on "1". tearDown stops the service and waits for the client's stop
 * flags before closing the server socket.
 */
package oko.tm.oko_pro_classic;

import static oko.tm.oko_pro_classic.Helpers.app;
import static oko.tm.oko_pro_classic.Helpers.lastEvent;
import static oko.tm.oko_pro_classic.Helpers.object;
import static oko.tm.oko_pro_classic.Helpers.prefs;
import static oko.tm.oko_pro_classic.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** TCP_client and ClientThread against a server socket of the test's own on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {

    /**
     * The first line the client is expected to send: the IMEIs of the objects on connection "2"
     * (111111 and 222222), joined by "-", with 333333 left out while its connection is "1".
     */
    private static final String REGISTRATION = "{111111-222222/COMMAND:;/OKO-PRO}";

    private ServerSocket server;
    private Socket socket;
    private BufferedReader in;
    private ServiceController<TCP_client> service;
    private ActivityController<StartActivity> start;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; the 20-second timeout makes accept throw
        // instead of hanging if the client never connects.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(20000);
        prefs(StartActivity.START_PREFERENCES).edit().putString("server", "127.0.0.1")
                .putString("port", String.valueOf(server.getLocalPort())).commit();
        object(0).edit().putString("connection", "2").putString("imei", "111111").commit();
        object(1).edit().putString("connection", "2").putString("imei", "222222").commit();
        object(2).edit().putString("connection", "1").putString("imei", "333333").commit();
    }

    @After
    public void tearDown() throws IOException {
        if (service != null) stopService();
        if (start != null) start.destroy();
        server.close();
    }

    private void startService() throws IOException {
        // Both flags are static and stopService waits for them to turn true, so each start clears
        // them first.
        StartActivity.Client_Thread_stop = false;
        StartActivity.Periodic_Thread_stop = false;
        service = Robolectric.buildService(TCP_client.class).create();
        accept();
    }

    private void accept() throws IOException {
        socket = server.accept();
        socket.setSoTimeout(20000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    private void send(String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void stopService() {
        service.destroy();
        service = null;
        // The test takes both stop flags turning true as the sign that the client's threads have
        // ended.
        waitFor("ClientThread's threads to end", 10,
                () -> StartActivity.Client_Thread_stop && StartActivity.Periodic_Thread_stop);
    }

    private String connectionLine() {
        return ((TextView) start.get().findViewById(R.id.connection)).getText().toString();
    }

    @Test
    public void registersReportsRecordsReconnectsAndClosesWithTheService() throws IOException {
        start = Robolectric.buildActivity(StartActivity.class).setup();
        startService();
        // The status stays not connected after the client registers and turns connected once the
        // server sends the registration back.
        assertEquals(REGISTRATION, in.readLine());
        waitFor("not connected", 5, () -> connectionLine().equals(app().getString(R.string.not_connected)));

        send(REGISTRATION);
        waitFor("connected", 5, () -> connectionLine().equals(app().getString(R.string.connected)));
        String record = "{222222,10,0,0,0,0,0,0,0,0,OKO-PRO}";
        send(record);
        // IMEI 222222 belongs to index 1, so the record goes to that object's log and index 0's
        // stays empty.
        waitFor("the record in object 2's log", 5, () -> lastEvent(1) != null && lastEvent(1).endsWith(" " + record));
        assertNull(lastEvent(0));

        // the server drops the line: the client connects and registers again
        socket.close();
        // The client opens a new socket by itself; accept waits for it, and the first line on it
        // is the registration again.
        accept();
        assertEquals(REGISTRATION, in.readLine());
        waitFor("not connected", 5, () -> connectionLine().equals(app().getString(R.string.not_connected)));

        stopService();
        // null means end of stream: destroying the service closes the client's socket.
        assertNull(in.readLine());
    }

    @Test
    public void onlyRecordsWithAnOkoMarkerCount_andAlarmCodesOpenStartActivity() throws IOException {
        startService();
        in.readLine();
        send("{111111,10,0,0,0,0,0,0,0,0,OKO-PRO}"); // 316: counts, no alarm
        send("{111111,01,0,0,0,0,0,0,0,0,XYZ-PR}"); // no OKO marker in field 10
        send("{222222,01,0,0,0,0,OKO-S2}"); // 301, input 1 alarm, OKO-S2 in field 6

        // A one-slot array, because the lambda can capture only an effectively final variable yet
        // must hand the intent out.
        Intent[] opened = new Intent[1];
        waitFor("StartActivity to be opened", 10,
                () -> (opened[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(StartActivity.class.getName(), opened[0].getComponent().getClassName());
        start = Robolectric.buildActivity(StartActivity.class, opened[0]).setup();
        waitFor("the alarm in object 2's log", 15,
                () -> lastEvent(1) != null && lastEvent(1).endsWith(" {222222,01,0,0,0,0,OKO-S2}"));
        // Neither record from 111111 reaches index 0's log, and no second activity start is
        // queued.
        assertNull(lastEvent(0));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anImeiSilentPastItsTimeoutGetsNoData_thenDataRestored() throws IOException {
        // an empty timeout before it watches nothing and leaves this one's watch on
        object(0).edit().putString("alive_timeout", "").commit();
        object(1).edit().putString("alive_timeout", "1").commit();
        start = Robolectric.buildActivity(StartActivity.class).setup();
        startService();
        in.readLine();
        send(REGISTRATION);

        // the watch runs on the real clock: a minute of silence
        String noData = app().getString(R.string.no_data);
        waitFor("no data", 80, () -> lastEvent(1) != null && lastEvent(1).contains(noData));
        assertNull(lastEvent(0));
        // the note is titled with the object's name
        String title = app().getString(R.string.object_2) + ", " + noData;
        // ShadowLog keeps what the app logged under ClientThread.LOG_TAG; one entry must begin
        // with the title.
        assertTrue(ShadowLog.getLogsForTag(ClientThread.LOG_TAG).stream().anyMatch(log -> log.msg.startsWith(title)));

        // A record from the silent IMEI ends the silence and adds the restored note to the same
        // log.
        send("{222222,10,0,0,0,0,0,0,0,0,OKO-PRO}");
        String restored = app().getString(R.string.data_restored);
        waitFor("data restored", 10, () -> lastEvent(1).contains(restored));
    }

    @Test
    public void anEmptyPortFallsBackToTheDefaultOne() throws IOException {
        server.close();
        // Binds the fixed default port, so this test fails if another process already holds it.
        server = new ServerSocket(ClientThread.SERVERPORT, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(20000);
        // An empty port string, not a missing key, is what the client must replace with
        // SERVERPORT.
        prefs(StartActivity.START_PREFERENCES).edit().putString("port", "").commit();
        startService();
        assertEquals(REGISTRATION, in.readLine());
    }

    @Test
    public void sendTokenImeiRegistersTheNewImeisAtOnce() throws IOException {
        start = Robolectric.buildActivity(StartActivity.class).setup();
        startService();
        assertEquals(REGISTRATION, in.readLine());

        // Index 2 joins the Internet objects only in its file; SendTokenIMEI then makes the
        // running client send all three IMEIs in object order.
        object(2).edit().putString("connection", "2").commit();
        StartActivity.SendTokenIMEI(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{111111-222222-333333/COMMAND:;/OKO-PRO}", in.readLine());
    }
}
