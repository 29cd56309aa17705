// Stand-in for the image library's entry point, which no package serves under these names.
package com.facebook.drawee.a.a;

public final class a_2 {
    public static final class a {
        /** A new controller builder. */
        public static c_2 b() {
            return new c_2();
        }
    }
}
