// Stands in for Play services' OnCompleteListener (com.google.android.gms.tasks), under the short
// names the code calls.
package com.google.android.gms.b;

public interface a_2<T> {
    /** Called on the main thread once the task is complete. */
    void a(b_2<T> task);
}
