package com.optimaize.langdetect.e;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Runs the filters in list order, each on the previous output; with no filters the text passes
 * through unchanged.
 */
public final class a_2 implements c_2 {
    private final List<c_2> a;

    public a_2(List<c_2> filters) {
        if (filters.isEmpty()) {
            this.a = null;
        } else {
            this.a = ImmutableList.copyOf(filters);
        }
    }

    @Override
    public final String a(CharSequence text) {
        if (a == null) {
            return text.toString();
        }
        // else, must invoke one filter at least
        String result = text.toString();
        for (c_2 f : a) {
            result = f.a(result);
        }
        return result;
    }
}
