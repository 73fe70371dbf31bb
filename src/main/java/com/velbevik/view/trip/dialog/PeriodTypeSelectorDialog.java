/*
 * Shows a pick list of the selected guide's period types, loaded by SQL through the cursor-dialog
 * base class. When the query yields exactly one type, the list is skipped: that type's id goes
 * straight to the listening parent fragment or activity, and the dialog closes. Otherwise the base
 * class handles the cursor, and NavigationAdapter shows column 1 of each row as its label.
 */
package com.velbevik.view.trip.dialog;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.AdapterDialog;
import com.velbevik.view.fragment.dialog.CursorBaseDialog;

public class PeriodTypeSelectorDialog extends CursorBaseDialog {

    public static void showSelector(androidx.fragment.app.FragmentManager fmgr) {
        // Removes any instance already shown under the same tag, so repeated calls leave only one
        // selector on screen.
        dismissDialog(fmgr, PeriodTypeSelectorDialog.class.toString());
        PeriodTypeSelectorDialog dialog = new PeriodTypeSelectorDialog();
        dialog.setArguments(new Bundle());
        dialog.show(fmgr, PeriodTypeSelectorDialog.class.toString());
    }

    // Non-accommodation period types of the selected guide, named in the user's language when translated
    @Override
    public final Cursor queryCursor() {
        // Column 0 (_id) is the period type id returned on pick, and column 1 is the label. The
        // language is the user language when it is one of the guide's configured languages,
        // otherwise the guide's default language; when that default entry has no language, the
        // default of the first 'app' guide is used. Only types in the selected guide's period-type
        // config that have at least one subject row are kept. GROUP BY collapses the duplicate
        // rows the subject and config joins create, and rows follow the config's position.
        return AppUtils.rewindCursor(SharePostDao.getInstance(getContext()).query(
                " SELECT zperiodtype.zidmtrip AS _id,"
                        + LocalizedColumn.localizedColumn("PERIODTYPETRANSLATION.zname", "zperiodtype.zname")
                        + " FROM zperiodtype  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZTRANSLATION PERIODTYPETRANSLATION on PERIODTYPETRANSLATION.ZMODELTYPE='period_type' and zperiodtype.zidmtrip=PERIODTYPETRANSLATION.ZMODELID and PERIODTYPETRANSLATION.zlanguage=LANGUAGE.ZCODE LEFT JOIN ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE=ZPERIODTYPE.ZIDMTRIP  LEFT JOIN ZPERIODTYPESUBJECT ON ZPERIODTYPESUBJECT.ZPERIODTYPE=zperiodtype.zidmtrip  WHERE  zguide.ZPERIODTYPECONF=ZPERIODTYPECONFITEM.ZPERIODTYPECONF  AND zperiodtype.ZISACCOMMODATION!=1  AND ZPERIODTYPESUBJECT.zperiodtype>0  GROUP BY zperiodtype.zidmtrip  order by ZPERIODTYPECONFITEM.zposition asc ",
                null)
        );
    }

    @Override
    public final void onLoadFinished(androidx.loader.content.Loader<Cursor> cl, Cursor data) {
        // Example: a guide with a single eligible type gives one row, so its id is sent with
        // request code 1042 and the list never appears; -1 is sent only if moveToFirst fails. The
        // parent fragment is tried before the activity, and only one of them is told.
        if (data != null && data.getCount() == 1) {
            if (getParentFragment() instanceof AdapterDialog.ItemPickedListener) {
                ((AdapterDialog.ItemPickedListener) getParentFragment()).onItemPicked(getRequestCode(), (data.moveToFirst() ? data.getInt(0) : -1));
            } else if (getActivity() instanceof AdapterDialog.ItemPickedListener) {
                ((AdapterDialog.ItemPickedListener) getActivity()).onItemPicked(getRequestCode(), (data.moveToFirst() ? data.getInt(0) : -1));
            }
            this.dismiss();
        } else {
            // Zero rows, several rows and a null cursor all go to the base class.
            super.onLoadFinished(cl, data);
        }
    }

    @Override
    public final androidx.cursoradapter.widget.ResourceCursorAdapter createAdapter() {
        return new NavigationAdapter(getContext());
    }

    @Override
    public final int getRequestCode() {
        // Handed to the listener together with the picked id, so it can tell this picker's result
        // apart.
        return 1042;
    }

    final class NavigationAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter {
        private final int layoutKind;

        private NavigationAdapter(Context ctx) {
            super(ctx, R.layout.list_view_v3_item_navigation_no_icon, null);
            this.layoutKind = 1;
        }

        @Override
        public final View newView(Context ctx, Cursor crs, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates the same layout given to the super constructor; the ViewHolder is stored as
            // the tag so bindView does not look up the label again.
            View view = inflater.inflate(R.layout.list_view_v3_item_navigation_no_icon, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
            return view;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Column 1 is the localized name selected by queryCursor.
            viewHolder.label.setText(cursor.getString(1));
        }
    }

    public static final class ViewHolder {
        public TextView label;

        public ViewHolder(View view) {
            // The text colour is set once, when the row view is created, not on each bind.
            this.label = (TextView) view.findViewById(R.id.itemBtn1);
            this.label.setTextColor(ContextCompat.getColor(view.getContext(), R.color.darkGreyColor));
        }
    }
}
