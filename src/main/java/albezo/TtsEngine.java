package albezo;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import locale.LocaleMaps;

/**
 * One engine found by the scan. The voice maps hold index-aligned lists keyed by language; an engine
 * that answers nothing keeps them empty.
 */
public final class TtsEngine {
    String label;
    String packageName;
    Intent intent;
    ArrayList<String> availableVoices = new ArrayList<>();
    Map<String, List<String>> voicesByLanguage = new HashMap<>();
    Map<String, List<String>> countriesByLanguage = new HashMap<>();

    /**
     * Rewrites the given list in place as "language-country", lowercasing both parts and
     * converting the country. Each entry needs a "-".
     */
    public final void setAvailableVoices(ArrayList<String> voices, Context c) {
        if (voices != null) {
            // convert voices to iso2
            LocaleMaps lm = new LocaleMaps(c);
            int i = 0;
            for (String tmp : voices) {
                voices.set(
                        i,
                        tmp.split("-")[0].toLowerCase()
                                + "-"
                                + lm.getCountryCode(
                                tmp.split("-")[1].toLowerCase()
                        )
                );
                i++;
            }
        }
        this.availableVoices = voices;
    }
}
