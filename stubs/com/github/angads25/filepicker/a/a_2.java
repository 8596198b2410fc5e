// Stands in for the file picker library's DialogSelectionListener (com.github.angads25.filepicker).
package com.github.angads25.filepicker.a;

public interface a_2 {
    /** Receives the absolute paths of the chosen entries. */
    void a(String[] files);
}
