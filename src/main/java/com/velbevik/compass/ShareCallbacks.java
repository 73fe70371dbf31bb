/*
 * Gives Facebook share callbacks that receive a Sharer.Result a single named interface type.
 */
package com.velbevik.compass;

import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;

public final class ShareCallbacks {

    public interface ShareCallback extends FacebookCallback<Sharer.Result> {}

}
