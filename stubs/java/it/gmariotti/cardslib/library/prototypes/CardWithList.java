// Stand-in for the card-list library's card with a list, which no registry here serves.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/** A card with a header and a list of rows, each row's view the child layout filled by setupChildView. */
public abstract class CardWithList extends Card {
    private CardHeader header;
    private List<ListObject> rows;

    public CardWithList(Context context) {
        super(context);
    }

    /** The header. */
    protected abstract CardHeader initCardHeader();

    /** Sets the card's options, before the rows are made. */
    protected abstract void initCard();

    /** The rows, in display order. */
    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(ListObject row, View view);

    public abstract int getChildLayoutId();

    /** Builds the card: the header, its options, then the rows. */
    public void init() {
        header = initCardHeader();
        initCard();
        rows = initChildren();
    }

    /** An option of the card that this stand-in does not use. */
    public void a(boolean option) {
    }

    /** Adds the header and one view a row; a tap on a row calls the row's listener with the row. */
    @Override
    public void bind(ViewGroup parent) {
        parent.addView(header.inflate(parent));
        for (final ListObject row : rows) {
            View view = setupChildView(row, LayoutInflater.from(parent.getContext()).inflate(getChildLayoutId(), parent, false));
            final OnItemClickListener listener = row instanceof DefaultListObject ? ((DefaultListObject) row).listener : null;
            if (listener != null) {
                // Here a tap hands the listener only the row; the library's listener also gets the
                // list view, the tapped view and the position.
                view.setOnClickListener(clicked -> listener.onItemClick(row));
            }
            parent.addView(view);
        }
    }

    /** A row. */
    public interface ListObject {
    }

    /** A row of a card, with its click listener. */
    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        /**
         * The card is ignored in this stub, whereas the library's row keeps it as its parent card.
         */
        public DefaultListObject(Card card) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    /** Listens for taps on a row. */
    public interface OnItemClickListener {
        void onItemClick(ListObject row);
    }
}
