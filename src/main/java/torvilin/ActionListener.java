package torvilin;

/**
 * Called from the dialog buttons and on cancel. One dialog session may report the same action
 * several times.
 */
public interface ActionListener {
    /**
     *
     * @param action the edited action
     * @param result one of the EntryActions result codes
     */
    void onActionResult(Action action, int result);
}
