// Stands in for the file picker library's DialogProperties (com.github.angads25.filepicker), under
// the short names the code calls.
package com.github.angads25.filepicker.b;

import java.io.File;

public class a_2 {
    /** selection mode (0: one entry) */
    public int a;
    /** selection type (0: files, 1: folders, 2: both) */
    public int b;
    /** root: the picker never goes above it */
    public File c;
    /** folder shown when the start folder cannot be read */
    public File d;
    /** start folder */
    public File e;
    /** file extensions offered, or null for all */
    public String[] f;
}
