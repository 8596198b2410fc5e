/*
 * Counts the characters of each Unicode script in the text, then drops the scripts that fall far
 * below the most frequent one. filter does the counting and picks the target set, findMost gives
 * the top count, and remove rebuilds the text without the target scripts. COMMON and UNKNOWN
 * characters, such as spaces, digits and punctuation, are never counted and never removed.
 */
package com.optimaize.langdetect.textobject;

import java.lang.Character.UnicodeScript;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Removes characters of minority scripts whose count is at most 0.3 of the most frequent script's
 * count.
 */
public final class RemoveMinorityScriptsTextFilter implements TextFilter {
    private final double threshold;

    public RemoveMinorityScriptsTextFilter() {
        threshold = 0.3;
    }

    /**
     * Returns 0 for an empty map; filter calls it only with two or more entries, each at least 1,
     * so the ratio in filter never divides by 0.
     */
    private static long findMost(Map<UnicodeScript, Long> countMap) {
        long max = 0;
        for (Long count : countMap.values()) {
            max = (count > max) ? count : max;
        }
        return max;
    }

    private static String remove(CharSequence text, Set<UnicodeScript> script) {
        StringBuilder buf = new StringBuilder();
        // Starts as null, which the set never holds, so a combining mark at the very start of the
        // text is kept.
        UnicodeScript lastScript = null;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            UnicodeScript currentScript = UnicodeScript.of(c);
            // A combining mark that follows a removed script is dropped along with its base
            // character.
            if (currentScript == UnicodeScript.INHERITED && script.contains(lastScript)) {
                // Skipping here also skips the lastScript update below, so a whole run of marks
                // after a removed character is dropped, not just the first.
                continue;
            }
            if (!script.contains(currentScript)) {
                buf.append(c);
            }
            // Unlike in filter, COMMON characters update lastScript here, so a mark after a space
            // is kept even when the space follows a removed script.
            lastScript = currentScript;
        }
        return buf.toString();
    }

    /**
     * A script seen for the first time starts at 1; each later sighting adds one.
     */
    private static void increment(Map<UnicodeScript, Long> countMap, UnicodeScript script) {
        Long n = countMap.get(script);
        if (n == null) {
            countMap.put(script, 1L);
        } else {
            countMap.put(script, n + 1);
        }
    }

    @Override
    public final String filter(CharSequence text) {
        Map<UnicodeScript, Long> countMap = new HashMap<UnicodeScript, Long>();
        // Only real scripts are stored here, so a mark after a space still counts toward the
        // script before the space.
        UnicodeScript lastScript = null;
        for (int i = 0; i < text.length(); ++i) {
            UnicodeScript script = UnicodeScript.of(text.charAt(i));
            switch (script) {
                case INHERITED:
                    // Combining marks count toward the preceding script; COMMON and UNKNOWN are
                    // never counted and never change lastScript.
                    if (lastScript != null) {
                        increment(countMap, lastScript);
                    }
                    break;
                case COMMON:
                case UNKNOWN:
                    break;
                default:
                    increment(countMap, script);
                    lastScript = script;
                    break;
            }
        }
        // With zero or one counted script there is nothing to remove, so the text is returned as
        // is.
        if (countMap.size() <= 1) {
            return text.toString();
        }
        long max = findMost(countMap);
        Set<UnicodeScript> targetScripts = new HashSet<UnicodeScript>();
        for (Map.Entry<UnicodeScript, Long> entry : countMap.entrySet()) {
            // Example: Latin 10, Cyrillic 2, Greek 4 give ratios 0.2 and 0.4, so only Cyrillic is
            // removed. A script tied with the max is never removed.
            if ((entry.getValue() != max) && ((entry.getValue().doubleValue() / (double) max) <= threshold)) {
                targetScripts.add(entry.getKey());
            }
        }
        // Empty when every other script is above the threshold, for example Latin 10 and Cyrillic
        // 5 give a ratio of 0.5, and the text is then returned unchanged.
        if (targetScripts.isEmpty()) {
            return text.toString();
        } else {
            return remove(text, targetScripts);
        }
    }
}
