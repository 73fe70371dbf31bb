package com.velbevik.view.fragment;

import android.view.View;

/**
 * A tap on the download progress offers to abort the download.
 */
final class ProgressViewClickListener implements View.OnClickListener {
    private final DownloadProgressViewFragment fragment;

    ProgressViewClickListener(final DownloadProgressViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        DownloadProgressViewFragment.onProgressViewClicked(fragment);
    }
}
