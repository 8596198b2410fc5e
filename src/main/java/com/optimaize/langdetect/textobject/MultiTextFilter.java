/*
 * Chains TextFilters into one: filter feeds each filter the previous one's output, so the list
 * order is the order of effect.
 */
package com.optimaize.langdetect.textobject;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Runs the filters in list order, each on the previous output; with no filters the text passes
 * through unchanged.
 */
public final class MultiTextFilter implements TextFilter {
    private final List<TextFilter> filters;

    public MultiTextFilter(List<TextFilter> filters) {
        if (filters.isEmpty()) {
            // null marks the no-filter case that filter checks first.
            this.filters = null;
        } else {
            // Copied, so later changes to the caller's list do not reach this filter.
            this.filters = ImmutableList.copyOf(filters);
        }
    }

    @Override
    public final String filter(CharSequence text) {
        if (filters == null) {
            return text.toString();
        }
        // else, must invoke one filter at least
        String result = text.toString();
        for (TextFilter f : filters) {
            result = f.filter(result);
        }
        return result;
    }
}
