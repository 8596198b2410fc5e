package com.optimaize.langdetect.e;

import com.optimaize.langdetect.cybozu.util.CharNormalizer;

/**
 * Buffer that filters and normalizes appended text, capped at maxLength characters, where 0 means
 * no cap.
 */
public final class d_2 implements Appendable, CharSequence {
    private final c_2 a;
    private final int c;
    private final StringBuilder b;

    public d_2(c_2 filter, int maxLength) {
        this.a = filter;
        this.c = maxLength;
        b = new StringBuilder();
    }

    public final d_2 a(CharSequence cs) {
        if ((c <= 0) || (b.length() < c)) {
            CharSequence filteredCharSequence = this.a.a(cs);
            char prev = (b.length() == 0) ? 0 : b.charAt(b.length() - 1);
            // Input past the cap is dropped, so one append can stop partway through its text.
            for (int i = 0; (i < filteredCharSequence.length()) && ((c == 0) || (b.length() < c));
                    ++i) {
                char ch = CharNormalizer.normalize(filteredCharSequence.charAt(i));
                // Runs of spaces collapse to one, also across appends, because prev starts from
                // the last buffered character.
                if ((ch != ' ') || (prev != ' ')) {
                    b.append(ch);
                }
                prev = ch;
            }
        }
        return this;
    }

    @Override
    public final Appendable append(char ch) {
        return a(Character.toString(ch));
    }

    @Override
    public final Appendable append(CharSequence cs) {
        return a(cs);
    }

    @Override
    public final Appendable append(CharSequence cs, int start, int end) {
        return a(cs.subSequence(start, end));
    }

    @Override
    public final char charAt(int index) {
        return b.charAt(index);
    }

    @Override
    public final int length() {
        return b.length();
    }

    @Override
    public final CharSequence subSequence(int start, int end) {
        return b.subSequence(start, end);
    }

    @Override
    public final String toString() {
        return b.toString();
    }
}
