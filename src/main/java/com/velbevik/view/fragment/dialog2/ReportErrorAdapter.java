/*
 * List adapter for the report-error dialog rows; it only fixes the row layout and keeps the dialog
 * that created it in owner.
 */
package com.velbevik.view.fragment.dialog2;

import android.content.Context;

import com.velbevik.guides.R;
import com.velbevik.view.adapter.ItemAdapter;

import java.util.List;

final class ReportErrorAdapter extends ItemAdapter
{
    final ReportPoiErrorDialog owner;
    
    ReportErrorAdapter(final ReportPoiErrorDialog owner, final List list, final Context context) {
        super(list, false, context);
        this.owner = owner;
    }
    
    public final int getLayoutResId() {
        return R.layout.list_view_v3_item_navigation;
    }
}
