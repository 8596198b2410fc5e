/*
 * Collects text for language detection: appendFiltered runs the whole input through the filter,
 * normalizes each character with CharNormalizer, folds runs of spaces and stops at the length cap.
 * The Appendable methods all route to appendFiltered, and the CharSequence methods read the buffer
 * as it stands.
 */
package com.optimaize.langdetect.textobject;

import com.optimaize.langdetect.cybozu.util.CharNormalizer;

/**
 * Buffer that filters and normalizes appended text, capped at maxLength characters, where 0 means
 * no cap.
 */
public final class TextObject implements Appendable, CharSequence {
    private final TextFilter textFilter;
    private final int maxTextLength;
    private final StringBuilder stringBuilder;

    public TextObject(TextFilter filter, int maxLength) {
        this.textFilter = filter;
        this.maxTextLength = maxLength;
        stringBuilder = new StringBuilder();
    }

    public final TextObject appendFiltered(CharSequence cs) {
        // Once the buffer holds maxTextLength characters the filter is not even run; below that
        // the whole input is filtered before the cap is checked per character.
        if ((maxTextLength <= 0) || (stringBuilder.length() < maxTextLength)) {
            CharSequence filteredCharSequence = this.textFilter.filter(cs);
            // 0 when the buffer is empty, so a leading space is kept.
            char prev = (stringBuilder.length() == 0) ? 0 : stringBuilder.charAt(stringBuilder.length() - 1);
            // Input past the cap is dropped, so one append can stop partway through its text.
            for (int i = 0; (i < filteredCharSequence.length()) && ((maxTextLength == 0) || (stringBuilder.length() < maxTextLength));
                    ++i) {
                // Space folding tests the normalized character, so whatever normalize turns into a
                // space joins a run too.
                char ch = CharNormalizer.normalize(filteredCharSequence.charAt(i));
                // Runs of spaces collapse to one, also across appends, because prev starts from
                // the last buffered character.
                if ((ch != ' ') || (prev != ' ')) {
                    // Skipped spaces don't grow the buffer, so they never count toward the cap;
                    // with cap 5 and buffer "abc", appending "defg" stores "de" and drops "fg".
                    stringBuilder.append(ch);
                }
                prev = ch;
            }
        }
        return this;
    }

    @Override
    public final Appendable append(char ch) {
        return appendFiltered(Character.toString(ch));
    }

    @Override
    public final Appendable append(CharSequence cs) {
        return appendFiltered(cs);
    }

    @Override
    public final Appendable append(CharSequence cs, int start, int end) {
        return appendFiltered(cs.subSequence(start, end));
    }

    @Override
    public final char charAt(int index) {
        return stringBuilder.charAt(index);
    }

    @Override
    public final int length() {
        return stringBuilder.length();
    }

    @Override
    public final CharSequence subSequence(int start, int end) {
        return stringBuilder.subSequence(start, end);
    }

    @Override
    public final String toString() {
        return stringBuilder.toString();
    }
}
