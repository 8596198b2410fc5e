/*
 * Drives one SCO session: onServiceConnected picks the first connected headset, listens for
 * audio-state broadcasts and starts voice recognition on it, and each broadcast calls one of the
 * subclass's two hooks. stop undoes all of this, and later calls return at once because the
 * headset proxy is already null.
 */
package handlers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.List;

/**
 * Opens the SCO audio link of the connected headset by starting voice recognition on it, and reports
 * when that audio connects and disconnects. The caller asks for the headset proxy with
 * headsetListener.
 */
public abstract class BluetoothScoHelper {
    boolean started;
    BluetoothAdapter bluetoothAdapter;
    AudioManager audioManager;
    Context context;
    BluetoothHeadset headset;
    BluetoothDevice device;

    final BroadcastReceiver audioStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as disconnected; in-between states such as connecting call
            // neither hook.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
            if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                onScoAudioConnected();
            } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                onScoAudioDisconnected();
            }
        }
    };

    final BluetoothProfile.ServiceListener headsetListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            headset = (BluetoothHeadset) proxy;
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            if (devices.isEmpty()) {
                // With no device, stop still closes the proxy, and its attempt to unregister the
                // never-registered receiver fails and is caught.
                stop();
                return;
            }
            device = devices.get(0);
            // Registered before voice recognition starts, so the connected broadcast can't arrive
            // unheard, and on the application context, the same one stop unregisters from.
            context.getApplicationContext().registerReceiver(audioStateReceiver,
                    new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
            headset.startVoiceRecognition(device);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            stop();
        }
    };

    public BluetoothScoHelper(Context context) {
        this.context = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public abstract void onScoAudioConnected();

    public abstract void onScoAudioDisconnected();

    /**
     * Ends voice recognition, stops listening for audio changes and gives back the headset proxy.
     */
    public void stop() {
        started = false;
        // headset is null before the proxy arrives and after a stop, so a repeated stop only
        // clears started.
        if (headset == null) {
            return;
        }
        try {
            context.getApplicationContext().unregisterReceiver(audioStateReceiver);
        } catch (IllegalArgumentException e) {
            // never registered: no headset was connected
        }
        if (device != null) {
            headset.stopVoiceRecognition(device);
        }
        // Hands the proxy back to the adapter; clearing headset next marks the helper stopped.
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        headset = null;
    }
}
