// Stand-in for the card-list library's card header, which no registry here serves.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A card header: its title, and the layout that setupInnerViewElements binds. */
public class CardHeader {
    public String mTitle;
    private final int layoutId;

    /**
     * This stub drops the context, which the library's header keeps.
     */
    public CardHeader(Context context, int layoutId) {
        this.layoutId = layoutId;
    }

    /** Binds the inflated header layout; subclasses fill it. */
    public void setupInnerViewElements(View view) {
    }

    /** Inflates the header layout into parent and binds it. */
    public View inflate(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        setupInnerViewElements(view);
        return view;
    }
}
