/*
 * Base for map screens that split the work with their subclasses. Each subclass supplies a layout
 * id, wires its views and builds a presenter of type T. The base inflates the layout in
 * onCreateView, calls setupViews in onViewCreated, creates the presenter in onActivityCreated and
 * drops it in onDestroyView, so views exist before the presenter does. Routing and event callbacks
 * reach the presenter only while it is set. The subject, message and description keys join the
 * name of getActivityClass with AppConfig.guideId, after loading the config.
 */
package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.guides.R;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.Diagnostics;
import com.velbevik.view.TextProvider;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.dialog.LocationHost;

public abstract class BaseMapFragment<T extends MapViewFragment>
        extends BaseMtripFragment
        implements TextProvider, WaitingGPSFragment.WaitingGPSListener, LocationHost.LocationListener {

    /**
     * Set in onActivityCreated and cleared in onDestroyView. It stays null when createPresenter
     * returns null, so the callbacks in this class check it before use.
     */
    protected T presenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getClass().getName();
        new Diagnostics();
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getClass().getName();
        new Diagnostics();
        // Runs after the layout exists, so subclasses can look up their views with getView() here.
        setupViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getClass().getName();
        new Diagnostics();
        // The presenter is created after the view setup, so setupViews cannot use it.
        presenter = createPresenter();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter = null;
    }

    protected abstract int getLayoutId();

    protected abstract T createPresenter();

    protected abstract void setupViews();

    @Override
    public String getName2() {
        return null;
    }

    @Override
    public String getDescription() {
        String name = getActivityClass().getName();
        AppConfig.load(getContext());
        // For example, "CURRENT_POSITION_POI_" followed by the class name, "_" and the guide id;
        // AppConfig is loaded before guideId is read.
        return "CURRENT_POSITION_POI_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getSubjectKey() {
        String name = getActivityClass().getName();
        AppConfig.load(getContext());
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppConfig.guideId;
    }

    public String getMessageKey() {
        String name = getActivityClass().getName();
        AppConfig.load(getContext());
        return "mess_" + name + "_" + AppConfig.guideId;
    }

    @Override
    public void onRoutingReset() {
        // Skips the call while the activity is gone or before a presenter exists.
        if (isActivityGone() || presenter == null) {
            return;
        }
        presenter.updateRouting(false);
    }

    @Override
    public void setRoutingEnabled(boolean routingEnabled) {
        if (isActivityGone() || presenter == null) {
            return;
        }
        presenter.updateRouting(routingEnabled);
    }

    @Override
    public final void onPresenterEvent(int eventType) {
        if (presenter != null) {
            presenter.handleEvent(eventType);
        }
    }

    /**
     * Defaults to the runtime fragment class, so each subclass gets its own keys unless it
     * overrides this method.
     */
    public Class getActivityClass() {
        return getClass();
    }

    /**
     * Must run after the view exists because it calls getView(); subclasses call it from
     * setupViews.
     */
    protected final void setupOptionButton() {
        getView().findViewById(R.id.displayOptionMapBtn).setOnClickListener(new MapOptionsClickListener(this));
    }

    /**
     * Opens the LocationHost dialog in this fragment's child fragment manager, so the dialog's
     * lifetime follows this fragment.
     */
    static void onDisplayOptionsClicked(BaseMapFragment fragment) {
        LocationHost.showDialog(fragment.getChildFragmentManager());
    }

}
