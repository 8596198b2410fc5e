/*
 * Implemented by the filters that MultiTextFilter chains and TextObject applies.
 */
package com.optimaize.langdetect.textobject;

/**
 * Text filter: takes any character sequence and returns the filtered text.
 */
public interface TextFilter {
    String filter(CharSequence text);
}
