package com.velbevik.view.component;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.view.navigation.TextDisplayHolder;

/**
 * Bar showing the name of the current city area. A tap lets the user rename it; the new name is
 * told to the host (parent fragment, else activity) when it is a NameEditCallback.
 */
public class CityAreaSelectorFragment extends Fragment implements TextDisplayHolder.NameEditCallback {

    private TextDisplayHolder areaName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.city_area_selector_fragment, container, false);
        areaName = new TextDisplayHolder(view.findViewById(R.id.filterBtnLL), SharePostDao.getInstance(getContext()), false, this);
        return view;
    }

    /**
     * Shows the name of the area; a null area leaves the text as it is.
     */
    public void setArea(BoundingBox area) {
        if (area != null && areaName != null) {
            areaName.setDisplayText(area.getName());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (areaName != null) {
            areaName.onActivityResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public boolean isNameRequired() {
        return false;
    }

    @Override
    public boolean isNameEditable() {
        return true;
    }

    @Override
    public void onNameEdited() {
        if (getParentFragment() instanceof TextDisplayHolder.NameEditCallback) {
            ((TextDisplayHolder.NameEditCallback) getParentFragment()).onNameEdited();
        } else if (getActivity() instanceof TextDisplayHolder.NameEditCallback) {
            ((TextDisplayHolder.NameEditCallback) getActivity()).onNameEdited();
        }
    }
}
