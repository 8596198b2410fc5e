package com.optimaize.langdetect.e;

/**
 * Text filter: takes any character sequence and returns the filtered text.
 */
public interface c_2 {
    String a(CharSequence text);
}
