package com.velbevik.view.component.navigator;

import android.view.View;

import java.util.ArrayList;

/**
 * Moves through a list of items with previous / next buttons. The buttons are enabled only where
 * there is an item to move to; a navigator without items hands each tap to its hooks.
 *
 * @param <T> the items
 */
public class ItemNavigator<T> {

    protected View previousView;
    protected View nextView;
    protected int activeColor;
    protected int inactiveColor;
    private ArrayList<T> items;
    private int currentIndex;

    public ItemNavigator(View previousView, View nextView) {
        bindViews(previousView, nextView);
    }

    /**
     * Takes the buttons and listens to their taps.
     */
    public void bindViews(View previousView, View nextView) {
        this.previousView = previousView;
        this.nextView = nextView;
        if (previousView != null) {
            previousView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (items != null && !items.isEmpty()) {
                        if (currentIndex <= 0) {
                            return;
                        }
                        currentIndex--;
                        updateButtons();
                    }
                    onPreviousClicked();
                }
            });
        }
        if (nextView != null) {
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (items != null && !items.isEmpty()) {
                        if (currentIndex >= items.size() - 1) {
                            return;
                        }
                        currentIndex++;
                        updateButtons();
                    }
                    onNextClicked();
                }
            });
        }
    }

    /**
     * Replaces the items (null: none) and moves to the index.
     */
    public void setItems(ArrayList<T> items, int index) {
        this.items = items;
        int size = items == null ? 0 : items.size();
        currentIndex = size == 0 ? 0 : Math.max(0, Math.min(index, size - 1));
        updateButtons();
    }

    /**
     * Moves to the index, e.g. when the content shown elsewhere changed page.
     */
    public void setCurrentIndex(int index) {
        setItems(items, index);
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The current item, null without items.
     */
    public T getCurrentItem() {
        return items == null || items.isEmpty() ? null : items.get(currentIndex);
    }

    /**
     * After a tap on previous (and the move, when there are items).
     */
    public void onPreviousClicked() {
    }

    /**
     * After a tap on next (and the move, when there are items).
     */
    public void onNextClicked() {
    }

    public void setPreviousEnabled(View previousButton, boolean enabled) {
        previousButton.setEnabled(enabled);
    }

    public void setNextEnabled(View nextButton, boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    /**
     * Shows or hides both buttons.
     */
    public void setVisibility(int visibility) {
        if (previousView != null) {
            previousView.setVisibility(visibility);
        }
        if (nextView != null) {
            nextView.setVisibility(visibility);
        }
    }

    /**
     * Lets go of the buttons and the items.
     */
    public void release() {
        if (previousView != null) {
            previousView.setOnClickListener(null);
        }
        if (nextView != null) {
            nextView.setOnClickListener(null);
        }
        previousView = null;
        nextView = null;
        items = null;
    }

    private void updateButtons() {
        int size = items == null ? 0 : items.size();
        if (previousView != null) {
            setPreviousEnabled(previousView, currentIndex > 0);
        }
        if (nextView != null) {
            setNextEnabled(nextView, currentIndex < size - 1);
        }
    }
}
