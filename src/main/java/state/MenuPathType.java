/*
 * An instance's getType() yields ArrayList<Integer> for Gson to use; the constructor only stores
 * the given GlobalState in state.
 */
package state;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Subclassing TypeToken fixes ArrayList<Integer> as the superclass, so the element type is
 * readable at runtime.
 */
public final class MenuPathType extends TypeToken<ArrayList<Integer>> {
    final GlobalState state;

    public MenuPathType(GlobalState state) {
        super();
        this.state = state;
    }
}
