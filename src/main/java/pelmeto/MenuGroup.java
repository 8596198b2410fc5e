/*
 * A menu entry that holds other Actions as its children, forming a nested menu.
 */
package pelmeto;

import java.util.ArrayList;
import java.util.UUID;

import torvilin.Action;

public class MenuGroup extends Action {
    public ArrayList<Action> children = new ArrayList<Action>();

    public MenuGroup(String name, UUID uuid) {
        super(name, uuid, 1);
    }
}
