/*
 * Shows one object's event log as a numbered list, newest first. onCreate reads the
 * preferences-file name and the display name from the launching intent, puts the name in the
 * title, then asks loadArray for 200 lines from that file and hands them to a plain ArrayAdapter.
 * loadArray must run after object_setting is set, because it opens the preferences file by that
 * name.
 */
package oko.tm.oko_pro_classic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventLog extends AppCompatActivity {

    ListView listview;

    String object_setting = "";
    String object_name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_log);

        Intent intent = getIntent();

        object_setting=intent.getStringExtra("oko.tm.oko_pro_classic.OBJECT_SETTING");
        object_name=intent.getStringExtra("oko.tm.oko_pro_classic.OBJECT_NAME");

        setTitle(R.string.event_log);
        // The title becomes the event_log string, a comma and the object name, so two objects'
        // logs can be told apart.
        final String title = getTitle().toString() + ", " + object_name;
        setTitle(title);

        try {
            listview = (ListView) findViewById(R.id.listView_event_log);

            List<String> ListElementsArrayList = new ArrayList<String> (Arrays.asList(loadArray("events", this)));

            ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, ListElementsArrayList);

            listview.setAdapter(adapter);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() { // Что делать при возвращении
        super.onResume();
    }

    @Override
    protected void onPause() { // Что делать при ухода с активити
        super.onPause();
    }

    /**
     * Reads a 200-slot ring buffer stored as keys arrayName_0 to arrayName_199, plus
     * arrayName_pointer, which is the slot after the newest entry. With pointer 3 the order is
     * slots 2, 1, 0, then 199 down to 3, numbered "1  ", "2  " and so on up to "200  ". A missing
     * slot gives only its number and two spaces.
     */
    public String[] loadArray(String arrayName, Context mContext) {
        String[] array = new String[200];
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(object_setting, 0);
            int event_pointer = prefs.getInt(arrayName + "_pointer",0);
            int cur_event=1;

            // события выводятся от самого нового (event_pointer-1) к самому старому

            //верхние -
            if(event_pointer>0) {
                for(int i=event_pointer-1; i>=0; i--) {
                    array[cur_event-1] =  String.valueOf(cur_event).concat("  ")+prefs.getString(arrayName + "_" + String.valueOf(i), "");
                    cur_event++;
                }
            }
            // нижние +
            for(int i=199; i>=event_pointer; i--){
                array[cur_event-1] = String.valueOf(cur_event).concat("  ")+prefs.getString(arrayName + "_" + String.valueOf(i), "");
                cur_event++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }
}
