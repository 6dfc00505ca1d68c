/*
 * The launcher screen: the ten objects by name and the server connection's state. Tapping an
 * object offers its settings, event log and map; the button opens the start settings. The other
 * parts report here: ClientThread's device records and keep-alive notes, and SmsReceiver's SMS
 * each go into the matching object's event log. While this screen exists, its flags in
 * ClientThread and SmsReceiver are set.
 */
package oko.tm.oko_pro_classic;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

/**
 * Holds the process-wide flags and the static appContext that let other parts reach this screen:
 * appContext is set in onCreate and never cleared, so SendTokenIMEI keeps working after the screen
 * is destroyed but does nothing before the first onCreate.
 */
public class StartActivity extends AppCompatActivity {

    /**
     * onResume builds the name keys as START_PREFERENCES_OBJECT + (i + 1), so the numbered
     * constants below must keep that pattern: object index 0 reads "object_name1" and index 9
     * reads "object_name10".
     */
    public static final String START_PREFERENCES = "start_settings";
    public static final String START_PREFERENCES_APPPASSWORD = "app_password";
    public static final String START_PREFERENCES_OBJECT = "object_name";
    public static final String START_PREFERENCES_OBJECT1 = "object_name1";
    public static final String START_PREFERENCES_OBJECT2 = "object_name2";
    public static final String START_PREFERENCES_OBJECT3 = "object_name3";
    public static final String START_PREFERENCES_OBJECT4 = "object_name4";
    public static final String START_PREFERENCES_OBJECT5 = "object_name5";
    public static final String START_PREFERENCES_OBJECT6 = "object_name6";
    public static final String START_PREFERENCES_OBJECT7 = "object_name7";
    public static final String START_PREFERENCES_OBJECT8 = "object_name8";
    public static final String START_PREFERENCES_OBJECT9 = "object_name9";
    public static final String START_PREFERENCES_OBJECT10 = "object_name10";

    // файлы настроек объектов
    public static final String[] objectsSettings = { "object_settings1", "object_settings2",
            "object_settings3", "object_settings4", "object_settings5", "object_settings6",
            "object_settings7", "object_settings8", "object_settings9", "object_settings10" };

    /**
     * Default names used when the start settings hold none for an object; index i belongs to
     * objectsSettings[i], and onResume walks it over names.length, so it needs at least as many
     * entries as objectsSettings.
     */
    private static final int[] objectNames = { R.string.object_1, R.string.object_2,
            R.string.object_3, R.string.object_4, R.string.object_5, R.string.object_6,
            R.string.object_7, R.string.object_8, R.string.object_9, R.string.object_10 };

    // screens offered for an object, in the order of R.array.object_screens
    private static final Class<?>[] objectScreens = { SettingsApp.class, EventLog.class, MapsActivity.class };

    /**
     * Ring size for each object's event log: addEvent wraps the pointer modulo this value, and
     * EventLogTest expects EventLog to show exactly this many rows.
     */
    private static final int EVENTS_SIZE = 200;

    // пароль проверяется при каждом запуске приложения
    public static volatile boolean need_check_password = true;

    // set by ClientThread when its threads end
    public static volatile boolean Client_Thread_stop = false;
    public static volatile boolean Periodic_Thread_stop = false;

    private static Context appContext;

    /**
     * Backing array of the list adapter, one slot per settings file; onResume overwrites the slots
     * in place and then calls notifyDataSetChanged so the list redraws.
     */
    private final String[] names = new String[objectsSettings.length];
    private ArrayAdapter<String> namesAdapter;
    private TextView connectionView;

