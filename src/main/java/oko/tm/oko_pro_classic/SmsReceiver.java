/*
 * Handles incoming SMS broadcasts: joins all PDU parts into one sender string and one body. It
 * keeps the message only if the sender's last PHONE_NUMBER_TAIL characters equal those of some
 * object's "phone" setting. A kept message is shown as a toast. It then either starts
 * StartActivity with "message" and "sender" extras or, when StartActivity_Started is true, goes
 * out as a local broadcast on SMS_BROADCAST_TO_START_ACTION with the same extras.
 */
package oko.tm.oko_pro_classic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;
import android.widget.Toast;

public class SmsReceiver extends BroadcastReceiver {

    public static final String SMS_BROADCAST_TO_START_ACTION = "oko.tm.oko_pro_classic.smsreceiverbackbroadcasttostart";

    // StartActivity уже запущен - SMS передаем ему через broadcast
    public static volatile boolean StartActivity_Started=false;

    /**
     * Example: a stored "+71234567890" and a sender "81234567890" both reduce to "34567890" and
     * match. Numbers of 8 characters or fewer are compared whole.
     */
    public static int PHONE_NUMBER_TAIL=8; // сравниваются только последние цифры номера

    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext=context;

        final Bundle bundle = intent.getExtras();
        String toast_text = "";
        String message_from = "";
        String message_text = "";

        if (bundle != null)
        {
            final Object[] pdusObj = (Object[]) bundle.get("pdus");
            SmsMessage[] msgs = new SmsMessage[pdusObj.length];

            for (int i=0; i<msgs.length; i++)
            {

                msgs[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);

                //Определяем, с какого номера пришёл SMS
                message_from += msgs[i].getOriginatingAddress();

                message_text += msgs[i].getMessageBody().toString();

                // текст всплывающего сообщения с SMS-сообщением и его отправителем
                toast_text += "SMS ↓\n" + msgs[i].getOriginatingAddress();
                toast_text += " :\n";
                toast_text += msgs[i].getMessageBody().toString();
                toast_text += "\n";
            }

            // отображаем SMS только от указанных в настройках телефонов
            boolean exist_phone = false;

            try {
                // перебираем настройки объектов
                for(int i = 0; i < StartActivity.objectsSettings.length; i++){

                    // настройки обьекта
                    SharedPreferences tempSettings = mContext.getSharedPreferences(StartActivity.objectsSettings[i], Context.MODE_PRIVATE);

                    String phone1 = "";
                    //определение есть ли данный ключ
                    if (tempSettings.contains("phone")) {
                        // An object without "phone" keeps "", which matches only an empty sender.
                        phone1 = tempSettings.getString("phone", "");
                    }

                    String phone2 = message_from;
                    // если фон больше PHONE_NUMBER_TAIL цифр - берем только хвост
                    if(phone1.length()>PHONE_NUMBER_TAIL) { phone1 = phone1.substring(phone1.length()-PHONE_NUMBER_TAIL); }
                    if(phone2.length()>PHONE_NUMBER_TAIL) { phone2 = phone2.substring(phone2.length()- PHONE_NUMBER_TAIL); }

                    // The first matching object is enough; which object matched is not passed on.
                    if(phone1.equals(phone2)) {
                        // этот телефон есть в настройках хоть 1 обьекта
                        exist_phone = true;
                        break;
                    }
                }
            }
            catch (Exception e) { e.printStackTrace(); }


            if(exist_phone) {
                Toast.makeText(context, toast_text, Toast.LENGTH_SHORT).show();

                if (!StartActivity_Started) {
                    //Запускаем основную программу
                    Intent startActivity  = new Intent();
                    startActivity.setClass(context, StartActivity.class);

                    startActivity.setAction(StartActivity.class.getName());
                    // NEW_TASK is required to start an activity from a receiver's context.
                    // CLEAR_TOP drops any activities above an existing StartActivity in its task.
                    startActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity.putExtra("message", message_text);
                    startActivity.putExtra("sender", message_from);

                    context.startActivity(startActivity);
                } else {
                    // отправляем broadcast
                    try {
                        Intent broadcast_intent=new Intent(SMS_BROADCAST_TO_START_ACTION);
                        broadcast_intent.putExtra("message", message_text);
                        broadcast_intent.putExtra("sender", message_from);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast_intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
    Context mContext;
}
