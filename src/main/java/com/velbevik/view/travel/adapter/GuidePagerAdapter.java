/*
 * Serves one ImageFragment per entry of a SparseArray of picture arguments; pages are addressed by
 * index in the array, not by its keys.
 */
package com.velbevik.view.travel.adapter;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velbevik.view.fragment.ImageFragment;

/**
 * Pages of the voyage pictures, one ImageFragment each.
 */
public final class GuidePagerAdapter extends FragmentStatePagerAdapter {

    public SparseArray<ImageFragment.PictureArgs> pictures;

    public GuidePagerAdapter(FragmentManager fm, SparseArray<ImageFragment.PictureArgs> pictures) {
        super(fm);
        this.pictures = pictures;
    }

    /**
     * Redraws the pages after pictures was replaced.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // valueAt takes an index, so position 0 is the entry with the smallest key, whatever the
        // keys are.
        return ImageFragment.newInstance(pictures.valueAt(position));
    }

    @Override
    public int getCount() {
        // A null array counts as no pages.
        return pictures != null ? pictures.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which refresh
        // relies on to show a replaced array.
        return POSITION_NONE;
    }
}
