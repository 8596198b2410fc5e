/*
 * Mutable holder for one request; all three fields are public and set by the constructor.
 */
package tts;

import java.util.UUID;

/**
 * One speech request as TtsRequests sends it and TTSService reads it (JSON keys engineId, text,
 * mode). Prompts and "detect language" are spoken with the language-detecting engine choice.
 */
public class TtsRequest {
    public static final UUID AUTO_ENGINE = new UUID(0L, 0L);
    /**
     * Both ids equal AUTO_ENGINE, so an equals check cannot tell a prompt, a detect-language
     * request and an automatic engine choice apart.
     */
    public static final UUID PROMPT_ID = AUTO_ENGINE;
    public static final UUID DETECT_LANGUAGE_ID = AUTO_ENGINE;

    public UUID engineId;
    public String text;
    public int mode;

    public TtsRequest(UUID engineId, String text, int mode) {
        this.engineId = engineId;
        this.text = text;
        this.mode = mode;
    }
}
