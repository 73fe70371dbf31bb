/*
 * Builds SQL over the ancillary, group-ancillary, voyage and group-info tables to find the booking
 * offers (flights, transfers, parking and so on) that apply to the main trip or to the user's
 * group. Each query method selects the aliased columns from ancillaryColumns, adds the join
 * helpers, and hands every row to readAncillary. readAncillary picks a localized name and URL,
 * then fillUrlTemplate replaces the URL's ---name--- placeholders with profile, currency, language
 * and destination values. saveAncillaries writes server JSON back through IndexImporter. Other
 * static methods return SQL fragments or parse the joined string such a fragment yields.
 */
package com.velbevik.poi;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;

import com.velbevik.database.Database;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.JsonMapper;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.dao.model.link.TripAccommodation;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Instances are small value holders filled only by getAncillaryInfo; equality and hash use
 * ancillaryId alone.
 */
public final class AncillaryQueries {

    public int ancillaryId;
    public String name;
    public String symbol;
    public int color;
    public static String shoreTripsIdMarker="---shoretrips_id---";

    public static Cursor queryMainAncillaries(Database db) {
        // The "_id" column lets the result feed Android cursor adapters; each row carries the
        // filled URL, type, localized title and symbol.
        final MatrixCursor matrix = new MatrixCursor(new String[] { "_id", "url", "ancillary_type", "title", "icon" });
        Cursor c = null;
        try {
            // Each CASE key is 1 to 5 for one type and 10 otherwise, so the keys compare in turn.
            // Example: a flights row has keys (1,10,10,10,10) and an accommodation row has
            // (10,2,10,10,10), so flights sorts first on the first key. Visa, train,
            // airport_lounge and others get 10 on every key, so their order among themselves is
            // not defined.
            String sQuery = "select " + ancillaryColumns(false )+
                    " from zvoyage   left join ZGROUPANCILLARY on ZGROUPANCILLARY.zgroupid=zvoyage.zgroupid  left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk " +
                    userGroupJoin(db.context)+
                    " where  zvoyage.zismain=1  AND    zancillary.ztype in('flights', 'accommodation', 'car_rental', 'airport_transfer', 'insurance', 'visa', 'train', 'airport_lounge', 'others')" +
                    " order by " +
                    " case when zancillary.ztype='flights'  then 1 else 10 end asc " +
                    " ,case when zancillary.ztype='accommodation'  then 2 else 10 end asc " +
                    " ,case when zancillary.ztype='car_rental'  then 3 else 10 end asc " +
                    " ,case when zancillary.ztype='airport_transfer'  then 4 else 10 end asc " +
                    " ,case when zancillary.ztype='insurance'  then 5 else 10 end asc ";
            c = db.query(
                    sQuery,
                    null);
            // An exception stops the loop, but rows added so far stay in the returned cursor.
            while(c != null && c.moveToNext()){
                // An empty city name leaves the ---destination--- placeholder replaced by an empty
                // string.
                AccommodationInfo info = readAncillary("", db,c);
                matrix.addRow(new Object[]{info.id, info.url, info.ancillary_type, info.name, info.symbol});
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return matrix;
    }

    /**
     * Aliases prefixed ZA_ are the names readAncillary reads, so renaming one here breaks that
     * method. With isGroup true, a null voyage group id (no main voyage matched) falls back to the
     * group of the voyage with the highest zidmtrip. The office and corporate ids are joined with
     * '---###---', each null replaced by a single space so the split always finds two parts. Group
     * contacts fall back to the user's own group.
     */
    private static String ancillaryColumns(boolean isGroup) {
        return  " zancillary.zidmtrip as  ZA_ZIDMTRIP, " +
                " zancillary.ZURLTRANSLATIONS as  ZA_ZURLTRANSLATIONS , " +
                "ZANCILLARY.ZURL as  ZA_ZURL, " +
                " zancillary.ZTRANSLATIONS as  ZA_ZTRANSLATIONS, " +
                " zancillary.ZNAME as  ZA_ZNAME, " +
                " zancillary.ZURLISTEMPLATE as  ZA_ZURLISTEMPLATE, " +
                " zancillary.ZAFFILIATE_ID as  ZA_ZAFFILIATE_ID, " +
                " zancillary.ZAFFILIATE_SUB_ID as  ZA_ZAFFILIATE_SUB_ID, " +
                " zancillary.ZTYPE as  ZA_ZTYPE, " +
                " zancillary.ZSYMBOL as  ZA_ZSYMBOL"+
                (isGroup ? ",  (coalesce(zvoyage.zgroupid,(  SELECT zvoyage.ZGROUPID              FROM zvoyage            order by zvoyage.zidmtrip desc limit 1) )) " : ",zvoyage.zgroupid")+
                " AS CURRENT_TRAVEL_GROUP_ID ,  groupinfouser.zgroupid   AS USER_GROUP_ID ,(           SELECT  coalesce(GROUPINFO.ZOFFICEID,' ')  ||'---###---' || coalesce(GROUPINFO.ZCORPORATEID,' ')              FROM ZGROUPINFO GROUPINFO" +
                "            WHERE  GROUPINFO.zgroupid>0 and  GROUPINFO.zgroupid =zvoyage.zgroupid             LIMIT 1  ) AS  ZCORPORATEID_ZCORPORATEID , coalesce((           SELECT  GROUPINFO.ZGROUPCONTACTS             FROM ZGROUPINFO GROUPINFO" +
                "            WHERE  GROUPINFO.zgroupid>0 and  GROUPINFO.zgroupid =zvoyage.zgroupid             LIMIT 1  ), groupinfouser.ZGROUPCONTACTS)  as  ZGROUPINFO_ZGROUPCONTACTS";
    }

    /**
     * The user id is pasted into the join; every group-info row owned by that user matches, so
     * several such rows repeat each result row.
     */
    private static String userGroupJoin(final Context context){
        return " left join zgroupinfo groupinfouser on  groupinfouser.zuser = "+AppPreferences.getUserId(context);
    }
    /**
     * Reads columns by the aliases built in ancillaryColumns and can throw JSONException on
     * malformed translation JSON, which the calling query method logs. Example: language "de" and
     * translations {"en":"Car hire"} give "" from optString, so the name falls back to ZA_ZNAME.
     */
    private static AccommodationInfo readAncillary(final String cityName, Database db, Cursor c) throws JSONException{
        final AccommodationInfo info = new AccommodationInfo();

        String value = "";
        // An empty language skips both translation maps; fillUrlTemplate then uses "en" for the
        // ---language--- placeholder.
        String lang = AppPreferences.getInstance(db.context).locale.getLanguage();
        if (!StringUtils.isEmpty(lang)) {
            value = StringUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZTRANSLATIONS")));
            if (!StringUtils.isEmpty(value)) {
                JSONObject jo = new JSONObject(value);
                info.name = jo.optString(lang);
            }
            value = StringUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZURLTRANSLATIONS")));
            if (!StringUtils.isEmpty(value)) {
                JSONObject jo = new JSONObject(value);
                info.url = jo.optString(lang);
            }
        }
        if (StringUtils.isEmpty(info.name)) {
            info.name = StringUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZNAME")));
        }
        if (StringUtils.isEmpty(info.url)) {
            info.url = StringUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZURL")));
        }
        info.affiliateId = StringUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZAFFILIATE_ID")));
        info.affiliateSubId = StringUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZAFFILIATE_SUB_ID")));
        String _acid=null;
        String _aoid=null;
        // office id and corporate id, joined by the separator
        String corporateAndOfficeId=StringUtils.nullToEmpty(c.getString(c.getColumnIndex("ZCORPORATEID_ZCORPORATEID")));
        if(!StringUtils.isEmpty(corporateAndOfficeId)){
            // Example: " ---###---C42" splits into [" ", "C42"], giving office id " " and
            // corporate id "C42". A missing group yields "", so both ids stay null and become
            // empty in the URL.
            String[] items= corporateAndOfficeId.split("---###---");
            if (items.length>1){
                _aoid=items[0];
                _acid=items[1];
            }
        }
        if (!StringUtils.isEmpty(info.url)) {
            // The currency is loaded again for every row, and the URL is filled only when one was
            // found.
            info.url = fillUrlTemplate(info.url, info.affiliateId, info.affiliateSubId, lang, cityName, CurrencyRate.loadForLocale(db),_acid,_aoid,db.context);
        }
        info.ancillary_type = StringUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZTYPE")));
        info.symbol = StringUtils.nullToEmpty(c.getString(c.getColumnIndex("ZA_ZSYMBOL")));
        // Only stored; the placeholders above are replaced whatever this flag holds.
        info.urlIsTemplate = c.getInt(c.getColumnIndex("ZA_ZURLISTEMPLATE")) == 1;
        info.id = c.getInt(c.getColumnIndex("ZA_ZIDMTRIP"));
        return info;
    }

    /**
     * String.replace swaps every occurrence literally, and each placeholder is replaced once in
     * this order. Example: "l=---language---&c=---currency---" with empty language and no currency
     * becomes "l=en&c=". Unknown placeholders are left in the URL as they are.
     */
    private static String fillUrlTemplate(String url, String _affiliate_id, String _affiliate_sub_id, String lang, final String cityName,CurrencyRate currency,String acid,String aoid,Context ctx) {
        if (StringUtils.isEmpty(url)){
            return url;
        }
        UserProfile profile = AppPreferences.getInstance(ctx).loadUserInfo(ctx);
        url = url.replace("---user_email---", profile.getEmail(ctx));
        url = url.replace("---user_firstname---", profile.getFirstName(ctx));
        url = url.replace("---user_lastname---", profile.getLastName(ctx));
        url = url.replace("---phone---", profile.getPhone(ctx));
        url=currency!=null && !StringUtils.isEmpty(currency.name) ? url.replace("---currency---", currency.name) : url.replace("---currency---", "");
        String destination = "";
        try {
            if (!StringUtils.isEmpty(cityName)) {
                // URLEncoder turns a space into '+', so "New York" becomes "New+York"; an encoding
                // failure leaves the destination empty.
                destination = URLEncoder.encode(cityName, "utf-8");
            }
        } catch (Exception e1) {
        }
        url = url.replace("---acid---", StringUtils.nullToEmpty(acid));
        url = url.replace("---aoid---", StringUtils.nullToEmpty(aoid));
        url = url.replace("---affiliate_id---",StringUtils.nullToEmpty(_affiliate_id));
        url=url.replace("---affiliate_sub_id---",StringUtils.nullToEmpty(_affiliate_sub_id));
        url=url.replace("---language---", StringUtils.defaultIfEmpty(lang, "en"));
        url=url.replace("---destination---",destination);
        url=url.replace("---platform---","android");
        return url;
    }

    /**
     * Results are keyed by ancillary type, so when two group rows share a type the later row
     * replaces the earlier one. Parking rental rows pass only when destinationId is positive and
     * equals the id of the main trip's earliest-starting shown Plane destination. Every other type
     * passes through the 1==1 branch. Example: destinationId 0 makes "0>0" false, so parking rows
     * are dropped.
     */
    public static HashMap<String, AccommodationInfo> getTransferAncillaries(final String cityName,int destinationId, Database db) {

        final HashMap<String, AccommodationInfo> list = new HashMap<String, AccommodationInfo>();
        Cursor c = null;
        try {
            // airport parking rental only applies when the given destination is the first flight of the main trip
            String query = "select " + ancillaryColumns(false) +
                    " from zvoyage   left join ZGROUPANCILLARY on ZGROUPANCILLARY.zgroupid=zvoyage.zgroupid  left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk " +
                    userGroupJoin(db.context)+
                    " where  zvoyage.zismain=1  AND zancillary.ztype in('airport_transfer', 'baggage_insurance', 'airport_lounge', 'car_service', 'car_service_lyft', 'car_service_uber', 'airport_parking_rental')" +
                    " and case when zancillary.ztype ='airport_parking_rental' then "+
                    destinationId +">0 and "+
                    destinationId +" ="+
                    "  (select zdestinations.zidmtrip  from zvoyage  LEFT JOIN ZDESTINATIONS ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip AND ZDESTINATIONS.ZSHOWINDESTINATION=1     where  zvoyage.zidmtrip>0  AND zvoyage.zismain=1  AND zdestinations. ztransport_type='Plane'  ORDER BY  zdestinations.zstartdate asc   limit 1 )"+
                    "  else 1==1 end ";


            c = db.query(query,
                    null);




            // A failure while reading a row stops the loop; entries already put stay in the map.
            while(c != null && c.moveToNext()){

                AccommodationInfo ai = readAncillary(cityName, db,c);

                list.put(ai.ancillary_type, ai);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return list;
}

    /**
     * Returns "" for a non-positive id without querying. The voyage join only supplies the group
     * columns ancillaryColumns needs, so the ancillary row is found by id alone and just the first
     * row is read.
     */
    public static String getAncillaryUrl(final String cityName, Database db, int id) {
        String url = "";
        Cursor c = null;
        if (id <= 0) {
            AppUtils.closeCursor(c);
            return url;
        }
        try {
            String query = " SELECT"+ancillaryColumns(false )+" FROM ZANCILLARY "+ zvoyageJoin(db.context)+
                    " WHERE  ZANCILLARY.zidmtrip="+id;
            c = db.query(query,
                    null);
            if (c != null && c.moveToFirst()){
                AccommodationInfo info = readAncillary(cityName, db,c);
                url = info.url;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return url;
    }

    /**
     * No key links the voyage to the ancillary row, so every main voyage joins each row and
     * supplies zvoyage.zgroupid to the column list.
     */
    private static String zvoyageJoin(final Context context){
        return " left join zvoyage on zvoyage.zismain = 1 "+
                userGroupJoin(context);
    }

    /**
     * The group's links are deleted first, so the new list replaces the old rather than merging
     * with it. For grpId 0 or less the delete matches nothing and no links are saved, while the
     * ancillaries themselves are still saved. A failing item is logged and skipped.
     */
    public static void saveAncillaries(JSONArray items, int grpId, SyncProgressCallback callback,Database db){
        db.delete("ZGROUPANCILLARY", "ZGROUPID>0 and ZGROUPID= "+grpId, null);

        for (int i=0; items != null && i < items.length();i++){
            // Stopping here leaves the old links already deleted and only the items before the
            // break saved.
            if (callback!=null && !callback.isActive()){
                break;
            }
            try {
                String json = items.optString(i, "");
                AccommodationInfo ancillary =  JsonMapper.getMapper().readValue(json, AccommodationInfo.class);
                ancillary.fromServer = true;
                IndexImporter.getInstance(db.context).save(ancillary,false);

                if (grpId > 0) {
                    TripAccommodation ta = new TripAccommodation(grpId, ancillary);
                    IndexImporter.getInstance(db.context).save(ta,false);
                }
            } catch (Exception e) {
                AppUtils.logError(e, false);
            }
        }
        try {
            // Called once after the loop, also after a break or item failures.
            IndexImporter.getInstance(db.context).flush();

        } catch (Exception e) {
            AppUtils.logError(e, false);
        }

    }

    /**
     * Uses isGroup false, so with no main voyage the current travel group is null and only the
     * user's group can match.
     */
    public static AccommodationInfo getAncillary(String type, Database db) {
        return getAncillaryByType(type, false, db);
    }

    /**
     * Descending order gives rows of the current travel's group key 1 and others key 0, so those
     * rows sort first, and only the first row is read. With both groups present, the current
     * travel's group row is returned.
     */
    public static AccommodationInfo getAncillaryByType(String ancillaryType, boolean isGroup, Database db) {
        // Example: main voyage group 7 and user group 3, both offering the type, give rows for 7
        // and 3, and row 7 is returned.
        Cursor c = null;
        try {
            // the current travel's group wins over the user's group
            String query = "select " + ancillaryColumns(isGroup) +
                    " from ZGROUPANCILLARY   left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk " +
                    zvoyageJoin(db.context)+
                    " where  zancillary.ztype = '" + ancillaryType + "'" +
                    "  AND ZGROUPANCILLARY.zgroupid>0 " +
                    " AND ( ZGROUPANCILLARY.zgroupid =  CURRENT_TRAVEL_GROUP_ID" +
                    " or ZGROUPANCILLARY.zgroupid =USER_GROUP_ID) " +
                    " order by " +
                    " case when CURRENT_TRAVEL_GROUP_ID>0 and ZGROUPANCILLARY.zgroupid =  CURRENT_TRAVEL_GROUP_ID then 1 else 0 end desc ";
            c = db.query(query,
                    null);
            // The type is inlined in quotes, and only one row is read even if several groups
            // match.
            if(c != null && c.moveToFirst()){
                AccommodationInfo ai = readAncillary("", db,c);

                return ai;
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return null;
    }

    /**
     * Returns null when no row matches or any error occurs. Column 0 is the expression
     * LocalizedColumn.of builds, column 1 the color and column 2 the symbol, read by position. The
     * language joins take the default language of the selected guide's configuration, or of the
     * 'app' guide when none is set, unless the user's language is in that configuration.
     */
    public static AncillaryQueries getAncillaryInfo(final int id, Database db){
        Cursor c = null;
        try {
            String query= " SELECT " +
                    LocalizedColumn.of("ANCILLARYTRANSLATION.zname", "ZAncillary.zname")+
                    ", ZAncillary.zcolor, ZAncillary.zsymbol  FROM ZAncillary  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "+
                    " left join ZTRANSLATION ANCILLARYTRANSLATION on  ANCILLARYTRANSLATION.ZMODELTYPE='ancillary' "+
                    " and zancillary.zidmtrip=ANCILLARYTRANSLATION.ZMODELID "+
                    " and ANCILLARYTRANSLATION.zlanguage=LANGUAGE.ZCODE "+
                    " WHERE  ZANCILLARY.zidmtrip="+id;
            c = db.query(query,
                    null);
            AncillaryQueries item = null;
            if (c != null && c.moveToFirst()){
                item = new AncillaryQueries();
                final String color = c.getString(1);
                final String symbol = c.getString(2);
                item.symbol = StringUtils.isEmpty(symbol) ? "" : symbol;
                // A color of "#FF8800" is parsed; an empty or one-character value gives 0. A
                // format Color.parseColor rejects throws, and the catch below then returns null.
                item.color = !StringUtils.isEmpty(color) && color.length() >= 2 ? Color.parseColor(color) : 0;
                item.ancillaryId = id;
                item.name = c.getString(0);
            }
            return item;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return null;
    }

    /**
     * Usable only inside a query that has zvoyage in its FROM clause. It yields id, name,
     * translations, symbol and URL joined by '---###---'. Nulls in the last three become a single
     * space so positions stay fixed, and the first matching row is used. A null name makes the
     * whole SQLite concatenation null, which fromCursorColumn treats as blank.
     */
    public static String groupAncillarySelect(String ancillaryType){
        return " ( select " +
                " zancillary.zidmtrip " +
                " ||'---###---' || " +
                "zancillary.zname " +
                " ||'---###---' || " +
                "coalesce(zancillary.ZTRANSLATIONS,' ') " +
                " ||'---###---' || " +
                "coalesce(zancillary.zsymbol,' ') "+
                " ||'---###---' || " +
                "coalesce(ZANCILLARY.ZURL,' ') "+
                " from ZGROUPANCILLARY "+
                " left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk " +
                " where  zancillary.ztype='"+ancillaryType+"' "+
                " and ZGROUPANCILLARY.ZGROUPID=zvoyage.ZGROUPID "+
                " limit 1 ) ";
    }

    /**
     * The alias holds the first matching ancillary id, or NULL when the voyage's group has none of
     * that type.
     */
    public static String hasCreateTravelColumn(String ancillaryType) {
        return ancillaryExistsSubquery(ancillaryType)+" as HAS_CREATE_TRAVEL ";
    }

    /**
     * Like groupAncillarySelect it needs zvoyage in the outer query; a NULL result means the group
     * has no ancillary of this type.
     */
    public static String ancillaryExistsSubquery(String ancillaryType){
        return " ( select " +
                " zancillary.zidmtrip "+
                " from ZGROUPANCILLARY "+
                " left join zancillary on zancillary.z_pk=ZGROUPANCILLARY.zancillarypk " +
                " where  zancillary.ztype='"+ancillaryType+"' "+
                " and ZGROUPANCILLARY.ZGROUPID=zvoyage.ZGROUPID "+
                " limit 1 )";
    }

    public static AccommodationInfo fromCursor(final Context context, final Cursor cursor) {
        // Reads the joined value from the column alias "ZANCIDA".
        return fromCursorColumn(context,cursor,"ZANCIDA");
    }

    /**
     * Returns null when the column is missing, the value is blank, or parsing fails (for example a
     * non-numeric id). Example: "12---###---Parking---###--- ---###--- ---###--- " splits into
     * ["12","Parking"," "," "," "]. The blank translations are skipped, so the name is "Parking",
     * while symbol and URL keep the single space.
     */
    public static AccommodationInfo fromCursorColumn(final Context context,final Cursor cursor,String column) {
        try {
            final int index = cursor.getColumnIndex(column);
            if (index == -1) return null;
            final String s = StringUtils.nullToEmpty(cursor.getString(index));
            if (AppUtils.isBlank(s)) return null;
            // id, name, translations, symbol, url as built by groupAncillarySelect
            final String[] items = s.split("---###---");
            final AccommodationInfo ai = new AccommodationInfo();
            ai.id = Integer.valueOf(items[0]);
            String lang = AppPreferences.getInstance(context).locale.getLanguage();
            if (!StringUtils.isEmpty(lang)) {
                String value = StringUtils.nullToEmpty(items[2]);
                if (!AppUtils.isBlank(value)) {
                    JSONObject jo = new JSONObject(value);
                    ai.name = jo.optString(lang);
                }
            }
            if (StringUtils.isEmpty(ai.name)) {
                ai.name = StringUtils.nullToEmpty(items[1]);
            }
            // Length checks guard values with fewer than five parts.
            if (items.length > 3) {
                ai.symbol = StringUtils.nullToEmpty(items[3]);
            }
            if (items.length > 4) {
                ai.url = StringUtils.nullToEmpty(items[4]);
            }
            return ai;
        } catch (Exception e) {
            AppUtils.logError(e,false);
            return null;
        }
    }

    @Override
    public final boolean equals(Object object) {
        // Matches hashCode, which also uses only ancillaryId, so name, symbol and color do not
        // affect equality.
        return (object instanceof AncillaryQueries) && this.ancillaryId == ((AncillaryQueries)object).ancillaryId;
    }

    @Override
    public final int hashCode() {
        return ancillaryId;
    }

    public static String ancillaryTypesFilter(){
        // Same type list as queryMainAncillaries, with no leading AND; the caller supplies the
        // connective.
        return  "  zancillary.ztype in('flights', 'accommodation', 'car_rental', 'airport_transfer', 'insurance', 'visa', 'train', 'airport_lounge', 'others')";
    }
}
