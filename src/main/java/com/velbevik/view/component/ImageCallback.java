package com.velbevik.view.component;

/**
 * Told by an {@link ImageViewWithCallBack} how the picture that {@link PictureLoader} put into it
 * ended.
 */
public interface ImageCallback {

    /**
     * The picture is shown.
     */
    void onLoaded();

    /**
     * No picture could be had (no file, no URL, or the download failed). The view is left empty
     * before this call, so whatever the callback sets stays.
     *
     * @return true when the callback has dealt with the view itself, false when the view is left to
     * draw its own placeholder
     */
    boolean onError();
}
