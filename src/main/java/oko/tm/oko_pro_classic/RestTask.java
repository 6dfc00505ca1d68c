/*
 * Asks the server's REST API in the background: GETs the URL and, back on the main thread, sends
 * the body as a local broadcast with the action given to the constructor, in the extra
 * "httpResponse". A failed request sends "".
 */
package oko.tm.oko_pro_classic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class RestTask extends AsyncTask<URL, Void, String> {

    private static final String TAG = "myLogs";
    private static final String HTTP_RESPONSE = "httpResponse";

    private final Context mContext;
    private final String mAction;

    public RestTask(Context context, String action) {
        mContext = context;
        mAction = action;
    }

    @Override
    protected String doInBackground(URL... urls) {
        StringBuilder body = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) urls[0].openConnection();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line).append('\n');
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.d(TAG, "RestTask failure: " + e);
            return "";
        }
        return body.toString();
    }

    @Override
    protected void onPostExecute(String response) {
        Intent intent = new Intent(mAction);
        intent.putExtra(HTTP_RESPONSE, response);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
