// Stands in for the file picker library's DialogConfigs (com.github.angads25.filepicker): the
// selection modes and types of DialogProperties.
package com.github.angads25.filepicker.model;

public abstract class DialogConfigs {
    public static final int SINGLE_MODE = 0;
    public static final int MULTI_MODE = 1;

    public static final int FILE_SELECT = 0;
    public static final int DIR_SELECT = 1;
    public static final int FILE_AND_DIR_SELECT = 2;
}
