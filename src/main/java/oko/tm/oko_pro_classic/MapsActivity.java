/*
 * Shows the track of one device on a Google map. onCreate reads the device IMEI from the object's
 * preferences, registers two local-broadcast receivers and asks for the map. One receiver takes
 * live records; the other takes the reply to a buffered-history REST request. Both pass matching
 * records to DoParsing. DoParsing splits a comma-separated record, stores the position and
 * readings in the cur_* fields and calls Plot_Data to draw a marker, accuracy circle and line
 * segment. Records parsed before onMapReady only leave their values in cur_*, which onMapReady
 * then shows as a red marker and as the start of the track.
 */
package oko.tm.oko_pro_classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.math.BigInteger;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback  {

    /**
     * Null until onMapReady assigns it; Plot_Data and initCamera reach it only inside try blocks,
     * so a call before then draws nothing.
     */
    private GoogleMap mMap;
    /**
     * Map types selectable by index; initCamera applies the entry at curMapTypeIndex.
     */
    private final int[] MAP_TYPES = { GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_NORMAL,
            GoogleMap.MAP_TYPE_HYBRID,
            GoogleMap.MAP_TYPE_TERRAIN,
            GoogleMap.MAP_TYPE_NONE };
    /**
     * Index into MAP_TYPES; 1 selects MAP_TYPE_NORMAL.
     */
    private int curMapTypeIndex = 1;
    /**
     * Mirrors the checked state of the traffic menu item and is toggled together with the map's
     * traffic layer.
     */
    boolean view_traffic = false;
    /**
     * currentMarker is the green marker of the latest plotted point; marker1 is the red marker
     * onMapReady places for a position parsed before the map existed. Plot_Data removes both
     * before adding a new marker, so at most one of each is on the map.
     */
    Marker currentMarker, marker1;
    /**
     * Accuracy circle around the latest point, replaced on each Plot_Data call.
     */
    Circle currentCircle;
    int temp = 0;
    int temp1 = 1;
    /**
     * Set to the activity itself in onCreate; used for toasts, info-window views and
     * LocalBroadcastManager.
     */
    Context mContext;
    /**
     * Preferences file named by the OBJECT_SETTING extra; only its "imei" key is read.
     */
    SharedPreferences mSettings;
    private static final String TAG = "myLogs";
    BroadcastReceiver br_tcp;
    /**
     * Action shared by the receiver_data filter and the RestTask created in onCreate, which is
     * what routes the REST reply to receiver_data.
     */
    public static final String ACTION_FOR_INTENT_DATA_CALLBACK = "oko.tm.oko_pro_classic.data.MapsActivity";
    /**
     * True once there is a point to draw a line from: set by onMapReady for a pre-map position and
     * by each Plot_Data call that gets through to the end.
     */
    boolean isPrev = false;
    /**
     * Last parsed position in decimal degrees; 0,0 means nothing has been parsed, which onMapReady
     * checks before placing marker1.
     */
    double cur_lon = 0;
    double cur_lat = 0;
    /**
     * Readings of the last parsed record, shown in marker1's title and snippet when the map
     * becomes ready.
     */
    String cur_device_date_time = "";
    String cur_speed = "";
    String cur_azimut = "";
    String cur_sat = "";
    String cur_gps_date = "";
    String cur_gps_time = "";
    /**
     * cur_lat_/cur_lon_ are the point Plot_Data draws; prev_lat_/prev_lon_ hold the previously
     * drawn point, where the next red segment starts.
     */
    double cur_lon_, cur_lat_, prev_lon_, prev_lat_;
    String object_setting = "";
    String object_name = "";
    /**
     * Identifier of the tracked device; records from any other device are dropped. It stays empty
     * when the preferences hold no "imei", and then the history request is not sent.
     */
    String IMEI = "";

    // Обработчик событий от JSON / REST
    private BroadcastReceiver receiver_data =
            new BroadcastReceiver() {
                // Handles the REST reply: the "httpResponse" extra must be a JSON object whose
                // "buffer_data" array holds objects with device_code, row_data and insert_date.
                // Rows are parsed in array order, each drawing a segment from the one before. The
                // last matching row therefore ends as the current position.
                @Override
                public void onReceive(Context context, Intent intent) {
                    String response;
                    // Get response
                    try {
                        response = intent
                                .getStringExtra("httpResponse");
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        // A null or empty reply only shows a toast.
                        if (response == null || response.equals("")) {
                            Toast.makeText(mContext, "No data", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        try {
                            JSONArray jArray = new JSONArray();
                            JSONObject mainObj = new JSONObject(response);
                            // A missing key or a malformed row throws out of the whole loop, so
                            // rows after the first bad one are skipped and only the stack trace is
                            // printed.
                            jArray = mainObj.getJSONArray("buffer_data");
                            for (int y = 0; y < jArray.length(); y++) {
                                JSONObject reader = jArray.getJSONObject(y);
                                String device_code = reader.getString("device_code");
                                String row_data = reader.getString("row_data");
                                String insert_date = reader.getString("insert_date");

                                // Only rows of this device are parsed; their insert_date becomes
                                // the marker time instead of the phone clock.
                                if (device_code.equals(IMEI) == true) {
                                    DoParsing(row_data, insert_date);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {

                    }

                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        mContext = this;

        try {
            Intent intent = getIntent();
            object_setting = intent.getStringExtra("oko.tm.oko_pro_classic.OBJECT_SETTING");
            object_name = intent.getStringExtra("oko.tm.oko_pro_classic.OBJECT_NAME");
            String title = getTitle().toString();
            title = title + ", " + object_name;
            setTitle(title);

            mSettings = getSharedPreferences(object_setting, Context.MODE_PRIVATE);
            if (mSettings.contains("imei")) {
                IMEI = mSettings.getString("imei", "");
            }

            // регистрируем BroadcastReceiver, который будет получать сообщения
            br_tcp = new BroadcastReceiver() {
                // Live records arrive on the "broadcasttomain" action with extras type, data and
                // protocol. Only type "1" is acted on. The data must start with "{", the protocol
                // must be 3, and the first comma-separated field without its brace must equal
                // IMEI; for "{123456,..." that field is "123456".
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Получение значений
                        String type = intent.getStringExtra("type");
                        String data = intent.getStringExtra("data");
                        // A missing protocol extra reads as 0, so such records are never parsed.
                        int oko_protocol = intent.getIntExtra("protocol", 0);

                        Log.d(TAG, "onReceive: type = " + type + ", data = " + data);
                        if ("0".equals(type)) {
                            switch(data) {
                                case "":
                                    break;
                                case "1":
                                    break;
                                case "0":
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ("1".equals(type)) {
                            try {
                                // The IMEI extraction below drops the first character as the
                                // brace, so only brace-prefixed records go on.
                                if (data.startsWith("{") == false) {
                                    return;
                                }
                                if (oko_protocol == 3) {
                                    String record_imei = data.split(",")[0].substring(1);
                                    if (record_imei.equals(IMEI) == false) {
                                        return;
                                    }

                                    // An empty insert_date makes DoParsing stamp the record with
                                    // the phone's current time.
                                    DoParsing(data, "");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // создаем фильтр для BroadcastReceiver
            IntentFilter intFilt = new IntentFilter("oko.tm.oko_pro_classic.broadcasttomain");
            // регистрируем (включаем) BroadcastReceiver
            LocalBroadcastManager.getInstance(mContext).registerReceiver(br_tcp, intFilt);

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // onMapReady is called later with the map; until then mMap stays null.
            mapFragment.getMapAsync(this);

            // The local receiver must be registered before the request is started, so the reply
            // broadcast is not missed; other apps can't reach it.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver_data,
                    new IntentFilter(ACTION_FOR_INTENT_DATA_CALLBACK));
            // Request the buffered history
            SharedPreferences sSettings = getSharedPreferences(StartActivity.START_PREFERENCES, Context.MODE_PRIVATE);
            String server = "tracker-server.example";
            if (sSettings.contains("server")) {
                server = sSettings.getString("server", "tracker-server.example");
            }
            if (server.startsWith("http") == false) {
                server = "http://" + server;
            }
            // History is requested only for an IMEI longer than five characters and only when the
            // server is the default host. The request URL has the form
            // <server>/SocketServer/api.php/buffer_data?filter=device_code,eq,<IMEI>&transform=1.
            if (IMEI.length() > 5 && server.equals("http://tracker-server.example")){
                final String filter = "filter=device_code,eq," + IMEI;
                URL httpGet = new URL(server + "/SocketServer/api.php/buffer_data?" + filter + "&transform=1");
                // RestTask is given ACTION_FOR_INTENT_DATA_CALLBACK, the action receiver_data was
                // registered for above, so the reply is handled there.
                final RestTask task = new RestTask(mContext, ACTION_FOR_INTENT_DATA_CALLBACK);
                task.execute(httpGet);
            }

        } catch (Exception e) {
            // A failure during setup is only printed, and the steps after the failing one are not
            // run.
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // перестаем слушать TCP

            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(br_tcp);
            // Both receivers registered in onCreate are removed so the destroyed activity stops
            // getting broadcasts.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver_data);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStop(){
        super.onStop();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The traffic item of this menu is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The checkmark, view_traffic and the map's traffic layer are switched together so the
        // three stay in step.
        if (item.getItemId() == R.id.menu_map_traffic) {
                if (item.isChecked() == true) {
                    item.setChecked(false);
                    view_traffic = false;
                    mMap.setTrafficEnabled(false);
                } else {
                    item.setChecked(true);
                    view_traffic = true;
                    mMap.setTrafficEnabled(true);
                }

                result = true;
            } else {
                // Any other item gets the default handling.
                result = super.onOptionsItemSelected(item);
            }

        return result;
    }

    /**
     * Called once the map is ready: adds the base marker and, if a position
     * is already known, a marker for it, then moves the camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mMap = googleMap;

            // The base marker uses the app icon at a fixed coordinate and is never removed; when
            // no position has been parsed, the camera centers on it.
            LatLng current_position = new LatLng(50.4539, 30.429);
            mMap.addMarker(new MarkerOptions()
                    .position(current_position)
                    .title("ОКО")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher)));
            if (cur_lon == 0 && cur_lat == 0) {
                initCamera(current_position);
            } else {
                // A record was parsed before the map was ready. Its position becomes the previous
                // point and isPrev is set, so the first Plot_Data draws a segment from here.
                // Meanwhile the red marker1 shows the stored readings until Plot_Data removes it.
                prev_lon_ = cur_lon;
                prev_lat_ = cur_lat;
                isPrev = true;
                current_position = new LatLng(prev_lat_, prev_lon_);
                marker1 = mMap.addMarker(new MarkerOptions()
                                .position(current_position)
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                marker1.setTitle(getString(R.string.map_time) + ": " + cur_device_date_time);
                marker1.setSnippet(getString(R.string.map_speed) + ": " + cur_speed + "\n" + getString(R.string.map_azimuth) + ": " + cur_azimut + "\n" + getString(R.string.map_sat) + ": " + cur_sat + "\n" +
                        getString(R.string.map_gps_date) + ": " + cur_gps_date + "\n" + getString(R.string.map_gps_time) + ": " + cur_gps_time);

                // getInfoWindow returns null, so the map keeps its default frame and asks
                // getInfoContents for the body. The body is a bold, centered black title over a
                // gray snippet whose newline-separated readings each show on their own line.
                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker arg0) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {

                        LinearLayout info = new LinearLayout(mContext);
                        info.setOrientation(LinearLayout.VERTICAL);

                        TextView title = new TextView(mContext);
                        title.setTextColor(Color.BLACK);
                        title.setGravity(Gravity.CENTER);
                        title.setTypeface(null, Typeface.BOLD);
                        title.setText(marker.getTitle());

                        TextView snippet = new TextView(mContext);
                        snippet.setTextColor(Color.GRAY);
                        snippet.setText(marker.getSnippet());

                        info.addView(title);
                        info.addView(snippet);

                        return info;
                    }
                });

                initCamera(current_position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws cur_lat_/cur_lon_ as the newest point. It removes the previous marker, circle and
     * marker1, adds a green marker whose snippet lists only the non-empty readings, adds an
     * accuracy circle and centers the camera. Then it draws a red segment from prev_* and makes
     * this point the new prev_*. Every string argument must be non-null; callers pass "" for a
     * missing reading.
     */
    private void Plot_Data(String date_time, String speed, String azimut, String sat, String gps_date, String gps_time, String accurancy, String battery){

        try {
            LatLng current_position = new LatLng(cur_lat_, cur_lon_);
            if (currentMarker != null) {
                currentMarker.remove();
                currentMarker = null;
            }
            if (currentCircle != null) {
                currentCircle.remove();
                currentCircle = null;
            }
            if (marker1 != null) {
                marker1.remove();
                marker1 = null;
            }
            // Always null here after the removals above, so a new marker is created on every call.
            if (currentMarker == null) {
                if (isPrev) {
                    currentMarker = mMap.addMarker(new MarkerOptions()
                                    .position(current_position)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                } else {
                    currentMarker = mMap.addMarker(new MarkerOptions()
                                    .position(current_position)
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                }
                currentMarker.setTitle(getString(R.string.map_time) + ": " + date_time);
                String snippet = "";
                // Each non-empty reading adds one line "label: value\n"; with speed "18.5" and
                // everything else empty, the snippet is a single speed line.
                if (speed.equals("") == false) {
                    snippet += getString(R.string.map_speed) + ": " + speed + "\n";
                }
                if (azimut.equals("") == false) {
                    snippet += getString(R.string.map_azimuth) + ": " + azimut + "\n";
                }
                if (sat.equals("") == false) {
                    snippet += getString(R.string.map_sat) + ": " + sat + "\n";
                }
                if (gps_date.equals("") == false) {
                    snippet += getString(R.string.map_gps_date) + ": " + gps_date + "\n";
                }
                if (gps_time.equals("") == false) {
                    snippet += getString(R.string.map_gps_time) + ": " + gps_time + "\n";
                }
                if (accurancy.equals("") == false) {
                    snippet += getString(R.string.map_accuracy) + ": " + accurancy + "\n";
                }
                if (battery.equals("") == false) {
                    snippet += getString(R.string.map_bat) + ": " + battery + "\n";
                }
                currentMarker.setSnippet(snippet);

                // The adapter is reinstalled on each call with the same layout as the one in
                // onMapReady, so multi-line snippets render whichever path created the marker.
                mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker arg0) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {

                        LinearLayout info = new LinearLayout(mContext);
                        info.setOrientation(LinearLayout.VERTICAL);

                        TextView title = new TextView(mContext);
                        title.setTextColor(Color.BLACK);
                        title.setGravity(Gravity.CENTER);
                        title.setTypeface(null, Typeface.BOLD);
                        title.setText(marker.getTitle());

                        TextView snippet = new TextView(mContext);
                        snippet.setTextColor(Color.GRAY);
                        snippet.setText(marker.getSnippet());

                        info.addView(title);
                        info.addView(snippet);

                        return info;
                    }
                });
            }


            // The radius is the accuracy in meters. An empty or non-numeric accuracy makes
            // parseDouble throw, and the inner catch leaves the point without a circle; this
            // happens for every brace-layout record, since DoParsing passes "". Fill is
            // translucent red, stroke opaque dark gray.
            if (currentCircle == null) {
                try {
                    currentCircle = mMap.addCircle(new CircleOptions()
                            .center(new LatLng(cur_lat_, cur_lon_))
                            .radius(Double.parseDouble(accurancy))
                            .fillColor(0x20ff0000)
                            .strokeColor(0xff444444)
                            .strokeWidth(5));
                } catch (Exception e) {

                }
            }

            // newLatLng keeps the current zoom, so the user's zoom level survives new points.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(current_position));

            if (isPrev) {
                // Segments are added but not removed here, so the track builds up on the map.
                mMap.addPolyline(new PolylineOptions()
                        .add(new LatLng(prev_lat_, prev_lon_), new LatLng(cur_lat_, cur_lon_))
                        .width(7)
                        .color(Color.RED));
            }
            // Updated only after drawing, so the next call connects from this point; an exception
            // earlier in the method leaves prev_* and isPrev unchanged.
            prev_lat_ = cur_lat_;
            prev_lon_ = cur_lon_;
            isPrev = true;
        } catch (Exception e) {

        }

    }

    /**
     * Initialises the camera at the given location.
     */
    private void initCamera( LatLng location) {
        // Zoom 15, north-up bearing and no tilt; moveCamera jumps without animation.
        try {
            CameraPosition position = CameraPosition.builder()
                    .target( location )
                    .zoom( 15f )
                    .bearing( 0.0f )
                    .tilt( 0.0f )
                    .build();

            mMap.moveCamera( CameraUpdateFactory.newCameraPosition( position ) );

            // The map type and zoom controls are set here, so they take effect only once
            // onMapReady has called this method.
            mMap.setMapType(MAP_TYPES[curMapTypeIndex]);
            mMap.getUiSettings().setZoomControlsEnabled(true);
    } catch (Exception e) {

        }
    }

    /**
     * Parses one comma-separated record and plots it. Records whose second field contains "Mayak"
     * use a short layout with decimal-degree coordinates. All others use a brace-delimited layout
     * with NMEA-style coordinates, hex-coded power values and a variable tail. A record with fewer
     * than 13 fields (short layout) or 14 (brace layout) throws, and the outer catch abandons it;
     * missing tail fields are handled by inner catches.
     */
    private void DoParsing(String request, String insert_date) {
        try {
            /************************* Maiak *****************************/
            int max_num_sensors = 50;

            // String.split drops trailing empty fields, so a record ending in commas yields fewer
            // fields than its commas suggest.
            String[] fields = request.split(",");

            // Short layout: date at 3, latitude 4, longitude 5, speed 6, azimuth 7, accuracy 8 and
            // battery 11. A flag at 12 appends "+" to the battery when it is "1", so battery "85"
            // with flag "1" shows as "85+".
            if (fields[1].contains("Mayak")) {
                String lat = fields[4];
                String lon = fields[5];
                String date_insert = fields[3];
                String speed = fields[6];
                String azimut = fields[7];
                String accurancy = fields[8];
                String battery = fields[11];
                String battery_plus = fields[12];
                if (battery_plus.equals("1") == true) {
                    battery += "+";
                }

                // The cur_* fields are written before the check below, so a 0,0 record resets
                // cur_lat/cur_lon to 0, which onMapReady treats as no position; non-numeric
                // coordinates throw here and nothing is stored.
                cur_lon = new Double(lon);
                cur_lat = new Double(lat);
                cur_device_date_time = date_insert;
                cur_speed = speed;
                cur_azimut = azimut;
                cur_sat = "";
                cur_lon_ = new Double(lon);
                cur_lat_ = new Double(lat);
                cur_gps_date = "";
                cur_gps_time = "";
                // Only the literal strings "0" count as no fix; the raw record is then shown in a
                // toast instead of being plotted.
                if (lat.equals("0") == true && lon.equals("0") == true) {
                    Toast.makeText(mContext, request, Toast.LENGTH_LONG).show();
                    return;
                }

                Plot_Data(date_insert, speed, azimut, "", "", "", accurancy, battery);
                return;
            }

            /************************* Maiak *****************************/
            String protocol = fields[0];
            protocol = protocol.substring(1);

            // The field count decides below where the closing brace sits and which tail fields
            // exist.
            int count_fields = fields.length;

            // Brace layout: GPS time at 1, validity 2, latitude ddmm.mmmm at 3 with N/S at 4,
            // longitude dddmm.mmmm at 5 with E/W at 6, speed in knots 7, azimuth 8, GPS date 9,
            // satellites 10. Then external power 11, internal power 12, battery 13 and a blocked
            // flag at 14, followed by a tail that depends on ost.
            String GPS_time = fields[1];
            String GPS_valid = fields[2];
            String N_S = fields[4];
            String Lat = "";
            Double Latitude = 0.0;
            try {
                // Two degree digits, then minutes: "5027.2340" gives 50 + 27.2340/60 = 50.453900,
                // negated for "S". If the degrees do not parse, Latitude starts at 0 while the
                // minutes are still added. If the minutes fail, Lat stays "" and Latitude keeps
                // only the degrees.
                Latitude = new Double(fields[3].substring(0, 2));
            } catch (Exception e) {

            }
            try {
                Double Latitude_min = new Double(fields[3].substring(2));
                Latitude = Latitude + Latitude_min / 60.0;
                if (N_S.equals("S")) {
                    Latitude = -Latitude;
                }
                Lat = String.format(Locale.ENGLISH, "%.6f", Latitude);
            } catch (Exception e) {

            }

            String E_W = fields[6];
            String Lon = "";
            Double Longitude = 0.0;
            try {
                // Longitude has three degree digits: "03025.7400" gives 30 + 25.74/60 = 30.429000,
                // negated for "W".
                Longitude = new Double(fields[5].substring(0, 3));
            } catch (Exception e) {

            }
            try {
                Double Longitude_min = new Double(fields[5].substring(3));
                Longitude = Longitude + Longitude_min / 60.0;
                if (E_W.equals("W")) {
                    Longitude = -Longitude;
                }
                Lon = String.format(Locale.ENGLISH, "%.6f", Longitude);
            } catch (Exception e) {

            }
            String Speed = "";
            try {
                // Knots times 1.852 gives km/h with one decimal, so 10 knots become "18.5"; an
                // unparsable speed leaves Speed empty.
                Double Speed_ = new Double(fields[7]);
                // узлы в км/ч
                Speed_ = Speed_ * 1.852;
                Speed = String.format(Locale.ENGLISH, "%.1f", Speed_);

            } catch (Exception e) {

            }

            String Azimut = "";
            try {
                // Rounded to whole degrees: "123.6" becomes "124".
                Double azimut = new Double(fields[8]);
                Azimut = String.format(Locale.ENGLISH, "%.0f", azimut);
            } catch (Exception e) {

            }
            String GPS_date = fields[9];
            String Sat = fields[10];
            try {
                // A decimal integer such as "08" becomes "8"; anything else keeps the raw text.
                Double sats = new Double(Integer.parseInt(fields[10], 10));
                Sat = String.format(Locale.ENGLISH, "%.0f", sats);
            } catch (Exception e) {

            }
            Double temp = 0.0;
            // ost stays 5 unless external power contains a decimal point, which makes it 6. With 5
            // the power values are hex tenths and fields 15 to 28 hold temperatures, pressure,
            // state, pulse, altitude, GSM level and two hex temperatures. With 6 the tail holds
            // only state and version at 15 and 16.
            int ost = 5;

            //******************************************Внешнее питание************************************
            String external_power = fields[11];
            try {
                if (external_power.contains(".")) {
                    ost = 6;
                } else {
                    // Hex tenths: "7B" is 123, shown as "12.3".
                    temp = 0.0 + hex2decimal(external_power);
                    external_power = String.format(Locale.ENGLISH, "%.1f", temp / 10.0);
                }
            } catch (Exception e) {

            }

            //******************************************Внутреннее питание************************************
            try {
                hex2decimal(fields[12]);
            } catch (Exception e) {

            }

            //******************************************Аккумулятор************************************
            String battery = fields[13];
            // Decoded like external power but never changes ost; a value containing a point is
            // kept as written.
            try {
                if (battery.contains(".")) {

                } else {
                    temp = 0.0 + hex2decimal(battery);
                    battery = String.format(Locale.ENGLISH, "%.1f", temp / 10.0);
                }
            } catch (Exception e) {

            }

            String blocked = "";
            try {
                // With exactly 15 fields, field 14 is the last one and its final character, the
                // closing brace, is cut: "1}" becomes "1".
                if (count_fields == 15) {
                    blocked = fields[14].substring(0, fields[14].length()-1);
                } else {
                    blocked = fields[14];
                }
            } catch (Exception e) {

            }

            //******************************************Состояние и версия************************************
            String state = "";
            String version = "";
            // With 16 fields the state at 15 ends the record and loses its last character; with 17
            // the version at 16 does. Other counts leave state and version empty.
            if (ost != 5) {
                try {
                    if (count_fields == 16) {
                        state = fields[15].substring(0, fields[15].length() - 1);
                    }
                    if (count_fields == 17) {
                        state = fields[15];
                        version = fields[16].substring(0, fields[16].length() - 1);
                    }
                } catch (Exception e) {

                }
            }

            //******************************************Температура и Давление контроллера************************************
            int mayak = 0;
            String pres_man = "";
            String temp_man = "";
            String temp_man_1 = "";
            String temp_man_2 = "";
            String temp_man_3 = "";
            String temp_man_4 = "";
            String temp_man_5 = "";
            String temp_man_6 = "";
            // Fields 15 to 20 are read in order, so a shorter record stops at the first missing
            // index and keeps the values already read. A point in field 20 sets mayak to 1 and
            // makes that value the pressure, while field 15 serves as the temperature.
            if (ost == 5) {
                try {
                    temp_man_1 = fields[15];
                    temp_man = temp_man_1;
                    temp_man_2 = fields[16];
                    temp_man_3 = fields[17];
                    temp_man_4 = fields[18];
                    temp_man_5 = fields[19];
                    temp_man_6 = fields[20];
                    if (temp_man_6.contains(".")) {
                        mayak = 1;

                        pres_man = temp_man_6;
                    }
                } catch (Exception e) {

                }
            }
            //******************************************Пульс************************************
            String pul_ = "";
            String ext_out_10B = "";
            String high_altitude = "";
            String low_altitude = "";
            String GSM_level = "";
            String Te_1 = "";
            String Te_2 = "";
            // Fields 21 to 28 follow; 27 and 28 are hex temperatures converted to decimal, e.g.
            // "1A" to "26". Field 28 may end with the closing brace, which is dropped before
            // converting, and an empty hex field leaves its temperature empty.
            if (ost == 5) {
                try {
                    state = fields[21];
                    pul_ = fields[22];
                    ext_out_10B = fields[23];
                    high_altitude = fields[24];
                    low_altitude = fields[25];
                    GSM_level = fields[26];
                    if (fields[27].equals("") == false) {
                        Te_1 = String.format(Locale.ENGLISH, "%.0f", (double) hex2decimal(fields[27]));
                    }
                    if (fields[28].contains("}")) {
                        if (fields[28].substring(0, fields[28].length() - 1).equals("") == false) {
                            Te_2 = String.format(Locale.ENGLISH, "%.0f", (double) hex2decimal(fields[28].substring(0, fields[28].length() - 1)));
                        }
                    } else {
                        if (fields[28].equals("") == false) {
                            Te_2 = String.format(Locale.ENGLISH, "%.0f", (double) hex2decimal(fields[28]));
                        }
                    }

                } catch (Exception e) {

                }
            }
            try {
                // The state hex becomes an 8-bit string: "A5" gives "10100101", "5" gives
                // "00000101". An empty or non-hex state makes BigInteger throw, and state keeps
                // its previous text.
                state = hexToBin(state);
                state = Bin_8bits(state);
            } catch (Exception e) {

            }

            // The marker time is the phone clock in the default time zone as "yyyy-MM-dd
            // HH:mm:ss", replaced by insert_date for history rows; datetime keeps the clock value
            // for the sensor table.
            String device_date_time = "";
            long cur = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String datetime = sdf.format(cur);
            if (device_date_time.equals("")) {
                device_date_time = datetime;
            }
            if (insert_date.equals("") == false) {
                device_date_time = insert_date;
            }

            // Written before the fix check, so a rejected record still replaces the stored
            // readings.
            cur_lon = Longitude;
            cur_lat = Latitude;
            cur_device_date_time = device_date_time;
            cur_speed = Speed;
            cur_azimut = Azimut;
            cur_sat = Sat;
            cur_lon_ = Longitude;
            cur_lat_ = Latitude;
            cur_gps_date = GPS_date;
            cur_gps_time = GPS_time;
            // A record whose coordinates both come out as 0, for example because neither parsed,
            // is shown raw in a toast instead of being plotted.
            if (Latitude == 0 && Longitude == 0) {
                Toast.makeText(mContext, request, Toast.LENGTH_LONG).show();
            } else {
                Plot_Data(device_date_time, Speed, Azimut, Sat, GPS_date, GPS_time, "", "");
            }

            // Таблица датчиков: идентификатор и значение
            int sensors_num = 0;
            // The sensor table is two parallel arrays of up to 50 entries, with sensors_num
            // counting the filled ones. Each reading gets a fixed identifier string, and optional
            // readings are added only when non-empty.
            String[] sensor_id = new String[max_num_sensors];
            String[] sensor_data_value = new String[max_num_sensors];
            try {
                int temp_sensors = 0;
                if (ost == 5) {
                    if (mayak == 0) {
                        // Single characters of the 8-bit state become entries, counted from the
                        // left: character 0 as "30", 7 as "69", 4 as "70", 6 as "71" and 1 as
                        // "72". A state shorter than 8 characters makes substring throw and ends
                        // the table there.
                        sensor_id[sensors_num] = "30";
                        sensor_data_value[sensors_num++] = state.substring(0, 1);
                        sensor_id[sensors_num] = "69";
                        sensor_data_value[sensors_num++] = state.substring(7, 8);
                        sensor_id[sensors_num] = "70";
                        sensor_data_value[sensors_num++] = state.substring(4, 5);
                        sensor_id[sensors_num] = "71";
                        sensor_data_value[sensors_num++] = state.substring(6, 7);
                        sensor_id[sensors_num] = "72";
                        sensor_data_value[sensors_num++] = state.substring(1, 2);
                        sensor_id[sensors_num] = "26";
                        sensor_data_value[sensors_num++] = external_power;
                        if (pul_.equals("") == false) {
                            sensor_id[sensors_num] = "50";
                            sensor_data_value[sensors_num++] = pul_;
                        }
                        sensor_id[sensors_num] = "29";
                        sensor_data_value[sensors_num++] = battery;
                        sensor_id[sensors_num] = "60";
                        sensor_data_value[sensors_num++] = GSM_level;
                        sensor_id[sensors_num] = "80";
                        sensor_data_value[sensors_num++] = blocked;
                        if (ext_out_10B.equals("") == false) {
                            sensor_id[sensors_num] = "11";
                            sensor_data_value[sensors_num++] = ext_out_10B;
                        }
                        sensor_id[sensors_num] = "85";
                        sensor_data_value[sensors_num++] = " ";
                        if (Te_1.equals("") == false) {
                            sensor_id[sensors_num] = "82";
                            sensor_data_value[sensors_num++] = Te_1;
                            temp_sensors = 1;
                        }
                        if (Te_2.equals("") == false) {
                            sensor_id[sensors_num] = "83";
                            sensor_data_value[sensors_num++] = Te_2;
                            temp_sensors = 1;
                        }
                        if (temp_man_1.equals("") == false) {
                            sensor_id[sensors_num] = "58";
                            sensor_data_value[sensors_num++] = temp_man_1;
                            temp_sensors = 1;
                        }
                        if (temp_man_2.equals("") == false) {
                            sensor_id[sensors_num] = "53";
                            sensor_data_value[sensors_num++] = temp_man_2;
                            temp_sensors = 1;
                        }
                        if (temp_man_3.equals("") == false) {
                            sensor_id[sensors_num] = "54";
                            sensor_data_value[sensors_num++] = temp_man_3;
                            temp_sensors = 1;
                        }
                        if (temp_man_4.equals("") == false) {
                            sensor_id[sensors_num] = "55";
                            sensor_data_value[sensors_num++] = temp_man_4;
                            temp_sensors = 1;
                        }
                        if (temp_man_5.equals("") == false) {
                            sensor_id[sensors_num] = "56";
                            sensor_data_value[sensors_num++] = temp_man_5;
                            temp_sensors = 1;
                        }
                        if (temp_man_6.equals("") == false) {
                            sensor_id[sensors_num] = "57";
                            sensor_data_value[sensors_num++] = temp_man_6;
                            temp_sensors = 1;
                        }
                    } else {
                        // Pressure variant: pressure, the temperature from field 15 and the GSM
                        // level, without the state bits.
                        sensor_id[sensors_num] = "87";
                        sensor_data_value[sensors_num++] = pres_man;
                        sensor_id[sensors_num] = "59";
                        sensor_data_value[sensors_num++] = temp_man;
                        sensor_id[sensors_num] = "60";
                        sensor_data_value[sensors_num++] = GSM_level;
                        if (ext_out_10B.equals("") == false) {
                            sensor_id[sensors_num] = "11";
                            sensor_data_value[sensors_num++] = ext_out_10B;
                        }
                        sensor_id[sensors_num] = "85";
                        sensor_data_value[sensors_num++] = " ";
                    }
                    // An "84" entry marks that at least one temperature entry was added.
                    if (temp_sensors == 1) {
                        sensor_id[sensors_num] = "84";
                        sensor_data_value[sensors_num++] = " ";
                    }
                    sensor_id[sensors_num] = "86";
                    sensor_data_value[sensors_num++] = GPS_valid;
                    sensor_id[sensors_num] = "73";
                    sensor_data_value[sensors_num++] = Lat;
                    sensor_id[sensors_num] = "74";
                    sensor_data_value[sensors_num++] = Lon;
                    sensor_id[sensors_num] = "75";
                    sensor_data_value[sensors_num++] = Speed;
                    sensor_id[sensors_num] = "76";
                    sensor_data_value[sensors_num++] = Azimut;
                    sensor_id[sensors_num] = "77";
                    sensor_data_value[sensors_num++] = Sat;
                    sensor_id[sensors_num] = "78";
                    sensor_data_value[sensors_num++] = GPS_time;
                    sensor_id[sensors_num] = "79";
                    sensor_data_value[sensors_num++] = GPS_date;
                    sensor_id[sensors_num] = "81";
                    // The altitude halves are joined as text, so "01" and "2C" give "012C".
                    sensor_data_value[sensors_num++] = high_altitude.concat(low_altitude);
                    sensor_id[sensors_num] = "93";
                    sensor_data_value[sensors_num++] = datetime;
                } else {
                    // Brace layout with decimal power: power, battery and blocked flag, then state
                    // characters 6 and 5 when a state was decoded.
                    sensor_id[sensors_num] = "26";
                    sensor_data_value[sensors_num++] = external_power;
                    sensor_id[sensors_num] = "29";
                    sensor_data_value[sensors_num++] = battery;
                    sensor_id[sensors_num] = "80";
                    sensor_data_value[sensors_num++] = blocked;
                    try {
                        if (state.equals("") == false) {
                            sensor_id[sensors_num] = "69";
                            sensor_data_value[sensors_num++] = state.substring(6, 7);
                            sensor_id[sensors_num] = "72";
                            sensor_data_value[sensors_num++] = state.substring(5, 6);
                            // The GSM level is derived only when the record carried a version.
                            if (version.equals("") == false) {
                                // уровень GSM из двух старших битов состояния
                                if (state.substring(0, 2).equals("11")) {
                                    GSM_level = "3";
                                }
                                // For example, state "10000110" has "10" as its first two
                                // characters, so GSM_level becomes "2".
                                if (state.substring(0, 2).equals("10")) {
                                    GSM_level = "2";
                                }
                                if (state.substring(0, 2).equals("01")) {
                                    GSM_level = "1";
                                }
                                if (state.substring(0, 2).equals("00")) {
                                    GSM_level = "0";
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                    sensor_id[sensors_num] = "85";
                    sensor_data_value[sensors_num++] = " ";
                    sensor_id[sensors_num] = "86";
                    sensor_data_value[sensors_num++] = GPS_valid;
                    sensor_id[sensors_num] = "73";
                    sensor_data_value[sensors_num++] = Lat;
                    sensor_id[sensors_num] = "74";
                    sensor_data_value[sensors_num++] = Lon;
                    sensor_id[sensors_num] = "75";
                    sensor_data_value[sensors_num++] = Speed;
                    sensor_id[sensors_num] = "76";
                    sensor_data_value[sensors_num++] = Azimut;
                    sensor_id[sensors_num] = "77";
                    sensor_data_value[sensors_num++] = Sat;
                    sensor_id[sensors_num] = "78";
                    sensor_data_value[sensors_num++] = GPS_time;
                    sensor_id[sensors_num] = "79";
                    sensor_data_value[sensors_num++] = GPS_date;
                    // In this layout GSM_level is non-empty only when it was derived from the
                    // state above, because no field supplies it.
                    if (GSM_level.equals("") == false) {
                        sensor_id[sensors_num] = "60";
                        sensor_data_value[sensors_num++] = GSM_level;
                    }
                    if (version.equals("") == false) {
                        sensor_id[sensors_num] = "12";
                        sensor_data_value[sensors_num++] = version;
                    }
                    sensor_id[sensors_num] = "93";
                    sensor_data_value[sensors_num++] = datetime;
                }
            } catch (Exception e) {

            }

        } catch (Exception e) {

        }
    }

    public void Play_Message() {
        // The player is created and started on its own thread and released when it completes.
        new Thread(new Runnable() {
            // MediaPlayer.create returns null when the resource cannot be prepared; the exception
            // that follows is printed and nothing plays.
            public void run() {
                try {
                    MediaPlayer mp = MediaPlayer.create(mContext,
                            R.raw.message);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Horner's rule over hex digits, case-insensitive: "1f" gives 1*16 + 15 = 31, and an empty
     * string gives 0. A character outside 0-9/A-F adds -1 at its position, and values above
     * 0x7FFFFFFF wrap as int arithmetic does.
     */
    public static int hex2decimal(String s) {
        String digits = "0123456789ABCDEF";
        s = s.toUpperCase();
        int val = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int d = digits.indexOf(c);
            val = 16*val + d;
        }
        return val;
    }

    /**
     * Binary digits without leading zeros: "0F" gives "1111"; empty or non-hex input throws
     * NumberFormatException.
     */
    public static String hexToBin(String hex){
        return new BigInteger(hex, 16).toString(2);
    }

    /**
     * Left-pads to eight characters, so "101" becomes "00000101". Each padding reaches length
     * eight, so at most one branch applies. Empty strings and strings of eight or more characters
     * are returned unchanged.
     */
    public static String Bin_8bits(String Bin) {
        try {
            if (Bin.length() == 1) {
                Bin = "0000000" + Bin;
            }
            if (Bin.length() == 2) {
                Bin = "000000" + Bin;
            }
            if (Bin.length() == 3) {
                Bin = "00000" + Bin;
            }
            if (Bin.length() == 4) {
                Bin = "0000" + Bin;
            }
            if (Bin.length() == 5) {
                Bin = "000" + Bin;
            }
            if (Bin.length() == 6) {
                Bin = "00" + Bin;
            }
            if (Bin.length() == 7) {
                Bin = "0" + Bin;
            }
        } catch (Exception e) {

        }
        return Bin;
    }

    /**
     * Turns a byte reading into a signed temperature string. 0x80 returns "" as no reading, and
     * values up to 125 stay as they are. Larger values map to value minus 256, so 200 gives "-56"
     * and 255 gives "-1".
     */
    private String Calc_T(int temper) {
        String result = "";
        try {
            if (temper == 0x80) {
                return result;
            }
            int T = temper;
            if (T > 125) {
                T = (256 - T) * (-1);
            }
            result = Integer.toString(T);
        } catch (Exception e) {

        }
        return result;
    }

    private String Calc_RF_T(String data) {
        String result = "";
        try {
            // The fourth character must be an upper-case "A" or "E". Then the first two characters
            // are a hex byte passed to Calc_T, so "1A0A" gives "26". Shorter input makes substring
            // throw and returns "".
            String flag_p = data.substring(3, 4);
            if (flag_p.equals("A") || flag_p.equals("E")) {
                String str_T = data.substring(0, 2);
                result = Calc_T(hex2decimal(str_T));
            }
        } catch (Exception e) {

        }
        return result;
    }


}
