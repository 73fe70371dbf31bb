/*
 * Full-screen dialog that hosts SettingsGeneralFragment in a child container and relays its change
 * notifications upward. Dialog confirm, cancel and dismiss events go to the hosting
 * BaseMtripActivity, except the log-out confirmation, which triggers a sync. When it is opened
 * from MoreDialogFragment's child fragment manager, that dialog is its parent fragment and
 * receives onSettingsChanged.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevik.guides.R;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class SettingsDialogFragment extends BaseDialogFragment implements BaseDialogFragment.DialogCallback, SettingsGeneralFragment.OnSettingsChangedListener {

    private TextView titleView;

    public static void showDialog(androidx.fragment.app.FragmentManager fragmentManager) {
        // Uses the same tag for dismissDialog and show, so a prior instance under this class name
        // is targeted first.
        dismissDialog(fragmentManager, SettingsDialogFragment.class.toString());

        final SettingsDialogFragment dialog = new SettingsDialogFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle arguments = new Bundle();
        dialog.setArguments(arguments);
        dialog.show(fragmentManager, SettingsDialogFragment.class.toString());
    }

    @Override
    public final void onDialogConfirmed(int dialogId, String src, Object o) {
        if (dialogId == R.string.Log_out_from_account) {
            ((BaseMtripActivity) getActivity()).runSync();
        } else {
            ((BaseMtripActivity) getActivity()).onDialogConfirmed(dialogId, src, o);
        }
    }

    @Override
    public final void onDialogCancelled(int dialogId, String src, Object o) {
        ((BaseMtripActivity) getActivity()).onDialogCancelled(dialogId, src, o);
    }

    @Override
    public final void onDialogDismissed(int dialogId) {
        ((BaseMtripActivity) getActivity()).onDialogDismissed(dialogId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        titleView = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_container_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Adding only when no fragment with this tag exists stops a recreated dialog, whose child
        // fragments the system restores, from stacking a second settings fragment.
        if (getChildFragmentManager().findFragmentByTag(SettingsGeneralFragment.class.toString()) == null) {
            final androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container_general_settings, new SettingsGeneralFragment(), SettingsGeneralFragment.class.toString());
            transaction.commit();
        }

        // Kept so onSettingsChanged can refresh the title; it is cleared in onDestroy and
        // null-checked before use.
        titleView = (TextView) view.findViewById(R.id.titleDescriptionTV);
    }

    @Override
    public final void onSettingsChanged() {
        // Re-reading R.string.Settings shows the title in the newly selected language.
        if (titleView != null) {
            titleView.setText(R.string.Settings);
        }
        // Forwarded to the parent fragment if it listens, otherwise to the activity, never both.
        if (getParentFragment() instanceof SettingsGeneralFragment.OnSettingsChangedListener) {
            ((SettingsGeneralFragment.OnSettingsChangedListener) getParentFragment()).onSettingsChanged();
        } else if (getActivity() instanceof SettingsGeneralFragment.OnSettingsChangedListener) {
            ((SettingsGeneralFragment.OnSettingsChangedListener) getActivity()).onSettingsChanged();
        }
    }
}
