/*
 * Declares a started service with no binding: onBind returns null, and nothing else is overridden.
 */
package headset;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The headset service that MainHandlerService starts in the sbh2 flavor; it holds no work of its own
 * in this build.
 */
public class HeadsetService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