    /**
     * One receiver serves both registered actions: the SMS action goes to addSms, and every other
     * intent is read as a ClientThread record by its PARAM_TYPE; records of any other type are
     * ignored.
     */
    private final BroadcastReceiver br_start = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsReceiver.SMS_BROADCAST_TO_START_ACTION.equals(intent.getAction())) {
                addSms(intent);
                return;
            }
            String type = intent.getStringExtra(ClientThread.PARAM_TYPE);
            String data = intent.getStringExtra(ClientThread.PARAM_DATA);
            if (ClientThread.STATUS_CONNECTION.equals(type)) {
                // Only a status equal to CONNECT_TO_SERVER shows "connected"; any other status
                // text, including null, shows "not connected".
                connectionView.setText(ClientThread.CONNECT_TO_SERVER.equals(data)
                        ? R.string.connected : R.string.not_connected);
            } else if (ClientThread.DEVICE_DATA.equals(type)) {
                // запись устройства "{IMEI,код,...}"
                String imei = data.split(",")[0].substring(1);
                // The IMEI is the text before the first comma without its opening brace, e.g.
                // "{123456,GPS,..." gives "123456". Every object with that stored IMEI gets the
                // record, so two objects sharing an IMEI both log it, while objects with no stored
                // IMEI never match.
                for (int i = 0; i < objectsSettings.length; i++) {
                    if (imei.equals(getPrefs(objectsSettings[i]).getString("imei", null))) {
                        addEvent(i, data);
                    }
                }
            } else if (ClientThread.SYSTEM_DATA.equals(type)) {
                // ClientThread numbers objects from 1, so the index is one less: object 3 logs
                // into objectsSettings[2].
                addEvent(intent.getIntExtra(ClientThread.PARAM_OBJECT, 0) - 1, data);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Must be set before startClient below and before any later static SendTokenIMEI call,
        // both of which use this context.
        appContext = getApplicationContext();

        connectionView = (TextView) findViewById(R.id.connection);
        namesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
        ListView list = (ListView) findViewById(R.id.list_objects);
        list.setAdapter(namesAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(StartActivity.this)
                        .setTitle(names[position])
                        .setItems(R.array.object_screens, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes objectScreens, so R.array.object_screens must have
                                // no more items than objectScreens; position is final so the inner
                                // listener can read it, and it indexes names and objectsSettings
                                // alike.
                                openObject(objectScreens[which], objectsSettings[position], names[position]);
                            }
                        })
                        .show();
            }
        });
        findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start settings screen gets START_PREFERENCES as its settings file, the same
                // file onResume reads object names and the app password from.
                openObject(SettingsObj.class, START_PREFERENCES, getString(R.string.settings));
            }
        });

        // The receiver is registered before the two flags are set, so while either flag reads true
        // br_start is already listening.
        IntentFilter filter = new IntentFilter(ClientThread.TCP_BROADCAST_TO_START_ACTION);
        filter.addAction(SmsReceiver.SMS_BROADCAST_TO_START_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(br_start, filter);
        ClientThread.StartActivity_Started = true;
        SmsReceiver.StartActivity_Started = true;

        // an SMS that started this screen; a re-created screen has logged it already
        if (savedInstanceState == null) addSms(getIntent());
        // Runs on every creation, so a re-created screen checks again whether TCP_client should
        // run.
        startClient(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A launch while this screen exists arrives here; addSms ignores intents without a
        // "message" extra, such as a plain launcher tap.
        addSms(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Names are read on every resume, so a name changed in the start settings screen shows
        // when the user comes back.
        SharedPreferences start = getPrefs(START_PREFERENCES);
        for (int i = 0; i < names.length; i++) {
            names[i] = start.getString(START_PREFERENCES_OBJECT + (i + 1), getString(objectNames[i]));
        }
        namesAdapter.notifyDataSetChanged();

        // The flag is static, so it lasts for the process: with no stored password it is cleared
        // at once; otherwise PasswordActivity opens on each resume for as long as the flag stays
        // true.
        if (need_check_password) {
            if ("".equals(start.getString(START_PREFERENCES_APPPASSWORD, ""))) {
                need_check_password = false;
            } else {
                startActivity(new Intent(this, PasswordActivity.class));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate in reverse: the flags are cleared with the receiver unregistered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(br_start);
        ClientThread.StartActivity_Started = false;
        SmsReceiver.StartActivity_Started = false;
        super.onDestroy();
    }

    /**
     * Sends the IMEIs of the objects on connection "2" to the server as a registration line.
     * With start_client, TCP_client is started first when an object needs it.
     */
    public static void SendTokenIMEI(boolean start_client) {
        // No StartActivity has been created in this process yet, so there is no context for prefs
        // or broadcasts and nothing is sent.
        if (appContext == null) return;
        if (start_client) startClient(appContext);
        Intent intent = new Intent(ClientThread.CLIENT_BROADCAST_RECIEVE_COMMAND);
        intent.putExtra("command", "");
        intent.putExtra("imei", ClientThread.getIMEIs(appContext));
        intent.putExtra("password", "");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    // OnBootReceiver holds the rule: TCP_client runs when an object is on connection "2"
    private static void startClient(Context context) {
        // Calling onReceive directly runs the receiver's rule synchronously on the caller's thread
        // with a bare Intent, without sending a broadcast.
        new OnBootReceiver().onReceive(context, new Intent());
    }

    private void openObject(Class<?> screen, String object_setting, String object_name) {
        Intent intent = new Intent(this, screen);
        // EventLogTest and MapsActivityTest open their screens with these same extra keys, so
        // renaming them breaks both the screens' callers and the tests.
        intent.putExtra("oko.tm.oko_pro_classic.OBJECT_SETTING", object_setting);
        intent.putExtra("oko.tm.oko_pro_classic.OBJECT_NAME", object_name);
        startActivity(intent);
    }

    // SMS from SmsReceiver: to the objects whose phone matches the sender by its tail
    private void addSms(Intent intent) {
        String message = intent.getStringExtra("message");
        // A null message means the intent did not come from SmsReceiver, e.g. the launcher's own
        // intent, and nothing is logged.
        if (message == null) return;
        String sender = phoneTail(intent.getStringExtra("sender"));
        for (int i = 0; i < objectsSettings.length; i++) {
            // Numbers compare by their last PHONE_NUMBER_TAIL digits, so with a tail of 9,
            // "+380501234567" and "0501234567" both give "501234567" and match; an object with no
            // phone gives "", which matches only an empty sender tail.
            if (phoneTail(getPrefs(objectsSettings[i]).getString("phone", "")).equals(sender)) {
                addEvent(i, message);
            }
        }
    }

    private static String phoneTail(String phone) {
        int tail = SmsReceiver.PHONE_NUMBER_TAIL;
        // A number no longer than the tail is compared whole.
        return phone.length() > tail ? phone.substring(phone.length() - tail) : phone;
    }

    /**
     * Stores an event in the object's 200-slot ring, which EventLog.loadArray reads: the entry
     * goes under events_<pointer>, and the pointer moves on to the next slot.
     */
    private void addEvent(int object, String text) {
        SharedPreferences prefs = getPrefs(objectsSettings[object]);
        // The pointer names the next slot to write, so the newest entry sits one slot before it;
        // with pointer 199 the entry goes to events_199 and the pointer wraps to 0, the oldest
        // slot, which the next event overwrites.
        int pointer = prefs.getInt("events_pointer", 0);
        String time = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(System.currentTimeMillis());
        // Entry and pointer go in one editor, so they are saved together; apply writes to disk
        // later, while reads in this process see the change at once.
        prefs.edit()
                .putString("events_" + pointer, time + " " + text)
                .putInt("events_pointer", (pointer + 1) % EVENTS_SIZE)
                .apply();
    }

    private SharedPreferences getPrefs(String name) {
        return getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
