package com.optimaize.langdetect.e;

import java.util.ArrayList;
import java.util.List;

public final class f_2 {
    public int a = 0;
    private final List<c_2> b = new ArrayList<c_2>();

    /**
     * Filters run in the order added; a is the length cap, 0 meaning uncapped.
     */
    public final e_2 a() {
        return new e_2(new a_2(b), a);
    }

    public final f_2 a(c_2 newFilter) {
        b.add(newFilter);
        return this;
    }
}
