/*
 * Watches system settings for volume changes and turns each change into a button action.
 * setContextMode records the context, a mode and the current SCO, music and ring levels; register
 * then starts listening, and onChange compares new levels with the stored ones. In mode 0, a rise
 * sends prev_sbh and a fall sends next_sbh to MainHandlerService; in any other mode the result is
 * a local volup or voldn broadcast. After a change, the stream levels are written back.
 */
package handlers;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.alnevo.btbut.MainHandlerService;

public final class VolumeButtonObserver extends ContentObserver {

    // stream type 6 is the Bluetooth SCO stream
    private static final int STREAM_BLUETOOTH_SCO = 6;

    private final static Handler handler = new Handler();
    /**
     * One shared instance on a Handler created when the class loads; getInstance always returns
     * it.
     */
    private final static VolumeButtonObserver instance = new VolumeButtonObserver(handler);
    private Context context;
    private int contextMode;
    private int btVolume;
    private int musicVolume;
    private int ringVolume;

    /**
     * Static and shared by the single instance. register and unregister check it, so neither acts
     * twice in a row.
     */
    private static boolean registered = false;

    private VolumeButtonObserver(final Handler handler) {
        super(handler);
    }

    public static VolumeButtonObserver getInstance() {
        return instance;
    }

    /**
     * @return <b>true</b> if the observer is registered to listen to volume changes else <b>false</b>.
     */
    public static boolean isRegistered() {
        return registered;
    }

    /**
     * Must be called before registering the observer.
     *
     * @param context A context used to get a reference to the {@link AudioManager}
     */
    public final void setContextMode(final Context context, int mode) {
        this.context = context;
        this.contextMode = mode;

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        btVolume = audioManager.getStreamVolume(STREAM_BLUETOOTH_SCO);
        musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
    }

    /**
     * Register the observer to start listening to volume changes.
     */
    public final void register() {

        // only register if we're not already registered
        if (!registered) {
            // With notifyForDescendants true, any System setting change calls onChange. Non-volume
            // changes give volumeDrop 0 and do nothing.
            context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
            registered = true;
        }
    }

    /**
     * Unregister the observer to stop listening to volume changes.
     */
    public final void unregister() {
        if (registered) {
            try {
                // Any exception from unregistering is ignored and the flag is still cleared, so a
                // later register can proceed.
                context.getContentResolver().unregisterContentObserver(this);
            }
            catch (Exception e) { }
            registered = false;
        }
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public final void onChange(final boolean selfChange) {
        super.onChange(selfChange);

        final Intent intent = new Intent(context.getApplicationContext(), MainHandlerService.class);

        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);


        int newBtVolume = 0;
        int newMusicVolume = 0;
        int newRingVolume = 0;
        // A read that throws falls back to the stored level, so that stream adds zero to
        // volumeDrop.
        try {
            newBtVolume = audioManager.getStreamVolume(STREAM_BLUETOOTH_SCO);
        }
        catch(Exception ex) {
            newBtVolume = btVolume;
        }
        try {
            newMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        catch(Exception ex) {
            newMusicVolume = musicVolume;
        }
        try {
            newRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        }
        catch(Exception ex) {
            newRingVolume = ringVolume;
        }

        // A positive value means levels fell. Example: stored SCO 5, music 8, ring 4; if music
        // goes to 9 and the others stay, volumeDrop is -1 and mode 0 sends prev_sbh.
        int volumeDrop = (btVolume - newBtVolume) + (musicVolume - newMusicVolume) + (ringVolume - newRingVolume);
        // Only the SCO level is updated here. Music and ring keep the values captured by
        // setContextMode.
        btVolume = newBtVolume;

        if (contextMode == 0) {
            if (volumeDrop<0 ) { intent.putExtra("todo", "prev_sbh"); }
            if (volumeDrop>0 ) { intent.putExtra("todo", "next_sbh"); }
        }
        else
        {
            if (volumeDrop<0 ) { LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("welcomeInitData").putExtra("type", "button").putExtra("data", "volup")); }
            if (volumeDrop>0 ) { LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("welcomeInitData").putExtra("type", "button").putExtra("data", "voldn")); }
        }

        if (volumeDrop != 0)
        {
            context.getApplicationContext().startService(intent);
            audioManager.setStreamVolume(STREAM_BLUETOOTH_SCO, btVolume, AudioManager.FLAG_SHOW_UI);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_SHOW_UI);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, AudioManager.FLAG_SHOW_UI);
        }

    }

}
