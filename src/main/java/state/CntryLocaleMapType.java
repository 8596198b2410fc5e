/*
 * An instance's getType() yields Map<String, String> for Gson to use; the constructor only stores
 * the given GlobalState in state.
 */
package state;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Subclassing TypeToken fixes Map<String, String> as the superclass, so the full generic type is
 * readable at runtime.
 */
public final class CntryLocaleMapType extends TypeToken<Map<String, String>> {
    final GlobalState state;

    public CntryLocaleMapType(GlobalState state) {
        super();
        this.state = state;
    }
}
