package wired;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Class For handling boot for headsets
 */

public class StartOnBoot extends BroadcastReceiver {
    public StartOnBoot() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //Register for wired headset plug events
        HeadsetStateBroadcastReceiver headsetReceiver = new HeadsetStateBroadcastReceiver();
        // The application context is used because a broadcast receiver's own context may not
        // register receivers. This also keeps the registration alive after onReceive returns.
        headsetReceiver.register(context.getApplicationContext());


    }
}
