/*
 * Turns media button presses into MainHandlerService commands. Play and pause both send
 * choose_sbh, while previous and next send prev_sbh and next_sbh. Play and pause are also
 * announced as a local "welcomeInitData" broadcast with type button, and play additionally shows a
 * toast.
 */
package handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alnevo.btbut.MainHandlerService;

public class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, MainHandlerService.class);

        String intentAction = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {

            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int action = event.getAction();

            // Only key-up events act, so each press is handled once rather than on both down and
            // up. Other key codes are ignored.
            if (action == KeyEvent.ACTION_UP) {
                if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {

                    // The local broadcast reaches only receivers registered within this app for
                    // the "welcomeInitData" action.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("welcomeInitData").putExtra("type", "button").putExtra("data", "play"));
                    Toast.makeText(context, "play" ,
                            Toast.LENGTH_SHORT).show();
                    serviceIntent.putExtra("todo","choose_sbh");
                    context.startService(serviceIntent);

                }
                if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {

                    LocalBroadcastManager.getInstance(context).sendBroadcast ( new Intent ( "welcomeInitData" ).putExtra ( "type" ,  "button").putExtra ( "data" , "pause" ));
                    serviceIntent.putExtra("todo","choose_sbh");
                    context.startService(serviceIntent);

                }
                if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == event.getKeyCode()) {

                    serviceIntent.putExtra("todo","prev_sbh");
                    context.startService(serviceIntent);

                }
                if (KeyEvent.KEYCODE_MEDIA_NEXT == event.getKeyCode()) {

                    serviceIntent.putExtra("todo","next_sbh");
                    context.startService(serviceIntent);

                }
            }
        }
    }
}
