package com.optimaize.langdetect.e;

import java.lang.Character.UnicodeScript;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Removes characters of minority scripts whose count is at most 0.3 of the most frequent script's
 * count.
 */
public final class b_2 implements c_2 {
    private final double a;

    public b_2() {
        a = 0.3;
    }

    private static long a(Map<UnicodeScript, Long> countMap) {
        long max = 0;
        for (Long count : countMap.values()) {
            max = (count > max) ? count : max;
        }
        return max;
    }

    private static String a(CharSequence text, Set<UnicodeScript> script) {
        StringBuilder buf = new StringBuilder();
        UnicodeScript lastScript = null;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            UnicodeScript currentScript = UnicodeScript.of(c);
            // A combining mark that follows a removed script is dropped along with its base
            // character.
            if (currentScript == UnicodeScript.INHERITED && script.contains(lastScript)) {
                continue;
            }
            if (!script.contains(currentScript)) {
                buf.append(c);
            }
            lastScript = currentScript;
        }
        return buf.toString();
    }

    private static void a(Map<UnicodeScript, Long> countMap, UnicodeScript script) {
        Long n = countMap.get(script);
        if (n == null) {
            countMap.put(script, 1L);
        } else {
            countMap.put(script, n + 1);
        }
    }

    @Override
    public final String a(CharSequence text) {
        Map<UnicodeScript, Long> countMap = new HashMap<UnicodeScript, Long>();
        UnicodeScript lastScript = null;
        for (int i = 0; i < text.length(); ++i) {
            UnicodeScript script = UnicodeScript.of(text.charAt(i));
            switch (script) {
                case INHERITED:
                    // Combining marks count toward the preceding script; COMMON and UNKNOWN are
                    // never counted and never change lastScript.
                    if (lastScript != null) {
                        a(countMap, lastScript);
                    }
                    break;
                case COMMON:
                case UNKNOWN:
                    break;
                default:
                    a(countMap, script);
                    lastScript = script;
                    break;
            }
        }
        // With zero or one counted script there is nothing to remove, so the text is returned as
        // is.
        if (countMap.size() <= 1) {
            return text.toString();
        }
        long max = a(countMap);
        Set<UnicodeScript> targetScripts = new HashSet<UnicodeScript>();
        for (Map.Entry<UnicodeScript, Long> entry : countMap.entrySet()) {
            // Example: Latin 10, Cyrillic 2, Greek 4 give ratios 0.2 and 0.4, so only Cyrillic is
            // removed. A script tied with the max is never removed.
            if ((entry.getValue() != max) && ((entry.getValue().doubleValue() / (double) max) <= a)) {
                targetScripts.add(entry.getKey());
            }
        }
        if (targetScripts.isEmpty()) {
            return text.toString();
        } else {
            return a(text, targetScripts);
        }
    }
}
