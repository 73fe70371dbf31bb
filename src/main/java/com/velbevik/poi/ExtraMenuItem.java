package com.velbevik.poi;

import android.content.res.Resources;
import android.database.Cursor;

import com.velbevik.database.Database;
import com.velbevik.guides.R;
import com.velbevik.tools.AppUtils;

import java.util.ArrayList;

/**
 * A menu entry added by the selected guide: its legal pages (ZLEGAL rows of type privacy_policy
 * and terms_conditions), opened in the web dialog from the link in html. The menu ids -1000 and
 * -1002 are the ones the menus open as web pages.
 */
public final class ExtraMenuItem {

    private static final String PRIVACY_POLICY = "privacy_policy";

    private final int menuId;
    private final String modelType;
    public final String html;

    private ExtraMenuItem(String modelType, String link) {
        this.modelType = modelType;
        this.menuId = PRIVACY_POLICY.equals(modelType) ? -1000 : -1002;
        this.html = link;
    }

    /**
     * One item per legal page of the selected guide, in the user's language, else English, else
     * any language. Errors give what was read so far.
     */
    public static ArrayList<ExtraMenuItem> loadAll(Database db) {
        ArrayList<ExtraMenuItem> items = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT ZLEGAL.ZMODELTYPE, ZLEGAL.ZLINK FROM ZLEGAL"
                    + " JOIN ZGUIDE ON ZGUIDE.ZISSELECTED=1 AND ZLEGAL.ZMODELID=ZGUIDE.ZIDMTRIP"
                    + " WHERE ZLEGAL.ZMODELTYPE IN (?, ?) AND ifnull(ZLEGAL.ZLINK, '') != ''"
                    + " ORDER BY ZLEGAL.ZMODELTYPE, CASE WHEN ZLEGAL.ZLANGUAGE ="
                    + " (SELECT ZCODE FROM ZLANGUAGE WHERE ZUSERLANGUAGE=1 LIMIT 1) THEN 0"
                    + " WHEN ZLEGAL.ZLANGUAGE='en' THEN 1 ELSE 2 END",
                    new String[]{PRIVACY_POLICY, "terms_conditions"});
            String lastType = null;
            while (cursor != null && cursor.moveToNext()) {
                String type = cursor.getString(0);
                if (!type.equals(lastType)) {
                    items.add(new ExtraMenuItem(type, cursor.getString(1)));
                    lastType = type;
                }
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
        return items;
    }

    public int getMenuId() {
        return menuId;
    }

    public String getTitle(Resources resources) {
        return resources.getString(PRIVACY_POLICY.equals(modelType) ? R.string.Privacy_policy : R.string.Terms_and_conditions);
    }

    /** The icon-font glyph of the About entry. */
    public String getIcon() {
        return " t ";
    }
}
