package handlers;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;

import com.alnevo.btbut.BtButActivity;
import com.alnevo.btbut.BtServiceController;
import com.alnevo.btbut.MainHandlerService;

import state.GlobalState;

public class BluetoothStateChangeHandler extends BroadcastReceiver {

    Intent serviceIntent;
    protected BluetoothDevice device;
    BluetoothAdapter adapter;
    /**
     * Static, so a countdown started while handling one broadcast can be cancelled by whichever
     * receiver object handles the next broadcast.
     */
    private static CountDownTimer disableTimer;



    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // Both extras default to -1 when absent. A profile broadcast carries no adapter state and
        // an adapter broadcast carries no profile state, so only the relevant value can match the
        // checks below.
        int currProfileStatus = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        int currAdapterStatus = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

        GlobalState appState = (GlobalState)context.getApplicationContext();

        serviceIntent = new Intent(context, MainHandlerService.class);

        // Any countdown from an earlier broadcast is cancelled, so a reconnect
        // within 5 s keeps the adapter on. The catch also absorbs the null field before any timer
        // exists.
        try { disableTimer.cancel(); } catch (Exception ex){}


        //first for A2DP connections
        if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
            // CONNECTING already counts as connected and DISCONNECTING as disconnected, so the
            // flag flips at the start of a transition. Other values, such as the -1 default, leave
            // it unchanged.
            switch (currProfileStatus){
                case BluetoothA2dp.STATE_CONNECTED:
                    appState.setA2DPConnected(true);
                    break;
                case BluetoothA2dp.STATE_CONNECTING:
                    appState.setA2DPConnected(true);
                    break;
                case  BluetoothA2dp.STATE_DISCONNECTED:
                    appState.setA2DPConnected(false);
                    break;
                case BluetoothA2dp.STATE_DISCONNECTING:
                    appState.setA2DPConnected(false);
                    break;
                default:
                    break;
            }
        }
        //now for HEADSET
        if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            switch (currProfileStatus){
                case BluetoothHeadset.STATE_CONNECTED:
                    appState.setHeadsetConnected(true);
                    break;
                case BluetoothHeadset.STATE_CONNECTING:
                    appState.setHeadsetConnected(true);
                    break;
                case  BluetoothHeadset.STATE_DISCONNECTED:
                    appState.setHeadsetConnected(false);
                    break;
                case BluetoothHeadset.STATE_DISCONNECTING:
                    appState.setHeadsetConnected(false);
                    break;
                default:
                    break;
            }
        }

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Adapter OFF clears both flags, so the disconnect path below sees no connection and
            // stops the service.
            if (currAdapterStatus == BluetoothAdapter.STATE_OFF){
                appState.setHeadsetConnected(false);
                appState.setA2DPConnected(false);
            }
        }

        // Only a fully CONNECTED profile broadcast starts this path, and it is skipped while
        // button remapping is already active.
        if (currProfileStatus==BluetoothProfile.STATE_CONNECTED && !appState.isButtonRemapping()) {
            if (appState.isA2DPConnected()||appState.isHeadsetConnected())
            {
                // Name and address are joined as "Name(address)". That form is compared with
                // getEnabledDevice in the per-device checks and is saved as CurrentDevice.
                device=intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                String remoteDeviceName = device.getName();
                remoteDeviceName = remoteDeviceName + "(" + device.getAddress() + ")";
                new BtServiceController(context);
                // Sent 4000 ms after the connect, which is later than the immediate play and the
                // 2000 ms start_sbh below.
                if (appState.isTTSNotification()) {
                    final Intent startupIntent = new Intent(serviceIntent).putExtra("todo", "tts_startup");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            context.startService(startupIntent);
                        }
                    }, 4000);

                }


                // Autoplay and start_sbh share one rule. They run when per-device mode is off, or
                // when the saved enabled device string exactly equals this device's
                // "Name(address)".
                if (appState.isAutoPlay()&&(appState.getEnabledDevice().equals(remoteDeviceName)||!appState.isEnablePerDevice())) {


                    context.startService(new Intent(serviceIntent).putExtra("todo", "play"));
                }

                if (appState.isStartSHAonConnect()&&(appState.getEnabledDevice().equals(remoteDeviceName)||!appState.isEnablePerDevice())) {
                    final Intent startIntent = new Intent(serviceIntent).putExtra("todo", "start_sbh");
                    // This waits 2000 ms, then sends its own copy of serviceIntent.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            context.startService(startIntent);
                        }
                    }, 2000);
                }
                // Records this device under CurrentDevice in PreferencesFileKey, in the same
                // "Name(address)" form.
                SharedPreferences pref = appState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("CurrentDevice", remoteDeviceName);
                editor.apply();



                if (!appState.isPurchDone()) {
                    Intent intent3 = new Intent(context, BtButActivity.class);
                    intent3.putExtra("todo", "fetch_remote");
                    intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    context.startActivity(intent3);
                }
            }
        }



        //some stuff to disconnect main service in case there is no connection to BT
        adapter = BluetoothAdapter.getDefaultAdapter();

        // Teardown is considered on any profile disconnect, on the adapter turning off or being
        // off, or when the adapter is already disabled. For example, an A2DP DISCONNECTED
        // broadcast while the headset flag is still true stops at the check below.
        if (currProfileStatus==BluetoothProfile.STATE_DISCONNECTED ||
                currProfileStatus==BluetoothProfile.STATE_DISCONNECTING ||
                currAdapterStatus == BluetoothAdapter.STATE_TURNING_OFF ||
                currAdapterStatus == BluetoothAdapter.STATE_OFF ||
                !adapter.isEnabled()) {

            if (!appState.isA2DPConnected()&&!appState.isHeadsetConnected()) {

                    // The service is sent unreg_rec, then the remapping and play flags are
                    // cleared, then the service is sent stop. A fresh Intent is built for each
                    // command.
                    serviceIntent = new Intent(context, MainHandlerService.class);
                    serviceIntent.putExtra("todo", "unreg_rec");
                    context.startService(serviceIntent);
                    appState.setButtonRemapping(false);
                    appState.setPlayState(false);
                    new BtServiceController(context);

                    serviceIntent = new Intent(context, MainHandlerService.class);
                    serviceIntent.putExtra("todo", "stop");
                    context.startService(serviceIntent);

                    // The auto-disable countdown only applies while the adapter is still on.
                    // DisableBluetooth defaults to true when it was never set.
                    if (adapter.isEnabled()) {
                        SharedPreferences pref = appState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
                        if (pref.getBoolean("DisableBluetooth", true)) {
                            // start a timer
                            try {
                                // This is a 5000 ms countdown whose ticks do nothing. onFinish
                                // turns the adapter off unless a later broadcast cancels it first.
                                disableTimer = new CountDownTimer(5000, 100) {
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    public void onFinish() {
                                        // Uses the adapter field of the receiver that started this
                                        // timer.
                                        adapter.disable();
                                    }
                                }.start();
                            } catch (Exception ex) {
                            }
                        }
                    }

            }

        }

    }


}
