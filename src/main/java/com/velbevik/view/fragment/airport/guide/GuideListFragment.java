package com.velbevik.view.fragment.airport.guide;

import android.database.Cursor;

import androidx.loader.app.LoaderManager;

/**
 * Airport guide page listing the places of its subject, loaded by loader 0.
 */
public abstract class GuideListFragment extends GuideSubjectFragment implements LoaderManager.LoaderCallbacks<Cursor> {
}
