// Stand-in for the card-list library's card header, which no package serves under these names.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A card header: its title A, and the layout that a(View) binds. */
public class i {
    public String A;
    private final int layoutId;

    public i(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    /** Binds the inflated header layout; subclasses fill it. */
    public void a(View view) {
    }

    /** Inflates the header layout into parent and binds it. */
    public View inflate(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        a(view);
        return view;
    }
}
