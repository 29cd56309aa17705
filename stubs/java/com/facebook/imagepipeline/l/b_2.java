// Stand-in for the image library's request builder, which no package serves under these names.
package com.facebook.imagepipeline.l;

import android.net.Uri;

/** A request for the image that a URI, or a drawable resource as "res:///id", names. */
public final class b_2 {
    public final Uri uri;

    private b_2(Uri uri) {
        this.uri = uri;
    }

    public static b_2 a(Uri uri) {
        return new b_2(uri);
    }

    public static b_2 a(int drawableRes) {
        return new b_2(Uri.parse("res:///" + drawableRes));
    }

    /** Builds the request: it holds nothing but its URI, so the builder stands for it. */
    public b_2 a() {
        return this;
    }
}
