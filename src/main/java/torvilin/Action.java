/*
 * Record of one entry with public id, name, type and optional TTS voice fields. Here action, prev
 * and next ignore their arguments and return type.
 */
package torvilin;

import android.content.Context;

import java.util.UUID;

public class Action {

    /**
     * Types are the distinct bits 1, 2 and 4. FLAG_IMM_ACTION reuses 4, and the restart flags
     * reuse 1 and 2.
     */
    public static final int TYPE_SINGLE_ACTION = 1;
    public static final int TYPE_MULTI_ACTION = 2;
    public static final int TYPE_IMM_ACTION = 4;

    public static final int FLAG_IMM_ACTION = TYPE_IMM_ACTION;
    public static final int FLAG_NONIMM_ACTION = 8;
    public static final int FLAG_RESTART = 1;
    public static final int FLAG_NO_RESTART = 2;


    public Action(String nam, UUID entryId, int type) {
        this.id = entryId;
        this.name = nam;
        this.type = type;
    }

    public int action(Context context, int flags) {
        return type;
    }

    public int prev(Context context) {
        return type;
    }

    public int next(Context context) {
        return type;
    }

    public UUID id;
    public String name;
    public int type;
    public String tts_label;
    public UUID tts_id;
}
