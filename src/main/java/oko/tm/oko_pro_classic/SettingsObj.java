/*
 * Same pattern as SettingsApp, for the start-level settings: binds R.xml.preference_start to the
 * preferences file named by the OBJECT_SETTING extra, shows each current value as its summary and
 * listens for changes. The list key here is "connection_". The edit keys cover the port, the
 * server and ten object names. The home button in the action bar navigates up to the parent
 * activity.
 */
package oko.tm.oko_pro_classic;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

@SuppressWarnings("deprecation")
public class SettingsObj extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

    private String[] parametersListPreference = { "connection_" };

    private String[] parametersEditTextPreference = { "port", "server", "object_name1", "object_name2", "object_name3",
                                    "object_name4", "object_name5", "object_name6",
                                    "object_name7", "object_name8", "object_name9", "object_name10"};

    /**
     * Replaced in onCreate by the intent extra, before the file is bound.
     */
    String object_setting = StartActivity.START_PREFERENCES;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            object_setting=getIntent().getStringExtra("oko.tm.oko_pro_classic.OBJECT_SETTING");

            // установим имя настроек
            PreferenceManager manager = getPreferenceManager();
            // Must precede addPreferencesFromResource so that values load from and save to this
            // file.
            manager.setSharedPreferencesName(object_setting);

            addPreferencesFromResource(R.xml.preference_start);

            int i;

            for(i = 0; i < parametersListPreference.length; i++){
                getObjPref("ListPreference", parametersListPreference[i]);
            }
            for(i = 0; i < parametersEditTextPreference.length; i++){
                getObjPref("EditTextPreference", parametersEditTextPreference[i]);
            }

        }
        catch(Exception e) { e.printStackTrace(); }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            if(preference.getClass().getName().equals("android.preference.ListPreference")) {
                ListPreference lp = (ListPreference) preference.getPreferenceManager().findPreference(preference.getKey());
                // Value "1" shows the first entry. The value must be a 1-based number string;
                // otherwise the summary stays unchanged and the exception is logged.
                preference.setSummary(lp.getEntries()[Integer.parseInt(newValue.toString()) - 1]);

                String str = preference.getKey();
                // если connection - закрываем или открываем настройки server
                if(str.equals("connection_")){
                    EditTextPreference server = (EditTextPreference) preference.getPreferenceManager().findPreference("server");

                    if(newValue.equals("1")) {
                        server.setEnabled(false);
                    }
                    else if(newValue.equals("2")) {
                        server.setEnabled(true);
                    }
                    else if(newValue.equals("3")) {
                    }
                }
            }
            else {
                preference.setSummary((CharSequence) newValue);
            }
        } catch (Exception e) { e.printStackTrace(); }
        // Always true, so the new value is saved whatever happened above.
        return true;
    }

    /**
     * Unlike the version in SettingsApp, this doesn't set any field's enabled state when the
     * screen opens. It only fills in summaries and registers the listener.
     */
    protected void getObjPref(String type, String PrefKey) {
        try {
            if (type.equals("ListPreference")) {
                ListPreference obj = (ListPreference) findPreference(PrefKey);
                if (obj != null) {
                    if (obj.getEntry() != null) {
                        obj.setSummary(obj.getEntry());
                    }
                    obj.setOnPreferenceChangeListener(this);
                }
            } else if (type.equals("EditTextPreference")) {
                EditTextPreference obj = (EditTextPreference) findPreference(PrefKey);
                if (obj != null) {
                    String val = obj.getText();
                    obj.setSummary(val);
                    obj.setOnPreferenceChangeListener(this);
                }
            }
        }
        catch(Exception e) { e.printStackTrace(); }
    }

    // Вернуться назад
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id ==  android.R.id.home) {
            // navigateUpFromSameTask relies on a parent activity being declared for this activity
            // in the manifest.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
