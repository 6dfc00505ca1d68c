/*
 * Opens MapsActivity for object 0 and checks what it draws on the GoogleMap: a fixed base marker,
 * a track polyline, a marker for the newest record and the camera position. History comes either
 * from a separate stub HTTP server reached through the JVM's http proxy properties, or is
 * broadcast straight to the activity with the action it listens on. The tests also cover the
 * traffic menu toggle, the toast for a failed request, and the two record layouts the activity
 * parses.
 */
package oko.tm.oko_pro_classic;

import static oko.tm.oko_pro_classic.Helpers.app;
import static oko.tm.oko_pro_classic.Helpers.object;
import static oko.tm.oko_pro_classic.Helpers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {

    /**
     * The stub server process of the first test; tearDown destroys it so it does not outlive the
     * test.
     */
    private Process historyServer;

    @After
    public void tearDown() {
        // Proxy settings are JVM-wide system properties, so each test clears them for the tests
        // after it.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (historyServer != null) historyServer.destroy();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket is closed before returning, so the
        // stub can bind the port, or, when nothing binds it, connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The default history address goes to this machine's port, as a run of the app does. */
    private static void proxyTo(int port) {
        // HttpURLConnection follows these properties for plain http URLs, so the activity's
        // request reaches the local port without changing its address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static MapsActivity openMap(String imei) {
        // commit writes synchronously, so the IMEI is stored before the activity reads it during
        // setup.
        object(0).edit().putString("imei", imei).commit();
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class, new Intent(app(), MapsActivity.class)
                .putExtra("oko.tm.oko_pro_classic.OBJECT_SETTING", StartActivity.objectsSettings[0])
                .putExtra("oko.tm.oko_pro_classic.OBJECT_NAME", "Car")).setup().get();
        assertEquals("Map, Car", activity.getTitle().toString());
        // The base marker comes first, before any history, so later markers start at index 1.
        Marker base = mapOf(activity).getMarkers().get(0);
        assertEquals("ОКО", base.getTitle());
        assertPosition(50.4539, 30.429, base.getPosition());
        return activity;
    }

    private static GoogleMap mapOf(MapsActivity activity) {
        // A one-element array lets the lambda hand out the map; it is read right after
        // getMapAsync, so the callback must have run by then.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        return map[0];
    }

    private static void assertPosition(double latitude, double longitude, LatLng position) {
        // Positions are compared to within 1e-5 degrees.
        assertEquals(latitude, position.latitude, 1e-5);
        assertEquals(longitude, position.longitude, 1e-5);
    }

    @Test
    public void plotsTheObjectsHistoryFromTheServer_andTogglesTraffic() throws IOException {
        // Each row is device code, record and insert time, separated by tabs; the 999999 row
        // belongs to another device, and the assertions below expect it to be left out.
        File rows = File.createTempFile("history", ".tsv");
        rows.deleteOnExit();
        Files.write(rows.toPath(), List.of(
                "123456\t{GPS,120000,A,5027.2340,N,03025.7400,E,10,90,181226,7,7B,7B,29,0}\t2026-12-18 10:00:00",
                "999999\t{GPS,120000,A,1000.0000,N,01000.0000,E,0,0,181226,7,7B,7B,29,0}\t2026-12-18 10:00:30",
                "123456\t{GPS,120100,A,5028.0000,N,03026.0000,E,20,180,181226,8,7B,7B,29,0}\t2026-12-18 10:01:00"));
        int port = freePort();
        // Runs the stub as a single source file with this JDK's own java launcher, giving it the
        // port and the rows file.
        historyServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/HistoryServer.java", String.valueOf(port), rows.getPath()).redirectErrorStream(true).start();
        // Waits for the stub's first line of output before the map opens, so the request is not
        // sent before the stub has written it.
        new BufferedReader(new InputStreamReader(historyServer.getInputStream())).readLine();
        proxyTo(port);

        MapsActivity activity = openMap("123456");
        GoogleMap map = mapOf(activity);
        // The history arrives asynchronously, so the test polls until the track is drawn.
        waitFor("the track", 10, () -> map.getPolylines().size() == 1);
        List<LatLng> track = map.getPolylines().get(0).getPoints();
        assertPosition(50.4539, 30.429, track.get(0));
        // 5028.0000 N, 03026.0000 E is 50 + 28/60 and 30 + 26/60 degrees; the first point is
        // 5027.2340 → 50 + 27.234/60 = 50.4539.
        assertPosition(50.466667, 30.433333, track.get(1));
        assertEquals(2, map.getMarkers().size());
        Marker last = map.getMarkers().get(1);
        assertPosition(50.466667, 30.433333, last.getPosition());
        // The title carries the row's insert time; the snippet lists the record's speed, azimuth,
        // satellites, GPS date and GPS time.
        assertEquals("Time: 2026-12-18 10:01:00", last.getTitle());
        assertEquals("Speed: 37.0\nAzimuth: 180\nSatellites: 8\nGPS date: 181226\nGPS time: 120100\n", last.getSnippet());
        assertPosition(50.466667, 30.433333, map.getCameraPosition().target);


        // RoboMenu lets the real menu be created without a toolbar; each selection of the item
        // flips traffic.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem traffic = menu.findItem(R.id.menu_map_traffic);
        activity.onOptionsItemSelected(traffic);
        assertTrue(map.isTrafficEnabled());
        activity.onOptionsItemSelected(traffic);
        assertFalse(map.isTrafficEnabled());
    }

    @Test
    public void aFailedHistoryRequestShowsNoData() throws IOException {
        // Nothing listens on the free port, so the request fails and the test expects a "No data"
        // toast.
        proxyTo(freePort());
        openMap("123456");
        waitFor("the toast", 10, () -> "No data".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recordsAreParsedByTheirLayout() {
        // No server here: the response is broadcast directly with the extra "httpResponse", the
        // key RestTask uses, as a JSON object whose buffer_data holds device_code, row_data and
        // insert_date.
        GoogleMap map = mapOf(openMap("12345"));
        String zeroFix = "{GPS,120200,V,0000.0000,N,00000.0000,E,0,0,181226,0,7B,7B,29,0}";
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent(MapsActivity.ACTION_FOR_INTENT_DATA_CALLBACK).putExtra("httpResponse",
                "{\"buffer_data\":["
                + "{\"device_code\":\"12345\",\"row_data\":\"{GPS,120000,A,5027.2340,S,03025.7400,W,0,0,181226,7,7B,7B,29,0}\",\"insert_date\":\"\"},"
                + "{\"device_code\":\"12345\",\"row_data\":\"{12345,Mayak,x,2026-12-18 10:02:00,50.5,30.5,12,45,25,x,x,4.1,1,0}\",\"insert_date\":\"\"},"
                + "{\"device_code\":\"12345\",\"row_data\":\"" + zeroFix + "\",\"insert_date\":\"\"}]}"));
        // LocalBroadcastManager delivers on the main looper, so it is idled before the map is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // ddmm.mmmm with S and W gives negative degrees; the Mayak record has degrees of its own
        List<LatLng> track = map.getPolylines().get(0).getPoints();
        assertPosition(-50.4539, -30.429, track.get(0));
        assertPosition(50.5, 30.5, track.get(1));
        assertEquals(2, map.getMarkers().size());
        Marker mayak = map.getMarkers().get(1);
        assertPosition(50.5, 30.5, mayak.getPosition());
        // insert_date is empty, so the time in the title comes from the Mayak record itself.
        assertEquals("Time: 2026-12-18 10:02:00", mayak.getTitle());
        assertEquals("Speed: 12\nAzimuth: 45\nAccuracy: 25\nBattery: 4.1+\n", mayak.getSnippet());
        // The circle's radius is the Mayak record's accuracy field, 25.
        assertEquals(25, map.getCircles().get(0).getRadius(), 0);
        // a 0,0 fix is shown as a toast and not plotted
        assertEquals(zeroFix, ShadowToast.getTextOfLatestToast());
        assertEquals(1, map.getPolylines().size());
    }
}
