/*
 * While button remapping is active, any screen-on, screen-off or unlock broadcast tells
 * MainHandlerService to release_wakelock. The caller extra is "CallHandler", the same value
 * CallHandler sends with its acquire_wakelock request.
 */
package handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnevo.btbut.MainHandlerService;

import state.GlobalState;

public final class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final GlobalState appState=(GlobalState)context.getApplicationContext();

        if (appState.isButtonRemapping()) {
            final String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_USER_PRESENT) ||
                action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON) ||
                action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
                Intent serviceIntent = new Intent(context, MainHandlerService.class);
                serviceIntent.putExtra("todo","release_wakelock");
                serviceIntent.putExtra("caller", "CallHandler");
                context.startService(serviceIntent);
            }
        }
    }

}
