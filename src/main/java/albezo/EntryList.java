/*
 * Holds the shared, mutable list of Action entries as one object.
 */
package albezo;

import java.util.ArrayList;

import torvilin.Action;

public class EntryList {
    public ArrayList<Action> entries;

    public EntryList(ArrayList<Action> entries){
        this.entries = entries;
    }
}
