/*
 * Plain int constants with no behavior of their own.
 */
package torvilin;

/**
 * Result codes that the item dialogs report through ActionListener. Some results are read under a
 * second name by the listeners.
 */
public final class EntryActions {
    public static final int ADD = 1;
    public static final int CANCEL = 2;
    public static final int CHANGE = 3;
    public static final int REMOVE = 4;
    public static final int TEST = 5;
    public static final int PLAY_PAUSE = 6;
    public static final int PREV = 7;
    public static final int NEXT = 8;

    /**
     * Aliases share values, so one switch cannot list both REFRESH and CHANGE as case labels; the
     * compiler rejects the duplicate.
     */
    public static final int REFRESH = CHANGE;
    public static final int FINISH = CANCEL;
    public static final int DELETE = REMOVE;
    public static final int PLAY = TEST;
}
