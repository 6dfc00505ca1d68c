/*
 * Turns Firebase Cloud Messaging pushes into local notifications for the security objects whose
 * settings sit in per-object SharedPreferences files named by StartActivity.objectsSettings.
 * onMessageReceived takes title, body, imei and event from a data payload, or title and body from
 * a notification payload, and hands them to sendNotification; a new token instead launches
 * StartActivity. When title and body are both empty, sendNotification finds the object whose
 * stored "imei" matches, parses the event number and builds the text from fixed codes and the
 * check_* helpers. sendNotification and those helpers share the fields play_alarm and need_notify,
 * which choose the alarm sound and channel and decide whether anything is posted at all.
 */
package oko.tm.oko_pro_classic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Static, so it keeps counting across messages for as long as the process lives; each call to
     * sendNotification gets a fresh id, and a new notification never replaces an earlier one.
     */
    private static int notificationID = 0;
    /**
     * Written by sendNotification and the check_* helpers while one device event is handled; it is
     * reset at the start of the device-event path and read only at its end.
     */
    private Boolean play_alarm = false;
    /**
     * Reset at the top of each sendNotification call and set by any branch that produced text; the
     * final notify call runs only when it is true.
     */
    private Boolean need_notify = false;
    Context mContext=this;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // A key the payload lacks comes back as null. A null title or body counts as empty
            // later, a null imei matches no stored object, and a null event falls back to code
            // 200.
            String title = remoteMessage.getData().get("title");
            String body = remoteMessage.getData().get("body");
            String imei = remoteMessage.getData().get("imei");
            String event = remoteMessage.getData().get("event");
            // This check and the notification check below are independent, so a message that
            // carries both payloads calls sendNotification twice.
            sendNotification(title, body, imei, event);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            String body = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();
            Log.d(TAG, "Message Notification Body: " + body);

            // The title and body are passed again as imei and event. If both are empty, the
            // device-event path runs with an empty imei and an event that fails to parse.
            sendNotification(title, body, title, body);
        }
    }

    /**
     * Called when a new FCM token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // The token value goes no further; the helper below only starts StartActivity.
        sendRegistrationToServer(token);
    }

    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        // Builds a job that runs MyJobService under the tag "my-job-tag", with a Google Play
        // driver. No trigger or constraints are set on the builder before it is scheduled.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    /**
     * Only writes a log line.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Launches StartActivity when a new token arrives; the token itself is not used.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

        try {
            // A launcher-style intent aimed at StartActivity through an explicit component.
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
            // context, not from an Activity. Any failure is printed and ignored.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
            ComponentName cn = new ComponentName(this, StartActivity.class);
            intent.setComponent(cn);

            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody, String imei, String event) {
        // Starts from a builder showing the given title and body with the default sound, then, for
        // device events, overwrites the title, text, sound and channel. The whole body runs inside
        // one catch, so any exception drops the notification instead of crashing the service.
        try {
            need_notify = false;

            String channelId = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Uri alarmSoundUri = Uri.parse("android.resource://"+ this.getPackageName() +"/"+ R.raw.alarm);
            String alarmChannelId = getString(R.string.alarm_notification_channel_id);
            // The vibration pattern alternates wait and vibrate times, so this waits 1000 ms, then
            // vibrates, pauses and vibrates again for 1000 ms each.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_warning_black_24dp)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[]{1000,1000,1000,1000, 1000});

            // The device-event path runs only when both title and body are empty, so a data
            // message that carries either one is shown as plain text. A missing key counts as
            // empty.
            if (TextUtils.isEmpty(title)&&TextUtils.isEmpty(messageBody)){
                int active_object;
                String cur_imei;
                int event_code;
                String msg="";
                // Stays 0 when no stored imei matches, so the title keeps its empty value and the
                // first object's settings supply the input names.
                active_object = 0;
                for (int i=0;i<StartActivity.objectsSettings.length;++i) {
                    String object_name;
                    // A stored "imei" defaults to "", so an empty imei from the payload matches
                    // the first object that has none stored. A null imei matches nothing.
                    cur_imei = getPrefs(this, StartActivity.objectsSettings[i]).getString("imei", "");
                    if (cur_imei.equals(imei)){
                        // Object names are stored under 1-based keys: the object at index 0 is
                        // read from START_PREFERENCES_OBJECT + "1".
                        object_name = getPrefs(this,StartActivity.START_PREFERENCES).getString(StartActivity.START_PREFERENCES_OBJECT+String.valueOf(i+1), "");
                        notificationBuilder.setContentTitle(object_name);
                        active_object = i;
                        break;
                    }
                }

                try {
                    // Integer.valueOf throws on null or non-numeric text. Code 200 lies outside
                    // every range checked below, so such a message leaves msg empty and
                    // need_notify false, and nothing is posted.
                    event_code = Integer.valueOf(event);
                }
                catch(Exception e) {
                    event_code = 200;
                }

                // Cleared here so an alarm set during an earlier message cannot carry over to this
                // one.
                play_alarm = false;
                // Code 337 appends R.string.TREVOGA and sets the alarm, while 338 appends
                // R.string.NORMA without it. Both use the object's "name_tamper" setting, which
                // defaults to "tamper".
                if ((event_code == 337)||(event_code == 338)){
                    need_notify = true;
                    String event_tamper_name = getPrefs(this, StartActivity.objectsSettings[active_object]).getString("name_tamper", "tamper");
                    msg = event_tamper_name;
                    if (event_code == 337){
                        play_alarm = true;
                        msg += ": "+getString(R.string.TREVOGA);
                    }else{msg += ": "+getString(R.string.NORMA);}
                }
                // Each helper runs only while msg is still empty and returns "" for codes outside
                // its range, so the first helper whose range holds the code supplies the text.
                // check_input covers 300–315, 476–491 and 492–499.
                if ("".equals(msg)) msg = check_input(event_code,1, StartActivity.objectsSettings[active_object], "name_input1");
                if ("".equals(msg)) msg = check_input(event_code,2, StartActivity.objectsSettings[active_object], "name_input2");
                if ("".equals(msg)) msg = check_input(event_code,3, StartActivity.objectsSettings[active_object], "name_input3");
                if ("".equals(msg)) msg = check_input(event_code,4, StartActivity.objectsSettings[active_object], "name_input4");
                if ("".equals(msg)) msg = check_input(event_code,5, StartActivity.objectsSettings[active_object], "name_input5");
                if ("".equals(msg)) msg = check_input(event_code,6, StartActivity.objectsSettings[active_object], "name_input6");
                if ("".equals(msg)) msg = check_input(event_code,7, StartActivity.objectsSettings[active_object], "name_input7");
                if ("".equals(msg)) msg = check_input(event_code,8, StartActivity.objectsSettings[active_object], "name_input8");
                // check_input_ext0 covers 1020–1051 (four codes per input) and 987–994 (one per
                // input).
                if ("".equals(msg)) msg = check_input_ext0(event_code,1, StartActivity.objectsSettings[active_object], "name_input1_ext0");
                if ("".equals(msg)) msg = check_input_ext0(event_code,2, StartActivity.objectsSettings[active_object], "name_input2_ext0");
                if ("".equals(msg)) msg = check_input_ext0(event_code,3, StartActivity.objectsSettings[active_object], "name_input3_ext0");
                if ("".equals(msg)) msg = check_input_ext0(event_code,4, StartActivity.objectsSettings[active_object], "name_input4_ext0");
                if ("".equals(msg)) msg = check_input_ext0(event_code,5, StartActivity.objectsSettings[active_object], "name_input5_ext0");
                if ("".equals(msg)) msg = check_input_ext0(event_code,6, StartActivity.objectsSettings[active_object], "name_input6_ext0");
                if ("".equals(msg)) msg = check_input_ext0(event_code,7, StartActivity.objectsSettings[active_object], "name_input7_ext0");
                if ("".equals(msg)) msg = check_input_ext0(event_code,8, StartActivity.objectsSettings[active_object], "name_input8_ext0");
                // check_input_ext covers 754–785 for ext 1, 786–817 for ext 2, 818–849 for ext 3
                // and 850–881 for ext 4, plus 946–977. For example, 790 = 754 + 4·1 + 32·1 is
                // NORMA for input 2 of ext 2.
                if ("".equals(msg)) msg = check_input_ext(1, event_code,1, StartActivity.objectsSettings[active_object], "name_input1_ext1");
                if ("".equals(msg)) msg = check_input_ext(1, event_code,2, StartActivity.objectsSettings[active_object], "name_input2_ext1");
                if ("".equals(msg)) msg = check_input_ext(1, event_code,3, StartActivity.objectsSettings[active_object], "name_input3_ext1");
                if ("".equals(msg)) msg = check_input_ext(1, event_code,4, StartActivity.objectsSettings[active_object], "name_input4_ext1");
                if ("".equals(msg)) msg = check_input_ext(1, event_code,5, StartActivity.objectsSettings[active_object], "name_input5_ext1");
                if ("".equals(msg)) msg = check_input_ext(1, event_code,6, StartActivity.objectsSettings[active_object], "name_input6_ext1");
                if ("".equals(msg)) msg = check_input_ext(1, event_code,7, StartActivity.objectsSettings[active_object], "name_input7_ext1");
                if ("".equals(msg)) msg = check_input_ext(1, event_code,8, StartActivity.objectsSettings[active_object], "name_input8_ext1");
                if ("".equals(msg)) msg = check_input_ext(2, event_code,1, StartActivity.objectsSettings[active_object], "name_input1_ext2");
                if ("".equals(msg)) msg = check_input_ext(2, event_code,2, StartActivity.objectsSettings[active_object], "name_input2_ext2");
                if ("".equals(msg)) msg = check_input_ext(2, event_code,3, StartActivity.objectsSettings[active_object], "name_input3_ext2");
                if ("".equals(msg)) msg = check_input_ext(2, event_code,4, StartActivity.objectsSettings[active_object], "name_input4_ext2");
                if ("".equals(msg)) msg = check_input_ext(2, event_code,5, StartActivity.objectsSettings[active_object], "name_input5_ext2");
                if ("".equals(msg)) msg = check_input_ext(2, event_code,6, StartActivity.objectsSettings[active_object], "name_input6_ext2");
                if ("".equals(msg)) msg = check_input_ext(2, event_code,7, StartActivity.objectsSettings[active_object], "name_input7_ext2");
                if ("".equals(msg)) msg = check_input_ext(2, event_code,8, StartActivity.objectsSettings[active_object], "name_input8_ext2");
                if ("".equals(msg)) msg = check_input_ext(3, event_code,1, StartActivity.objectsSettings[active_object], "name_input1_ext3");
                if ("".equals(msg)) msg = check_input_ext(3, event_code,2, StartActivity.objectsSettings[active_object], "name_input2_ext3");
                if ("".equals(msg)) msg = check_input_ext(3, event_code,3, StartActivity.objectsSettings[active_object], "name_input3_ext3");
                if ("".equals(msg)) msg = check_input_ext(3, event_code,4, StartActivity.objectsSettings[active_object], "name_input4_ext3");
                if ("".equals(msg)) msg = check_input_ext(3, event_code,5, StartActivity.objectsSettings[active_object], "name_input5_ext3");
                if ("".equals(msg)) msg = check_input_ext(3, event_code,6, StartActivity.objectsSettings[active_object], "name_input6_ext3");
                if ("".equals(msg)) msg = check_input_ext(3, event_code,7, StartActivity.objectsSettings[active_object], "name_input7_ext3");
                if ("".equals(msg)) msg = check_input_ext(3, event_code,8, StartActivity.objectsSettings[active_object], "name_input8_ext3");
                if ("".equals(msg)) msg = check_input_ext(4, event_code,1, StartActivity.objectsSettings[active_object], "name_input1_ext4");
                if ("".equals(msg)) msg = check_input_ext(4, event_code,2, StartActivity.objectsSettings[active_object], "name_input2_ext4");
                if ("".equals(msg)) msg = check_input_ext(4, event_code,3, StartActivity.objectsSettings[active_object], "name_input3_ext4");
                if ("".equals(msg)) msg = check_input_ext(4, event_code,4, StartActivity.objectsSettings[active_object], "name_input4_ext4");
                if ("".equals(msg)) msg = check_input_ext(4, event_code,5, StartActivity.objectsSettings[active_object], "name_input5_ext4");
                if ("".equals(msg)) msg = check_input_ext(4, event_code,6, StartActivity.objectsSettings[active_object], "name_input6_ext4");
                if ("".equals(msg)) msg = check_input_ext(4, event_code,7, StartActivity.objectsSettings[active_object], "name_input7_ext4");
                if ("".equals(msg)) msg = check_input_ext(4, event_code,8, StartActivity.objectsSettings[active_object], "name_input8_ext4");

                // check_radio covers 364–459, six codes for each of the 16 radio slots.
                if ("".equals(msg)) msg = check_radio(event_code, 1, StartActivity.objectsSettings[active_object], "name_radio1");
                if ("".equals(msg)) msg = check_radio(event_code, 2, StartActivity.objectsSettings[active_object], "name_radio2");
                if ("".equals(msg)) msg = check_radio(event_code, 3, StartActivity.objectsSettings[active_object], "name_radio3");
                if ("".equals(msg)) msg = check_radio(event_code, 4, StartActivity.objectsSettings[active_object], "name_radio4");
                if ("".equals(msg)) msg = check_radio(event_code, 5, StartActivity.objectsSettings[active_object], "name_radio5");
                if ("".equals(msg)) msg = check_radio(event_code, 6, StartActivity.objectsSettings[active_object], "name_radio6");
                if ("".equals(msg)) msg = check_radio(event_code, 7, StartActivity.objectsSettings[active_object], "name_radio7");
                if ("".equals(msg)) msg = check_radio(event_code, 8, StartActivity.objectsSettings[active_object], "name_radio8");
                if ("".equals(msg)) msg = check_radio(event_code, 9, StartActivity.objectsSettings[active_object], "name_radio9");
                if ("".equals(msg)) msg = check_radio(event_code, 10, StartActivity.objectsSettings[active_object], "name_radio10");
                if ("".equals(msg)) msg = check_radio(event_code, 11, StartActivity.objectsSettings[active_object], "name_radio11");
                if ("".equals(msg)) msg = check_radio(event_code, 12, StartActivity.objectsSettings[active_object], "name_radio12");
                if ("".equals(msg)) msg = check_radio(event_code, 13, StartActivity.objectsSettings[active_object], "name_radio13");
                if ("".equals(msg)) msg = check_radio(event_code, 14, StartActivity.objectsSettings[active_object], "name_radio14");
                if ("".equals(msg)) msg = check_radio(event_code, 15, StartActivity.objectsSettings[active_object], "name_radio15");
                if ("".equals(msg)) msg = check_radio(event_code, 16, StartActivity.objectsSettings[active_object], "name_radio16");

                // These later checks assign msg outright instead of testing whether it is empty.
                // None of their codes falls inside a helper range, and they do not overlap one
                // another, so at most one branch writes text for a given code.
                if ((event_code==332)||(event_code==324)){
                    need_notify = true;
                    msg = getString(R.string.ARM);
                }
                if (event_code==333){
                    need_notify = true;
                    msg = getString(R.string.DISARM);
                }
                // Codes 650–657, 666–673, 682–693 and 706–721 give R.string.ARM and the rest of
                // 650–737 give R.string.DISARM. The suffix numbers from each block's start: 709
                // gives ARM, by_brelok and 709 − 706 + 1 = 4, while 725 gives DISARM, by_brelok
                // and 4.
                if ((event_code>=650)&&(event_code<=737)){
                    need_notify = true;
                    if (((event_code>=650)&&(event_code<=657))||((event_code>=666)&&(event_code<=673))||((event_code>=682)&&(event_code<=693))||((event_code>=706)&&(event_code<=721))){
                        msg = getString(R.string.ARM)+" ";
                    }else{
                        msg = getString(R.string.DISARM)+" ";
                    }
                    // The chain is tested from the highest block down, so each code meets only the
                    // first bound it reaches. For example, 700 fails the 722 and 706 tests, passes
                    // 694 and gets by_key 7.
                    if (event_code>=722){
                        msg += getString(R.string.by_brelok)+String.valueOf(event_code - 722 + 1);
                    }else
                        if (event_code>=706){
                            msg += getString(R.string.by_brelok)+String.valueOf(event_code - 706 + 1);
                        }else
                            if (event_code>=694){
                                msg += getString(R.string.by_key)+String.valueOf(event_code - 694 + 1);
                            }else
                                if (event_code>=682){
                                    msg += getString(R.string.by_key)+String.valueOf(event_code - 682 + 1);
                                }else
                                    if (event_code>=674){
                                        msg += getString(R.string.by_vxod)+String.valueOf(event_code - 674 + 1);
                                    }else
                                        if (event_code>=666){
                                            msg += getString(R.string.by_vxod)+String.valueOf(event_code - 666 + 1);
                                        }else
                                            if (event_code>=658){
                                                msg += getString(R.string.by_owner)+String.valueOf(event_code - 658 + 1);
                                            }else
                                                if (event_code>=650){
                                                    msg += getString(R.string.by_owner)+String.valueOf(event_code - 650 + 1);
                                                }
                }
                // The three codes 535, 536 and 537 each post their text and also switch to the
                // alarm sound.
                if (event_code==535){//Неудачная постановка, игнорируется входом
                    need_notify = true;
                    msg = getString(R.string.arm_failure);
                    play_alarm = true;}
                if (event_code==536){//Снятие под принуждением (введен код принуждения)
                    need_notify = true;
                    msg = getString(R.string.disarm_force);
                    play_alarm = true;}
                if (event_code==537){//Вход на постановленном объекте - возможно мошенничество
                    need_notify = true;
                    msg = getString(R.string.fraud_detection);
                    play_alarm = true;}

                // The power and battery codes here, 334–336, 339 and 321–323, and code 555 post
                // text without the alarm sound.
                if (event_code==334){
                    msg = getString(R.string.OTKL_EL_PITANIE);need_notify = true;}
                if (event_code==335){
                    msg = getString(R.string.VOSSTAN_EL_PITANIE);need_notify = true;}
                if ((event_code==336)||(event_code==339)){
                    msg = getString(R.string.RAZRYAD_AKKUM);need_notify = true;}
                if (event_code==321){
                    msg = getString(R.string.acc_on);need_notify = true;}
                if (event_code==322){
                    msg = getString(R.string.acc_off);need_notify = true;}
                if (event_code==323){
                    msg = getString(R.string.acc_charged);need_notify = true;}
                if (event_code==555){
                    msg = getString(R.string.turn_on);need_notify = true;}
                // Codes 326–328, 330, 320 and 358–361 set the alarm. The R.string.kb1_tamper_norma
                // and kb2_tamper_norma codes, 329 and 331, only post text.
                if (event_code==326){
                    need_notify = true;
                    msg = getString(R.string.kb1_connection_lost);
                    play_alarm = true;
                }
                if (event_code==327){
                    need_notify = true;
                    msg = getString(R.string.kb2_connection_lost);
                    play_alarm = true;
                }
                if (event_code==328){
                    need_notify = true;
                    msg = getString(R.string.kb1_tamper_trevoga);
                    play_alarm = true;
                }
                if (event_code==329){
                    need_notify = true;
                    msg = getString(R.string.kb1_tamper_norma);
                }
                if (event_code==330){
                    need_notify = true;
                    msg = getString(R.string.kb2_tamper_trevoga);
                    play_alarm = true;
                }
                if (event_code==331){
                    msg = getString(R.string.kb2_tamper_norma);need_notify = true;}
                if (event_code==320){
                    need_notify = true;
                    msg = getString(R.string.ext0_connection_lost);
                    play_alarm = true;
                }
                if (event_code==358){
                    need_notify = true;
                    msg = getString(R.string.ext1_connection_lost);
                    play_alarm = true;}
                if (event_code==359){
                    need_notify = true;
                    msg = getString(R.string.ext2_connection_lost);
                    play_alarm = true;}
                if (event_code==360){
                    need_notify = true;
                    msg = getString(R.string.ext3_connection_lost);
                    play_alarm = true;}
                if (event_code==361){
                    need_notify = true;
                    msg = getString(R.string.ext4_connection_lost);
                    play_alarm = true;}
                // The built text replaces the body in both the short and the expanded view. If no
                // branch matched, msg is "" but need_notify is still false, so it is never shown.
                notificationBuilder.setContentText(msg);
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

                // An alarm replaces the default notification sound with the raw "alarm" resource,
                // addressed through an android.resource URI built from the package name. From
                // Android O on, a notification sounds as its channel does, so alarms go to a
                // channel of their own that has that sound.
                if (play_alarm) notificationBuilder.setSound(alarmSoundUri);
                // Assigning channelId here also switches the local variable, so the channel
                // created below is the alarm channel and gets the alarm sound.
                if (play_alarm) notificationBuilder.setChannelId(channelId = alarmChannelId);

            }else need_notify = true; //загальні нотифи


            // Since android Oreo notification channel is needed.
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs on every message. The platform accepts a create call for an id that already
            // exists, so there is no need to check first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_HIGH);
                // Only the alarm channel gets the custom sound; the default channel keeps the
                // system's default sound.
                if (channelId.equals(alarmChannelId)) channel.setSound(alarmSoundUri,
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                notificationManager.createNotificationChannel(channel);
            }

            // Raised before the need_notify test, so ids are used up even by messages that post
            // nothing.
            notificationID = notificationID + 1;
            if (need_notify)
                notificationManager.notify(notificationID /* ID of notification */, notificationBuilder.build());
        } catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Matches one wired input by its index: input_code = input_num − 1 selects the pair 300+2k and
     * 301+2k, the pair 476+2k and 477+2k, and the single code 492+k. For input 3 (k = 2) these are
     * 304 NORMA, 305 TREVOGA, 480 with KZ, 481 with OBRIV and 494 TREVOGA. It sets need_notify on
     * any match and returns "" otherwise.
     */
    private String check_input (int event_code, int input_num, String preferencies, String event_input_name){
        int input_code = (input_num-1);
        String msg="";
        if (((event_code == 300+input_code*2)||(event_code == 301+input_code*2)||(event_code == 476+input_code*2)||(event_code == 477+input_code*2)||(event_code == 492+input_code))){
            try {
                need_notify = true;
                // The parameter is reused to hold the stored display name; when none is stored it
                // falls back to "input-" plus the 1-based number, such as "input-3".
                event_input_name = getPrefs(this,preferencies).getString(event_input_name, "input-" +String.valueOf(input_num));
                msg = event_input_name;
                if (event_code == 300+input_code*2){msg += ": "+getString(R.string.NORMA);}
                if (event_code == 301+input_code*2) {msg += ": "+getString(R.string.TREVOGA);}
                if (event_code == 476+input_code*2) {msg += ": "+getString(R.string.TREVOGA) + ", "+ getString(R.string.KZ);}
                if (event_code == 477+input_code*2) {msg += ": "+getString(R.string.TREVOGA) + ", "+ getString(R.string.OBRIV);}
                if (event_code == 492+input_code) {msg += ": "+getString(R.string.TREVOGA);}
                // All matched codes except NORMA (300+2k) raise the alarm.
                if ((event_code == 301+input_code*2)||(event_code == 476+input_code*2)||(event_code == 477+input_code*2)||(event_code == 492+input_code)) {
                    play_alarm = true;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }
        return msg;
    }

    /**
     * Same scheme as check_input with four codes per input: 1020+4k NORMA, +1 TREVOGA, +2 with KZ,
     * +3 with OBRIV, and 987+k TREVOGA. For input 2 (k = 1) the codes are 1024–1027 and 988.
     */
    private String check_input_ext0 (int event_code, int input_num, String preferencies, String event_input_name){
        int input_code = (input_num-1);
        String msg="";
        if (((event_code >= 1020+input_code*4)&&(event_code <= 1023+input_code*4))||(event_code == 987+input_code)){
            try {
                need_notify = true;
                // The default name takes an "_ext0" suffix, such as "input-2_ext0".
                event_input_name = getPrefs(this,preferencies).getString(event_input_name, "input-" +String.valueOf(input_num)+"_ext0");
                msg = event_input_name;
                if (event_code == 1020+input_code*4){msg += ": "+getString(R.string.NORMA);}
                if (event_code == 1021+input_code*4) {msg += ": "+getString(R.string.TREVOGA);}
                if (event_code == 1022+input_code*4) {msg += ": "+getString(R.string.TREVOGA) + ", "+ getString(R.string.KZ);}
                if (event_code == 1023+input_code*4) {msg += ": "+getString(R.string.TREVOGA) + ", "+ getString(R.string.OBRIV);}
                if (event_code == 987+input_code) {msg += ": "+getString(R.string.TREVOGA);}
                // Any matched code other than NORMA sets the alarm, which covers the four alarm
                // codes.
                if (event_code != 1020+input_code*4) {
                    play_alarm = true;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }
        return msg;
    }

    /**
     * Each ext block is shifted by 32 codes (4 codes × 8 inputs), and each single-code TREVOGA run
     * by 8. For ext 3 and input 5, k = 4: the range starts at 754 + 16 + 64 = 834 (834 NORMA to
     * 837 with OBRIV) and the single code is 946 + 4 + 16 = 966.
     */
    private String check_input_ext (int ext_num, int event_code, int input_num, String preferencies, String event_input_name){
        int input_code = (input_num-1);
        String msg="";
        if (((event_code >= 754+input_code*4+(ext_num-1)*4*8)&&(event_code <= 757+input_code*4+(ext_num-1)*4*8))||(event_code == 946+input_code+(ext_num-1)*8)){
            try {
                need_notify = true;
                // The default name carries the ext number, such as "input-5_ext3".
                event_input_name = getPrefs(this,preferencies).getString(event_input_name, "input-" +String.valueOf(input_num)+"_ext"+String.valueOf(ext_num));
                msg = event_input_name;
                if (event_code == 754+input_code*4+(ext_num-1)*4*8){msg += ": "+getString(R.string.NORMA);}
                if (event_code == 755+input_code*4+(ext_num-1)*4*8) {msg += ": "+getString(R.string.TREVOGA);}
                if (event_code == 756+input_code*4+(ext_num-1)*4*8) {msg += ": "+getString(R.string.TREVOGA) + ", "+ getString(R.string.KZ);}
                if (event_code == 757+input_code*4+(ext_num-1)*4*8) {msg += ": "+getString(R.string.TREVOGA) + ", "+ getString(R.string.OBRIV);}
                if (event_code == 946+input_code+(ext_num-1)*8) {msg += ": "+getString(R.string.TREVOGA);}
                if (event_code != 754+input_code*4+(ext_num-1)*4*8) {
                    play_alarm = true;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }
        return msg;
    }

    /**
     * Gives each radio slot six consecutive codes starting at 364 + 6·(num_radio − 1). Offsets 0,
     * 2 and 5 raise the alarm, while 1, 3 and 4 only post text.
     */
    private String check_radio (int event_code, int num_radio, String preferencies, String event_radio_name){
        int radio_on = (num_radio-1);
        String msg="";
        // The upper bound is exclusive: slot 2 covers 370–375, so 371 is offset 1 and gives
        // R.string.VOSSTANOVLENIE for that slot.
        if ((event_code >= 364+radio_on*6)&&(event_code < 364+(radio_on+1)*6)){
            try {
                need_notify = true;
                event_radio_name = getPrefs(this,preferencies).getString(event_radio_name, "radio-" +String.valueOf(num_radio));
                msg = event_radio_name;
                // Radio text joins name and state with " - ", where the input helpers use ": ".
                msg +=" - ";

                if (event_code == 364+radio_on*6){
                    play_alarm = true;
                    msg += getString(R.string.NARUSHENIE);
                }
                if (event_code == 364+ radio_on*6 +1) {
                    msg += getString(R.string.VOSSTANOVLENIE);
                }
                if (event_code == 364+ radio_on*6 +2) {
                    play_alarm = true;
                    msg += getString(R.string.VSKRYTIE_DATCHIKA);
                }
                if (event_code == 364+ radio_on*6 +3) {
                    msg += getString(R.string.RAZRIAD_BATTAREYKI);
                }
                if (event_code == 364+radio_on*6 +4) {
                    msg += getString(R.string.NET_TESTOVOGO_SIGNALA);
                }
                if (event_code == 364+radio_on*6 +5) {
                    play_alarm = true;
                    msg += getString(R.string.PANIKA);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }
        return msg;
    }



    /**
     * Returns the MD5 digest as 32 lowercase hex characters, two per byte. The bytes come from the
     * platform's default charset, so a non-ASCII input can hash differently on devices with
     * another default. Returns null if MD5 is unavailable.
     */
    private String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // Formatting a byte with %02x prints its unsigned value, so −1 becomes "ff" and 10
            // becomes "0a".
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", aMessageDigest));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each name maps to its own preferences file, opened in private mode.
     */
    private SharedPreferences getPrefs(Context context, String pref) {
        return context.getSharedPreferences(pref, MODE_PRIVATE);
    }

    /**
     * Joins the "imei" of every object whose "connection" setting equals
     * ClientThread.CONNECT_TO_DEVISE, using "-" between entries. An object with no stored imei
     * contributes "no_imei" plus its index: qualifying objects 0 (imei "A") and 2 (none stored)
     * give "A-no_imei2".
     */
    private String getIMEIs(Context context) {
        String imeis = "";
        try{
            int prefs_counter = StartActivity.objectsSettings.length;
            for (int i=0; i<prefs_counter;i++){
                // An object with no stored "connection" setting is compared using the default "1".
                if(getPrefs(context, StartActivity.objectsSettings[i]).getString("connection", "1").equals(ClientThread.CONNECT_TO_DEVISE)){
                    // The separator is added only when the string so far is non-empty, so an entry
                    // stored as "" shifts where the next dash goes.
                    if (!"".equals(imeis)){imeis= imeis+"-";}
                    imeis += getPrefs(context, StartActivity.objectsSettings[i]).getString("imei", "no_imei"+i);
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return imeis;
    }
}
