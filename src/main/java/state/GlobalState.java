/*
 * Keeps application state: typed getters and setters over one private SharedPreferences file, plus
 * menu trees, TTS entries and lookup maps stored as JSON in the app files directory. getMenuData,
 * getMenuRoot, getTtsRoot and getSingleModule load their field from a JSON file on the first call,
 * create an empty one when the file is missing, and cache the result; saveMenu, saveTts and the
 * map save methods write fields back through saveJson. Both directions use createGson, which tags
 * each Action subclass so that mixed menu trees survive a round trip. The three maps load only
 * through explicit load calls.
 */
package state;

import torvilin.Action;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pelmeto.MenuGroup;

import albezo.EntryList;
import albezo.TtsEngine;
import albezo.TtsEntry;

import modules.AssistantItem;
import modules.CallTextItem;
import modules.MediaItem;
import modules.NotificationItem;
import modules.TTSTimeItem;
import modules.TaskerItem;

/**
 * Cached fields are loaded once and reused until they are set back to null; a failed parse leaves
 * the field null, so the next getter call reads the file again. The preference accessors, by
 * contrast, read the stored value on every call.
 */
public class GlobalState extends Application {
    /**
     * Saved TTS entries, loaded from tts.json
     */
    EntryList ttsRoot = null;
    /**
     * Global list of supported TTS services
     */
    public ArrayList<TtsEngine> ttsItems = null;
    /**
     * Language to locale map, loaded from langLocaleMap.json
     */
    public Map<String, String> langLocaleMap;
    /**
     * Country to locale map, loaded from cntryLocaleMap.json
     */
    public Map<String, String> cntryLocaleMap;
    /**
     * Country to continent map filled by loadCntryContinentMap; it stays null until that runs and
     * also when its file is absent.
     */
    public Map<String, String> cntryContinentMap;
    /**
     * Set by getMenuRoot to the loaded menuData object and then returned as is, even if menuData
     * is later replaced.
     */
    public MenuGroup menuRoot;
    /**
     * Global list of menu items to store the hierarchy
     */
    MenuGroup menuData;

    /**
     * Cached by getSingleModule from single_module.json, or set to a fresh empty group when that
     * file is missing.
     */
    public MenuGroup singleModule;

    /**
     * Builds the Gson used for every saved JSON file. The factory writes a childType property
     * naming each object's registered subclass and reads it back to pick the class, so a
     * MenuGroup's children can mix item kinds. An Action subclass left out of this list cannot be
     * written or read through this Gson.
     */
    public static Gson createGson() {
	/* Create type hierarchy adapter for the menu classes */
	RuntimeTypeAdapterFactory<Action> menuHierarchyAdapter = RuntimeTypeAdapterFactory
		.of(Action.class, "childType")
		.registerSubtype(MenuGroup.class)
		.registerSubtype(TTSTimeItem.class)
		.registerSubtype(MediaItem.class)
		.registerSubtype(TtsEntry.class)
		.registerSubtype(AssistantItem.class)
		.registerSubtype(TaskerItem.class)
		.registerSubtype(NotificationItem.class)
		.registerSubtype(CallTextItem.class);
	
	// Returns a new instance on each call; the loaders and saveJson each call this rather than
	// sharing one.
	return new GsonBuilder().registerTypeAdapterFactory(menuHierarchyAdapter).create();
    }

    /**
     * Random version 4 UUID, used as the id of a newly created empty root group.
     */
    public static UUID newUuid() {
	return UUID.randomUUID();
    }

    /**
     * Each preference accessor opens the same private file, PreferencesFileKey. Setters use apply,
     * which updates the in-memory values at once and writes to disk in the background, so a getter
     * called right afterwards already sees the new value.
     */
    public final void setAdsCount(int adsCount) {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putInt("AdsCount", adsCount);
	editor.apply();
    }

