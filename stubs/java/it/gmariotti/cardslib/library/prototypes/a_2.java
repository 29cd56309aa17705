// Stand-in for the card-list library's card with a list, which no package serves under these names.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

/** A card with a header and a list of rows, each row's view the layout d() filled by a(row, view). */
public abstract class a_2 extends b_2 {
    private i header;
    private List<c_2> rows;

    public a_2(Context context) {
        super(context);
    }

    /** The header. */
    protected abstract i a();

    /** Sets the card's options, before the rows are made. */
    protected abstract void b();

    /** The rows, in display order. */
    protected abstract List<c_2> c();

    public abstract View a(c_2 row, View view);

    public abstract int d();

    /** Builds the card: the header, its options, then the rows. */
    public void w() {
        header = a();
        b();
        rows = c();
    }

    /** An option of the card that this stand-in does not use. */
    public void a(boolean option) {
    }

    /** Adds the header and one view a row; a tap on a row calls the row's listener with the row. */
    @Override
    public void bind(ViewGroup parent) {
        parent.addView(header.inflate(parent));
        for (final c_2 row : rows) {
            View view = a(row, LayoutInflater.from(parent.getContext()).inflate(d(), parent, false));
            final d_2 listener = row instanceof a_3 ? ((a_3) row).listener : null;
            if (listener != null) {
                view.setOnClickListener(clicked -> listener.a(row));
            }
            parent.addView(view);
        }
    }

    /** A row. */
    public interface c_2 {
    }

    /** A row of a card, with its click listener. */
    public static class a_3 implements c_2 {
        private d_2 listener;

        public a_3(b_2 card) {
        }

        public void a(d_2 listener) {
            this.listener = listener;
        }
    }

    /** Listens for taps on a row. */
    public interface d_2 {
        void a(c_2 row);
    }
}
