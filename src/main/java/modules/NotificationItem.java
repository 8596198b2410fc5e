/*
 * Reads pending notifications aloud one at a time, from a list fetched over local broadcasts. A
 * press with flag bits 1 and 4 set registers an inner receiver for "NL_response" and sends an
 * "NL_request" list command. The receiver parses the JSON reply with Gson into sbn_lst and
 * announces the count. next and prev then move curr_idx through the list, speaking each entry's
 * source and title, while a press without bit 1 speaks the current entry's text. Index -1 sits
 * before the list and sbn_arr_len past it, where the exit message plays.
 */
package modules;

import torvilin.Action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alnevo.btbutfree.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

import albezo.TtsRequests;

public class NotificationItem extends Action {
    public static final int TYPE = 0b110;
    /**
     * transient keeps these runtime fields out of Java serialization and out of Gson output of the
     * item.
     */
    public transient ActiveNotificationObj sbn_obj;
    public transient ArrayList<ActiveNotificationObj> sbn_lst;
    public transient int sbn_arr_len;
    /**
     * -1 is before the first entry, 0 to sbn_arr_len-1 is on an entry, and sbn_arr_len or more is
     * past the end.
     */
    public transient int curr_idx;

    private transient NLServiceListener nlServiceListener;

    public NotificationItem(String name, UUID buttoncode) {
        super(name, buttoncode, TYPE);
    }
    private void informInitial(Context c){
        String speechstring;
        // Picks the singular or plural string; for example, 1 gives "1 " plus
        // notification_pending.
        if( sbn_arr_len == 1){
            speechstring = Integer.toString(sbn_arr_len) + " " + c.getString(R.string.notification_pending);
        }
        else{
            speechstring = Integer.toString(sbn_arr_len) + " " + c.getString(R.string.notifications_pending);
        }
        TtsRequests.sendRequest(c, tts_id,speechstring , TextToSpeech.QUEUE_FLUSH);
    }
    private void readNotification(Context c){
        String speechstring = "";
        // Before any reply arrives, sbn_arr_len is 0, so this range check fails and sbn_lst is
        // never read while still null.
        if(curr_idx<sbn_arr_len && curr_idx >=0){
            sbn_obj = sbn_lst.get(curr_idx);
            String pkg = sbn_obj.pkg_name;
            String title = sbn_obj.title;
            // With 3 entries and curr_idx 1, this speaks "2 of 3 from <pkg>. Title  <title>".
            speechstring = Integer.toString(curr_idx+1) + " of " + Integer.toString(sbn_arr_len) + " from " + pkg + ". Title  " + title;
            TtsRequests.sendRequest(c,tts_id,speechstring , TextToSpeech.QUEUE_FLUSH);

        }
        else if(curr_idx<0){
            informInitial(c);
        }
        else if(curr_idx > sbn_arr_len-1){
            speechstring = c.getString(R.string.notification_exit);
            TtsRequests.sendRequest(c,tts_id,speechstring,TextToSpeech.QUEUE_FLUSH );
        }

    }
    @Override
    public int action(Context context, int flag) {
        String speechstring = "";
        // The mask returned to the caller depends on the branch: 0b101 when starting or leaving
        // the list, 0b010 while moving within it.
        int typemask = 0b101;
        if((flag & 1) == 1){
            // The previous press's receiver goes first, so each reply is announced once.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(nlServiceListener);
            nlServiceListener = new NLServiceListener();
            LocalBroadcastManager.getInstance(context).registerReceiver(nlServiceListener, new IntentFilter("NL_response"));
            if ((flag & 4) == 4) {
                // ask the listener service for the current notification list
                Intent request_list = new Intent("NL_request").putExtra("command", "list");
                LocalBroadcastManager.getInstance(context).sendBroadcast(request_list);
                typemask = 0b101;
                curr_idx = -1; //next() then starts reading with curridx=0

            }
            else{
                // Bit 1 set without bit 4 steps forward exactly as next does.
                typemask = 0b010;
                next(context);
            }
        }
        else{
            // A press without bit 1 reads the current entry's text, repeats the count from before
            // the list, and otherwise speaks the exiting message.
            if(curr_idx>=0 && curr_idx<sbn_arr_len){
                typemask = 0b010;
                sbn_obj = sbn_lst.get(curr_idx);
                speechstring = "Text is " + sbn_obj.text;
                TtsRequests.sendRequest(context,tts_id,speechstring , TextToSpeech.QUEUE_FLUSH);
            }
            else if(curr_idx==-1){
                typemask = 0b010;
                informInitial(context);
            }
            else{
                typemask = 0b101;
                speechstring = context.getString(R.string.notification_exiting);
                TtsRequests.sendRequest(context,tts_id,speechstring , TextToSpeech.QUEUE_FLUSH);
            }
        }
        return typemask;
    }

    @Override
    public int next(Context context) {
        if(curr_idx<0){
            curr_idx = 0;
        }
        else if(curr_idx>sbn_arr_len-1){
            curr_idx=-1;
        }
        else{
            curr_idx++;
        }
        readNotification(context);
        return 0b010;
    }

    @Override
    public int prev(Context context) {
        // Steps backward with wraparound. With 2 entries, curr_idx runs -1, 2 (exit message), 1,
        // 0, then back to -1 (count).
        if(curr_idx<0){
            curr_idx = sbn_arr_len;
        }
        else if(curr_idx>sbn_arr_len-1){
            curr_idx=sbn_arr_len-1;
        }
        else{
            curr_idx--;
        }
        readNotification(context);
        return 0b010;
    }

    class NLServiceListener extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<ActiveNotificationObj>>(){}.getType();
                // The "data" extra must be a JSON array of objects whose keys match the fields
                // pkg_name, title and text. If parsing fails or the extra is missing so that
                // size() throws, the exception is ignored, and the previous list and count remain.
                sbn_lst = gson.fromJson(intent.getStringExtra("data"), type);
                sbn_arr_len = sbn_lst.size();
                informInitial(context);
            }
            catch (Exception e){
            }

        }
    }

}
