/*
 * Reacts to edits in the browser's search field. While search is open, it stores the text, updates
 * the clear button and reloads the data; while search is closed, typing opens it.
 */
package com.velbevik.view.fragment.browse;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

final class SearchTextWatcher implements TextWatcher {

    final GuideBrowserFragment fragment;
    final View clearButton;

    SearchTextWatcher(GuideBrowserFragment fragment, View clearButton) {
        this.fragment = fragment;
        this.clearButton = clearButton;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

        try {
            // While search is open, every change is stored and reloads the data.
            if (fragment.isSearchOpen) {
                fragment.searchText = s.toString();
                // The clear button shows only for text longer than 2 characters: "ab" hides it and
                // "abc" shows it.
                if (StringUtils.isEmpty(fragment.searchText) || (fragment.searchText.length() <= 2)) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                fragment.reloadData();
            } else if ((s != null) && (s.length() > 0)) {
                fragment.showSearch();
            }
        } catch (Exception e) {
            // Errors are logged instead of being passed back into the text field.
            AppUtils.logError(e, false);
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }
}
