/*
 * Starts the TCP_client service when a broadcast arrives, but only if at least one configured
 * object uses connection type "2". getConnection scans the preferences file of every name in
 * StartActivity.objectsSettings. onReceive then starts the service from a short-lived thread,
 * which reaches the context through the mContext field.
 */
package oko.tm.oko_pro_classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

// Автозапуск сервиса
public class OnBootReceiver extends BroadcastReceiver  {

    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {

        mContext=context;

        try {

            // запускаем сервис если хоть у одного объекта подключение через интернет
            if(getConnection(mContext)) {

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent myIntent = new Intent(mContext, TCP_client.class);
                            mContext.startService(myIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SharedPreferences getPrefs(Context context, String pref){
        return context.getSharedPreferences(pref, Context.MODE_PRIVATE);
    }

    private boolean getConnection(Context context) {
        boolean need_internet_connection = false;

        try {
            for(int i = 0; i < StartActivity.objectsSettings.length; i++) {
                // A missing "connection" key counts as "1", so objects that were never configured
                // don't start the service. The loop keeps going after a match, but the result only
                // ever changes to true.
                if (getPrefs(context, StartActivity.objectsSettings[i]).getString("connection", "1").equals(ClientThread.CONNECT_TO_DEVISE)) {
                    need_internet_connection=true;
                }
            }
        }
        catch(Exception e) { e.printStackTrace(); }

        return need_internet_connection;
    }
}
