package tts;

import torvilin.Action;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.text.UrlTextFilter;
import com.optimaize.langdetect.textobject.RemoveMinorityScriptsTextFilter;
import com.optimaize.langdetect.textobject.TextObject;
import com.optimaize.langdetect.textobject.TextObjectFactory;
import com.optimaize.langdetect.textobject.TextObjectFactoryBuilder;
import com.alnevo.btbutfree.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import locale.LocaleMaps;
import albezo.EntryList;
import albezo.TTSChooserActivity;
import albezo.TtsEntry;

import state.GlobalState;

/** Speaks text using text to speech service
 */
public class TTSService extends Service implements TextToSpeech.OnInitListener{
    /**
     * Broadcasts on "TTS_request" carry a JSON TtsRequest; the receiver stores the latest one in
     * request.
     */
    private TtsRequestReceiver receiver;
    private GlobalState globalState; //to store the settings
    private TtsRequest request;

    private TextObjectFactory textObjectFactory;
    private LanguageDetector languageDetector; //For creating Autoengines

    private UUID engineId; //Used to identify TTSEngines (for not recreating already identified engines)
    /**
     * pendingMode and pendingText hold one request until the new engine finishes initialising;
     * requests that arrive meanwhile wait in waiting. So tts, voiceName and locale always describe
     * the engine created most recently, which is the one onInit configures.
     */
    private int pendingMode;
    private String pendingText;
    private final List<Intent> waiting = new ArrayList<>();
    private TextToSpeech tts;
    private String voiceName;
    private Locale locale; // used to set voice on pre-lollipop devices by changing language before speaking
    /**
     * Cached engines are keyed by entry id, so each configured entry gets at most one TextToSpeech
     * instance.
     */
    private Map<UUID,TextToSpeech> engines;

    public TTSService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        engineId = null;

        engines = new HashMap<UUID,TextToSpeech>(); //Saves the engines

        this.globalState = ((GlobalState)getApplicationContext());

