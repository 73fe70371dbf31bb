package com.velbevik.view.fragment.dialog.share;

/**
 * Holds the callback that tells a screen its content can now be shared.
 */
public final class ShareOptionsFragment {

    private ShareOptionsFragment() {
    }

    public interface ShareListener {
        void onShareAvailable();
    }
}
