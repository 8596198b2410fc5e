/*
 * Places a phone call or sends an SMS to contact_number, depending on call_text. Each branch
 * checks its runtime permission first. If the permission is missing, it speaks
 * calltext_item_no_permission through TtsRequests instead. A null or empty number (or empty text,
 * for SMS) makes the action do nothing at all. The action returns TYPE in every case.
 */
package modules;

import torvilin.Action;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;

import com.alnevo.btbutfree.R;

import java.util.UUID;

import albezo.TtsRequests;

/**
 * Action-class for dialer interactions
 */

public class CallTextItem extends Action {
    /**
     * These default to empty strings, which action treats the same as null: the branch is skipped.
     */
    public String contact_name ="";
    public String contact_number = "";
    public String text_content = "";
    public static final int CALL = 0;
    public static final int TEXT = 1;
    /**
     * A value other than CALL or TEXT matches neither branch in action, so a press does nothing.
     */
    public int call_text; //0 = call, 1 = text
    public static final int TYPE = 0b001;

    public CallTextItem(String name, UUID buttoncode) {
        super(name, buttoncode, TYPE);
    }

    @Override
    public int action(Context context, int flag) {
        // The two ifs are independent, but call_text can satisfy only one of them, so one press
        // never both calls and texts.
        if(call_text==CALL && contact_number != null && !contact_number.equals("")) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // trim drops surrounding spaces, so " 5551234 " becomes "tel:5551234".
            intent.setData(Uri.parse("tel:"+contact_number.trim()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ACTION_CALL dials without user confirmation, which requires CALL_PHONE to be
            // granted; without it startActivity would throw a SecurityException.
            if(ActivityCompat.checkSelfPermission(context,Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                context.startActivity(intent);
            }
            else{
               TtsRequests.sendRequest(context, tts_id, context.getString(R.string.calltext_item_no_permission), TextToSpeech.QUEUE_FLUSH);
            }
        }
        if(call_text==TEXT && contact_number != null && !contact_number.equals("") && text_content != null && !text_content.equals("")) {
            if(ActivityCompat.checkSelfPermission(context,Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                // Split into as many parts as it needs. No sent or delivery intents are passed, so
                // the spoken confirmation only means the message was handed to SmsManager.
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendMultipartTextMessage(contact_number, null, smsManager.divideMessage(text_content), null, null);
                String last_str = context.getString(R.string.calltext_item_text_sent);
                TtsRequests.sendRequest(context, tts_id, last_str, TextToSpeech.QUEUE_FLUSH);
            }
            else{
                TtsRequests.sendRequest(context, tts_id, context.getString(R.string.calltext_item_no_permission), TextToSpeech.QUEUE_FLUSH);
            }
        }

        return TYPE;
    }
}
