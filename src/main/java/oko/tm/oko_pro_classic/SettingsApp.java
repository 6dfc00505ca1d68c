/*
 * Settings screen for one object: the preferences XML is bound to the SharedPreferences file named
 * by the intent's OBJECT_SETTING extra, so every edit is saved there. onCreate walks the two key
 * lists through getObjPref, which shows each current value as the summary and registers this
 * activity as the change listener. onPreferenceChange then refreshes summaries as values change.
 * The "connection" list enables alive_timeout only for value "2", both when the screen opens and
 * on each change. When the screen closes, StartActivity.SendTokenIMEI(true) is called.
 */
package oko.tm.oko_pro_classic;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class SettingsApp extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

    /**
     * Keys handled as ListPreference. Their stored values are 1-based position strings, which
     * onPreferenceChange turns into entry indexes.
     */
    private String[] parametersListPreference = { "connection", "protocol" };

    /**
     * Keys handled as EditTextPreference. A key absent from R.xml.preferences is skipped by
     * getObjPref's null check, so this list may name more keys than the screen shows.
     */
    private String[] parametersEditTextPreference = { "server", "phone", "imei", "alive_timeout",
            "name_tamper", "name_input1", "name_input2", "name_input3", "name_input4",
            "name_input5", "name_input6", "name_input7", "name_input8", "name_input1_ext0",
            "name_input2_ext0", "name_input3_ext0", "name_input4_ext0", "name_input5_ext0",
            "name_input6_ext0", "name_input7_ext0", "name_input8_ext0", "name_input1_ext1",
            "name_input2_ext1", "name_input3_ext1", "name_input4_ext1", "name_input5_ext1",
            "name_input6_ext1", "name_input7_ext1", "name_input8_ext1", "name_input1_ext2",
            "name_input2_ext2", "name_input3_ext2", "name_input4_ext2", "name_input5_ext2",
            "name_input6_ext2", "name_input7_ext2", "name_input8_ext2", "name_input1_ext3",
            "name_input2_ext3", "name_input3_ext3", "name_input4_ext3", "name_input5_ext3",
            "name_input6_ext3", "name_input7_ext3", "name_input8_ext3", "name_input1_ext4",
            "name_input2_ext4", "name_input3_ext4", "name_input4_ext4", "name_input5_ext4",
            "name_input6_ext4", "name_input7_ext4", "name_input8_ext4", "name_output1",
            "name_output2", "name_output3", "name_output4", "name_output5", "name_output6",
            "name_output7", "name_output8", "name_output1_ext0", "name_output2_ext0",
            "name_output3_ext0", "name_output4_ext0", "name_output5_ext0",
            "name_output6_ext0", "name_output7_ext0", "name_output8_ext0", "name_output1_ext1",
            "name_output2_ext1", "name_output3_ext1", "name_output4_ext1", "name_output5_ext1",
            "name_output6_ext1", "name_output7_ext1", "name_output8_ext1", "name_output1_ext2",
            "name_output2_ext2", "name_output3_ext2", "name_output4_ext2", "name_output5_ext2",
            "name_output6_ext2", "name_output7_ext2", "name_output8_ext2", "name_output1_ext3",
            "name_output2_ext3", "name_output3_ext3", "name_output4_ext3", "name_output5_ext3",
            "name_output6_ext3", "name_output7_ext3", "name_output8_ext3", "name_output1_ext4",
            "name_output2_ext4", "name_output3_ext4", "name_output4_ext4", "name_output5_ext4",
            "name_output6_ext4", "name_output7_ext4", "name_output8_ext4", "name_radio1",
            "name_radio2", "name_radio3", "name_radio4", "name_radio5", "name_radio6",
            "name_radio7", "name_radio8", "name_radio9", "name_radio10", "name_radio11",
            "name_radio12", "name_radio13", "name_radio14", "name_radio15", "name_radio16",
            "name_termo1", "name_termo2", "name_termo3", "name_termo4", "name_termo5",
            "name_termo6", "name_termo7", "name_termo8", "name_command1", "name_command2",
            "name_command3", "name_command4", "name_command5", "name_command6",
            "name_command7", "name_command8", "code_command1", "code_command2", "code_command3",
            "code_command4", "code_command5", "code_command6", "code_command7", "code_command8",
            "name_socket1_blk1", "name_socket2_blk1", "name_socket3_blk1", "name_socket4_blk1",
            "name_socket5_blk1", "name_socket6_blk1", "name_socket7_blk1", "name_socket8_blk1",
            "name_socket1_blk2", "name_socket2_blk2", "name_socket3_blk2", "name_socket4_blk2",
            "name_socket5_blk2", "name_socket6_blk2", "name_socket7_blk2", "name_socket8_blk2",
            "name_socket1_blk3", "name_socket2_blk3", "name_socket3_blk3", "name_socket4_blk3",
            "name_socket5_blk3", "name_socket6_blk3", "name_socket7_blk3", "name_socket8_blk3",
            "name_socket1_blk4", "name_socket2_blk4", "name_socket3_blk4", "name_socket4_blk4",
            "name_socket5_blk4", "name_socket6_blk4", "name_socket7_blk4", "name_socket8_blk4"    };

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            String object_setting = getIntent().getStringExtra("oko.tm.oko_pro_classic.OBJECT_SETTING");

            // установим имя настроек
            PreferenceManager manager = getPreferenceManager();
            // Must come before addPreferencesFromResource; otherwise the preferences would be read
            // from and written to the default file instead of this object's file.
            manager.setSharedPreferencesName(object_setting);

            addPreferencesFromResource(R.xml.preferences);

            int i;

            // Runs after the XML is loaded, because findPreference returns null before that.
            for(i = 0; i < parametersListPreference.length; i++){
                getObjPref("ListPreference", parametersListPreference[i]);
            }
            for(i = 0; i < parametersEditTextPreference.length; i++){
                getObjPref("EditTextPreference", parametersEditTextPreference[i]);
            }

        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            // Exact class-name match, so a subclass of ListPreference takes the else branch.
            if(preference.getClass().getName().equals("android.preference.ListPreference")) {
                ListPreference lp = (ListPreference) preference.getPreferenceManager().findPreference(preference.getKey());
                // The summary is the entry at the value minus one: new value "2" shows
                // getEntries()[1]. A non-numeric value throws NumberFormatException, which is
                // caught below, and the old summary stays.
                preference.setSummary(lp.getEntries()[Integer.parseInt(newValue.toString()) - 1]);

                // если изменяем connection - закрываем или открываем настройки keep alive
                if (preference.getKey().equals("connection")) {
                    EditTextPreference alive_timeout = (EditTextPreference) preference.getPreferenceManager().findPreference("alive_timeout");

                    // newValue is compared as an object, which works when it is the String the
                    // ListPreference passes. Value "3" leaves alive_timeout as it was.
                    if(newValue.equals("1")) {
                        alive_timeout.setEnabled(false);
                    }
                    else if(newValue.equals("2")) {
                        alive_timeout.setEnabled(true);
                    }
                    else if(newValue.equals("3")) {

                    }
                }
            }
            else {
                // The cast expects the new value to be a CharSequence, as the String an
                // EditTextPreference delivers is.
                preference.setSummary((CharSequence) newValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true lets the framework store the new value even when the summary update
        // failed.
        return true;
    }

    @SuppressWarnings("deprecation")
    protected void getObjPref(String type, String PrefKey) {
        try {
            if (type.equals("ListPreference")) {
                ListPreference obj = (ListPreference) findPreference(PrefKey);
                if (obj != null) {
                    // A ListPreference with no stored value has no entry, so its summary stays as
                    // the XML gives it.
                    if (obj.getEntry() != null) {
                        obj.setSummary(obj.getEntry());
                    }

                    // если connection - закрываем или открываем настройки keep alive
                    if (obj.getKey().equals("connection")) {
                        EditTextPreference alive_timeout = (EditTextPreference) findPreference("alive_timeout");

                        // If connection has no saved value, getValue() is null and no
                        // branch is taken.
                        if("1".equals(obj.getValue())) {
                            alive_timeout.setEnabled(false);
                        }
                        else if("2".equals(obj.getValue())) {
                            alive_timeout.setEnabled(true);
                        }
                        else if("3".equals(obj.getValue())) {

                        }
                    }
                    obj.setOnPreferenceChangeListener(this);
                }
            } else if (type.equals("EditTextPreference")) {
                EditTextPreference obj = (EditTextPreference) findPreference(PrefKey);
                if (obj != null) {
                    String val = obj.getText();
                    // An unset text gives a null summary.
                    obj.setSummary(val);
                    obj.setOnPreferenceChangeListener(this);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() { // Что делать при закрытии
        super.onDestroy();
        // Called with true every time this screen is destroyed, after the edited values have
        // already been saved.
        StartActivity.SendTokenIMEI(true);
    }
}
