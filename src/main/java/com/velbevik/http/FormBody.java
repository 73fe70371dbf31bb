package com.velbevik.http;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

/**
 * Collects form parts, then adds them in the order given to the multipart body.
 */
public final class FormBody implements MultipartAction {
    private final List<MultipartBody.Part> parts = new ArrayList<>();

    public final void addPart(MultipartBody.Part part) {
        parts.add(part);
    }

    @Override
    public final void addPart(MultipartBody.Builder multi) {
        for (MultipartBody.Part part : parts) {
            multi.addPart(part);
        }
    }
}
