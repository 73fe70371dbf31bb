/*
 * Shows one picture whose name, URL and logo flag are passed as fragment arguments built by
 * newInstance. onCreate reads the arguments, onCreateView picks the logo or the normal layout, and
 * onViewCreated finds the ImageView. onActivityCreated then hands everything to PictureLoader with
 * the app's picture directory, so loading starts only after both the arguments and the view exist.
 */
package com.velbevik.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velbevik.cursor.StoragePaths;
import com.velbevik.guides.R;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.component.PictureLoader;

/**
 * This fragment displays a single image, with all required elements to receive and instantiate content
 *
 * @see PictureLoader
 *
 */

public final class ImageFragment extends BaseMtripFragment {

    /**  Image view */
    private ImageView pictureView;

    /** Local args */
    private String pictureName,
        pictureUrl;
    private boolean isLogo;

    /**
             * Support class to store arguments that allow identifying this fragment and its instance type
             */
            public final static class PictureArgs {

                public String pictureName,
                        url;

                public boolean isLogo = false;

                @Override
                public boolean equals(Object o) {

                    if (! (o instanceof PictureArgs))
                        return false;


                    PictureArgs lastParsed = (PictureArgs)o;

                    // Two args are equal when the logo flags match and the names and URLs match
                    // ignoring case, with null treated as empty; so a null name equals "" and
                    // "A.jpg" equals "a.JPG".
                    return isLogo == lastParsed.isLogo &&
                            StringUtils.nullToEmpty(pictureName).equalsIgnoreCase(StringUtils.nullToEmpty(lastParsed.pictureName))
                            && StringUtils.nullToEmpty(url).equalsIgnoreCase(StringUtils.nullToEmpty(lastParsed.url));

                }
            }



    /**
     * Copies the args into the fragment's argument Bundle; onCreate reads them back under the same
     * keys picture_name, url and isLogo.
     */
    public static ImageFragment newInstance(PictureArgs args) {

           ImageFragment fragment = new ImageFragment();

           Bundle b = new Bundle();
           b.putString("picture_name", args.pictureName);
           b.putString("url", args.url);
           b.putBoolean("isLogo", args.isLogo);
           fragment.setArguments(b);

       return fragment;
    }

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        // Without arguments the fields stay null and false, so the normal layout is used and
        // PictureLoader gets a null name and URL.
        if (b != null) {

            pictureName = b.getString("picture_name");
            pictureUrl = b.getString("url");
            isLogo = b.getBoolean("isLogo");

        }

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        pictureName = null;
        pictureUrl = null;
        pictureView = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isLogo has to be set in onCreate before this runs, because it chooses between the logo
        // and the normal layout.
        return inflater.inflate(isLogo ? R.layout.image_logo_fragment : R.layout.image_fragment, container, false);
    }

    public final void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        pictureView = (ImageView)v.findViewById(R.id.picture_if);
    }

    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so pictureView is already bound when PictureLoader receives
        // it.
        PictureLoader.load(pictureName, pictureUrl, pictureView, StoragePaths.getInstance(getContext()).getPictureDirectory());

    }


}
