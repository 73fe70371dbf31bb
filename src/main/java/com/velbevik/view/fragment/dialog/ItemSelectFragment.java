package com.velbevik.view.fragment.dialog;

/**
 * Holds the callback of a chosen item of a guide's lists.
 */
public final class ItemSelectFragment {

    private ItemSelectFragment() {
    }

    public interface ItemSelectListener {
        /**
         * @param type          kind of the item (subject)
         * @param id            the item
         * @param searchOnLine  whether the item is to be looked up on line
         */
        void onItemSelected(int type, int id, boolean searchOnLine);
    }
}
