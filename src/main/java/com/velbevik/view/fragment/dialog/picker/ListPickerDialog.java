package com.velbevik.view.fragment.dialog.picker;

/**
 * Holds the callbacks of the guide page's list picker: what to open for a picked article or tag,
 * and what to do when the page is empty or must be loaded again.
 */
public final class ListPickerDialog {

    private ListPickerDialog() {
    }

    public interface ListPickerListener {

        void onPageEmpty();

        void onRetry(int guideId, boolean emptyPage);

        void loadArticle(int id, int guideId);

        void loadTag(int id);
    }
}
