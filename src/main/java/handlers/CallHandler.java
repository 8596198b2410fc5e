/*
 * Intercepts an outgoing call to a fixed redial number while button remapping is active and turns
 * it into a MainHandlerService command. The service is first asked to take a wakelock, then the
 * call is cancelled or its number is rewritten, and a 3-second timer keeps forcing normal audio
 * mode. As soon as the mode reads normal, or when the timer ends, startServiceDelayed sends the
 * saved macro after half the time spent waiting. Calls to other numbers return without action.
 */
package handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;

import com.alnevo.btbut.MainHandlerService;
import com.alnevo.btbutfree.R;

import state.GlobalState;

public class CallHandler extends BroadcastReceiver {
    private GlobalState appState;
    private Context context;
    private AudioManager audioManager;
    private CountDownTimer waitTimer;
    /**
     * Milliseconds spent waiting for normal audio mode. It is counted in 100 ms ticks and reset to
     * 0 on each broadcast.
     */
    private int elapsedMs;
    private Intent serviceIntent;





    /**
     * The delay is half the wait. If the mode reads normal on the third tick, elapsedMs is 300 and
     * the delay is 150 ms; a full 3000 ms timeout gives roughly 1500 ms. The ad check runs when
     * the runnable fires, not when it is posted.
     */
    final void startServiceDelayed() {

        new Handler().postDelayed(new Runnable() {
            // Using handler with postDelayed called runnable run method

            public void run() {

                    if (!appState.isShowingAd()) context.startService(serviceIntent);


            }

        }, (int) ((float) elapsedMs * 0.5));

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        elapsedMs = 0;

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) audioManager.setMode(AudioManager.MODE_NORMAL);
        appState = (GlobalState)context.getApplicationContext();
        this.context=context;
        String number;
        String redialNumber;

        if (appState.isButtonRemapping()) {
            String action;
            action = intent.getAction();

            if (action == null) return;
            if (action.equalsIgnoreCase(Intent.ACTION_NEW_OUTGOING_CALL)) {
                number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                if (appState.isRedialRemapCompat()){
                    redialNumber = context.getString(R.string.call_log_entry_compat);
                }
                else
                {
                    redialNumber = context.getString(R.string.call_log_entry);
                }

                // A null dialed number never equals the resource string, so that case also returns
                // without action.
                if (redialNumber.equals(number))
                {
                    serviceIntent = new Intent(context, MainHandlerService.class);
                    serviceIntent.putExtra("todo", "acquire_wakelock");
                    serviceIntent.putExtra("caller", "CallHandler");
                    if (!appState.isShowingAd())context.startService(serviceIntent);


                    SharedPreferences pref = appState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
                    String redialMacroString;
                    String appvariation;
                    appvariation="free";

                    if (appvariation.equals("sbh2"))
                    {
                        redialMacroString = pref.getString("RedialRemap", "start_sbh");
                    }
                    else
                    {
                        redialMacroString = pref.getString("RedialRemap", "play_pause");
                    }

                    serviceIntent.putExtra("todo", redialMacroString);
                    serviceIntent.putExtra("caller","CallHandler");

                    //start a timer

                    waitTimer = new CountDownTimer(3000, 100) {

                        public void onTick(long millisUntilFinished) {
                            // keep forcing the normal audio mode until it sticks
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            elapsedMs +=100;

                            if  (audioManager.getMode() == AudioManager.MODE_NORMAL) {
                                // Cancelling on the first tick that reads normal means
                                // startServiceDelayed runs once and is not run again from
                                // onFinish.
                                waitTimer.cancel();
                                startServiceDelayed();
                            }
                        }
                        public void onFinish() {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            startServiceDelayed();
                        }
                    }.start();


                    // In compat mode the dialed number is replaced by a space. Otherwise the
                    // ordered broadcast is aborted and its result is set to null, which cancels
                    // the outgoing call.
                    if (appState.isRedialRemapCompat())
                    {
                        setResultData(" ");
                    }
                    else
                    {
                        abortBroadcast();
                        setResultData(null);
                    }
                    return;
                }
                else
                {
                    return;
                }

            }
        }
    }
}
