package com.velbevik.view.fragment;

/**
 * Base of the fragments that need more of their host than {@link BaseMtripFragment} gives.
 */
public class BaseFragment extends BaseMtripFragment {
}