    public final void setAdsCountMax(int adsCountMax) {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putInt("AdsCountMax", adsCountMax);
	editor.apply();
    }
    /**
     * Returns 7 when AdsCountMax was never stored.
     */
    public final int getAdsCountMax() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getInt("AdsCountMax", 7);
    }


    public final void setShowingAd(boolean showingAd) {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("ShowingAd", showingAd);
	editor.apply();
    }
    public final boolean isShowingAd() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getBoolean("ShowingAd", false);
    }

    public final void setA2DPConnected(boolean connected) {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("A2DPConnected", connected);
	editor.apply();
    }
    public final boolean isA2DPConnected() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getBoolean("A2DPConnected", false);
    }

    /**
     * Keys are case-sensitive: this one is wiredConnected, unlike keys such as A2DPConnected.
     */
    public final void setWiredConnected(boolean connected) {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("wiredConnected", connected);
	editor.apply();
    }
    public final boolean isWiredConnected() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getBoolean("wiredConnected", false);
    }

    /**
     * Defaults to the text system when AppToControl is unset.
     */
    public final String getAppToControl() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getString("AppToControl", "system");
    }

    /**
     * Returns an empty string, not null, when nothing is stored; the same holds for the other
     * string getters except getAppToControl.
     */
    public final String getDefaultSpeechRec() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getString("DefaultSpeechRec", "");
    }

    public final String getRemapSpeechRec() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getString("RemapSpeechRec", "");
    }

    public final boolean isTTSNotification() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getBoolean("TTSNotification", false);
    }


    /**
     * TTSTime defaults to true when never stored, while most flags here default to false.
     */
    public final boolean isTTSTime() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getBoolean("TTSTime", true);
    }


    public final boolean isStartApp() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getBoolean("StartApp", false);
    }

    public final String getTaskerTask1() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getString("TaskerTask1", "");
    }
    public final String getTaskerTask2() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getString("TaskerTask2", "");
    }

    /**
     * Stores the device name that getEnabledDevice reads; EnablePerDevice is kept under a separate
     * key and is not changed here.
     */
    public final void setEnabledDevice(String deviceName) {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putString("EnabledDevice", deviceName);
	editor.apply();
    }

    public final void setEnablePerDevice(boolean enable) {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("EnablePerDevice", enable);
	editor.apply();
    }
    public final boolean isEnablePerDevice() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getBoolean("EnablePerDevice", false);
    }
    
    public final String getEnabledDevice() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getString("EnabledDevice", "");
    }

    public final boolean isAutoPlay() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getBoolean("AutoPlay", false);
    }

    /**
     * Stores the list as JSON text under GroupPosition, using a plain Gson because Integer needs
     * no type tag. For example, [0, 2] is stored as [0,2], and a null list as the text null.
     */
    public final void setGroupPosition(ArrayList<Integer> groupPosition) {
        Gson gson = new Gson();

        String groupPositionJson = gson.toJson(groupPosition);

        SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("GroupPosition", groupPositionJson);
        editor.apply();
    }

    public final void setMenuPos(int menuPos) {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putInt("MenuPos", menuPos);
	editor.apply();
    }

    /**
     * HeadsetConnected is stored independently of A2DPConnected and wiredConnected; no method here
     * derives one from the others.
     */
    public final void setHeadsetConnected(boolean connected) {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("HeadsetConnected", connected);
	editor.apply();
    }

    public final boolean isHeadsetConnected() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getBoolean("HeadsetConnected", false);
    }

    public final void setPlayState(boolean playstate) {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean("PlayState", playstate);
	editor.apply();
    }

    public final void setButtonRemapping(boolean buttonRemapping) {
        SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ButtonRemapping", buttonRemapping);
        editor.apply();
    }

    public final boolean isButtonRemapping() {
        SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
        return settings.getBoolean("ButtonRemapping", false);
    }


    /**
     * The key is startSHAonConnect, spelled with a lowercase s.
     */
    public final boolean isStartSHAonConnect() {
        SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
        return settings.getBoolean("startSHAonConnect", false);
    }

    public final boolean isInitVoiceCommand() {
        SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
        return settings.getBoolean("initVoiceCommand", false);
    }

    public final boolean isEnableRedialRemap() {
        SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
        return settings.getBoolean("enableRedialRemap", false);
    }

    public final boolean isEnableVolumeRemap() {
        SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
        return settings.getBoolean("enableVolumeRemap", false);
    }

    /**
     * Only ever stores true; none of these methods writes false under purchDone.
     */
    public final void setPurchDone() {
        SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("purchDone", true);
        editor.apply();
    }

    /**
     * Ads are due until the full version is bought, unless the stored showAds switch is off.
     */
    public final boolean isAdsDue() {
	// isPurchDone is read first and short-circuits, so after a purchase showAds is never read.
	// Example: with purchDone and showAds both unset, this is !false && true, so ads are due.
	return !isPurchDone() && getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE).getBoolean("showAds", true);
    }

    public final boolean isPurchDone() {
	SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	// Build type check; both branches read the same flag
	if ("release".equals("debug")) {
            return settings.getBoolean("purchDone", false);
        }
        // Returns false until setPurchDone has stored true.
        return settings.getBoolean("purchDone", false);
    }

    public final boolean isRedialRemapCompat() {
        SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
	return settings.getBoolean("RedialRemapCompat", false);
    }

    public final boolean isReverseNavDir() {
        SharedPreferences settings = getSharedPreferences("PreferencesFileKey", Context.MODE_PRIVATE);
        return settings.getBoolean("reverseNavDir", false);
    }

    /**
     * Method to create the menuData root and populated with the saved
     * hierarchy
     */
    private void loadMenu() {
	if (menuData == null) {
	    // This is the same directory that openFileOutput writes to, so this finds the file that
	    // saveMenu stores.
	    File menuFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/menu.json");
	    if (!menuFile.exists()) {
		// With no saved file, the root is a new group with an empty name and a fresh random id.
		menuData = new MenuGroup("", newUuid());
	    } else {
		try {
		    FileInputStream in = new FileInputStream(menuFile);
		    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		    StringBuilder sb = new StringBuilder();
		    String line;
		    // readLine strips line terminators, so the lines are joined without them; valid JSON
		    // needs no line breaks between tokens, so it parses the same.
		    while ((line = reader.readLine()) != null) {
			sb.append(line);
		    }
		    reader.close();
		    Gson gson = GlobalState.createGson();

		    // Each object's childType property selects its Action subclass. Gson returns null for
		    // an empty file or for one holding just null, which leaves menuData null.
		    menuData = gson.fromJson(sb.toString(), MenuGroup.class);	
		} catch (Exception e) {
		    // Any read or parse error is only printed; menuData stays null, so getMenuData returns
		    // null and the next call tries the file again.
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Returns the group of the saved menu that directly contains the given item,
     * or null if it is not found.
     */
    public final Action findParent(Action item) {
	// Searches menuData as currently cached without loading it, so call getMenuData or getMenuRoot
	// first; with menuData null, findParentIn throws on group.children.
	return findParentIn(item, menuData);
    }

    /**
     * Searches the given group and its subgroups for the group that directly
     * contains the given item.
     */
    public final Action findParentIn(Action item, MenuGroup group) {
	// Depth-first search in child order; the first group found that holds the item is returned.
	for (Action child : group.children) {
	    // Compares by reference, so a copy of an item with equal content is not found.
	    if (item == child) {
		return group;
	    }
	    if (!(child instanceof MenuGroup)) {
		continue;
	    }
	    Action parent = findParentIn(item, (MenuGroup) child);
	    // Example: the root holds A and group G, and G holds B. For B, A is skipped, G is searched
	    // and returns G, which is passed up unchanged.
	    if (parent != null) {
		return parent;
	    }
	}
	// Null means the item is in neither this group nor any group below it.
	return null;
    }

    public final MenuGroup getMenuData() {
	if (menuData == null) {
	    loadMenu();
	}
	return menuData;
    }

    public final MenuGroup getMenuRoot() {
	// Loads and copies the reference only while menuRoot is null; afterwards getMenuData and
	// getMenuRoot can return different objects if either field is reassigned.
	if (menuRoot == null) {
	    loadMenu();
	    menuRoot = menuData;
	}
	return menuRoot;
    }

    /**
     * Method to save the menu items hierarchy currently set into the json
     * object.
     */
    public final void saveMenu() {
	// Saving menu structure. A null menuData is written as the text null, replacing the whole
	// file in the same app files directory that loadMenu reads from.
	saveJson("menu.json", menuData);
    }

    /**
     * Method to create the ttsRoot root and populated with the saved
     * TTS entries
     */
    private void loadTTS() {
	if (ttsRoot == null) {
	    File ttsFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/tts.json");
	    if (!ttsFile.exists()) {
		// A missing file gives an empty entry list backed by a new ArrayList.
		ttsRoot = new EntryList(new ArrayList<>());
	    } else {
		try {
		    FileInputStream in = new FileInputStream(ttsFile);
		    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		    StringBuilder sb = new StringBuilder();
		    String line;
		    while ((line = reader.readLine()) != null) {
			sb.append(line);
		    }
		    reader.close();
		    Gson gson = GlobalState.createGson();

		    // An empty file, or one holding the text null, yields null here and leaves ttsRoot
		    // null.
		    ttsRoot = gson.fromJson(sb.toString(), EntryList.class);

		} catch (Exception e) {
		    // On error ttsRoot stays null, and getTtsRoot returns null and rereads the file on its
		    // next call.
		    e.printStackTrace();
		}
	    }
	}
    }

    public final EntryList getTtsRoot() {
	if (ttsRoot == null) {
	    loadTTS();
	}
	return ttsRoot;
    }

    /**
     * Method to save the tts items hierarchy currently set into
     * the json object.
     */
    public final void saveTts() {
	// Saving tts structure
	saveJson("tts.json", ttsRoot);
    }

    /**
     * Writes the object as JSON to the named file in the app files directory.
     */
    public final void saveJson(String fileName, Object data) {
	// openFileOutput in MODE_PRIVATE replaces any existing file, and try-with-resources closes the
	// stream even when writing throws.
	try (FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
	    // getBytes uses the default charset, as does the loaders' InputStreamReader, so writing
	    // and reading decode the same way; a null data value is written as the text null.
	    out.write(createGson().toJson(data).getBytes());
	} catch (Exception e) {
	    // Errors are printed, not rethrown, so callers cannot tell that a save failed.
	    e.printStackTrace();
	}
    }

    /**
     * When langLocaleMap is null this writes null, and a later load then yields null.
     */
    public final void saveLangLocaleMap() {
	saveJson("langLocaleMap.json", langLocaleMap);
    }

    public final void saveCntryLocaleMap() {
	saveJson("cntryLocaleMap.json", cntryLocaleMap);
    }

    public final void saveCntryContinentMap() {
	saveJson("cntryContinentMap.json", cntryContinentMap);
    }

    /**
     * Method to load the langLocaleMap from the saved json file
     */
    public final void loadLangLocaleMap() {
	// Loads only while the field is null, so a map already set in memory is not overwritten by the
	// file.
	if (langLocaleMap == null) {
	    File mapFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/langLocaleMap.json");
	    if (!mapFile.exists()) {
		// A missing file leaves the map null rather than empty, so callers must check for null.
		langLocaleMap = null;
	    } else {
		try {
		    FileInputStream in = new FileInputStream(mapFile);
		    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		    StringBuilder sb = new StringBuilder();
		    String line;
		    while ((line = reader.readLine()) != null) {
			sb.append(line);
		    }
		    reader.close();
		    Gson gson = GlobalState.createGson();
		    Map<String, String> map = new HashMap<>();

		    // map.getClass() is the raw HashMap class, so Gson builds a HashMap without the String
		    // type arguments; JSON string values still come back as String.
		    langLocaleMap = gson.fromJson(sb.toString(), map.getClass());

		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Method to load the cntryLocaleMap from the saved json file
     */
    public final void loadCntryLocaleMap() {
	// Same steps as loadLangLocaleMap, for the country to locale file.
	if (cntryLocaleMap == null) {
	    File mapFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/cntryLocaleMap.json");
	    if (!mapFile.exists()) {
		cntryLocaleMap = null;
	    } else {
		try {
		    FileInputStream in = new FileInputStream(mapFile);
		    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		    StringBuilder sb = new StringBuilder();
		    String line;
		    while ((line = reader.readLine()) != null) {
			sb.append(line);
		    }
		    reader.close();
		    Gson gson = GlobalState.createGson();
		    Map<String, String> map = new HashMap<>();
		    cntryLocaleMap = gson.fromJson(sb.toString(), map.getClass());

		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}

    }

    /**
     * Method to load the cntryContinentMap from the saved json file
     */
    public final void loadCntryContinentMap() {
	// Same steps again for cntryContinentMap.json; a missing file leaves the field null.
	if (cntryContinentMap == null) {
	    File mapFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/cntryContinentMap.json");
	    if (!mapFile.exists()) {
		cntryContinentMap = null;
	    } else {
		try {
		    FileInputStream in = new FileInputStream(mapFile);
		    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		    StringBuilder sb = new StringBuilder();
		    String line;
		    while ((line = reader.readLine()) != null) {
			sb.append(line);
		    }
		    reader.close();
		    Gson gson = GlobalState.createGson();

		    Map<String, String> map = new HashMap<>();

		    cntryContinentMap = gson.fromJson(sb.toString(), map.getClass());

		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    /**
     * Method to create the single module root and populated with the saved
     * hierarchy
     */

    public final MenuGroup getSingleModule() {
	// Loaded once; later calls return the cached group even if the file changes.
	if (singleModule == null) {
	    // The leading slash is needed because the name is appended to a directory path that has no
	    // trailing separator.
	    String fileName = "/single_module.json";

	    File moduleFile = new File(getApplicationContext().getFilesDir().getAbsolutePath() + fileName);
	    if (!moduleFile.exists()) {
		// With no file, this creates a new empty-named group with a random id, as loadMenu does
		// for the main menu.
		singleModule = new MenuGroup("", newUuid());
	    } else {
		try {
		    FileInputStream in = new FileInputStream(moduleFile);
		    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		    StringBuilder sb = new StringBuilder();
		    String line;
		    while ((line = reader.readLine()) != null) {
			sb.append(line);
		    }
		    reader.close();

		    Gson gson = GlobalState.createGson();

		    singleModule = gson.fromJson(sb.toString(), MenuGroup.class);

		} catch (Exception e) {
		    // A read or parse error leaves singleModule null, so this call returns null and the
		    // next one rereads the file.
		    e.printStackTrace();
		}
	    }
	}
	return singleModule;
    }
}
