/*
 * Background service: onCreate saves itself in the static mContext, lifts StrictMode restrictions
 * on the main thread and starts ClientThread on a new thread with this service. onStartCommand
 * only logs and returns START_STICKY, so the system recreates the service after killing it. The
 * thread is not kept in a field. onDestroy therefore reaches it only through a local broadcast
 * that asks for the socket to be closed.
 */
package oko.tm.oko_pro_classic;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class TCP_client extends Service {

    final String LOG_TAG = "myLogs";
    final String SERVICE_NAME = "TCP_client";


    /**
     * Static, so code outside the service can reach it. It stays set after onDestroy.
     */
    public static Context mContext;

    // Запускаем
    @Override
    public void onCreate() {
        super.onCreate();

        mContext=this;

        Log.d(LOG_TAG, SERVICE_NAME + " Service onCreate");

        // (разрешить передачу по сети из UI потока)/////////////////////////////////////////////////////////////////////////////////////////////////////
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll applies to the thread running onCreate, which is the main thread, not to the
        // ClientThread started next.
        StrictMode.setThreadPolicy(policy);
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        new Thread(new ClientThread(this)).start();
    }

    // Команда запуска
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, SERVICE_NAME + " Service_onStartCommand");
        readFlags(flags);
        Log.d(LOG_TAG, SERVICE_NAME + " #" + startId + " create");
        return START_STICKY;
    }

    //удаление
    @Override
    public void onDestroy() {
        super.onDestroy();

        // отправляем broadcast - закрываем socket и потоки
        try {
            Intent intent = new Intent(ClientThread.CLIENT_BROADCAST_RECIEVE_COMMAND);
            intent.putExtra("command", "");
            intent.putExtra("close_socket", true);
            // Sends an empty "command" with close_socket true. Whatever receiver is registered for
            // this action does the closing.
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } catch (Exception e) {
           e.printStackTrace();
        }

        Log.d(LOG_TAG, SERVICE_NAME + " Service_onDestroy");
    }

    // Само подключение
    public IBinder onBind(Intent arg0) {
        Log.d(LOG_TAG, SERVICE_NAME + " Service_onBind");
        // Returning null means clients cannot bind, so the service is used only through
        // startService.
        return null;
    }

    // Дополнительный набор флагов старта
    void readFlags(int flags) {
        // Only logs which restart flags the system set.
        if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY)
            Log.d(LOG_TAG, SERVICE_NAME + " START_FLAG_REDELIVERY");
        if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY)
            Log.d(LOG_TAG, SERVICE_NAME + " START_FLAG_RETRY");
    }

    class MyRun implements Runnable {
        int startId;
        public MyRun(int startId) {
            this.startId = startId;
            Log.d(LOG_TAG, SERVICE_NAME + " MyRun#" + startId + " create");
        }

        public void run() {
            Log.d(LOG_TAG, SERVICE_NAME + " MyRun#" + startId + " start");
        }

        /**
         * stopSelfResult stops the service only if startId is the latest start request, and the
         * log shows whether it did.
         */
        void stop() {
            Log.d(LOG_TAG, SERVICE_NAME + " MyRun#" + startId + " end, stopSelfResult("
                    + startId + ") = " + stopSelfResult(startId));
        }
    }
}
