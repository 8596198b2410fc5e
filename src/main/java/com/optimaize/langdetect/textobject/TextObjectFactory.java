/*
 * Makes TextObjects that share one filter and cap; forText fills a new one with the given text.
 */
package com.optimaize.langdetect.textobject;

public final class TextObjectFactory {
    private final TextFilter textFilter;
    private final int maxTextLength;

    public TextObjectFactory(TextFilter filter, int maxLength) {
        this.textFilter = filter;
        this.maxTextLength = maxLength;
    }

    /**
     * Each call starts a new buffer with the same filter and length cap.
     */
    public final TextObject forText(CharSequence text) {
        // appendFiltered returns the same object, so the filled buffer is what comes back.
        return new TextObject(textFilter, maxTextLength).appendFiltered(text);
    }
}
