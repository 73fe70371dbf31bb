package com.velbevik.cursor;

import android.os.AsyncTask;

import com.velbevik.database.SharePostDao;
import com.velbevik.poi.ContactLookup;
import com.velbevik.poi.LocalizedText;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.ContactDialog;

public final class GuideActions$3 extends AsyncTask<Void, Void, LocalizedText> {

    public GuideActions$3(int id, BaseMtripFragment fragment, String tag) {
        this.contactId = id;
        this.fragment = fragment;
        this.tag = tag;
    }

    @Override
    protected final LocalizedText doInBackground(Void[] voids) {
        return fetchContactInfo();
    }

    @Override
    protected final void onPostExecute(LocalizedText info) {
        super.onPostExecute(info);
        // A null info, for example after a failed lookup, shows nothing.
        if (this.fragment != null && !this.fragment.isActivityGone() && info != null) {
            // title is handled as email, subtitle as phone and description as website.
            boolean hasSubtitle = !StringUtils.isEmpty(info.subtitle);
            boolean hasTitle = !StringUtils.isEmpty(info.title);
            boolean hasDescription = !StringUtils.isEmpty(info.description);
            // More than one contact channel: let the user choose.
            if ((hasSubtitle && (hasDescription || hasTitle)) || (hasDescription && (hasSubtitle || hasTitle)) || (hasTitle && (hasSubtitle || hasDescription))) {
                // Reached when at least two of the three fields are non-empty, e.g. email plus
                // phone.
                ContactDialog.show(this.fragment.getChildFragmentManager(), info, this.tag);
                return;
            }
            // With one field set, priority is title, then subtitle, then description. With none
            // set, type and value stay null and are passed on as null.
            String value = null;
            String type = null;
            if (!StringUtils.isEmpty(info.title)) {
                value = info.title;
                type = "email";
            } else if (!StringUtils.isEmpty(info.subtitle)) {
                value = info.subtitle;
                type = "phone";
            } else if (!StringUtils.isEmpty(info.description)) {
                value = info.description;
                type = "webSite";
            }
            AppUtils.handleContactAction(type, value, (BaseMtripActivity) this.fragment.getActivity());
        }
    }

    private LocalizedText fetchContactInfo() {
        try {
            return ContactLookup.loadContactInfo(this.contactId, SharePostDao.getInstance(this.fragment.getContext()));
        } catch (Exception error) {
            AppUtils.logError(error, false);
            return null;
        }
    }

	final int contactId;
	final BaseMtripFragment fragment;
	final String tag;
}
