// Stand-in for the card-list library's card, which no package serves under these names.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.ViewGroup;

/** A card: the context it was made with; a plain card adds no views. */
public class b_2 {
    public Context v;

    public b_2(Context context) {
        this.v = context;
    }

    /** Adds the card's views to parent. */
    public void bind(ViewGroup parent) {
    }
}
