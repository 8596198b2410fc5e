package com.optimaize.langdetect.e;

public final class e_2 {
    private final c_2 a;
    private final int b;

    public e_2(c_2 filter, int maxLength) {
        this.a = filter;
        this.b = maxLength;
    }

    /**
     * Each call starts a new buffer with the same filter and length cap.
     */
    public final d_2 a(CharSequence text) {
        return new d_2(a, b).a(text);
    }
}
