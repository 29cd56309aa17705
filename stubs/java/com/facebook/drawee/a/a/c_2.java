// Stand-in for the image library's controller builder, which no package serves under these names.
package com.facebook.drawee.a.a;

import android.net.Uri;

import com.facebook.imagepipeline.l.b_2;

/** Builds a controller, which in this stand-in is the URI of the image that the view shows. */
public class c_2 {
    private Uri uri;

    public c_2 a(b_2 request) {
        this.uri = request.uri;
        return this;
    }

    /** Whether a tap retries a failed load; this stand-in does not retry. */
    public c_2 a(boolean tapToRetry) {
        return this;
    }

    /** The view's controller before; this stand-in keeps nothing of it. */
    public c_2 a(Uri oldController) {
        return this;
    }

    public Uri c() {
        return uri;
    }
}
