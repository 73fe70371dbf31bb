/*
 * Adds one prebuilt multipart part to a form builder, which requestWithBody then posts as its form
 * content.
 */
package com.velbevik.http;

import okhttp3.MultipartBody;

public final class PartAction implements MultipartAction {
    final MultipartBody.Part part;
    final String label = null;

    @Override
    public final void addPart(MultipartBody.Builder multi) {
        // Only the stored part is added, so the form ends up with exactly this one entry.
        multi.addPart(part);
    }

    public PartAction(MultipartBody.Part part) {
        this.part = part;
    }

}
