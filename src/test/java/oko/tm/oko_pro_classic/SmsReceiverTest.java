/*
 * Builds an incoming SMS by hand as a GSM PDU and broadcasts it the way the system would, so the
 * receiver that the manifest declares handles it. One test covers a sender that matches an
 * object's phone, first with StartActivity closed and then open, and a sender that matches no
 * object.
 */
package oko.tm.oko_pro_classic;

import static oko.tm.oko_pro_classic.Helpers.app;
import static oko.tm.oko_pro_classic.Helpers.lastEvent;
import static oko.tm.oko_pro_classic.Helpers.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    /** A GSM SMS-DELIVER PDU from an international number, with 7-bit text. */
    private static Intent sms(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(sender.length());
        pdu.write(0x91);
        // Digits go two to a byte, low nibble first, with F filling an odd count: 380501234567
        // gives 0x83 as its first byte.
        String digits = sender.length() % 2 == 1 ? sender + "F" : sender;
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol
        pdu.write(0x00); // GSM 7-bit alphabet
        pdu.write(new byte[] { 0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00 }, 0, 7);
        // The user data length counts characters, each packed into 7 bits.
        pdu.write(text.length());
        int bits = 0, pending = 0;
        for (char c : text.toCharArray()) {
            // Each char value goes in unchanged, so the text must keep to characters whose GSM
            // code equals their ASCII code; "AB" packs to 0x41 0x21.
            pending |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, pending >>>= 8) pdu.write(pending & 0xff);
        }
        if (bits > 0) pdu.write(pending);
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp");
    }

    /** As the system delivers it: to the receiver that the manifest names. */
    private static void receive(Intent sms) {
        app().sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smsFromAnObjectsPhoneReachesItsLog_otherSendersAreIgnored() {
        // The stored phone lacks the leading 3 of the sender +380501234567, and the test expects
        // the two to match.
        object(1).edit().putString("phone", "80501234567").commit();

        receive(sms("380501234567", "ALARM ZONE 1"));
        assertEquals("SMS ↓\n+380501234567 :\nALARM ZONE 1\n", ShadowToast.getTextOfLatestToast());
        // With no StartActivity running, the message is found in the log once the activity started
        // here is built.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, opened).setup();
        assertTrue(lastEvent(1).endsWith(" ALARM ZONE 1"));

        // StartActivity running: by broadcast
        receive(sms("380501234567", "NORMA"));
        assertTrue(lastEvent(1).endsWith(" NORMA"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        ShadowToast.reset();
        // A sender matching no object's phone shows no toast and leaves the log as it was.
        receive(sms("380509999999", "SPAM"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(lastEvent(1).endsWith(" NORMA"));
        start.destroy();
    }
}
