/*
 * Supplies three lookup maps kept on the shared GlobalState. One maps three-letter to two-letter
 * country codes, one maps three-letter to two-letter language codes, and one maps two-letter
 * country codes to continent codes. The constructor first reuses maps already on GlobalState and
 * asks GlobalState to load any that are missing. It builds and saves a map only if the field is
 * still null afterwards, so each table is built once and then shared. The code maps come from
 * java.util.Locale data and the continent map from a fixed table; getCountryCode is the only way
 * to read the private country map.
 */
package locale;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import state.GlobalState;

public final class LocaleMaps
{
    /**
     * When built here, keys are lowercase three-letter country codes such as deu and values the
     * lowercase two-letter codes such as de.
     */
    private Map<String, String> countryCodes;
    /**
     * Lowercase three-letter language code to two-letter code, e.g. eng to en; it is the same
     * object as GlobalState.langLocaleMap, so both references see any change.
     */
    public Map<String, String> languageNames;
	/**
	 * Lowercase two-letter country code to a two-letter continent code, or -- for a few keys;
	 * shared by reference with GlobalState.cntryContinentMap.
	 */
	public Map<String, String> continents;
    public GlobalState appState;
    
    public LocaleMaps(Context context)
    {
        // The cast throws ClassCastException unless GlobalState is the application class of this
        // app.
        appState = (GlobalState)context.getApplicationContext();
        
        // Each map is read from GlobalState first, and a load is tried only when that field is
        // null; the local field can still be null after the load, and the blocks below handle that
        // case.
        if(appState.cntryLocaleMap == null)
        	appState.loadCntryLocaleMap();
        countryCodes = appState.cntryLocaleMap;
        
        if(appState.langLocaleMap == null)
        	appState.loadLangLocaleMap();
        languageNames = appState.langLocaleMap;
        
        if(appState.cntryContinentMap == null)
        	appState.loadCntryContinentMap();
        continents = appState.cntryContinentMap;

        // Reached only when neither memory nor the load supplied the map. The field must be
        // assigned before saveLangLocaleMap runs: that call takes no argument, so it can reach the
        // new map only through GlobalState.
        if (languageNames == null) {
            loadLanguageNames();
            appState.langLocaleMap = languageNames;  //Share with all activities
            appState.saveLangLocaleMap();
        }

        // Same order as above: publish to GlobalState first, because saveCntryLocaleMap takes no
        // argument.
        if (countryCodes == null) {
            loadCountryCodes();
            appState.cntryLocaleMap = countryCodes;  //Share with all activities
            appState.saveCntryLocaleMap();
        }

        // The continent table is fixed because java.util.Locale has no continent data. Keys are
        // lowercase, so callers must lowercase a country code before lookup; for example, us gives
        // na.
        if(continents == null) {
            continents = new HashMap<String, String>();
            // A few keys map to -- rather than to a continent; a key missing from this HashMap
            // returns null on lookup.
            continents.put("a1","--");
            continents.put("a2","--");
            continents.put("ad","eu");
            continents.put("ae","as");
            continents.put("af","as");
            continents.put("ag","na");
            continents.put("ai","na");
            continents.put("al","eu");
            continents.put("am","as");
            continents.put("an","na");
            continents.put("ao","af");
            continents.put("ap","as");
            continents.put("aq","an");
            continents.put("ar","sa");
            continents.put("as","oc");
            continents.put("at","eu");
            continents.put("au","oc");
            continents.put("aw","na");
            continents.put("ax","eu");
            continents.put("az","as");
            continents.put("ba","eu");
            continents.put("bb","na");
            continents.put("bd","as");
            continents.put("be","eu");
            continents.put("bf","af");
            continents.put("bg","eu");
            continents.put("bh","as");
            continents.put("bi","af");
            continents.put("bj","af");
            continents.put("bl","na");
            continents.put("bm","na");
            continents.put("bn","as");
            continents.put("bo","sa");
            continents.put("br","sa");
            continents.put("bs","na");
            continents.put("bt","as");
            continents.put("bv","an");
            continents.put("bw","af");
            continents.put("by","eu");
            continents.put("bz","na");
            continents.put("ca","na");
            continents.put("cc","as");
            continents.put("cd","af");
            continents.put("cf","af");
            continents.put("cg","af");
            continents.put("ch","eu");
            continents.put("ci","af");
            continents.put("ck","oc");
            continents.put("cl","sa");
            continents.put("cm","af");
            continents.put("cn","as");
            continents.put("co","sa");
            continents.put("cr","na");
            continents.put("cu","na");
            continents.put("cv","af");
            continents.put("cx","as");
            continents.put("cy","as");
            continents.put("cz","eu");
            continents.put("de","eu");
            continents.put("dj","af");
            continents.put("dk","eu");
            continents.put("dm","na");
            continents.put("do","na");
            continents.put("dz","af");
            continents.put("ec","sa");
            continents.put("ee","eu");
            continents.put("eg","af");
            continents.put("eh","af");
            continents.put("er","af");
            continents.put("es","eu");
            continents.put("et","af");
            continents.put("eu","eu");
            continents.put("fi","eu");
            continents.put("fj","oc");
            continents.put("fk","sa");
            continents.put("fm","oc");
            continents.put("fo","eu");
            continents.put("fr","eu");
            continents.put("fx","eu");
            continents.put("ga","af");
            continents.put("gb","eu");
            continents.put("gd","na");
            continents.put("ge","as");
            continents.put("gf","sa");
            continents.put("gg","eu");
            continents.put("gh","af");
            continents.put("gi","eu");
            continents.put("gl","na");
            continents.put("gm","af");
            continents.put("gn","af");
            continents.put("gp","na");
            continents.put("gq","af");
            continents.put("gr","eu");
            continents.put("gs","an");
            continents.put("gt","na");
            continents.put("gu","oc");
            continents.put("gw","af");
            continents.put("gy","sa");
            continents.put("hk","as");
            continents.put("hm","an");
            continents.put("hn","na");
            continents.put("hr","eu");
            continents.put("ht","na");
            continents.put("hu","eu");
            continents.put("id","as");
            continents.put("ie","eu");
            continents.put("il","as");
            continents.put("im","eu");
            continents.put("in","as");
            continents.put("io","as");
            continents.put("iq","as");
            continents.put("ir","as");
            continents.put("is","eu");
            continents.put("it","eu");
            continents.put("je","eu");
            continents.put("jm","na");
            continents.put("jo","as");
            continents.put("jp","as");
            continents.put("ke","af");
            continents.put("kg","as");
            continents.put("kh","as");
            continents.put("ki","oc");
            continents.put("km","af");
            continents.put("kn","na");
            continents.put("kp","as");
            continents.put("kr","as");
            continents.put("kw","as");
            continents.put("ky","na");
            continents.put("kz","as");
            continents.put("la","as");
            continents.put("lb","as");
            continents.put("lc","na");
            continents.put("li","eu");
            continents.put("lk","as");
            continents.put("lr","af");
            continents.put("ls","af");
            continents.put("lt","eu");
            continents.put("lu","eu");
            continents.put("lv","eu");
            continents.put("ly","af");
            continents.put("ma","af");
            continents.put("mc","eu");
            continents.put("md","eu");
            continents.put("me","eu");
            continents.put("mf","na");
            continents.put("mg","af");
            continents.put("mh","oc");
            continents.put("mk","eu");
            continents.put("ml","af");
            continents.put("mm","as");
            continents.put("mn","as");
            continents.put("mo","as");
            continents.put("mp","oc");
            continents.put("mq","na");
            continents.put("mr","af");
            continents.put("ms","na");
            continents.put("mt","eu");
            continents.put("mu","af");
            continents.put("mv","as");
            continents.put("mw","af");
            continents.put("mx","na");
            continents.put("my","as");
            continents.put("mz","af");
            continents.put("na","af");
            continents.put("nc","oc");
            continents.put("ne","af");
            continents.put("nf","oc");
            continents.put("ng","af");
            continents.put("ni","na");
            continents.put("nl","eu");
            continents.put("no","eu");
            continents.put("np","as");
            continents.put("nr","oc");
            continents.put("nu","oc");
            continents.put("nz","oc");
            continents.put("o1","--");
            continents.put("om","as");
            continents.put("pa","na");
            continents.put("pe","sa");
            continents.put("pf","oc");
            continents.put("pg","oc");
            continents.put("ph","as");
            continents.put("pk","as");
            continents.put("pl","eu");
            continents.put("pm","na");
            continents.put("pn","oc");
            continents.put("pr","na");
            continents.put("ps","as");
            continents.put("pt","eu");
            continents.put("pw","oc");
            continents.put("py","sa");
            continents.put("qa","as");
            continents.put("re","af");
            continents.put("ro","eu");
            continents.put("rs","eu");
            continents.put("ru","eu");
            continents.put("rw","af");
            continents.put("sa","as");
            continents.put("sb","oc");
            continents.put("sc","af");
            continents.put("sd","af");
            continents.put("se","eu");
            continents.put("sg","as");
            continents.put("sh","af");
            continents.put("si","eu");
            continents.put("sj","eu");
            continents.put("sk","eu");
            continents.put("sl","af");
            continents.put("sm","eu");
            continents.put("sn","af");
            continents.put("so","af");
            continents.put("sr","sa");
            continents.put("st","af");
            continents.put("sv","na");
            continents.put("sy","as");
            continents.put("sz","af");
            continents.put("tc","na");
            continents.put("td","af");
            continents.put("tf","an");
            continents.put("tg","af");
            continents.put("th","as");
            continents.put("tj","as");
            continents.put("tk","oc");
            continents.put("tl","as");
            continents.put("tm","as");
            continents.put("tn","af");
            continents.put("to","oc");
            continents.put("tr","eu");
            continents.put("tt","na");
            continents.put("tv","oc");
            continents.put("tw","as");
            continents.put("tz","af");
            continents.put("ua","eu");
            continents.put("ug","af");
            continents.put("um","oc");
            continents.put("us","na");
            continents.put("uy","sa");
            continents.put("uz","as");
            continents.put("va","eu");
            continents.put("vc","na");
            continents.put("ve","sa");
            continents.put("vg","na");
            continents.put("vi","na");
            continents.put("vn","as");
            continents.put("vu","oc");
            continents.put("wf","oc");
            continents.put("ws","oc");
            continents.put("ye","as");
            continents.put("yt","af");
            continents.put("za","af");
            continents.put("zm","af");
            continents.put("zw","af");
            
            // Published before saving for the same reason as the other maps: saveCntryContinentMap
            // reads the map from GlobalState.
            appState.cntryContinentMap = continents;  //Share with all activities
            appState.saveCntryContinentMap();
        }
    }

