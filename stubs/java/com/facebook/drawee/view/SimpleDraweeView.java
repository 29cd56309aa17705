// Stand-in for the image library's image view, which no package serves under these names.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/** Shows the image its controller names: a drawable resource ("res:///id"), or one fetched from a URL. */
public class SimpleDraweeView extends ImageView {
    private Uri controller;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Uri getController() {
        return controller;
    }

    public void setController(final Uri controller) {
        this.controller = controller;
        if ("res".equals(controller.getScheme())) {
            setImageResource(Integer.parseInt(controller.getLastPathSegment()));
            return;
        }
        setImageDrawable(null);
        new Thread(() -> {
            try (InputStream in = new URL(controller.toString()).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // Shown only if no other image was asked for meanwhile.
                post(() -> {
                    if (controller.equals(this.controller)) {
                        setImageBitmap(bitmap);
                    }
                });
            } catch (Exception ex) {
                Log.w("SimpleDraweeView", "Can't load " + controller, ex);
            }
        }).start();
    }
}
