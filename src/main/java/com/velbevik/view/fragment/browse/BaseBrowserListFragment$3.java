/*
 * Watches a text field and reacts to each change by either refreshing the fragment's search or
 * reloading it. The fragment's searching flag chooses the path, and the clear button's visibility
 * follows the search text length.
 */
package com.velbevik.view.fragment.browse;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.velbevik.tools.AppUtils;

final class BaseBrowserListFragment$3 implements TextWatcher {

	final View clearButton;
	final BaseBrowserListFragment fragment;

	@Override
	public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
		try {
			if (fragment.searching) {
				fragment.searchText = charsequence.toString();
				if (fragment.searchText != null && fragment.searchText.length() > 2) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.INVISIBLE);
				}
				fragment.refreshSearch();
			} else {
				if (charsequence != null && charsequence.length() > 0) {
					fragment.reload();
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	BaseBrowserListFragment$3(BaseBrowserListFragment browserlistfragment, View view) {
		fragment = browserlistfragment;
		clearButton = view;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
	}

	@Override
	public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
	}
}