    private void loadLanguageNames()
    {
        // getAvailableLocales returns many locales per language, such as en, en_US and en_GB. The
        // map is therefore sized for the worst case, and repeats overwrite an entry with the same
        // pair.
        Locale[] localeList = Locale.getAvailableLocales();
        languageNames = new HashMap<String, String>(localeList.length); 
        
        for (Locale l : localeList) {
            // Example: en_US gives ISO3 language eng and language en, stored as eng to en.
            languageNames.put(l.getISO3Language().toLowerCase(), l.getLanguage().toLowerCase());
        }
    }
    
    private void loadCountryCodes()
    {
        // getISOCountries returns uppercase two-letter codes; each is wrapped in a country-only
        // Locale so its three-letter form can be read.
        String[] countries = Locale.getISOCountries();
        countryCodes = new HashMap<String, String>(countries.length);
        
        for (String country : countries) {
            Locale locale = new Locale("", country);
            // Example: DE gives DEU and DE, stored lowercase as deu to de, so lookups must use
            // lowercase three-letter keys.
            countryCodes.put(locale.getISO3Country().toLowerCase(), locale.getCountry().toLowerCase());
        }
    }
    
    /**
     * Converts a three-letter country code to its two-letter form, e.g. deu to de; a key not in
     * the map, including one in another case, returns null.
     */
    public final String getCountryCode(String key)
    {
        return countryCodes.get(key);
    }
}
