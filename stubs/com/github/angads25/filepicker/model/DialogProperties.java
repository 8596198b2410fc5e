// Stands in for the file picker library's DialogProperties (com.github.angads25.filepicker).
package com.github.angads25.filepicker.model;

import java.io.File;

/**
 * Root, error_dir and offset start null here; the library's constructor sets each of them to a
 * default folder.
 */
public class DialogProperties {
    /** selection mode (DialogConfigs.SINGLE_MODE: one entry) */
    public int selection_mode;
    /** selection type (DialogConfigs.FILE_SELECT, DIR_SELECT or FILE_AND_DIR_SELECT) */
    public int selection_type;
    /** root: the picker never goes above it */
    public File root;
    /** folder shown when the start folder cannot be read */
    public File error_dir;
    /** start folder */
    public File offset;
    /** file extensions offered, or null for all */
    public String[] extensions;
}
