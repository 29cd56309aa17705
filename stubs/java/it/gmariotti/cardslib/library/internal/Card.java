// Stand-in for the card-list library's card, which no registry here serves.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.ViewGroup;

/** A card: the context it was made with; a plain card adds no views. */
public class Card {
    public Context mContext;

    public Card(Context context) {
        this.mContext = context;
    }

    /** Adds the card's views to parent. */
    public void bind(ViewGroup parent) {
    }
}
