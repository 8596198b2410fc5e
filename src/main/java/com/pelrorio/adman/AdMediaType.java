/*
 * Media types an ad request can ask for; value is the string sent as the type query parameter.
 */
package com.pelrorio.adman;

public enum AdMediaType {

    ANY("any"), AUDIO("audio"), AUDIO_ONLY("radio"), AUDIO_PLUS("digital"), VOICE("voice"), ALEXA("alexa");

    public final String value;

    AdMediaType(String value) {
        this.value = value;
    }
}
