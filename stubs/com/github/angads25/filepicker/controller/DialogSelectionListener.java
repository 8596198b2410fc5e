// Stands in for the file picker library's DialogSelectionListener (com.github.angads25.filepicker).
package com.github.angads25.filepicker.controller;

public interface DialogSelectionListener {
    /** Receives the absolute paths of the chosen entries. */
    void onSelectedFilePaths(String[] files);
}
