/*
 * Starts a voice-command activity when the button action fires. The activity is aimed at the
 * stored package or, for the value "compat", at a fixed Google search voice activity. Problems
 * show a long toast instead of being thrown, and the method returns TYPE either way.
 */
package modules;

import torvilin.Action;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.alnevo.btbutfree.R;

import java.util.UUID;

/**
 * opens any voice assistant or the voice activity if installed
 */

public class AssistantItem extends Action {
    public static final int TYPE = 0b001;
    public String packageName;
    public String assistantAppName;
    @Override
    public int action(Context context, int flag) {
        // A null or empty package means no assistant has been chosen, so only the voice_assi
        // prompt toast is shown.
        if(packageName!=null && !packageName.equals("")) {
            Intent launchintent = new Intent("android.intent.action.VOICE_COMMAND");
            // NEW_TASK is needed because the caller's context need not be an Activity.
            launchintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (packageName.equals("compat")) {
                launchintent.setPackage("com.google.android.googlequicksearchbox");
                launchintent.setClassName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.VoiceSearchActivity");
            }
            else{
                launchintent.setPackage(packageName);
            }
            // startActivity throws when no activity in the package handles VOICE_COMMAND; the
            // catch turns that into the not-available toast.
            try {
                context.startActivity(launchintent);
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.voice_assi_notavailable), Toast.LENGTH_LONG).show();
            }
        }
        else{
            Toast.makeText(context, context.getString(R.string.voice_assi), Toast.LENGTH_LONG).show();
        }

        return TYPE;
    }
    public AssistantItem(String name, UUID buttoncode) {
        super(name, buttoncode, TYPE);
    }
}
