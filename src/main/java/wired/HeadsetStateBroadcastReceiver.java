package wired;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.alnevo.btbut.MainHandlerService;
import com.alnevo.btbut.BtServiceController;

import state.GlobalState;

public class HeadsetStateBroadcastReceiver extends BroadcastReceiver {
    private static boolean registered = false;

    Intent service_intent;

    /**
     * Starts at 5, which is neither 0 nor 1, so the first broadcast received always counts as a
     * change.
     */
    private int last_state = 5;

    public final void register( Context ctx) {
        // The flag is static, so once any instance has registered, later instances are not
        // registered.
        if (registered == false) {
            ctx.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            registered = true;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing extra reads as 0 and is handled as an unplug.
            int state = intent.getIntExtra("state", 0); //0 detached, 1 attached
            System.out.println("headset connected state=" + Integer.toString(state) + " last_state=" + Integer.toString(last_state));

            // Repeated broadcasts with the same state do nothing, e.g. two unplug events in a row.
            if(state != last_state) {
                final GlobalState globalState = ((GlobalState)context.getApplicationContext());

                if(state == 1){
                    globalState.setWiredConnected(true);//boolean
                } else {
                    globalState.setWiredConnected(false);//boolean
                }

                if (globalState.isWiredConnected()) {
                    service_intent = new Intent(context, MainHandlerService.class);
                    new BtServiceController(context);

                    if (globalState.isTTSNotification()) {

                        //tts initialize
                        final Intent startupIntent = new Intent(service_intent).putExtra("todo","tts_startup");

                        //allow delay to deal with cold boot
                        final Context ctx = context;
                        // The tts_startup command is sent 4000 ms later through this Handler,
                        // while play and start_sbh below are sent at once.
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        ctx.startService(startupIntent);
                                    }
                                },
                                4000); //starts the TTS service 4 seconds after the headset is connected, attempting to deal with hangs on reboot

                    }

                    if (globalState.isAutoPlay()) {
                        //Ugly but requires less chagnes
                        context.startService(new Intent(service_intent).putExtra("todo", "play"));
                    }

                    if (globalState.isStartSHAonConnect()) {
                        //Ugly but requires less chagnes
                        context.startService(new Intent(service_intent).putExtra("todo", "start_sbh"));
                    }
                } else {

                    // With A2DP and headset both true, the shutdown is skipped. If either is
                    // false, the service is told to unregister and stop.
                    if( !( (globalState.isA2DPConnected()) && (globalState.isHeadsetConnected()) ) ) {

                        service_intent = new Intent(context, MainHandlerService.class);
                        service_intent.putExtra("todo", "unreg_rec");

                        context.startService(service_intent);


                        globalState.setButtonRemapping(false);
                        globalState.setPlayState(false);

                        new BtServiceController(context);

                        service_intent = new Intent(context, MainHandlerService.class);
                        service_intent.putExtra("todo", "stop");

                        context.startService(service_intent);
                    }
                }
            }
            // Updated even when nothing changed, so it always holds the latest reported state.
            last_state = state;
        }
    }


}
