/*
 * Shows the subject's article text in a text dialog when the overview layout is clicked. The text
 * is looked up by the fragment's subject id, and the call passes a file URL for the "files" folder
 * under the storage root and black as the color.
 */
package com.velbevik.view.fragment.browse;

import android.graphics.Color;
import android.view.View;

import com.velbevik.AppNavigator;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.SharePostDao;
import com.velbevik.poi.ArticleTitle;

final class OpenFilesClickListener implements View.OnClickListener {

    private final LoadDataTask owner;

    public OpenFilesClickListener(LoadDataTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // The path is built when the click happens, from the fragment's current context.
        AppNavigator.showTextDialog(owner.fragment.getActivity(),
                ArticleTitle.findArticleText(
                        SharePostDao.getInstance(owner.fragment.getContext()),
                        owner.fragment.subjectId),
                "",
                "file://" + StoragePaths.get(owner.fragment.getContext()).getRootPath() + "/files",
                Color.BLACK);
    }
}
