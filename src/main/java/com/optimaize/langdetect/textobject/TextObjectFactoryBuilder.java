/*
 * Collects filters and a cap, then build wraps the filters in a MultiTextFilter, which copies the
 * list, so filters added after build leave built factories unchanged.
 */
package com.optimaize.langdetect.textobject;

import java.util.ArrayList;
import java.util.List;

public final class TextObjectFactoryBuilder {
    public int maxTextLength = 0;
    private final List<TextFilter> textFilters = new ArrayList<TextFilter>();

    /**
     * Filters run in the order added; maxTextLength is the length cap, 0 meaning uncapped.
     */
    public final TextObjectFactory build() {
        return new TextObjectFactory(new MultiTextFilter(textFilters), maxTextLength);
    }

    public final TextObjectFactoryBuilder withTextFilter(TextFilter newFilter) {
        textFilters.add(newFilter);
        return this;
    }
}
