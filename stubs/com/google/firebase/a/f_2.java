// Stands in for Firebase's FirebaseRemoteConfigSettings and its Builder, under the short names the
// code calls.
package com.google.firebase.a;

public class f_2 {
    /** developer mode */
    public final boolean a;

    f_2(boolean developerMode) {
        a = developerMode;
    }

    public static class a_2 {
        /** developer mode */
        public boolean a;

        /** build */
        public f_2 a() {
            return new f_2(a);
        }
    }
}