        receiver = new TtsRequestReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("TTS_request"));
        // Must come after globalState is assigned, because the detector is built from the stored
        // entry list.
        rebuildLanguageDetector();

        //create the textObjectFactory for language detection
        TextObjectFactoryBuilder builder = new TextObjectFactoryBuilder();
        builder.maxTextLength = 10000;

        textObjectFactory = builder.withTextFilter(UrlTextFilter.getInstance()::filter)
                .withTextFilter(new RemoveMinorityScriptsTextFilter())
                .build();

    }

    @Override
    public void onDestroy() {

        // Each cached engine is stopped and shut down so its connection to the speech engine is
        // released with the service.
        Iterator it =  engines.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            TextToSpeech engine = (TextToSpeech)pair.getValue();

            if(engine != null){
                engine.stop();
                engine.shutdown();
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        super.onDestroy();
    }




    //Takes a speech text as a String
    final class TtsRequestReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // While a new engine initialises, requests wait for it, in order.
            if (pendingText != null) {
                waiting.add(intent);
                return;
            }
            Gson gson = new Gson();
            Type listType = new TypeToken<TtsRequest>(){}.getType();

            try{

                request = gson.fromJson(intent.getStringExtra("data"), listType);
                // if mode = 100, it is a command not request, debug code to clear auto engines

                if(request.mode == 100){
                    UUID id = request.engineId;

                    if  (id == null) {

                        try {

                            for (TextToSpeech engine : engines.values()) {
                                engine.stop();
                                engine.shutdown();
                            }
                            engines.clear();

                        } catch (Exception e) {

                        }

                    } else {

                        try{
                            TextToSpeech engine = engines.remove(id);
                            if (engine != null) {
                                engine.stop();
                                engine.shutdown();
                            }
                        }catch (Exception e) {

                        }
                     }

                    //recreate the language detector with new layout
                    rebuildLanguageDetector();
                    // Mode 100 never speaks anything.
                    return;
                }

                UUID id = request.engineId;
                String text = request.text;
                int mode = request.mode;

                final EntryList engines;
                engines = globalState.getTtsRoot();

                if(text == null) text = " "; //Needed to make sure we don't try to speak "null"

                if(engines.entries.size() == 0) { //If size of 0 then we need to prompt user

                    Intent newIntent = new Intent();
                    newIntent.setClass(TTSService.this, TTSChooserActivity.class);
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    newIntent.putExtra("todo", "set_engine");
                    startActivity(newIntent);

                } else {

                    // Only the AUTO_ENGINE id triggers language detection. Any other id is used as
                    // given.
                    if((id != null) && (id.equals(TtsRequest.AUTO_ENGINE))){ //Criteria for choosing engine based on text

                        if(Build.VERSION.SDK_INT >= 24) { //text to speech AutoEngine for android 7 and later
                            System.out.println("text=" + text + "_");

                            /*Detect language*/
                            TextObject normalized = textObjectFactory.forText(text);
                            List<com.optimaize.langdetect.DetectedLanguage> lang = languageDetector.getProbabilities(normalized);
                            // Only the top candidate is used. If detection returns no candidates,
                            // get(0) throws and the outer catch logs and drops the request.
                            com.optimaize.langdetect.i18n.LdLocale detectedLocale = lang.get(0).getLocale();
                            System.out.println("lang is " + Double.toString(lang.get(0).getProbability() * 100) + " % " + detectedLocale.toString());

                            // Locale is built from the language code alone. getISO3Language turns
                            // "en" into "eng", so entry.language is compared as a three-letter
                            // code.
                            Locale curLocale = new Locale(detectedLocale.getLanguage(), "");

                            //Find engine which handles the language
                            for (Action entry : engines.entries) {//Iterate over addedEngines

                                if (((TtsEntry) entry).language.equals(curLocale.getISO3Language())) {

                                    id = entry.id;
                                }
                            }


                        }else{ /* use the first engine on android before 7*/
                            // Before API 24 the text is not inspected. The first entry is always
                            // used.
                            id = engines.entries.get(0).id;
                        }


                    }
                    //Now id should be set to an id with a current engine or a valid id from the list
                    if(TTSService.this.engines.get(id) == null){ //Check if engine is already made, if not make it

                        //Find engine
                        TtsEntry entry = null;
                        for(Action action : engines.entries){

                            // A null id matches no entry, so entry stays null and the request is
                            // dropped.
                            if(((TtsEntry)action).id.equals(id)){
                                entry = (TtsEntry)action;
                                break;
                            }
                        }

                        //Create engine

                        if(entry != null) {
                            System.out.println("chosen " + entry.voiceName);
                            String engine = entry.engine;
                            String language = entry.language;
                            String country = entry.country;
                            String variant = entry.variant;
                            float speed = entry.speed;
                            float pitch = entry.pitch;

                            engineId = id;
                            pendingMode = mode;
                            pendingText = text;//tts initialization on android is asychronous so we must wait until its initialized, so we save the text and mode here
                            // The engine package selects the engine. onInit on this service runs
                            // later, after this handler returns, or at once from the constructor
                            // when no engine can be bound.
                            tts = new TextToSpeech(TTSService.this, TTSService.this, engine);
                            if( engine.equals("com.ivona.tts") ) {
                                // A marker value checked in onInit. It makes that engine get
                                // setLanguage with the full locale instead of a voice lookup by
                                // name.
                                voiceName = "ivonattsexception";

                                locale = new Locale(language, country, variant);
                            } else {
                                locale = new Locale(language, country);
                                // For other engines, variant holds the voice name matched in
                                // onInit.
                                voiceName = variant;
                            }
                            tts.setSpeechRate(speed);
                            tts.setPitch(pitch);
                            // An engine whose onInit has already failed is not cached.
                            if (pendingText != null) TTSService.this.engines.put(id, tts);
                        }


                    } else { //Speak text
                        speakText(id, text, mode);
                    }
                }

            }catch(Exception e){
               System.out.println("TTSService onReceive exception "+ e.toString());
            }


        }
    }

    /**
     * Speaks the text with the given engine after stopping the other engines
     * @param id
     * @param text
     * @param mode
     */
    private void speakText(UUID id, String text, int mode){ // stops other engines so their speech does not overlap
        System.out.println("text=" + text + ", mode=" + Integer.toString(mode));

        Iterator it =  engines.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();

            UUID pairid = (UUID)pair.getKey();
            TextToSpeech engine = (TextToSpeech)pair.getValue();

            if (!pairid.equals(id) && (engine!= null) && (engine.isSpeaking())) {
                engine.stop();
            }
        }

        if(Build.VERSION.SDK_INT >= 21) {
            // mode is the queue mode argument of speak. From API 21 the four-argument form is
            // used, with no params bundle and no utterance id.
            engines.get(id).speak(text, mode, null, null);
        }else{
            // The caller must ensure engines holds id. Both callers only pass ids that were just
            // cached.
            engines.get(id).speak(text, mode, null);
        }
    }


    //For autodetection of text language
    private void rebuildLanguageDetector() {

        try {

            Set<com.optimaize.langdetect.i18n.LdLocale> languageProfiles;


            LocaleMaps localeMaps = new LocaleMaps(this);

            final EntryList entries;
            entries = globalState.getTtsRoot();
            languageProfiles = new LinkedHashSet<>();
            // One language profile is requested per language (the builder refuses one twice),
            // named through localeMaps.languageNames from the entry's language code.
            for(Action entry: entries.entries){
                String language = ((TtsEntry)entry).language;
                languageProfiles.add(com.optimaize.langdetect.i18n.LdLocale.fromString(localeMaps.languageNames.get(language)));
            }
            List<com.optimaize.langdetect.profiles.LanguageProfile> loadedProfiles;
            loadedProfiles = new com.optimaize.langdetect.profiles.LanguageProfileReader().readBuiltIn(languageProfiles);


            com.optimaize.langdetect.ngram.NgramExtractor ngramExtractor = com.optimaize.langdetect.ngram.NgramExtractors.standard();
            com.optimaize.langdetect.LanguageDetectorBuilder builder = com.optimaize.langdetect.LanguageDetectorBuilder.create(ngramExtractor);

            builder = builder.withProfiles(loadedProfiles);
            // Any exception here is caught below, so a failed rebuild keeps the previous detector.
            // Before the first success that detector is null.
            languageDetector = builder.build();
        } catch (Exception e ){
            System.out.println("exception??!!" + e.getMessage());
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;// don't let the TTS service restart if it was killed
    }

    @Override
    public void onInit(int status) { //called automatically when new engine is created


        if (status == TextToSpeech.SUCCESS) {

            // Keeps the equals calls below from failing when no entry set a voice name.
            if(this.voiceName == null) {
                this.voiceName = "";
            }


            // On API 21 and later the voice is chosen by exact name. If no voice matches, the
            // engine's default voice stays and locale is not applied.
            if( (Build.VERSION.SDK_INT >= 21) && !this.voiceName.equals("ivonattsexception") ) {
                Set<Voice> voices = tts.getVoices();
                Voice thisVoice = null;
                if (voices != null) {
                    for (Voice v : voices) {
                        if (v.getName().equals(this.voiceName))
                            thisVoice = v;
                    }
                }
                if (thisVoice != null) {
                    tts.setVoice(thisVoice);
                }

            } else {
                // Used before API 21 and for the marker engine.
                tts.setLanguage(locale);
            }


                // engineId is the id just cached, so this is the same instance as tts.
                engines.get(engineId).setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String s) {
                        if ("SmartBluetoothHeadsetTTS".equals(s)) {

                        }
                    }
                    @Override
                    public void onError(String s) {
                        if ("SmartBluetoothHeadsetTTS".equals(s)) {

                        }
                    }
                    @Override
                    public void onDone(String s) {
                        if ("SmartBluetoothHeadsetTTS".equals(s)) {

                        }
                    }
                });

            System.out.println("text=" + pendingText + " id=" + engineId.toString());
            // Speaks the request saved when the engine was created.
            speakText(engineId, pendingText, pendingMode);

        } else if (status == TextToSpeech.ERROR) {

            // On failure the pending text is not spoken, and the engine leaves the cache so the
            // next request makes a new one.
            Toast.makeText(this, getString(R.string.tts_failed), Toast.LENGTH_LONG).show();
            TextToSpeech failed = engines.remove(engineId);
            if (failed != null) failed.shutdown();
        }
        // Requests that waited for this engine run now, until one makes another engine.
        pendingText = null;
        while (pendingText == null && !waiting.isEmpty()) {
            receiver.onReceive(this, waiting.remove(0));
        }
    }



}
