/*
 * Handles a voice-command launch by starting MainHandlerService with a macro chosen from
 * preferences. It applies a saved language, sets initVoiceCommand in PreferencesFileKey, then
 * picks the macro: VoiceDialerRemap when button remapping is active, otherwise VoiceDialerDefault.
 * A remapped macro other than start_voice_assi waits for Bluetooth SCO audio; the nested listener
 * then starts the service and closes the activity.
 */
package handlers;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alnevo.btbut.MainHandlerService;

import java.util.Locale;

import state.GlobalState;

public class VoiceCommandActivity extends AppCompatActivity {

    private GlobalState appState;
    private Context context;
    Intent serviceIntent;
    String language;
    VoiceCommandScoListener scoHelper;





    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        context = this;

        // The language is read from the separate "PREFS" file. The value "default" keeps the
        // system locale.
        SharedPreferences prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);

        language = prefs.getString("language", "default");

        if (!language.equals("default")) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        appState = (GlobalState)getApplicationContext();
        SharedPreferences pref = appState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("initVoiceCommand", true);

        editor.apply();

        serviceIntent = new Intent(this, MainHandlerService.class);
        String macroString;

        if (appState.isButtonRemapping()) {
            pref = appState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);

            String appvariation;
            appvariation="free";
            if (appvariation.equals("sbh2"))
            {
                macroString = pref.getString("VoiceDialerRemap", "start_sbh");
            }
            else
            {
                macroString = pref.getString("VoiceDialerRemap", "rewind");
            }
            serviceIntent.putExtra("todo", macroString);
            serviceIntent.putExtra("caller", "VoiceCommand");

            // start_voice_assi is sent to the service at once, without waiting for SCO audio.
            if (macroString.equals("start_voice_assi")){
                if (!appState.isShowingAd())startService(serviceIntent);

            }
            else
            {
                scoHelper = new VoiceCommandScoListener(this);
                // request the headset profile proxy if SCO is available off call
                if (!scoHelper.started) {
                    scoHelper.started = true;
                    scoHelper.started = scoHelper.bluetoothAdapter != null
                            && scoHelper.audioManager.isBluetoothScoAvailableOffCall()
                            && scoHelper.bluetoothAdapter.getProfileProxy(scoHelper.context,
                                    scoHelper.headsetListener, BluetoothProfile.HEADSET);
                }
            }

        }
        else
        {
            // When not remapping, VoiceDialerDefault (default start_voice_assi) is sent at once
            // unless an ad is showing.
            macroString = appState.getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE).getString("VoiceDialerDefault", "start_voice_assi");
            serviceIntent.putExtra("todo", macroString);
            serviceIntent.putExtra("caller", "VoiceCommand");
            if (!appState.isShowingAd())startService(serviceIntent);
        }


    }



    private final class VoiceCommandScoListener extends BluetoothScoHelper {

        public VoiceCommandScoListener(Context applicationContext) {
            super(applicationContext);
        }


        @Override
        public final void onScoAudioConnected() {
            // Sends the intent prepared in onCreate, carrying the remapped macro and caller
            // VoiceCommand, then closes the activity.
            if (!appState.isShowingAd())VoiceCommandActivity.this.context.startService(serviceIntent);
            finish();
        }

        @Override
        public final void onScoAudioDisconnected() {
                // Stops the helper held in the activity's scoHelper field, which is this listener.
                scoHelper.stop();
        }
    }



}
