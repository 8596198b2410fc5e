/*
 * Drives a media player. It can launch the chosen player app, open filePath with ACTION_VIEW
 * through a FileProvider URI, and then send one media-button press (key down, then key up) to the
 * player. The package value "system" leaves the intents unaddressed, so any matching receiver may
 * handle them. With no player chosen, only a toast is shown.
 */
package modules;

import torvilin.Action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.alnevo.btbutfree.R;

import java.io.File;
import java.util.UUID;

import albezo.TtsRequests;

/**
 * ActionItem for third-party interaction and starting third-party app
 * Combination of file reading and controlling third-party app.
 */

public class MediaItem extends Action {
    /**
     * The key sent by controlPlayer at the end of action; play/pause toggles by default.
     */
    public int keycode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
    public static final int TYPE = 0b001;
    public String playerName;
    public String filePath; //if it is unspecified play any media
    public String fileName;
    public String packageName;
    public boolean startPlayerApp; //whether or not to start the player app

    /**
     * Imitates a headset button press by broadcasting ACTION_MEDIA_BUTTON twice with the same
     * timestamps: a down event first, then an up event, so the receiver sees a complete press.
     */
    public void controlPlayer(String pkg, int keycode, Context context){
        long eventtime = SystemClock.uptimeMillis();
        Intent keyDown = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        Intent keyUp = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
        KeyEvent down = new KeyEvent(eventtime, eventtime,
                KeyEvent.ACTION_DOWN,keycode, 0);
        KeyEvent up = new KeyEvent(eventtime, eventtime,
                KeyEvent.ACTION_UP, keycode, 0);
        // For "system" no package is set, so every registered media-button receiver can get the
        // events.
        if(!"system".equals(pkg)){
            keyDown.setPackage(pkg);
            keyUp.setPackage(pkg);
        }
        keyDown.putExtra(Intent.EXTRA_KEY_EVENT, down);
        // Ordered broadcasts reach receivers one at a time, and a receiver may abort further
        // delivery.
        context.sendOrderedBroadcast(keyDown, null);
        keyUp.putExtra(Intent.EXTRA_KEY_EVENT, up);
        context.sendOrderedBroadcast(keyUp, null);
    }


    @Override
    public int action(Context context, int flag) {
        if(packageName!=null && !packageName.equals("")) {
            if(startPlayerApp){
                // Any exception from looking up or starting the launch intent, such as a package
                // with no launcher activity, ends in the player_not_found toast.
                try {
                    Intent startPlayerApp = context.getPackageManager().getLaunchIntentForPackage(packageName);
                    context.startActivity(startPlayerApp);
                } catch (Exception e) {
                    Toast.makeText(context, context.getString(R.string.player_not_found), Toast.LENGTH_LONG).show();
                }
            }
            // A null filePath means no file is opened, and only the key press below is sent.
            if (filePath != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                File file_tovisit = new File(filePath);
                Uri uri = Uri.fromFile(file_tovisit);
                boolean isdirectory, isfile;
                boolean exists;
                String mimetype = "*/*";
                isdirectory = file_tovisit.isDirectory();
                isfile = file_tovisit.isFile();
                exists = file_tovisit.exists();
                // For a path that does not exist, no data or type is set, so the intent carries
                // only its flags and, possibly, a package.
                if (exists) {
                    if (isfile) {
                        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The content URI from this FileProvider authority replaces the file URI. The
                    // read grant above lets the receiving app open it.
                    uri = FileProvider.getUriForFile(context, "com.alnevo.btbutfree.provider", file_tovisit);
                    intent.setDataAndType(uri, mimetype);
                }

                if(!"system".equals(packageName)) {
                    intent.setPackage(packageName);
                }
                try {

                    context.startActivity(intent);
                } catch (Exception e) {
                    TtsRequests.sendRequest(context,tts_id, context.getString(R.string.cant_start_app), TextToSpeech.QUEUE_FLUSH);
                }
            }
            // The key press is sent after the launch and view attempts, whether or not they
            // succeeded.
            controlPlayer(packageName, keycode, context);
        }
        else{
            Toast.makeText(context, context.getString(R.string.choose_player),Toast.LENGTH_LONG).show();
        }
        return TYPE;
    }

    public MediaItem(String name, UUID buttoncode){
        super(name, buttoncode, TYPE);
    }
}
