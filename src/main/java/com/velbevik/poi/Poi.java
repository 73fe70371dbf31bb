/*
 * Reads and writes ZPOI rows for the selected guide and turns them into GeoPoint objects that
 * carry many public fields. Most queries start from ZSUBJECT, ZGUIDE or ZPOI, pick a display
 * language and a default language through ZLANGUAGECONFITEM and ZLANGUAGE, and tie a POI to trip
 * visits by zidmtrip, then zidshare, then zidlocal. Row mappers such as fromCursor, fromCursor2,
 * findPoi and findById copy cursor columns into fields by alias. Instance methods judge opening
 * days and availability from Note rules loaded once into items and memoised per date. Display text
 * is cached in private fields until release() drops it.
 */
package com.velbevik.poi;

import android.database.Cursor;
import android.location.Location;
import com.velbevik.database.Database;
import com.velbevik.database.LocalizedColumn;
import com.velbevik.database.SqlFragments;
import com.velbevik.dao.model.PoiPicture;
import com.velbevik.guides.R;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import com.velbevik.tools.GuideUtils;
import org.mapsforge.core.GeoPoint;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.tools.AppPreferences;
import android.content.ContentValues;
import android.provider.BaseColumns;
import com.velbevik.image.ImageUrls;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.EventBuilder;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.LocationUtils;
import android.content.Context;
import android.util.SparseArray;
import androidx.fragment.app.FragmentActivity;
import com.velbevik.database.IndexImporter;
import com.velbevik.dao.model.PoiRecord;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.view.MainScreen;
import android.graphics.Color;
import org.json.JSONObject;
import android.text.Spanned;
import androidx.core.content.ContextCompat;
import com.velbevik.model.CompareResult;
import com.velbevik.model.DayPeriod;
import com.velbevik.model.RuleType;
import com.velbevik.tools.TextHelper;
import com.velbevik.view.web.HtmlUtils;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Holds the fields of one ZPOI row. loadPoiJson sends a subset of them.
 * Whatever GeoPoint contributes is kept; this class only adds POI fields and static queries that return
 * cursors or single values, and most of them return null or false on any failure.
 * Each static query logs its own failure and reports it as a null cursor, an empty list or false
 * rather than throwing. Cursors that are returned stay open for the caller to close.
 * Holds a point of interest read from the ZPOI tables, plus per-date flags keyed by date.
 * Point of interest; also builds the SQL queries that load the points of interest of a subject.
 * Poi entity object representing sight
 * POI data holder.
 * Flat record of a point of interest; findPoi fills most public fields from a single database row.
 */
public class Poi extends org.mapsforge.core.GeoPoint   {

    /**
     * Result of findOpening. flag says whether an open day was found. date is that day, or the
     * requested day when the POI has no loaded rules, or null for a null day, a failure or no open
     * day. Instances never change after construction and are shared through resultCache.
     */
    public static  final class DateFlag {
        final boolean flag;
        final Date date;
        public DateFlag(boolean flag, Date date) {
            this.flag=flag;
            this.date=date;
        }
    }
    public int state;
    public Date date;
    /**
     * Memoises findOpening by its start date, but only for the no-rules outcome; answers computed
     * from rules are rebuilt on every call. Keys are Date objects, so two dates match only when
     * their millisecond values are equal.
     */
    private final HashMap<Date, DateFlag> resultCache=new HashMap<>();
	/**
	 * Per-date answers of isOpenOn, keyed by the exact Date. It is public, so code outside the
	 * class can read it too, and release() leaves it untouched.
	 */
	public final HashMap<Date, Boolean> dateFlags=new HashMap<>();
	/**
	 * Answers of isAvailableOn keyed by "<date millis>_<period id>". For example, a Date whose
	 * getTime() is 1000 and a DayPeriod with id 3 give the key "1000_3".
	 */
	private final HashMap<String,Boolean>nameFlags=new HashMap<>();
    /**
     * findPoi fills this from a column selected as the constant -1, so after findPoi it always
     * holds -1.
     */
    public int accommodationId;

	/**
	 * Stays 1.0 until a mapper reads ZRATING; fromJson and the JSON and map constructors leave it
	 * at 1.0.
	 */
	public float rating = 1.0f;
    public int ratingCount;
    public int numberOfVotes = 0;
    public int visitCount =0;
    public String shortName;
    /**
     * Only the JSON constructor sets it, from "from_cruise"; the copy constructor carries it over
     * and persistPoi writes it into the PoiRecord.
     */
    private boolean fromCruise;

    /**
     * loadAccommodation stores the visit's Z_PK here (ZVISIT_Z_PK), not a row position.
     */
    public int rowStart;

    // details of the visit this POI belongs to
    public String startTime;
    public int lastIndex = -1;

    public int position = -1;

    /**
     * Set by updateDistance: empty when the distance is -1 or less, otherwise the text
     * LocationUtils.formatDistance returns.
     */
    public String distanceText;
    /**
     * findPoi stores the city name (ZCITY_ZNAME) here.
     */
    public String audioGuideUrl;
    /**
     * The mappers fill this from ZPOIVISIT_ZVISITED, so true marks a POI flagged as visited in a
     * trip rather than a hidden one.
     */
    public boolean isHidden = false;
    /**
     * findPoi sets it when more than one ZPICTURE row belongs to the POI by any of its three ids.
     */
    public boolean hasMultiplePictures;
    public boolean isFree = false;
    /**
     * findPoi sets it when another active, visible POI of an active subject in the same city lies
     * inside the square of half-width searchRadius × 0.00001 around this one.
     */
    public boolean hasNearby = false;
    /**
     * findPoi sets it when a POI of a 'tour' subject in the city has a ZPOIRELATION pointing at
     * this POI and carries tag 202.
     */
    public boolean hasTourPass = false;
    public boolean hasDiscount;
    /**
     * findPoi sets it when a ZBOOKINGINFO row of the POI has a phone, a website or an email.
     */
    public boolean hasBookingInfo = false;
    public Double priceValue;
    public String roomType;
    public String address2;
    public String fax;
    public int numberOfRooms;
    public String comments;
    public boolean isEnabled;

    public String categoryName;
    public String zip;
    /**
     * loadPoiJson sends this as created_at, and falls back to the current time in seconds when it
     * is 0 or less.
     */
    public long createdAt;
    /**
     * The zidlocal identity. equals() compares it ignoring case; idLocal further down holds the
     * same column for loadPoiJsonArray and loadPoiJson.
     */
    public String localId;
    public boolean isNew;
    public String name;
    /**
     * fromCursor(days, …) stores the localized city-area name (ZCITYAREA_ZNAME) here; toValues
     * passes it at index 13.
     */
    public String brand;
    /**
     * fromCursor(days, …) stores ZPOIVISIT_ZTRIP here; toValues passes it at index 12.
     */
    public int sortOrder2;
    public String homepage;
    public int subjectId;
    public String address;
    public int priority;
    public String street;
    public int sequence;
    /**
     * The raw value handed to updateDistance; fromCursor(days, …) passes -1 when the cursor has no
     * ZA_ZDISTANCE column.
     */
    public double distance;
    public String menuText;
    /**
     * fromCursor(days, …) sets it to 1 when the POI is planned in the main trip on the trip's
     * current day and period, else to 0. It holds a flag, not minutes.
     */
    public int durationMinutes;
    public String houseNo;
    public int cityId;
    public boolean isCruise;
    /**
     * Picture file name. persistPoi turns it into a single PoiPicture when the pictures array is
     * null.
     */
    public String picture;
    /**
     * fromJson and the JSON constructor set it to true; loadPoiJsonArray reads it from
     * ZALREADYSUGGESTED.
     */
    public boolean alreadySuggested;
    /**
     * Filled by loadDescription from one of several cursor columns, or by loadPoiJsonArray from
     * ZDESCRIPTION_ZTEXTHTML; release() clears it.
     */
    public String description;
    public int userId;
    public boolean isPrivate;
    // subject
    public String type;

    /**
     * Creator of the POI's visit on the current day and period (ZVISIT_ZCREATORID); isCompatible
     * compares other ids against it.
     */
    public int creatorId;
    public String municipality;
    /**
     * Stays -1 until set. persistPoi, loadPoiJson and equals only use it when it is greater than
     * 0.
     */
    public int shareId = -1;
    /**
     * Holds ZFAVORITE in the row mappers. favorite, by contrast, holds ZA_ZFEATURED in
     * fromCursor(days, …) and ZA_ZFAVORITE in loadPoiJsonArray.
     */
    public boolean favorite2;
    public boolean favorite;
    /**
     * fromCursor(days, …) stores ZSHOW_PICTURE here; toValues passes it as a Boolean at index 17.
     */
    public boolean active;
    public String phone;
    public String email;
    public boolean isLocal;
    public String openingHours;
    /**
     * findPoi sets it when some period type is linked to the POI's subject through
     * ZPERIODTYPESUBJECT.
     */
    public boolean hasValidPeriod;
    public String reservationCode;
    public boolean usedInTrip;
    public int mtripId;
    /**
     * Stays -1 until a mapper reads ZBOOKINGID; loadDescription switches to the hotel description
     * only when it is above 0.
     */
    public int bookingId = -1;
    /**
     * Parsed from the subject's ZCOLOR; a colour that fails to parse leaves 0.
     */
    public int mainColor;

    /**
     * Stays true unless a mapper reads ZSHOW_RATING and finds a value other than 1.
     */
    public boolean showRating = true;
    public double duration;
    /**
     * findPoi sets it when the ZA_HAS_YELP subquery returned a non-empty URL, which is kept in
     * yelpUrl.
     */
    public boolean hasYelp;
    /**
     * Holds the URL returned by the ZA_HAS_YELP subquery, despite that column's name, or null when
     * none was found.
     */
    public String yelpUrl;
    public int categoryId;
    /**
     * Filled from "reviewable" by the JSON constructor and from ZA_REVIEWABLE by findPoi;
     * persistPoi writes it to PoiRecord.favorite.
     */
    public boolean isFavorite;
    public String symbol;
    public int cityAreaId;
    /**
     * City id read by findPoi from ZCITY_zidmtrip, kept apart from cityId.
     */
    public int cityId2;
    /**
     * The local row key (ZPOI.Z_PK) in every mapper. equals() and persistPoi only use it when it
     * is greater than 0.
     */
    public int poiId;
    public int pictureId;
    /**
     * findPoi stores ZA_ZPICTURE_RANDOM here: the file name of a picture that belongs to another
     * POI of the same city.
     */
    public String note;
    /**
     * findPoi stores the translated name (POITRANSLATION.ZNAME) here, or name when no translation
     * exists.
     */
    public String description2;
    /**
     * findPoi sets it when a ZREVIEW row for the POI exists whose name is not the literal 'me'.
     */
    public boolean hasReview;
    /**
     * queryCouponPois stores the ZSUBJECT_TRANSLATION column here.
     */
    public String bookingUrl2;

    /**
     * findPoi stores the localized city-area name here; getAddress shows it on the second address
     * line.
     */
    public String audioPath;
    /**
     * Shared by reference with the source in the copy constructor. Entries can be null when the
     * JSON constructor met a picture with neither file name nor path.
     */
    public PoiPicture[] pictures;
    /**
     * Transport text set by findPoi, empty when it finds none; release() sets it to null.
     */
    public String featureText;
    public String bookingUrl;
    /**
     * The three analytics names come straight from the guide, subject and category name columns in
     * findPoi.
     */
    public String analyticsGuideName;
    public String analyticsSubjectName;
    public String analyticsCategoryName;

    /**
     * Cache of getAddress. It stays null when the POI has no address parts at all, so that case is
     * recomputed on each call.
     */
    private String mapTitle = null;
    /**
     * Cache of getPriceText; null until some price entry has been appended.
     */
    private String mapSnippet = null;
    /**
     * Cache of getOpeningHoursText, which also keeps the empty string left by a failure.
     */
    private String hint = null;

    /**
     * Opening-hour rules for mtripId, loaded once by loadRules and shared by findOpening,
     * isOpenOn, isAvailableOn and getOpeningHoursText; release() sets it to null.
     */
    private ArrayList<Note> items = new ArrayList<Note>();
    /**
     * Facility names grouped by facility type, loaded lazily by getCategoriesText.
     */
    private HashMap<String, ArrayList<String>> attributeMap = new HashMap();

    /**
     * Holds the price entries getPriceText formats, despite its name.
     */
    private ArrayList<PoiPrice> photos = new ArrayList<PoiPrice>();

    public Poi() {
        super();
    }

    public Poi(int poiId) {
        super();
        this.poiId = poiId;
        this.id = poiId; // the detail screens read the same local id as id
    }

    /**
     * The second argument becomes mtripId, not id; id is set to poiId through the one-argument
     * constructor.
     */
    public Poi(int poiId, int id){
        this(poiId);
        mtripId = id;
    }

    /**
     * Copies identity, address, rating and display fields from another Poi. It does not carry over
     * houseNumber, idLocal, manuallyDeletedFromTrip, priceRange, id, the loaded rules or any
     * cache, and the pictures array is shared by reference rather than copied.
     */
    public Poi(Poi poi) {
        super(poi);
        this.accommodationId = poi.accommodationId;
        this.poiId = poi.poiId;
        this.name = poi.name;
        this.startTime = poi.startTime;
        this.comments = poi.comments;
        this.openingHours = poi.openingHours;
        this.reservationCode = poi.reservationCode;
        this.roomType = poi.roomType;
        this.phone = poi.phone;
        this.address2 = poi.address2;
        this.rating = poi.rating;
        this.homepage = poi.homepage;
        this.picture = poi.picture;
        this.favorite2 = poi.favorite2;
        this.fax = poi.fax;
        this.categoryName = poi.categoryName;
        this.zip = poi.zip;
        this.municipality = poi.municipality;
        this.ratingCount = poi.ratingCount;
        this.numberOfVotes = poi.numberOfVotes;
        this.email = poi.email;
        this.distance = poi.distance;
        this.visitCount = poi.visitCount;
        this.shortName = poi.shortName;
        this.distanceText = poi.distanceText;
        this.poiId = poi.poiId;
        this.usedInTrip = poi.usedInTrip;
        this.mtripId = poi.mtripId;
        this.description = poi.description;
        this.street = poi.street;
        this.houseNo = poi.houseNo;
        this.duration = poi.duration;
        this.categoryId = poi.categoryId;
        this.createdAt = poi.createdAt;
        this.isFree = poi.isFree;
        this.numberOfRooms = poi.numberOfRooms;
        this.bookingId= poi.bookingId;
        this.isEnabled = poi.isEnabled;
        this.isHidden = poi.isHidden;
        this.isPrivate = poi.isPrivate;
        this.shareId = poi.shareId;
        this.sortOrder2 = poi.sortOrder2;
        this.brand = poi.brand;
        this.priority = poi.priority;
        this.isNew = poi.isNew;
        this.isLocal = poi.isLocal;
        this.localId = poi.localId;
        this.alreadySuggested = poi.alreadySuggested;
        this.isCruise = poi.isCruise;
        this.address = poi.address;
        this.cityId = poi.cityId;
        this.userId = poi.userId;
        this.favorite = poi.favorite;
        this.subjectId = poi.subjectId;
        this.mainColor = poi.mainColor;
        this.showRating = poi.showRating;
        this.symbol = poi.symbol;
        this.type = poi.type;
        this.active = poi.active;
        this.pictureId = poi.pictureId;
        this.note = poi.note;
        this.description2 = poi.description2;
        this.hasReview = poi.hasReview;
        this.bookingUrl2 = poi.bookingUrl2;
        this.hasValidPeriod = poi.hasValidPeriod;
        this.hasNearby = poi.hasNearby;
        this.hasTourPass = poi.hasTourPass;
        this.hasBookingInfo = poi.hasBookingInfo;
        this.audioPath = poi.audioPath;
        this.hasYelp = poi.hasYelp;
        this.yelpUrl = poi.yelpUrl;
        this.sequence = poi.sequence;
        this.durationMinutes = poi.durationMinutes;
        this.audioGuideUrl = poi.audioGuideUrl;
        this.hasMultiplePictures = poi.hasMultiplePictures;
        this.menuText = poi.menuText;
        this.cityAreaId = poi.cityAreaId;
        this.cityId2 = poi.cityId2;
        this.featureText = poi.featureText;
        this.pictures = poi.pictures;
        this.isFavorite = poi.isFavorite;
        this.bookingUrl = poi.bookingUrl;
        this.hasDiscount = poi.hasDiscount;
        this.fromCruise = poi.fromCruise;
        this.rowStart = poi.rowStart;
        this.creatorId = poi.creatorId;
        this.analyticsGuideName = poi.analyticsGuideName;
        this.analyticsSubjectName = poi.analyticsSubjectName;
        this.analyticsCategoryName = poi.analyticsCategoryName;
        this.priceValue = poi.priceValue;
    }

    public static Poi fromJson(org.json.JSONObject json){
        Poi poi=new Poi();
        poi.categoryId=json.optInt("category_id");
        poi.cityId=json.optInt("city_id");
        poi.email=json.optString("email");
        poi.isEnabled=true;
        poi.isPrivate=true;
        poi.houseNo=json.optString("house_no");
        poi.shareId=json.optInt("id");
        poi.localId=json.optString("id_local");
        poi.setLatitude(json.optDouble("latitude"));
        poi.setLongitude(json.optDouble("longitude"));
        poi.name=json.optString("name");
        poi.phone=json.optString("phone");
        poi.mtripId=json.optInt("poi_id");
        poi.street=json.optString("street");
        poi.subjectId=json.optInt("subject_id");
        poi.zip=json.optString("zip");
        poi.description=json.optString("description");
        poi.userId= json.optInt("user_id");
        poi.alreadySuggested=true;
        return poi;
    }
    public Poi(org.json.JSONObject pSidebarJsonObject) {
        super();

        homepage = pSidebarJsonObject.optString("website");
        email = pSidebarJsonObject.optString("email");
        houseNo = pSidebarJsonObject.optString("house_no");
        localId=pSidebarJsonObject.optString("id_local");
        userId= pSidebarJsonObject.optInt("user_id");
        setLatitude(pSidebarJsonObject.optDouble("latitude"));
        setLongitude(pSidebarJsonObject.optDouble("longitude"));
        name = pSidebarJsonObject.optString("name");
        phone = pSidebarJsonObject.optString("phone");
        mtripId = pSidebarJsonObject.optInt("poi_id");
        street = pSidebarJsonObject.optString("street");
        subjectId = pSidebarJsonObject.optInt("subject_id");
        isFavorite = pSidebarJsonObject.optBoolean("reviewable");
        zip =StringUtils.normalize(pSidebarJsonObject.optString("zip"));
        alreadySuggested=true;
        fromCruise=pSidebarJsonObject.optBoolean("from_cruise");
        final org.json.JSONArray pictureArray= pSidebarJsonObject.optJSONArray("pictures");
        if(pictureArray!=null&&pictureArray.length()>0){
            pictures=new PoiPicture[pictureArray.length()];
            for(int i=0;i<pictureArray.length();i++){
                final org.json.JSONObject jsonObject=pictureArray.optJSONObject(i);
                PoiPicture pp=new PoiPicture();
                pp.id=jsonObject.optInt("id");
                pp.poi=mtripId;
                pp.parentId=pSidebarJsonObject.optInt("id");
                pp.imageFileName=jsonObject.optString("image_file_name");
                pp.latitude=jsonObject.optDouble("latitude");
                pp.longitude=jsonObject.optDouble("longitude");
                pp.uri=jsonObject.optString("image_path");
                // keep a picture that has a file name or a path
                if(!StringUtils.isEmpty(pp.imageFileName)||! StringUtils.isEmpty(pp.uri)){
                   pictures[i]=pp;
                }

            }
        }
    }


    public Poi(MapPoi nativePoi, Database database) {
        super();
        if (nativePoi != null) {
            poiId = nativePoi.id;
            name = nativePoi.name;
            setLatitude(nativePoi.getLatitude());
            setLongitude(nativePoi.getLongitude());
            subjectId = 900002;
            Itinerary SC = SubjectItem.getSubjectConfig(database, subjectId);
            mainColor = SC.color;
            symbol = SC.symbol;
        }
    }

    public static Cursor queryPois(String sLocaleId, int bLocaleType, String sSearchCriteria, boolean appendColumn, Database pDatabase) {
        Cursor lCursor = null;
        try {
            final String[] cProjections = LocalizedColumn.poiColumns;
            final String lTableName = "ZPOI";
            String lJoins = " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                    " left join zguide on zguide.zisselected=1  " +
                    "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                    " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                    " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                    " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                    " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") + SqlFragments.cityJoin("ZPOI.zcity") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " +
                    "LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "+ SqlFragments.poiJoin( "ZPOI.ZIDMTRIP") +
                    " left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI. zidmtrip=PICTUREMTRIP.zpoi " +
                    " left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI.ZIDSHARE=PICTURESHARE.ZPOIIDSHARE " +
                    " LEFT JOIN zpicture DEFAULT_PICTUREMTRIP ON ( PICTUREMTRIP.z_pk is null or PICTUREMTRIP.z_pk <1) " +
                    " and (DEFAULT_PICTUREMTRIP.ZLANGUAGE is null or DEFAULT_PICTUREMTRIP.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE) and ZPOI.zidmtrip = DEFAULT_PICTUREMTRIP.zpoi " +
                    " LEFT JOIN zpicture DEFAULT_PICTURELOCAL ON ( PICTURELOCAL.z_pk is null or PICTURELOCAL.z_pk <1) " +
                    " and DEFAULT_PICTURELOCAL.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE " +
                    " and ZPOI.ZIDLOCAL = DEFAULT_PICTURELOCAL.ZPOIIDLOCAL " +
                    " LEFT JOIN zpicture DEFAULT_PICTURESHARE ON ( PICTURESHARE.z_pk is null or PICTURESHARE .z_pk <1) " +
                    " and DEFAULT_PICTURESHARE.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE " +
                    " and ZPOI.ZIDSHARE = DEFAULT_PICTURESHARE.ZPOIIDSHARE " +
                    " LEFT JOIN zpicture DEFAULTNOLANGUAGEPICTUREMTRIP ON ( DEFAULT_PICTURESHARE.z_pk is null or DEFAULT_PICTURESHARE.z_pk <1) " +
                    " and ZPOI.zpicture = DEFAULTNOLANGUAGEPICTUREMTRIP.zidmtrip " +
                    " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject ";

            String lSelection = " ifnull( ZA_ZPICTURE , '') != '' " +
                    " AND zsubject.zidmtrip=" + bLocaleType + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND (ZOPERATIONHOURS.zendDate >=" + TimeUtils.startOfDay(Calendar.getInstance().getTime()).getTime()
                    + " OR ZOPERATIONHOURS.zendDate is null) " +
                    " AND ( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER ==1 THEN (cityarea.zismain=1 OR ifnull( cityarea.zidmtrip , '') = '' OR cityarea.zidmtrip <1) " +
                    " ELSE " +
                    " CASE WHEN ZGUIDE.ZHASCITYFILTER ==1 THEN (city.zismain=1 OR ifnull( city.zidmtrip , '') = '' OR city.zidmtrip <1) " +
                    " ELSE city.zguide=zguide.zidmtrip " +
                    " END " +
                    " END) ";

            if (!StringUtils.isEmpty(sLocaleId))
                lSelection += " AND " + SqlFragments.whereClause(sLocaleId);
            lSelection += " and zcategory.ZISSELECTED=1 ";
            lSelection += LocalizedColumn.filterClause( sSearchCriteria, pDatabase.context.getString(R.string.Others),(appendColumn));
            final String lOrderBy = null;
            lCursor = pDatabase.query(lTableName, lJoins, cProjections, lSelection, new String[0], lOrderBy);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return lCursor;
    }
    public static Cursor queryPoisByDateRange(String sLocaleId, int bLocaleType, String sSearchCriteria, Date startDate, Date endDate, Location location, Database pDatabase) {
        Cursor lCursor = null;
        try {
            final String[] cProjections = location!=null?LocalizedColumn.withDistance( location.getLatitude(), location.getLongitude(), LocalizedColumn.subjectPoiColumns): LocalizedColumn.subjectPoiColumns;
           final String lTableName = "zsubject";
             String lJoins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
                     "left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
                     "left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  " +
                     "left join zpoi on zpoi.zcity=city.zidmtrip "+
                     " and zsubject.zidmtrip=zpoi.zsubject " +
                     "  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  " +
                     "left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
                     " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
                     " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
                     " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 " +
                     " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
                              " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " +
                              "LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "+ SqlFragments.poiJoin("ZPOI.ZIDMTRIP")+
                    " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                    " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                    " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE " +
                              " LEFT JOIN ztrip ON ztrip.zismain=1 " +
                              " and zguide.zidmtrip=ztrip.zguide " +
                              " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip " +
                              " and case when ZPOI.zidmtrip>0 " +
                              " then ZPOI.zidmtrip=ZVISIT.ZPOI " +
                              " else case when ZPOI.zidshare>0 " +
                              " then ZPOI.zidshare=ZVISIT.zpoiidshare " +
                              " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

            long startDateTime=TimeUtils.startOfDay(startDate).getTime();
            long endDateTime=TimeUtils.endOfDay(endDate).getTime();
            final String lOrderBy = null;
            String lSelection = "zguide.zisselected=1" + SqlFragments.subjectFilter(bLocaleType, "ZPOI.zsubject") +
                    CategoryStat.selectedFilter(true)
                    + SqlFragments.subjectTypeFilter(bLocaleType == 900001)
                    + (StringUtils.isEmpty(sLocaleId) ? "" : " AND " + SqlFragments.whereClause(sLocaleId)) + " and zcategory.ZISSELECTED=1  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 " +
                    " AND ( " +
                    "(ZOPERATIONHOURS.zrangetype = 'all_year' AND ZOPERATIONHOURS.zstate != 'close') " +
                    "OR ((ZOPERATIONHOURS.zstartDate <= "+endDateTime+" AND ZOPERATIONHOURS.zendDate >="+startDateTime+")) " +
                    "OR ZOPERATIONHOURS.zidmtrip is null " +
                    "OR (ZOPERATIONHOURS.zondate between "+startDateTime+" AND "+endDateTime+")" +
                    ") " +
                    LocalizedColumn.categoryFilterClause( sSearchCriteria, null, false, pDatabase.context.getString(R.string.Others));
            lCursor = pDatabase.query(lTableName, lJoins, cProjections, lSelection, new String[0], lOrderBy);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return lCursor;
    }

	private static final int POI_LIMIT = 99;

	public static Cursor queryNearbyPois(GeoPoint location, Database database) {
		try {
			double lat = location.getLatitude();
			double lon = location.getLongitude();
			String[] columns = new String[] { " ZPOI.Z_PK AS _id",
					"ZPOI.zlatitude AS ZA_ZLATITUDE",
					" ZPOI.zlongitude AS ZA_ZLONGITUDE" };
			String orderBy = GuideUtils.buildGeoExpression(lat, lon) + " DESC , ";
			String tables = "ZSUBJECT";
			String joinClause = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  LEFT JOIN ZPOI ON zpoi.zcity=city.zidmtrip  left join ZBOUNDINGBOX on ZBOUNDINGBOX.zmodeltype='guide' and ZBOUNDINGBOX.zmodelid=zguide.zidmtrip ";
			String whereClause = " zguide.zisselected=1 and " + "    ZSUBJECT.ZAGEOFENCEACTIVE=1 " + " AND ZPOI.ZSUBJECT =zsubject.zidmtrip AND (ZPOI.ZGEOFENCE_NOTIFIED!=1 OR ZPOI.ZGEOFENCE_NOTIFIED is null ) AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1";
			return database.query(tables, joinClause, columns, whereClause
					+ " order by " + orderBy + " ZSUBJECTCONFITEM.zposition LIMIT " + POI_LIMIT, null, null);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	public static Cursor queryPoisWithFilter(String searchValue, int selectedSubject, String sortType,
			boolean filterTags, Database database) {
		try {
			String mappingSql = LocalizedColumn.localized("CITYAREATRANSLATION.zname",
					" ifnull(CITYAREA.ZNAME,'') ") + " AS ZCITYAREA_ZNAME";
			boolean pricePoi = selectedSubject == 900001;
			int searchLength = !StringUtils.isEmpty(searchValue) ? 1 : 0;
			String joinClause = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
					" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
					" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
					" left join zpoi on zpoi.zcity=city.zidmtrip and zsubject.zidmtrip=zpoi.zsubject " +
					" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
					" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
					" or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
					" select ZLANGUAGECONFITEM.ZLANGUAGE " +
					" from ZLANGUAGECONFITEM " +
					" where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
					" and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
					" from zguide " +
					" where  zguide.zguidetype = 'app' " +
					" limit 1 " +
					" ) " +
					" limit 1 ) " +
					" left join ZLANGUAGE LANGUAGE on case when " +
					" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 " +
					" AND ul. zcode == ( " +
					" SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
					" LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
					" WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
					" ) ==1 " +
					" then LANGUAGE.ZUSERLANGUAGE =1 " +
					" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP " +
					" end " +
					" LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY "
					+ SqlFragments.categoryColumn("ZPOI.ZCATEGORY")
					+ SqlFragments.poiIdColumn("ZPOI.ZIDMTRIP")
					+ " left join ZTRANSLATION CITYTRANSLATION on CITYTRANSLATION.ZMODELTYPE='city' and CITYTRANSLATION.zlanguage=LANGUAGE.ZCODE and CITY.zidmtrip=CITYTRANSLATION.ZMODELID "
					+ SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
					+ " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
					+ " LEFT JOIN ztrip ON ztrip.zismain=1 "
					+ " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip " +
					" and case when ZPOI.zidmtrip>0 " +
					" then ZPOI.zidmtrip=ZVISIT.ZPOI " +
					" else case when ZPOI.zidshare>0 " +
					" then ZPOI.zidshare=ZVISIT.zpoiidshare " +
					" else ZPOI.zidlocal=ZVISIT.zpoiidlocal " +
					" end " +
					" end " +
					" AND ztrip.zcurrentdaynumber=ZVISIT.zdaynumber " +
					" AND ztrip.zcurrentperiod=ZVISIT.zperiodtype " +
					" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
					" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
					" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
			String whereClause = " zguide.zisselected=1"
					+ SqlFragments.subjectFilter(selectedSubject, "zsubject.zidmtrip")
					+ " AND ZPOI.zsubject=zsubject.zidmtrip "
					+ " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
					+ SqlFragments.typeFilter(pricePoi) +
					(searchLength == 0 ? "" : " AND " + SqlFragments.searchFilter(searchValue)) +
					CategoryStat.filterSql(true) ;
			if(filterTags) {
				whereClause += "  AND   (     select ZMODELTAG.zmodelid from ZMODELTAG "
								+" left join ztag on ztag.zidmtrip=zmodeltag.ztag  "
								+" where   ztag.zisselected = 1     and  (CASE WHEN zpoi.zidshare  > 0 THEN ZMODELTAG.ZMODELIDSHARE = zpoi.zidshare ELSE ZMODELTAG.zmodelid = zpoi.zidmtrip END) "
								+" AND ZMODELTAG.zmodeltype ='poi'  "
								+"	limit 1     )>0 ";
			}else if(!pricePoi) {
				whereClause += " and zcategory.ZISSELECTED=1 ";
			}
			String sqlGroupHeader ="";
			whereClause = whereClause + LocalizedColumn.orderBy(sortType, database.context.getString(R.string.Others));
			if (searchLength == 0 && "cityArea.name".equalsIgnoreCase(sortType)) {
				String sectionHeaderQuery = " ("
						+ "SELECT count(distinct( " + LocalizedColumn.localized("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname")
						+ " )) " + "FROM " + "ZSUBJECT " + joinClause + " WHERE " + whereClause + " )";
				sectionHeaderQuery += " AS SECTION_COUNT";
				sqlGroupHeader = sectionHeaderQuery;
			} else if (searchLength == 0 && "municipality".equalsIgnoreCase(sortType)) {
				String sectionHeaderQuery = " ("
						+ "SELECT count(distinct(ZPOI.ZMUNICIPALITY)) " + "FROM " + "ZSUBJECT " + joinClause
						+ " WHERE " + whereClause + " )";
				sectionHeaderQuery += " AS SECTION_COUNT";
				sqlGroupHeader = sectionHeaderQuery;
			}else if (searchLength == 0 && "cityArea.name_header".equalsIgnoreCase(sortType)) {
				sqlGroupHeader =" count( coalesce( CITYAREATRANSLATION.zname,CITYAREA.ZNAME,'"+database.context.getString(R.string.Others)+"')) AS ITEM_NUMBER_OF_SECTION "+
					" , sum(( CASE WHEN ZPOI.ZCITYAREA is null THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY";
			}else if (searchLength == 0 && "municipality_header".equalsIgnoreCase(sortType)) {
				sqlGroupHeader =" count(ZPOI.z_pk) AS ITEM_NUMBER_OF_SECTION "+
					" , sum(( CASE WHEN ifnull( ZPOI.zmunicipality , '') = '' THEN 1 ELSE 0 END )) AS ITEM_NUMBER_OF_SECTION_EMPTY";
			}			
		
			String[] columns=new String[] {
					sqlGroupHeader,
					mappingSql,
					" coalesce( ZPOI.ZMUNICIPALITY ,'"+database.context.getString(R.string.Others)+"')  AS ZA_ZMUNICIPALITY" 
			};
			if (searchLength == 0 && "cityArea.name_header".equalsIgnoreCase(sortType) ||
					(searchLength == 0 && "municipality_header".equalsIgnoreCase(sortType))) {
				return database.query("ZSUBJECT",
						" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " 
										+ " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
										+ " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
										+ " left join zpoi on zpoi.zcity=city.zidmtrip "
										+ " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
										+ " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
										+ " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
										+ " select ZLANGUAGECONFITEM.ZLANGUAGE " + " from ZLANGUAGECONFITEM "
										+ " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
										+ " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF "
										+ " from zguide " + " where  zguide.zguidetype = 'app' " + " limit 1 "
										+ " ) " + " limit 1 ) "
										+ " left join ZLANGUAGE LANGUAGE on case when "
										+ " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
										+ "  AND ul. zcode == ( "
										+ " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  "
										+ " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  "
										+ " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 "
										+ " ) ==1  " + " then LANGUAGE.ZUSERLANGUAGE =1  "
										+ " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
										+ " LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY "
									.concat(SqlFragments.categoryColumn("ZPOI.ZCATEGORY"))
									.concat(SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA"))
									.concat(SqlFragments.poiIdColumn("zpoi.zidmtrip"))
									.concat(" LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ")
									.concat(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ")
									.concat(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ")									
									.concat(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ")
											.concat(pricePoi ? " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=ZPOI.zidmtrip " : ""), 
								columns,							
							whereClause, new String[0], null
										);
			} else {
			columns = new String[] { "ZPOI.Z_PK AS _id",
					"ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP", " CASE WHEN ZVISIT.z_pk>0 THEN 1 ELSE 0 END AS ZA_ZUSEDINTRIP",
					"ZPOI.ZLATITUDE AS ZA_ZLATITUDE",	"ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
					"ZPOI.ZRATING AS ZA_ZRATING", "ZPOI.ZPOPULARITYRANK AS ZA_ZPOPULARITYRANK",
					LocalizedColumn.localized("POITRANSLATION.ZNAME",
							"ZPOI.zname") + " AS ZA_ZNAME",
					SqlFragments.pictureColumn() + " AS ZA_ZPICTURE",
					"ZPOI.ZCITYAREA AS ZA_ZCITYAREA",
					"ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP",
					" CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( "+LocalizedColumn.localized("CATEGORYTRANSLATION.ZNAME","ZCATEGORY.zname")+" ) END AS  ZCATEGORY_ZNAME",
					"ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES",
					"ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE",
					"ZPOI.ZFAVORITE AS ZA_ZFAVORITE",		
					"ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP",
					"ZPOIVISIT.ZVISITED AS ZPOIVISIT_ZVISITED",
					"ZPOIVISIT.ZTRIP AS ZPOIVISIT_ZTRIP",
					"ZPOI.ZFEATURED AS ZA_ZFEATURED",
					"coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL)  AS ZSYMBOL",		
					"ZSUBJECTCONFITEM.ZSHOW_PICTURE AS ZSHOW_PICTURE",
					"ZSUBJECT.ZTYPE AS ZTYPE",
					"PICTUREMTRIP.zidmtrip AS ZA_ZPICTURE_IDMTRIP" ,		
					"ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID", 
					"ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR",
					"coalesce(NULLIF(ZCATEGORY.ZSYMBOL,''),ZSUBJECT.ZSYMBOL) AS ZSYMBOL",										
					" CASE WHEN ZVISIT.z_pk>0 "+ 
					" AND ZVISIT.zdaynumber=ztrip.ZCURRENTDAYNUMBER " + 
					" AND ZVISIT.zperiodType=ztrip.ZCURRENTPERIOD THEN 1 ELSE 0 "+ 
					" END AS ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD",
					LocalizedColumn.localized(),
					LocalizedColumn.localized("CITYAREATRANSLATION.zname",
							"CITYAREA.zname") + " AS ZCITYAREA_ZNAME",
					" ifnull( ZPOI.zmunicipality , '') AS ZA_ZMUNICIPALITY",
					"ZVISIT.ZCREATORID AS ZVISIT_ZCREATORID",
					" ''  AS ZCATEGORYTRANSLATION_zname",
					sqlGroupHeader
			};
			return database.query("ZSUBJECT", 
					joinClause, columns,
					whereClause, new String[0], null);
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return null;
	}

	public static boolean hasAccommodationPois(Database database) {
		Cursor cursor = null;
		try {
			String query = " SELECT ZPOI.z_pk FROM zsubject" +
				" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject" +
				" left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf" +
				" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
				" left join zpoi on zpoi.zcity=city.zidmtrip " +
				SqlFragments.cityAreaJoinAlt("ZPOI.ZCITYAREA")+
				" WHERE  zsubject.ztype='accommodation'" + 
				" AND zguide.zisselected=1 "+
				" AND zpoi.zsubject=zsubject.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
				+ SqlFragments.typeFilter(false) + " LIMIT 1";

			cursor = database.query(query, null);
			return cursor != null && cursor.moveToFirst()
					&& cursor.getInt(0) > 0;
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return false;
	}

	public static boolean hasFavoritePoi(Database database) {
		Cursor cursor = null;
		try {
			String query = " SELECT ZPOI.z_pk FROM zguide" +
				" left join zcity city on city.zguide=zguide.zidmtrip " +
				" left join zpoi on zpoi.zcity=city.zidmtrip " +
				" WHERE  zguide.zisselected=1 "+
				" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 and ZPOI.zfavorite=1 LIMIT 1";

			cursor = database.query(query, null);
			return cursor != null && cursor.moveToFirst()
					&& cursor.getInt(0) > 0;
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return false;
	}
    public String houseNumber;
    public boolean manuallyDeletedFromTrip;
    public String idLocal;
    public int zoomLevel;

    public static Cursor querySubjectPois(String filter, org.mapsforge.core.GeoPoint location, Database db) {
        try {
            String tables = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join zcity city on zguide.zidmtrip=city.zguide  left join zpoi on zpoi.zcity=city.zidmtrip and zpoi.zsubject=zsubject.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.joinOnPoiId("ZPOI.zidmtrip")
                    + " LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.joinCategory("ZPOI.ZCATEGORY") + SqlFragments.joinCityArea("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";
            String columns = LocalizedColumn.localize(location, LocalizedColumn.COLUMNS_SUBJECT);
            String selection = " zguide.zisselected=1  AND  zsubject.ZISACTIVE=1  AND zsubject.ztype != 'advertising'  AND zsubject.ztype != 'coupon'  AND zsubject.ztype != 'free_text' AND zsubject.ztype != 'activity'  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND "
                    + SqlFragments.subjectFilter(filter) + " GROUP BY _id";
            return db.queryWithJoins("zsubject", tables, new String[]{columns}, selection, new String[0], null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    // JSON of the local POIs that were never shared, or changed since they were shared.
    public static org.json.JSONArray loadPoiJsonArray(Database db) {
        org.json.JSONArray poiJsonArray = new org.json.JSONArray();
        try (Cursor c = db.queryWithJoins("ZPOI",
                " left join zguide on zguide.zisselected=1  left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                + SqlFragments.leftJoinCityArea("ZPOI.zcityarea") + SqlFragments.joinCity("ZPOI.ZCITY")
                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end  left join ZDESCRIPTION on ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL and zdescription.zlanguage=LANGUAGE.ZCODE  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ",
                LocalizedColumn.COLUMNS_POI,
                "ifnull(ZPOI.zidmtrip,0)=0 and CITY.zguide=zguide.zidmtrip AND ZSUBJECT.ZIDMTRIP>0 AND ((ZPOI.zidShare is null OR ZPOI.zidShare <1) OR (ZPOI.zidShare >0 AND ZPOI.zupdatedAt >0 AND ZPOI.zupdatedAt > ZPOI.zsharedAt))",
                new String[0], "ZPOI.z_pk")) {
            int applicationUserId = AppPreferences.getInstance(db.applicationContext).loadUserInfo(db.applicationContext).userId;
            while (c != null && c.moveToNext()) {
                Poi poi = new Poi(Database.getInt(c, "_id"));
                poi.mtripId = Database.getInt(c, "ZA_ZIDMTRIP");
                poi.setLatitude(DbColumns.getDoubleColumn(c, "ZA_ZLATITUDE"));
                poi.setLongitude(DbColumns.getDoubleColumn(c, "ZA_ZLONGITUDE"));
                poi.zip = Database.getString(c, "ZA_ZZIP");
                poi.street = Database.getString(c, "ZA_ZSTREET");
                poi.houseNumber = Database.getString(c, "ZA_ZHOUSE_NUMBER");
                poi.phone = Database.getString(c, "ZA_ZPHONE");
                poi.rating = DbColumns.getFloatColumn(c, "ZA_ZRATING");
                poi.name = Database.getString(c, "ZA_ZNAME");
                poi.picture = Database.getString(c, "ZA_ZPICTURE");
                poi.favorite = Database.getInt(c, "ZA_ZFAVORITE") == 1;
                poi.fax = Database.getString(c, "ZA_ZFAX");
                poi.categoryId = Database.getInt(c, "ZA_ZCATEGORY_ZIDMTRIP");
                poi.subjectId = Database.getInt(c, "ZSUBJECT_ZIDMTRIP");
                poi.zip = Database.getString(c, "ZA_ZZIP");
                poi.municipality = Database.getString(c, "ZA_ZMUNICIPALITY");
                poi.categoryName = Database.getString(c, "ZCATEGORY_ZNAME");
                poi.cityAreaId = Database.getInt(c, "ZA_ZCITYAREA");
                poi.cityId = Database.getInt(c, "ZA_ZCITY");
                poi.email = Database.getString(c, "ZA_ZEMAIL");
                poi.usedInTrip = Database.getInt(c, "ZA_ZUSEDINTRIP") == 1;
                poi.homepage = Database.getString(c, "ZA_ZHOMEPAGE");
                poi.numberOfVotes = Database.getInt(c, "ZA_ZNUMBEROFVOTES");
                poi.description = Database.getString(c, "ZDESCRIPTION_ZTEXTHTML");
                // Without a city of its own, the POI keeps the current guide's city, or 1 when there is none
                if (poi.cityId <= 0) {
                    BoundingBox guideCity = BoundingBox.load(db);
                    poi.cityId = guideCity != null ? guideCity.id : 1;
                }
                poi.idLocal = Database.getString(c, "ZA_ZIDLOCAL");
                poi.manuallyDeletedFromTrip = Database.getInt(c, "ZA_ZMANUALLYDELETEDFROMTRIP") == 1;
                poi.isPrivate = Database.getInt(c, "ZA_ZISPRIVATE") == 1;
                poi.shareId = Database.getInt(c, "ZA_ZIDSHARE");
                poi.alreadySuggested = Database.getInt(c, "ZA_ZALREADYSUGGESTED") == 1;
                org.json.JSONObject poiJson = poi.loadPoiJson(applicationUserId);
                org.json.JSONArray allPictures = DatabaseMaintenance.queryAllPictures(db);
                org.json.JSONArray pictures = new org.json.JSONArray();
                // Only this POI's own pictures, matched by its local id or its share id.
                for (int p = 0; p < allPictures.length(); p++) {
                    org.json.JSONObject picture = allPictures.optJSONObject(p);
                    if (poi.idLocal != null && poi.idLocal.equals(picture.optString("user_poi_local_id"))
                            || poi.shareId > 0 && poi.shareId == picture.optInt("user_poi_id")) {
                        pictures.put(picture);
                    }
                }
                if (pictures.length() > 0) {
                    poiJson.put("pictures", pictures);
                } else {
                    poiJson.put("pictures", new org.json.JSONArray());
                }
                poiJsonArray.put(poiJson);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return poiJsonArray;
    }

    private org.json.JSONObject loadPoiJson(int applicationUserId) {
        org.json.JSONObject json = new org.json.JSONObject();
        try {
            json.put("id_local", idLocal);
            if (shareId > 0) {
                json.put("id", shareId);
            }
            json.put("subject_id", subjectId);
            json.put("category_id", categoryId);
            json.put("created_at", createdAt > 0L ? createdAt : TimeUtils.currentMillis() / 1000L);
            json.put("city_id", cityId);
            json.put("name", name);
            json.put("latitude", getLatitude());
            json.put("longitude", getLongitude());
            json.put("house_number", houseNumber);
            json.put("street", street);
            json.put("zip", zip);
            json.put("phone", phone);
            json.put("email", email);
            json.put("isPrivate", isPrivate);
            json.put("usedInTrip", usedInTrip);
            json.put("alreadySuggested", alreadySuggested);
            json.put("manuallyDeletedFromTrip", manuallyDeletedFromTrip);
            json.put("description", description);
            json.put("user_id", applicationUserId);
            return json;
        } catch (org.json.JSONException ignored) {
            return null;
        }
    }

    public static HashMap<String, String> getSourceUrls(int poiId, Database db) {
        HashMap<String, String> sources = new HashMap<>();
        if (poiId <= 0) return sources;
        try (Cursor c = db.rawQuery(" SELECT distinct(ZSOURCETYPE.ZNAME),ZSOURCE.zurl FROM zsource "
                + " LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP"
                + " LEFT JOIN zguide ON zguide.zisselected=1 "
                + " LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF "
                + " WHERE  ZSOURCETYPE.ZISACTIVE=1 "
                + " AND ZSOURCECONFITEM.zvisible=1 "
                + " AND ( ZSOURCE.ZMODELTYPE='poi' "
                + " AND ZSOURCE.ZMODELID= " + poiId + ")", null)) {
            while (c != null && c.moveToNext()) {
                sources.put(c.getString(0), c.getString(1));
            }
            sources.containsKey("mTrip");
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return sources;
    }

    public static Cursor queryFavorites(Database db) {
        return db.query("ZPOI", LocalizedColumn.COLUMNS_FAVORITE, "zfavorite=1", null, null);
    }

    public static boolean hasRelatedPoiTag(Database db, int poiId) {
        if (poiId <= 0) {
            return false;
        }

        try (Cursor c = db.rawQuery(" SELECT ZPOI.z_pk FROM zsubject "
                + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                + " left join zpoi on zpoi.zcity=city.zidmtrip "
                + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
                + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
                + " WHERE  zguide.zisselected=1 "
                + " AND zsubject.zisactive=1"
                + " AND zsubject.ztype='tour'"
                + " AND zpoi.zsubject=zsubject.zidmtrip"
                + " AND ZPOIRELATION.ztopoi =" + poiId
                + " AND zmodeltag.ztag=202"
                + " order by ZPOI.zpopularityrank desc LIMIT 1 ", null)) {
            if (c != null && c.moveToFirst()) {
                return c.getInt(0) > 0;
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }

        return false;
    }
    // <editor-fold defaultstate="collapsed" desc="Database access">

    public static Cursor querySuggestedPois(final String skuMainCity, final Database dataSource) {
        try {
            String mainQry = SqlFragments.cityJoin("zpoi.zcity");

            final String[] projars = new String[]{
                    "distinct(ZPOI.Z_PK) AS " + BaseColumns._ID,
                    "ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER",
                    "ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL",
                    "ZPOI.ZLATITUDE AS ZA_ZLATITUDE",
                    "ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE",
                    "ZPOI.ZEMAIL AS ZA_ZEMAIL",
                    "ZPOI.ZSTREET AS ZA_ZSTREET",
                    "ZPOI.ZNAME AS ZA_ZNAME",
                    SqlFragments.pictureColumn() + " AS ZA_ZPICTURE",
                    "ZPOI.ZZIP AS ZA_ZZIP",
                    "ZDESCRIPTION.ZTEXTHTML AS ZDESCRIPTION_ZTEXTHTML",
                    "ZPOI.ZPHONE AS ZA_ZPHONE",
                    "ZCATEGORY.ZIDMTRIP AS ZCATEGORY_ZIDMTRIP",
                    "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP",
                    "ZPOI.ZSUBJECT AS ZA_ZSUBJECT",
                    "ZPOI.ZFAX AS ZA_ZFAX"};

            final String tables = " left join zguide on zguide.zisselected=1 "
                    // LANGUAGE
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                    + " and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF "
                    + " from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1 "
                    + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

                    // CATEGORY + DESCRIPTION
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + " LEFT JOIN zsubject ON ZCATEGORY.zsubject=zsubject.zidmtrip"
                    + " left join ZDESCRIPTION on ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL and zdescription.zlanguage=LANGUAGE.ZCODE "

                    // MEDIA
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + mainQry;

            mainQry = "("
                    + "city.ZSKU is null OR city.ZSKU=0 OR city.ZSKU = '" + String.valueOf(skuMainCity).replace("'", "''") + "')"
                    + " AND (ZPOI.zalreadysuggested=0 OR ZPOI.zalreadysuggested is null)"
                    + " AND (ZPOI.zidmtrip=0 OR ZPOI.zidmtrip is null)"
                    + " AND (ZPOI.zisprivate=0 OR ZPOI.zisprivate is null)";

            return dataSource.query("ZPOI", tables, projars, mainQry, null, null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    public static Cursor queryMunicipalities(final Database dataSource, final int subjectId) {
        final String[] fKey = new String[]{
                " distinct( ifnull( ZPOI.zmunicipality , '" + dataSource.context.getString(R.string._none_).replace("'", "''") + "')  ) AS ZA_ZMUNICIPALITY"
        };
        final String tables = " left join zcity city on city.zguide=zguide.zidmtrip"
                + " left join zpoi on zpoi.zcity=city.zidmtrip "
                + " left join zsubject on zsubject.zidmtrip=zpoi.zsubject ";
        // limitation
        String mainQry = " zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ";

        mainQry += SqlFragments.subjectFilter(subjectId, "ZPOI.zsubject");

        final String[] groupbyStr = new String[]{};
        final String sortOrder = " ZPOI.ZMUNICIPALITY asc ";

        return dataSource.query("zguide", tables, fKey, mainQry, groupbyStr, sortOrder, false);
    }

    public static Integer[] getPoiIdAndSubject(Database dataSource, int poiIdShare) {
        if (poiIdShare < 0) {
            return null;
        }
        try (Cursor c = dataSource.rawQuery(" SELECT " +
                " ZPOI.z_pk " + "," + "zpoi.zsubject" +
                " FROM ZPOI " +
                " WHERE  ZPOI.zisactive=1" +
                " AND ZPOI.zidmtrip=" + poiIdShare + " LIMIT 1", null)) {
            if (c == null) {
                return null;
            }
            if (c.moveToFirst()) {
                return new Integer[]{c.getInt(0), c.getInt(1)};
            }
            return null;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    public static String getPoiPictureFileName(Database dataSource, int poiIdCMS) {
        if (poiIdCMS < 0) {
            return null;
        }
        try (Cursor c = dataSource.rawQuery(" SELECT " +
                " ZPICTURE.ZIDMTRIP" + "," + "zpicture.zimagefilename" +
                " FROM ZPOI " +
                " LEFT JOIN zpicture ON zpicture.zidmtrip=zpoi.zpicture" +
                " WHERE  ZPOI.zidmtrip=" + poiIdCMS, null)) {
            if (c == null) {
                return null;
            }
            if (c.moveToFirst()) {
                return ImageUrls.buildImageUrl(c.getInt(0), c.getString(1));
            }
            return null;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    public static boolean hasCouponSubject(final Database dataSource, final int subjectIdShareMode) {
        if (subjectIdShareMode <= 0) {
            return false;
        }
        try (Cursor c = dataSource.rawQuery("SELECT zsubject.ztype " +
                " FROM ZPOI " +
                " LEFT JOIN zsubject ON zsubject.zidmtrip=ZPOI.zsubject" +
                " WHERE  ZPOI.zidmtrip=" + subjectIdShareMode +
                " AND zsubject.ztype = 'coupon' ", null)) {
            if (c == null) {
                return false;
            }
            return c.moveToFirst();
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

    public static Cursor queryTopRelatedPois(final Database dataSource, final int poiIdCMS) {
        if (poiIdCMS <= 0) {
            return null;
        }
        try {
            final String[] selar = new String[]{
                    LocalizedColumn.toSelection(LocalizedColumn.POI_LIST_COLUMNS)
            };

            /*
                LEFT JOIN ZPOIRELATION to ensure that it is a related POI
            */
            String fKey = " left join zcity city on city.zguide=zguide.zidmtrip"
                    + " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF"
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=" + poiIdCMS // UNDER THIS POI TO TAKE RELATED POIs RELATION
                    + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip "
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1"
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                    + " and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                        + " select ZLANGUAGECONFITEM.ZLANGUAGE"
                        + " from ZLANGUAGECONFITEM "
                        + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1"
                        + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= (  select ZGUIDE.ZLANGUAGECONF "
                        + " from zguide "
                        + " where  zguide.zguidetype = 'app'"
                        + " limit 1 )"
                        + " limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when "
                        + " ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == ( "
                            + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF "
                            + " and ul.zcode=zlanguage.zcode  ) LIMIT 1  ) ==1 "
                        + " then LANGUAGE.ZUSERLANGUAGE =1 else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "

                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                    + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")

                    //STATUS
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk"

                    //OPERATION HOURS
                    + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
                    + SqlFragments.poiIdJoin("ZPOI.ZIDMTRIP")

                    // MEDIA
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip"
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL"
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE"
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'";

            fKey = " SELECT "
                    + selar[0]
                    + " FROM zguide "
                    + fKey
                    // LIMITATION
                    + " WHERE zguide.zisselected=1 "
                    + " AND zpoi.zcity=city.zidmtrip"
                    // zpoirelation.ztopoi - related POI
                    + " AND ZPOIRELATION.ztopoi =ZPOI.zidmtrip"

                    // Exclude POIs tagged with the tag picked by the active ancillary, or with tag 202
                    + " AND ZPOI.zidmtrip not in("
                    + " select ZPOI.zidmtrip FROM ZPOI "
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' "
                    + " WHERE (zmodeltag.ztag= ( "
                    + " SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END "
                    + " FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                    + " OR zmodeltag.ztag=202) )"

                    + " GROUP BY " + "ZPOI" + ".Z_PK"
                    + " order by " + "ZPOI" + ".zpopularityrank DESC LIMIT 4";

            return dataSource.rawQuery(fKey, null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return null;
        }
    }

    public static Cursor queryReviews(final Database dataSource, final int poiIdCMS) {
        Cursor cursor = null;
        try {
            final String fKey = " SELECT "
                    + "ZREVIEW.Z_PK AS " + BaseColumns._ID
                    + " ,ZREVIEW.ZNAME AS ZREVIEW_ZNAME"
                    + " ,ZREVIEW.ZIDMTRIP AS ZREVIEW_ZIDMTRIP"
                    + ",ZREVIEW.ZTEXT AS ZREVIEW_ZTEXT"
                    + ",ZREVIEW.ZIDSHARE AS ZIDSHARE"
                    + ",ZREVIEW.ZCREATEDAT AS ZCREATEDAT"
                    + ",zsource.zsourcetype AS ZSOURCETYPE_ZIDMTRIP";

            String tableName = " FROM zpoi "
                    + " LEFT JOIN ZREVIEW ON zpoi.zidmtrip=zreview.zpoi"
                    + " LEFT JOIN zsource ON (ZSOURCE.ZMODELTYPE='review' AND ZSOURCE.ZMODELID=ZREVIEW.zidmtrip) "

                    //LANGUAGES
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1"
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null "
                    + " and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE"
                    + " from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( "
                    + " select ZGUIDE.ZLANGUAGECONF "
                    + " from zguide "
                    + " where  zguide.zguidetype = 'app' limit 1 ) limit 1 )"
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 AND ul. zcode == ( "
                    + "     SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + "     LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode  ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1 "
                    + " else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  ";


            String mainQry = " WHERE zpoi.z_pk=" + poiIdCMS + " AND ZREVIEW.zname!='" + dataSource.context.getString(R.string.me).replace("'", "''") + "'";
            /* ORDER BY field */
            final String sortOrder = " order by (CASE WHEN ZREVIEW.ZLANGUAGE= LANGUAGE.ZCODE THEN 0 else 1 END) ASC ,ZREVIEW.zupdatedat DESC ";

            cursor = dataSource.rawQuery(fKey + tableName + mainQry + sortOrder, null);

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return cursor;
    }

    public static boolean markPoiSuggested(final Database dataSource, final int poiId, final String imgFileName) {
        int nbAffectedRows = 0;
        try {
            final ContentValues initialValues = new ContentValues();
            initialValues.put("zalreadysuggested", "1");
            // Mark POI as suggested
            if (!StringUtils.isEmpty(imgFileName)) {
                dataSource.update("zpicture", "ZIMAGEFILENAME = '" + imgFileName.replace("'", "''") + "'", initialValues);
            }
            nbAffectedRows = dataSource.update("ZPOI", "z_pk=" + poiId, initialValues);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
        return (nbAffectedRows > 0);
    }

    static public void trackPoiView(final Database dataSource, final int mtripIdPoi, final BaseMainMtripActivity activity) {
        final String logTag = dataSource.getClass().getName();
        final Diagnostics diag = new Diagnostics();
        Cursor cursor = null;

        if (mtripIdPoi <= 0) {
            AppUtils.closeCursor(cursor);
            return;
        }

        try {
            final String query = "" +
                    " SELECT " +
                    " zguide.zname " +
                    "," + "zsubject.zname" +
                    "," + "zcategory.zname" +
                    "," + "zpoi.zname" +
                    "," + "zpoi.zidmtrip" +
                    " FROM zpoi " +
                    " left join zguide on zguide.zisselected=1 " +
                    " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
                    " LEFT JOIN zcategory ON zcategory.zidmtrip=zpoi.zcategory" +
                    " WHERE " +
                    " zguide.zisselected=1" +
                    " AND zpoi.z_pk=" + mtripIdPoi;

            cursor = dataSource.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                final String gdName = cursor.getString(0);
                final String subjName = cursor.getString(1);
                final String catName = cursor.getString(2);
                final String poiName = cursor.getString(3);
                final int poiId = cursor.getInt(4);

                new EventBuilder()
                        .put("item_id", poiId)
                        .put("item_category", catName)
                        .put("item_name", poiName);

                AnalyticsTracker.trackPage(gdName + "/Poi_View/" + subjName + "/" + catName + "/" + poiName, false, true, dataSource.context);
                AnalyticsTracker.trackPage("/Poi_View/" + subjName, true, false, dataSource.context);
            }
        } catch (Exception e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }


  /**
   * Returns the ID of the POI by the POI name.
   *
   * @param database
   *     POI database object
   * @param name
   *     name of POI
   *
   * @return the Id of the POI, or -1 if none is found.
   */
  public static int findPoiIdByName( final Database database, final String name ) {
    try ( final Cursor cursor = database.query( "ZPOI", new String[] { "z_pk" }, "zname = '" +
        name.replaceAll( "'", "''" ) + "'", null ) ) {
      if ( cursor != null && cursor.moveToFirst() ) {
        return cursor.getInt( 0 );
      }
    }
    catch (final Throwable a_th) {
      AppUtils.logError( a_th, false );
    }
    return -1;
  }


  /**
   * Returns the ID of the POI by the POI local id.
   *
   * @param database
   *     POI database object
   * @param id
   *     Local id of POI
   *
   * @return the Id of the POI, or -1 if none is found.
   */
  public static int findPoiIdByLocalId( final Database database, final String id ) {
    try ( final Cursor cursor = database.query( "ZPOI", new String[] { "z_pk" }, " zidlocal = '" +
        String.valueOf( id ).replace( "'", "''" ) + "'", null ) ) {
      if ( cursor != null && cursor.moveToFirst() ) {
        return cursor.getInt( 0 );
      }
    }
    catch (final Throwable a_th) {
      AppUtils.logError( a_th, false );
    }
    return -1;
  }


  /**
   * Returns cursor with the active, not hidden POIs of the selected guide that lie in the bounding box
   * around the given coordinate, optionally limited to one subject.
   *
   * @param database
   *     POI database object
   * @param subjectId
   *     subject id, ignored when not positive
   * @param coordinate
   *     center of the search area
   * @param poiId
   *     id of a POI to leave out, ignored when not positive
   *
   * @return cursor with the POIs around the coordinate, or null if there is no coordinate or no area.
   */
  public static Cursor queryNearbyPoisBySubject(
      final Database database, final int subjectId, final GeoPoint coordinate, final int poiId ) {
    if ( coordinate == null ) {
      return null;
    }

    try {
      final BoundingBox boundingData = LocationUtils.getBoundingBox( coordinate, AppSettings.getInstance( database.context ).nearbyRadius );
      if ( boundingData == null ) {
        return null;
      }

      final String[] poiColumns = LocalizedColumn.withDistance( coordinate, LocalizedColumn.NEARBY_COLUMNS );
      final String poiJoins = " LEFT JOIN ZCITY CITY ON CITY.zguide=zguide.zidmtrip  LEFT JOIN ZPOI on ZPOI.ZCITY=CITY.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
              + SqlFragments.joinPoiTranslation( "ZPOI.ZIDMTRIP" )
              + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
              + SqlFragments.joinCategoryTranslation( "ZPOI.ZCATEGORY" ) + SqlFragments.joinCityArea( "ZPOI.ZCITYAREA" )
              + SqlFragments.joinSubjectDetails( "zsubject.zidmtrip" ) + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ";
      final String where = " zguide.zisselected=1"
              + ( poiId > 0 ? " AND ZPOI.z_pk!=" + poiId : "" )
              + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
              + ( subjectId > 0 ? " AND zpoi.zsubject = " + subjectId : "" )
              + " AND (  (ZPOI.ZLATITUDE BETWEEN " + boundingData.minLat + " AND " + boundingData.maxLat
              + " AND ZPOI.zlongitude BETWEEN " + boundingData.minLon + " AND " + boundingData.maxLon + ") ) ";
      return database.queryJoined( "ZGUIDE", poiJoins, poiColumns, where, new String[] { }, LocationUtils.useDistanceOrder( coordinate ) ? "ZA_ZDISTANCE DESC " : "" );
    }
    catch (final Throwable a_th) {
      AppUtils.logError( a_th, false );
    }
    return null;
  }


  /**
   * Returns up to four coupon POIs related to the given POI whose operation hours have not ended,
   * ordered by popularity.
   */
  public static ArrayList<Poi> queryCouponPois( final Database database, final int poiId ) {
    final ArrayList<Poi> coupons = new ArrayList<>();
    final Date now = Calendar.getInstance().getTime();

    try ( final Cursor cursor = database.rawQuery(
        " SELECT distinct (ZPOI.Z_PK) AS _id, " + SqlFragments.pictureColumn() + " AS ZA_ZPICTURE,"
            + LocalizedColumn.nameColumn() + "," + LocalizedColumn.subjectColumn()
            + " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
            + SqlFragments.joinCategoryTranslation( "ZPOI.ZCATEGORY" ) + SqlFragments.joinCityArea( "ZPOI.ZCITYAREA" )
            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk  LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip "
            + SqlFragments.joinPoiTranslation( "ZPOI.ZIDMTRIP" )
            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
            + SqlFragments.joinSubjectTranslation( "zsubject.zidmtrip" )
            + " LEFT JOIN zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' WHERE  zsubject.ztype='coupon' AND zguide.zisselected=1 AND zpoi.zsubject=zsubject.zidmtrip AND ZPOIRELATION.ztopoi = "
            + poiId + " AND (ZOPERATIONHOURS.zendDate >=" + TimeUtils.toUtc( now ).getTime()
            + " OR ZOPERATIONHOURS.zendDate is null) AND ZPOI.zidmtrip not in(select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  POIMTRIP.zcity=city.zidmtrip  AND ( zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202) ) GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4",
        null ) ) {
      while (cursor != null && cursor.moveToNext()) {
        final Poi coupon = new Poi( cursor.getInt( 0 ) );
        coupon.name = Database.getString( cursor, "ZA_ZNAME" );
        coupon.picture = Database.getString( cursor, "ZA_ZPICTURE" );
        coupon.bookingUrl2 = Database.getString( cursor, "ZSUBJECT_TRANSLATION" );
        coupons.add( coupon );
      }
    }
    catch (final Throwable a_th) {
      AppUtils.logError( a_th, false );
    }
    return coupons;
  }


  /**
   * Returns up to four active tour POIs with a description that are related to the given POI,
   * ordered by popularity, or null if the POI id is not positive.
   */
  public static Cursor queryTourDescriptionPois( final Database database, final int poiId ) {
    if ( poiId <= 0 ) {
      return null;
    }

    try {
      return database.rawQuery(
          " SELECT " + LocalizedColumn.columnList( LocalizedColumn.TOUR_COLUMNS )
              + " FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
              + SqlFragments.joinPoiTranslation( "ZPOI.ZIDMTRIP" )
              + " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI  and zdescription_POI.zlanguage=LANGUAGE.ZCODE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi' left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  WHERE zsubject.zisactive=1 AND zsubject.ztype='tour' AND zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != '' AND ZPOIRELATION.ztopoi ="
              + poiId
              + " AND ZPOI.zidmtrip not in ( select POIMTRIP.zidmtrip FROM zmodeltag left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip and zmodeltag.zmodeltype='poi'  WHERE  (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  OR zmodeltag.ztag=202)) GROUP BY ZPOI.z_pk  order by ZPOI.zpopularityrank DESC  LIMIT 4",
          null );
    }
    catch (final Throwable a_th) {
      AppUtils.logError( a_th, false );
      return null;
    }
  }

	public static Cursor findCoupons(final Database database, final int poiId) {
		Cursor cursor = null;

		if (poiId <= 0) {
            return null;
        }

        try {
            final Date date = Calendar.getInstance().getTime();

            final String sql = " SELECT "
                    + LocalizedColumn.joinColumns(LocalizedColumn.POI_COLUMNS)
                    + " FROM zsubject "
                    + " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                    + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                    + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                    + " left join zpoi on zpoi.zcity=city.zidmtrip "
                    + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
                    + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM "
                    + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide "
                    + " where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                    + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                    + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                    + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk"
                    + " LEFT JOIN ZOPERATIONHOURS ON ZOPERATIONHOURS.ZPOI=ZPOI.zidmtrip " //horaire
                    + SqlFragments.languageJoin("zpoi.zidmtrip")
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                    + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                    + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    + SqlFragments.subjectJoin("zpoi.zsubject")
                    + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
                    + " WHERE  zsubject.ztype='coupon' AND zpoi.zsubject=zsubject.zidmtrip AND "
                    + "ZPOIRELATION.ztopoi =" + poiId
                    + " AND (ZOPERATIONHOURS.zendDate >=" + TimeUtils.startOfDay(date).getTime() + " OR ZOPERATIONHOURS.zendDate is null)"
                    + " AND ZPOI.zidmtrip not in "
                    + "( select POIMTRIP.zidmtrip FROM zmodeltag "
                    + "left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip "
                    + "and zmodeltag.zmodeltype='poi' "
                    + " WHERE  POIMTRIP.zcity=city.zidmtrip "
                    + " AND ( zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END "
                    + "FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                    + " OR zmodeltag.ztag=202) )"
                    + " GROUP BY ZPOI.z_pk order by ZPOI.zpopularityrank desc LIMIT 4";
            cursor = database.rawQuery(sql,
                    null);

        } catch (final Throwable t) {
            AppUtils.logError(t, false);
        }
		return cursor;
	}
	
	public static ArrayList<Poi> findTourPois(final Database database, final int poiId, final int cityId) {
		final ArrayList<Poi> poiList = new ArrayList<Poi>();
        try (final Cursor cursor = database
                .rawQuery(
                        " SELECT distinct (ZPOI.Z_PK) AS _id, "
                                + SqlFragments.pictureColumn() + " AS ZA_ZPICTURE,"
                                + LocalizedColumn.poiColumns()
                                + ",zpoi.zidmtrip ,zpoi.zsubject "
                                + " FROM zsubject  "
                                + "left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                                + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                                + " left join zpoi on zpoi.zcity= " + cityId
                                + " LEFT JOIN ZPOIRELATION ON "
                                + "ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
                                + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM "
                                + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide "
                                + " where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                                + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                                + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                                + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                                + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                                + SqlFragments.languageJoin("ZPOI.ZIDMTRIP")
                                + " left join ZDESCRIPTION ZDESCRIPTION_POI on "
                                + "ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI "
                                + " and zdescription_POI.zlanguage=LANGUAGE.ZCODE "
                                + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                                + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                                + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                                + " WHERE  zguide.zisselected=1  AND zsubject.zisactive=1  "
                                + "AND zsubject.ztype='tour'"
                                + " AND zpoi.zsubject=zsubject.zidmtrip "
                                + "AND ifnull( ZDESCRIPTION_POI.ZTEXTHTML , '') != ''"
                                + " AND ZPOIRELATION.ztopoi =" + poiId
                                + " AND ZPOI.zidmtrip not in"
                                + "( select POIMTRIP.zidmtrip FROM zmodeltag "
                                + " left join zpoi POIMTRIP on zmodeltag.zmodelid=POIMTRIP.zidmtrip "
                                + "and zmodeltag.zmodeltype='poi' "
                                + " WHERE  POIMTRIP.zcity=" + cityId
                                + " and POIMTRIP.zisactive=1 "
                                + " AND (zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END"
                                + " FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                                + " OR zmodeltag.ztag=202) ) "
                                + " GROUP BY ZPOI.z_pk"
                                + " order by ZPOI.zpopularityrank desc LIMIT 4",
                        null)) {
            while (cursor != null && cursor.moveToNext()) {
                final Poi poi = new Poi(cursor.getInt(0));
                poi.name = Database.getString(cursor, "ZA_ZNAME");
                poi.picture = Database.getString(cursor, "ZA_ZPICTURE");
                poi.mtripId = cursor.getInt(3);
                poi.subjectId = cursor.getInt(4);
                poiList.add(poi);
            }
        } catch(final Throwable t){
            AppUtils.logError(t, false);
        }
		return poiList;
	}

    public static boolean isFavoriteSet(final Database database, final int poiId) {
        return setFavorite(database, false, poiId);
    }

	public static boolean setFavorite(final Database database, final boolean status, final int poiId){
        boolean ok = false;
        if(poiId <= 0){
            return ok;
        }
	    try{
	        final ContentValues contentValues = new ContentValues();
	        contentValues.put("zfavorite", status ? 1 : 0);
	        ok = database.update("ZPOI", "z_pk="+poiId, contentValues) > 0;
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return ok;
    }


	// Looks for POIs around the visits before and after the current period of today's trip.
	public static Cursor queryNearby(final Database database, final String selectedCategories, final String searchText, final boolean keepPrivate, final GeoPoint location){
        final GeoPoint min = findVisitLocation(database, true);
        final GeoPoint max = findVisitLocation(database, false);
        return queryAround(database,selectedCategories, min, max, searchText, keepPrivate, location);
    }

	private static Cursor queryAround(final Database database,
                                      final String selectedCategories,
                                      GeoPoint min,
                                      GeoPoint max,
                                      final String searchText, final boolean isGeolingua, final GeoPoint currentLocation){
        Cursor c = null;
        if(min != null && max != null) {
            try {

                final BoundingBox boxMin = LocationUtils.getBoundingBox(min, 500d);
                final BoundingBox boxMax = LocationUtils.getBoundingBox(max, 500d);

                final String selectQuery = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject "
                                           + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf "
                                           + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                                           + " left join zpoi on zpoi.zcity=city.zidmtrip "
                                           + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                                           + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                           + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM "
                                           + " where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide "
                                           + " where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                                           + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                                           + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                                           + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                                           + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                                           + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                                           + SqlFragments.languageJoin("ZPOI.ZIDMTRIP")
                                           + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                                           + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                                           + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                                           + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                                           + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                                           + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                                           + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                                           + " LEFT JOIN ztrip ON ztrip.zismain=1"
                        + " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  "
                                           + "and case when ZPOI.zidmtrip>0 "
                                           + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                                           + " else case when ZPOI.zidshare>0 "
                                           + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                                           + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
                

                final String selectionMin = " (ZPOI.ZLATITUDE BETWEEN " + boxMin.minLat + " AND " + boxMin.maxLat + " AND ZPOI.zlongitude BETWEEN " + boxMin.minLon + " AND " + boxMin.maxLon + ")";
                final String selectionMax = "  ( ZPOI.ZLATITUDE BETWEEN " + boxMax.minLat + " AND " + boxMax.maxLat + " AND ZPOI.zlongitude BETWEEN " + boxMax.minLon + " AND " + boxMax.maxLon + ")";
                c = database.query("zsubject", selectQuery, LocalizedColumn.NEARBY_COLUMNS,
                new StringBuilder(" zguide.zisselected=1  AND zpoi.zsubject=zsubject.zidmtrip ")
                .append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                
                .append(" AND  ZA_ZUSEDINTRIP!=1 ")
                
                .append(CategoryStat.buildFilter(true))
                .append(StringUtils.isEmpty(selectedCategories) ?
                        "" : " AND " + SqlFragments.subjectCondition(selectedCategories))
                
                .append(" and zcategory.ZISSELECTED=1 ")
                
                .append(" AND ( ").append(selectionMin)
                .append(" OR ").append(selectionMax)
                .append(" ) ")
                
                .append(LocalizedColumn.buildLocalizedFilter(searchText, currentLocation, isGeolingua, database.context.getString(R.string.Others)))
                .toString(), new String[0], null);

            } catch (final Throwable t) {
                AppUtils.logError(t, false);
            }
        }
        return c;
    }

	// Location of the closest visit of today in an earlier (startVisit) or later period than the current one.
	public static GeoPoint findVisitLocation(final Database database, final boolean startVisit){
        try (final Cursor cursor = database.rawQuery("SELECT   ZPOI.zlatitude,        ZPOI.zlongitude   FROM ztrip        LEFT JOIN        ZVISIT ON ztrip.z_pk = ZVISIT.ztrip       LEFT JOIN        ZPERIODTYPE ON ZPERIODTYPE.zidmtrip = ZVISIT.ZPERIODTYPE       LEFT JOIN        ZPERIODTYPECONFITEM ON ZPERIODTYPECONFITEM.ZPERIODTYPE = ZPERIODTYPE.zidmtrip        LEFT JOIN        ZPOI ON CASE WHEN ZVISIT.ZPOI > 0 THEN ZPOI.zidmtrip = ZVISIT.ZPOI ELSE CASE WHEN ZVISIT.zpoiidshare > 0 THEN ZPOI.zidshare = ZVISIT.zpoiidshare ELSE ZPOI.zidlocal = ZVISIT.zpoiidlocal END END        LEFT JOIN        zcity city ON city.zidmtrip = zpoi.zcity         LEFT JOIN        zguide ON city.zguide > 0 AND                   city.zguide = zguide.zidmtrip OR                   ( (city.zguide IS NULL OR                      city.zguide < 1) AND                     zguide.zguidetype = 'app')   WHERE ztrip.zismain = 1 AND ztrip.zcurrentdaynumber=ZVISIT.zdaynumber and        ZTRIP.ZISTEMPLATE!= 1 AND         zguide.ZPERIODTYPECONF = ZPERIODTYPECONFITEM.ZPERIODTYPECONF   AND ZPERIODTYPECONFITEM.zposition "
                + (startVisit ? "<" : ">")
                + "(                                            SELECT ZPERIODTYPECONFITEM.zposition                                              FROM ZPERIODTYPECONFITEM                                             WHERE ZPERIODTYPECONFITEM.ZPERIODTYPE  = ztrip.ZCURRENTPERIOD                                             LIMIT 1                                        )  ORDER BY ZPERIODTYPECONFITEM.zposition,ZVISIT.zorderinperiod " + (startVisit ? "desc" : "asc")
                + "  limit 1    ", null)){
            if (cursor!= null && cursor.moveToFirst()) {
                return new GeoPoint(cursor.getDouble(0), cursor.getDouble(1));
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        return null;
    }
    public String region;

    // POIs inside the bounding box around the accommodation of the current trip day
    public static Cursor queryPoisAround(Database db, String filter, int cityId, String stat) {
        try {
            final Poi poi = Poi.findCurrentAccommodation(db);
            if (poi==null) return null;
            BoundingBox boxBounds = LocationUtils.getBoundingBox(poi, AppSettings.getInstance(db.context).nearbyRadius);
            if (boxBounds==null)return null;
            final String[] poiColumns = LocalizedColumn.addDistanceColumn(poi, LocalizedColumn.poiAroundColumns);
            final String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.joinCategory("ZPOI.ZCATEGORY") + SqlFragments.joinCityArea("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " + SqlFragments.joinByPoiId("ZPOI.ZIDMTRIP")
                    + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";
            final String areaSql = " (ZPOI.ZLATITUDE BETWEEN " + boxBounds.minLat + " AND " + boxBounds.maxLat
                    + " AND ZPOI.zlongitude BETWEEN " + boxBounds.minLon + " AND " + boxBounds.maxLon + ")";
            String sql = " zguide.zisselected=1 AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ";
            sql += StringUtils.isEmpty(filter) ? "": " AND " + SqlFragments.filterCondition(filter);
            sql += poi.poiId > 0 ? " AND ZPOI.z_pk!=" + poi.poiId : "";
            sql += " and zcategory.ZISSELECTED=1 ";
            sql += CategoryStat.condition(true);
            sql += (cityId > 0 ? ( " AND zsubject.zidmtrip = " + cityId ) : "");
            sql += " AND ( " + areaSql + " ) ";
            String orderBy = LocalizedColumn.orderBy(stat, poi, true, db.context.getString(R.string.Others));
            sql += orderBy;
            return db.query("zsubject", joins, poiColumns, sql, new String[0], null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    // Accommodation of the main trip for its current day number
    public static Poi findCurrentAccommodation(Database db) {
        String sql = " SELECT  ZPOI.Z_PK AS _id,ZPOI.ZLATITUDE AS ZA_ZLATITUDE,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE FROM ztrip  left join zguide on zguide.zisselected=1  LEFT JOIN zvisit ON ztrip.z_pk=zvisit.ztrip  LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=zvisit.zperiodtype  LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk    AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end  WHERE ztrip.ZISTEMPLATE!=1 AND ztrip.zismain=1"
                + " AND zvisit.zdaynumber= ztrip.ZCURRENTDAYNUMBER AND zperiodtype.ZISACCOMMODATION=1 ORDER BY zvisit.zdaynumber LIMIT 1 ";
        try (Cursor cursor = db.rawQuery(sql, null)) {
            if (cursor != null && cursor.moveToNext()) {
                Poi poi = new Poi(Database.getInt(cursor, "_id"));
                poi.setLatitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLATITUDE"));
                poi.setLongitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLONGITUDE"));
                return poi;
            }
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
        }
        return null;
    }


    public static Cursor queryTourPois(Database db, String filter, int cityId, ArrayList<Integer> theme_ids, String orderByStat) {
        Cursor cursor = null;
        try {
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + SqlFragments.joinCityArea("ZPOI.ZCITYAREA") + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                    + SqlFragments.joinByPoiId("ZPOI.ZIDMTRIP")
                    + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY  LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip  LEFT JOIN ZPOI TOPOIRELATION ON TOPOIRELATION.zidmtrip=ZPOIRELATION.ztopoi  left join zmodeltag ON ( CASE WHEN  zmodeltag.ZMODELIDSHARE>0  THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare  ELSE zmodeltag.zmodelid=zpoi.zidmtrip  END  )  AND zmodeltag.zmodeltype='poi' ";
            String noFilter = "";
            String sql;
            if (theme_ids != null && !theme_ids.isEmpty()) {
                // If no active zancillary row with either id exists, the subquery yields NULL and
                // the tag test never holds, so the query returns no rows. Like the ZPOI test, a
                // related POI whose ZHIDDEN is NULL counts as visible.
                sql = " zguide.zisselected=1 AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 )  AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="
                        + cityId + " AND TOPOIRELATION.ZISACTIVE=1 AND ifnull(TOPOIRELATION.ZHIDDEN,0)!=1 ) ";
            } else {
                sql = " zguide.zisselected=1 AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (TOPOIRELATION.zcity=city.zidmtrip AND TOPOIRELATION.zsubject="
                        + cityId
                        + " AND TOPOIRELATION.ZISACTIVE=1 AND ifnull(TOPOIRELATION.ZHIDDEN,0)!=1 )  AND zmodeltag.ztag= ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) ";
            }
            sql += SqlFragments.extraCondition(false);

            sql += !StringUtils.isEmpty(filter) ? " AND " + SqlFragments.filterCondition(filter) : noFilter;
            sql += LocalizedColumn.orderBy(orderByStat, null, true,
                    db.context.getString(R.string.Others));

            cursor = db.query("zsubject",
                    joins,
                    LocalizedColumn.tourPoiColumns,
                    sql,
                    new String[0],
                    null);

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return cursor;
    }

    public static Cursor queryPoisByLocation(Database db, String filter, int cityId, int theme_id, String stat, Location location) {
        Cursor cursor = null;
        try {
            String[] columns;
            if (location!=null) {
                GeoPoint point = new GeoPoint(location);
                String[] distanceColumns = LocalizedColumn.addDistanceColumn(point, LocalizedColumn.poiColumns);
                columns = LocalizedColumn.concat(distanceColumns, new String[0]);
                stat = LocalizedColumn.orderBy(stat, point, true,
                        db.context.getString(R.string.Others));
            } else {
                columns = LocalizedColumn.poiColumns;
                stat = LocalizedColumn.orderByWithoutLocation(stat,
                        db.context.getString(R.string.Others));
            }
            if (!stat.contains("group by")) stat = " GROUP BY _id " + stat;
            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZMODELTRAVELTAG modeltagTravelpoimtrip on modeltagTravelpoimtrip.zmodelid=zpoi.zidmtrip and modeltagTravelpoimtrip.zmodeltype='poi'  left join ZMODELTRAVELTAG modeltagTravelpoishare on modeltagTravelpoishare.ZMODELIDSHARE=zpoi.zidshare and modeltagTravelpoishare.zmodeltype='poi'  LEFT JOIN ztrip ON ztrip.zismain=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                    + SqlFragments.joinCategory("ZPOI.ZCATEGORY")
                    + SqlFragments.joinCityArea("ZPOI.ZCITYAREA")
                    + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk " +
                    SqlFragments.joinByPoiId("ZPOI.ZIDMTRIP")+
                    " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip  left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip  left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL  left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                    ;

            String sql = " zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND ( modeltagTravelpoimtrip.ztag="
                            +(theme_id>0? (Integer.toString(theme_id)):(
                                    " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                            ))
                    + " OR modeltagTravelpoishare.ztag="
                            +(theme_id>0? (""+theme_id):(
                                    " ( SELECT CASE WHEN zancillary.zidmtrip=4 THEN '69' WHEN zancillary.zidmtrip=55 THEN 352 ELSE -1 END FROM zancillary WHERE  (zancillary.zidmtrip=4 OR zancillary.zidmtrip=55 ) AND zancillary.zisactive=1 LIMIT 1 ) "
                            ))
                    + " )"
                    + (cityId==900011? " AND (ZPOI.ZGEOFENCE_POSITION>0 AND zsubject.ZISSELECTEDBYUSER=1) ":"")
                    + CategoryStat.condition(true)
                    + SqlFragments.extraCondition(cityId==900001)
                    + (StringUtils.isEmpty(filter) ? "": " AND " + SqlFragments.filterCondition(filter));

            sql += stat;

            cursor = db.query("zsubject",
                    joins,
                    columns,
                    sql,
                    new String[0],
                    null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return cursor;
    }



    public static Cursor queryTourPois(Database database) {
        try {
            String priceColumn = "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT";
            String idBookingColumn = "ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID";
            String idMtripTourColumn = "ZSUBJECT.ZIDMTRIP AS ZSUBJECT_ZIDMTRIP";
            String[] columns = LocalizedColumn.appendColumns(LocalizedColumn.poiColumns, priceColumn, idBookingColumn, idMtripTourColumn);

            String sourceTableName = "zsubject";

            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ";
            joins += " left join zpoi on zpoi.zcity=city.zidmtrip ";
            // language of the selected guide, falling back to its default language
            joins += " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
            joins += SqlFragments.joinByPoi("ZPOI.ZIDMTRIP");

            joins += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.joinByCategory("ZPOI.ZCATEGORY");

            joins += SqlFragments.joinByCityArea("ZPOI.ZCITYAREA") +

                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk";

            joins += " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip ";

            joins += " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ";
            joins += " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ";
            joins += " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";


            joins += " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0 "
                        + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                        + " else case when ZPOI.zidshare>0 "
                        + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                        + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end"
                        + " end ";
            joins += " LEFT JOIN ZMODELTRAVELTAG ON "
                    + " ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ";


            String selection =

                    " zguide.zisselected=1 AND ZPOI.zsubject=zsubject.zidmtrip " +
                            " AND zsubject.zisactive=1 AND zsubject.ztype = 'tour' " +
                            SqlFragments.visibilityCondition(false) + " AND ZPOI.ZISACTIVE=1 " +
                            " AND ifnull(zpoi.ZHIDDEN,0) !=1 ";

            Object[] sortInfo = querySortKey(database);
            String sortKey = sortInfo[0].toString();
            String defaultValue = database.context.getString(R.string.Others);
            Integer.valueOf(sortInfo[1].toString()).intValue();
            String order = LocalizedColumn.sortClause(sortKey, defaultValue);

            order = order.trim();
            if (!order.startsWith("group by")) {
                order = "group by _id " + order;
            }

            selection += order;
            selection += " LIMIT 10";

            String[] selectionArgs = {};
            return database.query(sourceTableName, joins, columns, selection, selectionArgs, null);

        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    private static Object[] querySortKey(Database database)
    {
        try (Cursor cursorSort = database.rawQuery(" SELECT distinct zsortkey.zsortkey " +
                                " , CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' " +
                                " THEN SORTKEYCONFITEMDEFAULT.ZASCEND else SUBJECTSORTKEYCONFITEM.ZASCEND end " +
                                " FROM zguide " +
                                " LEFT JOIN ZSORTKEYCONFITEM SORTKEYCONFITEMDEFAULT ON SORTKEYCONFITEMDEFAULT.ZSORTKEYCONF=zguide.ZSORTKEYCONF AND SORTKEYCONFITEMDEFAULT.ZDEFAULTKEY=1 " +
                                " LEFT JOIN zsubject ON ZSUBJECT.ztype='tour' AND zsubject.zisactive=1" +
                                " LEFT JOIN ZSORTKEYCONFITEM SUBJECTSORTKEYCONFITEM ON SUBJECTSORTKEYCONFITEM.ZSORTKEYCONF=zsubject.ZSORTKEYCONF AND SUBJECTSORTKEYCONFITEM.ZDEFAULTKEY=1 " +
                                " LEFT JOIN zsortkey ON CASE WHEN SUBJECTSORTKEYCONFITEM.ZIDMTRIP<1 OR ifnull( SUBJECTSORTKEYCONFITEM.ZIDMTRIP , '') = '' " +
                                " THEN zsortkey.zidmtrip=SORTKEYCONFITEMDEFAULT.ZSORTKEY " +
                                " ELSE zsortkey.zidmtrip=SUBJECTSORTKEYCONFITEM.ZSORTKEY END " +
                                " where  zguide.zisselected=1 ", null);) {
            if (cursorSort != null && cursorSort.moveToFirst()) {
                Object[] sortKey = {StringUtils.normalize(cursorSort.getString(0)), cursorSort.getInt(1)};
                return sortKey;
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return new String[]{"popularityRank", Integer.valueOf(1).toString()};
    }

    public static Cursor queryPoisInSubject(final Database database, int subjectId, GeoPoint coordinates, String category) {

        String className = database.getClass().getName();
        Diagnostics diagHelper = new Diagnostics();
        try {
            // The CategoryStat clause is glued right after the subject id, so it ends up directly
            // after the "zsubject.zidmtrip=" comparison in the selection.
            String id = subjectId + CategoryStat.whereClause(true);
            String[] sqlIdArgs = {};

            String sourceTableName = "zsubject";
            String[] columns = LocalizedColumn.columnsWithDistance(coordinates, LocalizedColumn.poiColumns);
            String distanceColumnWithOtherCity = LocalizedColumn.locationSortClause("distance", coordinates, true, database.context.getString(R.string.Others));

            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ";
            joins += " left join zpoi on zpoi.zcity=city.zidmtrip ";
            // language of the selected guide, falling back to its default language
            joins += " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";
            joins += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";

            joins += SqlFragments.joinByCategory("ZPOI.ZCATEGORY");

            joins +=    SqlFragments.joinByCityArea("ZPOI.ZCITYAREA") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ";

            joins += SqlFragments.joinByPoi("ZPOI.ZIDMTRIP");

            joins += " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ";
            joins += " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ";
            joins += " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";

            joins += " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0 "
                        + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                        + " else case when ZPOI.zidshare>0 "
                        + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                        + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end"
                        + " end ";


            String selection = " zguide.zisselected=1"
                    + " AND ZPOI.zsubject=zsubject.zidmtrip "
                    + " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + " AND zsubject.zidmtrip= " + id
                    + SqlFragments.visibilityCondition(false);
                    if (!StringUtils.isEmpty(category)) {
                        selection += " AND " + SqlFragments.filterCondition(category);
                    }

            selection += " and zcategory.ZISSELECTED=1 "
                    + distanceColumnWithOtherCity;

            return database.query(sourceTableName, joins, columns, selection, sqlIdArgs, null);

        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return null;
    }

    public static boolean markFavoriteByMtripId(final Database database, int idMtripPoi)
    {
        if (idMtripPoi <= 0) {
            return false;
        }
        boolean isUpdated = false;
        try {
            ContentValues values = new ContentValues();
            values.put("zfavorite", 1);

            long result = database.update("ZPOI", "zidmtrip=" + idMtripPoi, values);
            if (result > 0) {
                isUpdated = true;
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return isUpdated;
    }

    public static boolean markFavoriteByShareId(final Database database, int idMtripPoi)
    {
        if (idMtripPoi <= 0) {
            return false;
        }
        boolean isUpdated = false;
        try {
            ContentValues values = new ContentValues();
            values.put("zfavorite", 1);

            long result = database.update("ZPOI", "zidshare=" + idMtripPoi, values);
            if (result > 0) {
                isUpdated = true;
            }
        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return isUpdated;
    }

    public static Cursor queryFilteredPois(int category, String searchTerm, GeoPoint coordinates, String filterName, boolean filterDestinations, Database database) {
        try {
            String[] mColumns = LocalizedColumn.appendColumns(
                    LocalizedColumn.columnsWithDistance(coordinates, LocalizedColumn.poiColumns), new String[0]);

            String sourceTableName = "zsubject";
            String[] selectionArgs = {};

            String joins = " left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf left join ZCITY CITY on zguide.zidmtrip=CITY.zguide ";
            joins += " left join zpoi on zpoi.zcity=city.zidmtrip ";
            joins += " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
            // language of the selected guide, falling back to its default language
            joins += " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                    + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                    + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                    + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                    + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ";

            joins += SqlFragments.joinByCategory("ZPOI.ZCATEGORY");

            joins +=    SqlFragments.joinByCityArea("ZPOI.ZCITYAREA") +
                    " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk ";

            joins += SqlFragments.joinByPoi("ZPOI.ZIDMTRIP");

            joins += " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ";
            joins += " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ";
            joins += " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ";

            // and case when avoid multiple rows poi with more than 1 unique visit
            joins += " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0 "
                    + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                    + " else case when ZPOI.zidshare>0 "
                    + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                    + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end"
                    + " end ";

            if(filterDestinations) {

                joins += " LEFT JOIN ZMODELTRAVELTAG ON"
                        + " ZMODELTRAVELTAG.ZDESTINATIONID=ztrip.zidshare AND ( CASE WHEN ZMODELTRAVELTAG.ZMODELIDSHARE>0 THEN ZMODELTRAVELTAG.ZMODELIDSHARE=zpoi.zidshare ELSE ZMODELTRAVELTAG.zmodelid=zpoi.zidmtrip END ) AND ZMODELTRAVELTAG.zmodeltype='poi' ";
            }

            String selection = " zguide.zisselected=1"
                    + " and zcategory.ZISSELECTED=1 "
                    + " AND ZPOI.zsubject=zsubject.zidmtrip "
                    + SqlFragments.idCondition(category, "zsubject.zidmtrip")
                    + SqlFragments.visibilityCondition(category == 900001)
                    + " AND zsubject.ztype != 'free_text' ";

            if (!StringUtils.isEmpty(filterName)) {
                selection += " AND " + SqlFragments.filterCondition(filterName);
            }

            selection += " AND ZPOI.ZISACTIVE=1 "
                    + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                    + CategoryStat.whereClause(true);

            selection += LocalizedColumn.locationSortClause(searchTerm, coordinates, true,
                    database.context.getString(R.string.Others));

            return database.query(sourceTableName, joins, mColumns, selection, selectionArgs, null);

        } catch (Throwable t) {
            AppUtils.logError(t, false);
        }
        return null;
    }

    public static Cursor queryPois(String filter, int subjectId, String sort, Database database) {
        try {
            String groupBy = LocalizedColumn.groupClause(sort, database.context.getString(R.string.Others));
            // rows are always grouped by _id
            if (!groupBy.startsWith("group by")) {
                groupBy = "group by _id " + groupBy;
            }
            return database.query("zsubject", " left join ZSUBJECTCONFITEM"
                            + " on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                            + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                            + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + SqlFragments.poiTagMtripJoin("zpoi.zidmtrip")
                            + SqlFragments.poiTagShareJoin("zpoi.zidshare")
                            + "  LEFT JOIN        ZTAGCONFITEM  TAGCONFITEMSHARE ON TAGCONFITEMSHARE.ztagconf = zguide.ztagconf "
                            + " AND TAGCONFITEMSHARE.ztag = modeltagpoishare.ztag    LEFT JOIN ZTAGCONFITEM TAGCONFITEMIDMTRIP ON TAGCONFITEMIDMTRIP.ztagconf = zguide.ztagconf "
                            + " AND TAGCONFITEMIDMTRIP.ztag = modeltagpoimtrip.ztag    LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip "
                            + " OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                            + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                            + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                            + SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
                            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                            + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
                            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                            + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                            + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                            + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                            + " and case when ZPOI.zidmtrip>0 "
                            + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                            + " else case when ZPOI.zidshare>0 "
                            + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                            + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ",
                    LocalizedColumn.withColumns(
                            LocalizedColumn.POI_COLUMNS,
                            "min(zpoipricecategory.zprice) AS ZA_ZPRICECAT","ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID"),
                    new StringBuilder()
                            .append(" zguide.zisselected=1 ")
                            .append(" AND case when (")
                            .append(TagQueries.buildTagSelectionSql(subjectId, false, -1, true))
                            .append(" )>          0 then  (   ( TAGCONFITEMIDMTRIP.ztag > 0 OR TAGCONFITEMSHARE.ztag > 0) AND TAGTO.ZISSELECTED = 1   )  else  1=1  end ")
                            .append(SqlFragments.subjectCondition(subjectId, "zsubject.zidmtrip"))
                            .append(" AND ZPOI.zsubject=zsubject.zidmtrip ")
                            .append(" AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ")
                            .append(CategoryStat.whereClause(true))
                            .append(SqlFragments.specialSubjectCondition(subjectId == 900001))
                            .append(StringUtils.isEmpty(filter) ? "" : " AND " + SqlFragments.filterCondition(filter))
                            .append(groupBy)
                            .toString(), new String[0], null
            );
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    public static Cursor queryPoisByRelation(String filter, int subjectId, String sort, int topPoiId, Database database) {
        try {
            String groupBy = LocalizedColumn.groupClause(sort, database.context.getString(R.string.Others));
            // rows are always grouped by _id
            if (!groupBy.startsWith("group by")) {
                groupBy = "group by _id " + groupBy;
            }
            return database.query("zsubject", " left join ZSUBJECTCONFITEM"
                            + " on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                            + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                            + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + " LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=ZPOI.zidmtrip"
                            + " LEFT JOIN zmodeltag ON ( CASE WHEN zmodeltag.ZMODELIDSHARE>0 THEN zmodeltag.ZMODELIDSHARE=zpoi.zidshare"
                            + " ELSE zmodeltag.zmodelid=zpoi.zidmtrip END ) AND zmodeltag.zmodeltype='poi'"
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                            + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                            + SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
                            + SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
                            + " LEFT JOIN zpoivisit ON zpoivisit.ZPOI=ZPOI.z_pk "
                            + " LEFT JOIN zpoipricecategory ON zpoipricecategory.zpoi=zpoi.zidmtrip "
                            + " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip "
                            + " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL "
                            + " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "
                            + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                            + " and case when ZPOI.zidmtrip>0 "
                            + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                            + " else case when ZPOI.zidshare>0 "
                            + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                            + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                            + SqlFragments.poiTagMtripJoin("zpoi.zidmtrip")
                            + SqlFragments.poiTagShareJoin("zpoi.zidshare")
                            + " LEFT JOIN  ZTAGCONFITEM ON ZTAGCONFITEM.ztagconf = zguide.ztagconf AND                         (ZTAGCONFITEM.ztag = modeltagpoimtrip.ztag OR                          ZTAGCONFITEM.ztag = modeltagpoishare.ztag) "
                            + "  LEFT JOIN ztag TAGTO ON  modeltagpoimtrip.ztag>0 and modeltagpoimtrip.ztag=TAGTO.zidmtrip "
                            + " OR modeltagpoishare.ztag>0 and modeltagpoishare.ztag=TAGTO.zidmtrip ",
                    LocalizedColumn.withColumns(LocalizedColumn.POI_COLUMNS,"min(zpoipricecategory.zprice) AS ZA_ZPRICECAT","ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID"),
                    " zguide.zisselected=1 "
                            + " AND ZTAGCONFITEM.ztag > 0   and TAGTO.ZISSELECTED=1 "
                            + " AND zsubject.zisactive=1 AND zsubject.ztype='tour' AND ZPOIRELATION.ztopoi ="
                            + topPoiId
                            + " AND zmodeltag.ztag=202"
                            + " AND ZPOI.zsubject=zsubject.zidmtrip "
                            + " AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                            + CategoryStat.whereClause(true)
                            + SqlFragments.specialSubjectCondition(subjectId == 900001)
                            + (StringUtils.isEmpty(filter) ? ""
                            : " AND " + SqlFragments.filterCondition(filter))
                            + groupBy
                    , new String[0], null
            );
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    /*
     * Loads the active points of interest of a subject that lie within the given distance of a location.
     */
    public static Cursor queryPoiDetails(int subjectId, GeoPoint location, double distance, Database database) {
        try {
            BoundingBox box = LocationUtils.getBoundingBox(location, distance);
            return database.query("zsubject", " left join ZSUBJECTCONFITEM"
                            + " on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject"
                            + " left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf"
                            + " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide "
                            + " left join zpoi on zpoi.zcity=city.zidmtrip "
                            + " LEFT JOIN zpicture ON (zpoi.zpicture>0 and zpoi.zpicture=zpicture.zidmtrip "
                            + " or zpoi.zidshare>0 "
                            + " and zpoi.zidshare=zpicture.zpoiidshare "
                            + " or ifnull(zpoi.zidlocal,'')!='' and zpoi.zidlocal=zpicture.zpoiidlocal) "
                            + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = ( "
                            + " select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "
                            + " and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) "
                            + " left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1 "
                            + " AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM "
                            + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "
                            + " WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1 "
                            + " then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                            + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "
                            + SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                            + SqlFragments.cityAreaJoin("ZPOI.zcityarea")
                            + SqlFragments.poiJoin("ZPOI.ZIDMTRIP")
                            + " LEFT JOIN ztrip ON ztrip.zismain=1 LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                            + " and case when ZPOI.zidmtrip>0 "
                            + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                            + " else case when ZPOI.zidshare>0 "
                            + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                            + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                            + " LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP AND zhoteldescription.zlanguage=LANGUAGE.ZCODE "
                            + " left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI "
                            + " and zdescription_POI.zlanguage=LANGUAGE.ZCODE "
                            + " left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare "
                            + " and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE "
                            + " left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal "
                            + " and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE "
                            ,
                    new String[]{"ZPOI.Z_PK as _id", "ZPOI.ZFAVORITE as ZA_ZFAVORITE", "ZPOI.ZUSEDINTRIP as ZA_ZUSEDINTRIP",
                            "ZPOI.ZLATITUDE as ZA_ZLATITUDE", "ZPOI.ZLONGITUDE as ZA_ZLONGITUDE", "ZPOI.ZRATING as ZA_ZRATING", LocalizedColumn.poiColumn(),
                            "ZPOI.ZDURATION as ZA_ZDURATION", "zpicture.zimagefilename as ZA_ZPICTURE", "ZPOI.ZCITYAREA as ZA_ZCITYAREA",
                            "ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP", LocalizedColumn.categoryColumn(), "CITYAREA.ZNAME as ZCITYAREA_ZNAME",
                            "CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY", "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES",
                            "ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP", "ZSUBJECT.ZSYMBOL as ZSYMBOL", "ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
                            "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
                            "(select ZSOURCE.zurl from zsource left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP"
                                    + " LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF "
                                    + " where ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp'"
                                    + " AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
                            " coalesce(zhoteldescription.ZBODY, (select zhoteldescription.ZBODY "
                                    + " FROM zhoteldescription "
                                    + " WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE "
                                    + " AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI) "
                                    + " ) AS DESCRIPTION_HOTEL ",
                            "ZVISIT.zcomments as visit_comment ",
                            " coalesce(ZDESCRIPTION_POI.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
                                    + " FROM ZDESCRIPTION "
                                    + " WHERE ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI "
                                    + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
                                    + " ) ) AS ZDESCRIPTION_POI_ZTEXTHTML ",
                            " coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
                                    + " FROM ZDESCRIPTION "
                                    + " WHERE "
                                    + " ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE "
                                    + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
                                    + " ) ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML ",
                            " coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, (select ZDESCRIPTION.ZTEXTHTML "
                                    + " FROM ZDESCRIPTION "
                                    + " WHERE "
                                    + " ifnull(ZPOI.zidlocal,'')!='' and "
                                    + " ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL "
                                    + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 "
                                    + " ) ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML ",
                            " zpoi.zidmtrip as ZA_ZIDMTRIP", " zpoi.ZIDSHARE as ZA_ZIDSHARE", " zpoi.ZIDLOCAL as ZA_ZIDLOCAL"},
                    " zsubject.zidmtrip=" + subjectId
                            + " AND ZPOI.zsubject=zsubject.zidmtrip AND zguide.zisselected=1 "
                            + " AND ZPOI.ZISACTIVE=1 "
                            + " AND ifnull(zpoi.ZHIDDEN,0) !=1 "
                            + " AND ZPOI.ZLATITUDE BETWEEN "
                            + box.minLat
                            + " AND "
                            + box.maxLat + " AND ZPOI.zlongitude BETWEEN "
                            + box.minLon + " AND " + box.maxLon
                    , new String[0], null
            );
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }
    public int priceRange;

    public static SparseArray<CategoryStat> loadCategories(final Database db) {

        final SparseArray<CategoryStat> categoryStats = new SparseArray<>();
        Cursor mtripCategories = null;
        try {
            mtripCategories = db.rawQuery(" SELECT  zcategory.zname," +
                    "zcategory.zidmtrip," +
                    "ZSUBJECTCONFCATEGORYITEM.ZMAX_NUM_GENIUS," +
                    "ZSUBJECTCONFCATEGORYITEM.ZDURATION," +
                    "ZSUBJECTCONFCATEGORYITEM.ZINTENSITY_WEIGHT," +
                    "(select sum(ZPOI.ZDURATION) from ZPOI  WHERE  zpoi.zcity=city.zidmtrip AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND zpoi.ZCATEGORY=zcategory.zidmtrip AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0  OR ZPOI.zmanuallydeletedfromtrip is Null)) as SUM_DO_REGENERATE, " +

                    "(select sum(ZPOI.ZDURATION) from ZPOI  " +
                    "LEFT JOIN ZVISIT ON " +
                    "case when ZPOI.zidmtrip>0 then ZPOI.zidmtrip=ZVISIT.ZPOI" +
                    " else case when ZPOI.zidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end end " +
                    " where zpoi.zcity=city.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1  AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) " +
                    " AND ZPOI.ZCATEGORY=zcategory.zidmtrip  AND ZVISIT.z_pk is null ) as SUM_DO_NOT_REGENERATE " +
                    " FROM zcategory " +
                    " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.zcategory=zcategory.zidmtrip " +
                    "LEFT JOIN zguide ON zguide.zsubjectconf=ZSUBJECTCONFCATEGORYITEM.zsubjectconf " +
                    " left join zcity city on city.zguide=zguide.zidmtrip " +
                    " WHERE zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  " +
                    " AND         (            SELECT ZPOI.z_pk              FROM ZPOI             WHERE zpoi.zcity = city.zidmtrip AND                    ZPOI.ZCATEGORY = ZCATEGORY.ZIDMTRIP AND                    ZPOI.zisactive = 1 AND                    ifnull(zpoi.ZHIDDEN, 0) != 1             LIMIT 1        ) >      0 ", null);

            while (mtripCategories != null && mtripCategories.moveToNext()) {
                CategoryStat categoryStat = new CategoryStat();
                categoryStat.categoryName = mtripCategories.getString(0);
                categoryStat.id = mtripCategories.getInt(1);
                categoryStat.title = AppPreferences.getIntensity(db.context, categoryStat.id);
                categoryStat.maxNumGenius = mtripCategories.getInt(2);
                categoryStat.duration = mtripCategories.getInt(3);
                categoryStat.intensityWeight = mtripCategories.getInt(4);
                categoryStat.sumDoRegenerate = mtripCategories.getInt(5);
                categoryStat.sumDoNotRegenerate = mtripCategories.getInt(6);

                categoryStats.put(categoryStat.id, categoryStat);
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(mtripCategories);
        }
        return categoryStats;
    }

    public static int[] getVoteStats(final Database db) {
        Cursor mtripCategories = null;
        try {
            mtripCategories = db.rawQuery(" select sum( ZPOI.ZNUMBEROFVOTES ) ," +
                    "count(ZPOI.z_pk) ," +
                    "(  select sum( ZPOI.ZNUMBEROFVOTES ) from zpoi poi " +
                    " where  poi.zcity=city.zidmtrip AND poi.zsubject=ZSUBJECTCONFITEM.zsubject AND poi.ZISACTIVE=1 AND ifnull(poi.ZHIDDEN,0) !=1 AND poi.ZNUMBEROFVOTES>0 ) " +
                    "from zguide " +
                    " LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF " +
                    " left join ZSUBJECTCONFITEM on ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONFITEM=ZSUBJECTCONFITEM.zidmtrip " +
                    " left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
                    " left join zpoi on zpoi.zcity=city.zidmtrip AND ZPOI.zsubject=ZSUBJECTCONFITEM.zsubject " +

                    " where  zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 ", null);

            if (mtripCategories != null && mtripCategories.moveToFirst()) {
                return new int[]{
                        mtripCategories.getInt(0),
                        mtripCategories.getInt(1),
                        mtripCategories.getInt(2)
                };
            }
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        } finally {
            AppUtils.closeCursor(mtripCategories);
        }
        return new int[]{0, 0};
    }

    public static int getSubjectId(int poiId, Database db) {

        if (poiId < 0) {
            return -1;
        }
        try (Cursor cursor = db.rawQuery("select " +
                " ZPOI.zsubject " +
                " from ZPOI " +
                " where " +
                " ZPOI.z_pk=" + poiId + " LIMIT 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        return -1;
    }

    public static String getSubjectType(int poiId, Database db) {

        if (poiId < 0) {
            return "";
        }
        try (Cursor cursor = db.rawQuery("select " +
                " zsubject.ztype " +
                " from ZPOI " +
                " left join zsubject on zsubject.zidmtrip=zpoi.zsubject where " +
                " ZPOI.z_pk=" + poiId + " LIMIT 1", null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        return "";
    }

    public static String getLocalizedName(int poiId, Database db) {
        try (final Cursor cursor = db.query("ZPOI",
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                        + SqlFragments.translationJoin("ZPOI.ZIDMTRIP"),
                new String[]{LocalizedColumn.expression()}, "ZPOI.z_pk=" + poiId + " AND ZPOI.ZISACTIVE=1 ", null, null))

        {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        return "";
    }

    public static String getLocalizedNameByMtripId(int mtripId, Database db) {
        try (final Cursor c = db.query("ZPOI",
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                        + SqlFragments.translationJoin("ZPOI.ZIDMTRIP"),
                new String[]{LocalizedColumn.expression()}, "ZPOI.zidmtrip=" + mtripId + " AND ZPOI.ZISACTIVE=1 ", null, null)) {
            if (c != null
                    && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }
        return "";
    }

    public static boolean savePoi(Poi poi, boolean newVisit, MainScreen context, boolean duplicateCheck,
                                  Database dbHelper) {
        boolean success = true;
        try {
            if (poi.cityId <= 0) {
                final BoundingBox boundingBox = BoundingBox.fromLatLong(poi, dbHelper);
                if (boundingBox != null) {
                    if (boundingBox.isCityArea) {
                        poi.cityAreaId = boundingBox.id;
                        poi.cityId = boundingBox.cityId;
                    } else {
                        poi.cityId = boundingBox.id;
                    }
                }
            }
            success &= persistPoi(poi, true, duplicateCheck, dbHelper.context
            );
            success &= Description.saveDescription(poi.description, poi.localId, dbHelper);
            String pictureName = poi.picture;
            if (newVisit && pictureName != null && !pictureName.equalsIgnoreCase("")) {
                DatabaseMaintenance maintenance = new DatabaseMaintenance(poi);
                maintenance.localId = poi.localId;
                maintenance.fileName = pictureName;
                maintenance.setLatitude(poi.getLatitude());
                maintenance.setLongitude(poi.getLongitude());
                maintenance.state = 0;
                success &= DatabaseMaintenance.save(maintenance, false, dbHelper);
            }

            if (success && context != null) {
                String category = CategoryStat.getName(poi.categoryId, dbHelper);
                new EventBuilder()
                        .put("content_type", "poi")
                        .put("item_category", category)
                        .put("item_name", poi.name)
                        .put("value", poi.isPrivate ? "create_private_place" : "create_public_place");
                AnalyticsTracker.trackEvent(category, poi.isPrivate ? "create_private_place" : "create_public_place", poi.name, false,false, dbHelper.context);

                if (context instanceof FragmentActivity)
                    SyncScheduler.startSync((FragmentActivity) context, 10);
            }
        } catch (Throwable th) {
            AppUtils.logError(th, false);
        }

        return success;
    }


    /**
     * Writes the name, address and location of a stored place the traveller edited into its row
     * (by z_pk); the other columns stay. A fresh ZUPDATEDAT has the sync send the place again.
     */
    public static boolean updatePlace(Poi poi, Database db) {
        ContentValues values = new ContentValues();
        values.put("ZNAME", poi.name);
        values.put("ZSTREET", poi.street);
        values.put("ZHOUSENO", poi.houseNumber);
        values.put("ZLATITUDE", poi.getLatitude());
        values.put("ZLONGITUDE", poi.getLongitude());
        values.put("ZSINLAT", Math.sin(Math.toRadians(poi.getLatitude())));
        values.put("ZCOSLAT", Math.cos(Math.toRadians(poi.getLatitude())));
        values.put("ZSINLON", Math.sin(Math.toRadians(poi.getLongitude())));
        values.put("ZCOSLON", Math.cos(Math.toRadians(poi.getLongitude())));
        values.put("ZUPDATEDAT", System.currentTimeMillis());
        return db.update("ZPOI", "z_pk=?", values, new String[]{String.valueOf(poi.poiId)}) > 0;
    }

    public static boolean persistPoi(Poi poi, boolean persistImportant, boolean persistRecord, Context context) {
        try {
            final PoiRecord poiRecord = new PoiRecord();

            poiRecord.favorite=poi.isFavorite;
            poiRecord.fromCruise=poi.fromCruise;

            if (poi.poiId > 0)
                poiRecord.id = poi.poiId;
            if (poi.mtripId > 0)
                poiRecord.mtripId = poi.mtripId;
            if (poi.shareId > 0)
                poiRecord.shareId = poi.shareId;
            poiRecord.isPrivate = poi.isPrivate;

            poiRecord.localId = (poi.poiId > 0 || poi.mtripId > 0 || poi.shareId > 0 || !AppUtils.isBlank(poi.localId)) ? poi.localId :
                    StringUtils.generateId();
            if (poi.userId > 0)
                poiRecord.userId = poi.userId;

            double latitude = poi.getLatitude();
            double longitude = poi.getLongitude();

            poiRecord.name = poi.name;
            poiRecord.priceRange = poi.priceRange == 1 ? "low" :
                    poi.priceRange == 2 ? "middle"
                            : poi.priceRange == 3 ? "high" : poi.priceRange == 4 ? "very_high" : poi.priceRange == 5 ? "luxury" : "";
            poiRecord.numberOfVotes = poi.numberOfVotes;
            poiRecord.categoryId = poi.categoryId;
            poiRecord.latitude = latitude;
            poiRecord.longitude = longitude;
            poiRecord.phone = poi.phone;
            poiRecord.municipality = poi.municipality;
            poiRecord.zip = poi.zip;

            if (poi.pictures != null) {
                poiRecord.pictures = poi.pictures;
            } else if (!StringUtils.isEmpty(poi.picture)) {
                PoiPicture PoiPicture = new PoiPicture();
                PoiPicture.imageFileName = poi.picture;
                PoiPicture.poi = poi.mtripId;
                PoiPicture.localId = poi.localId;
                PoiPicture.shareId = poi.shareId;
                poiRecord.pictures = new PoiPicture[]{PoiPicture};
            }
            poiRecord.street = poi.street;
            poiRecord.email = poi.email;
            poiRecord.houseNo = poi.houseNo;
            poiRecord.important = persistImportant;

            poiRecord.isPrivate = poi.isPrivate;
            poiRecord.hidden = poi.isHidden;
            poiRecord.alreadySuggested = poi.alreadySuggested;
            poiRecord.subject = poi.subjectId;
            if (poiRecord.subject == 900000)
                poiRecord.subject = 0;
            poiRecord.categoryId = poi.categoryId;
            poiRecord.city = poi.cityId;
            poiRecord.cityAreaId = poi.cityAreaId;
            poiRecord.street = poi.street;
            poiRecord.homepage = poi.homepage;
            final IndexImporter importer = IndexImporter.getInstance(context);
            return importer.savePoi(poiRecord, persistRecord);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }

	public static ArrayList<Poi> listPois(Database database) {
		ArrayList<Poi> list = new ArrayList<>();

		String sql = " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( " + "SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " + " left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " + SqlFragments.subjectJoin("zsubject.zidmtrip") + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY");
		String where = "zguide.zisselected=1 AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ZPOI.zfavorite=1 AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND ( ( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 ) OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  ))  AND ZVISIT.z_pk is null ";

		try (Cursor cursor = database.query("zguide", sql , LocalizedColumn.POI_COLUMNS, where , new String[0], null)) {
			while (cursor != null && cursor.moveToNext()) {
				list.add(fromCursor2(cursor));
			}
		} catch (Throwable e) {
			AppUtils.logError(e, false);
		}
		return list;
	}

	private static Poi fromCursor2(Cursor cursor) {
		Poi poi = new Poi(Database.getInt(cursor, "_id"));
		poi.setLatitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLATITUDE"));
		poi.setLongitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLONGITUDE"));
		poi.duration = DbColumns.getDoubleColumn(cursor, "ZA_ZDURATION");
		poi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
		poi.categoryName = Database.getString(cursor, "ZCATEGORY_ZNAME");
		poi.usedInTrip = Database.getInt(cursor, "ZA_ZUSEDINTRIP") == 1;
		poi.favorite2 = Database.getInt(cursor, "ZA_ZFAVORITE") == 1;
		poi.numberOfVotes = Database.getInt(cursor, "ZA_ZNUMBEROFVOTES");
		poi.categoryId = Database.getInt(cursor, "ZA_ZCATEGORY_ZIDMTRIP");
		return poi;
	}

	public static ArrayList<Poi> loadGeniusFavorites(Database database) {
		ArrayList<Poi> pois = new ArrayList<>();
		String sql = " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( " + "SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " + " left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " + " LEFT JOIN ZSUBJECTCONFITEM ON ZSUBJECTCONFITEM.zsubject=zsubject.zidmtrip " + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +SqlFragments.categoryJoin("ZPOI.ZCATEGORY") +" LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF ";
		String where = "zguide.zisselected=1 " + " AND zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " + " AND ZPOI.ZISACTIVE=1 " + " AND ( ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 " + " OR ( zguide.zisselected=1 AND ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1  )) " + "AND ZPOI.zfavorite=1" + " AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null)";
		try (Cursor cursor = database.query("zguide", sql, LocalizedColumn.POI_COLUMNS, where , new String[0], null)) {
			while (cursor != null && cursor.moveToNext()) {
				pois.add(fromCursor2(cursor));
			}
		} catch (Throwable th) {
			AppUtils.logError(th, false);
		}
		return pois;
	}

	public static ArrayList<Poi> loadPopularInRange(ArrayList<Integer> popularCategories, double downlimit, double uplimit, Database database) {
		Poi.class.getName();
		new Diagnostics();
		ArrayList<Poi> pois = new ArrayList<>();
		String strcat;
		String sql;
		String qrysql;
		Cursor cursor = null;
		try {
			strcat = " zguide.zisselected=1 " + " AND ZPOI.ZISACTIVE=1 "+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 " + " AND ( ";
			for(int i : popularCategories) {
				strcat+= " ZCATEGORY.zidmtrip = " + i +" OR ";
			}
			if(popularCategories.size()>0) {
				strcat = strcat.substring(0, strcat.lastIndexOf(" OR "));
			}
			sql = " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip " + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( " + "SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +SqlFragments.categoryJoin("ZPOI.ZCATEGORY") + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + " left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " ;
			qrysql = strcat + ") AND ZVISIT.z_pk is null AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL)  AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND ZA_ZRATING >= 3" + " AND ZA_ZNUMBEROFVOTES>= "+ downlimit + " AND ZA_ZNUMBEROFVOTES <= "+ uplimit;
			cursor = database.query("zguide",sql, LocalizedColumn.POI_COLUMNS, qrysql , new String[0] , " ZPOI.ZRATING DESC");
			while (cursor != null && cursor.moveToNext()) {
				pois.add(fromCursor2(cursor));
			}
		} catch (Throwable th) {
			AppUtils.logError(th, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return pois;
	}

	public static ArrayList<Poi> loadPopularOutsideRange(ArrayList<Integer> popularCategories, double downlimit, double uplimit, double minnovote, Database database) {
		ArrayList<Poi> pois = new ArrayList<>();
		String strcat;
		String sql;
		String qrysql;
		Cursor cursor = null;
		try {
			strcat = " zguide.zisselected=1 " + " AND ZPOI.ZISACTIVE=1 "+ " AND ifnull(zpoi.ZHIDDEN,0) !=1 " + " AND ( ";
			for(int i : popularCategories) {
				strcat+= " ZCATEGORY.zidmtrip = " + i +" OR ";
			}
			if(popularCategories.size()>0) {
				strcat = strcat.substring(0, strcat.lastIndexOf(" OR "));
			}
			sql = " left join zcity city on city.zguide=zguide.zidmtrip  left join zpoi on zpoi.zcity=city.zidmtrip " + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( " + "SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " + " left join ztrip on ztrip.zismain=1  LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip  and case when ZPOI.zidmtrip>0  then ZPOI.zidmtrip=ZVISIT.ZPOI  else case when ZPOI.zidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end " + SqlFragments.categoryJoin("ZPOI.ZCATEGORY");
			qrysql = strcat + ") AND ZVISIT.z_pk is null AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL)  AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND ZA_ZRATING >= 3" + " AND ((ZA_ZNUMBEROFVOTES> "+ downlimit + " AND ZA_ZNUMBEROFVOTES < "+ uplimit + ") OR ZA_ZNUMBEROFVOTES > "+ minnovote +")";
			cursor = database.query("zguide", sql , LocalizedColumn.POI_COLUMNS, qrysql , new String[0] , " ZPOI.ZPOPULARITYRANK DESC");
			while (cursor != null && cursor.moveToNext()) {
				pois.add(fromCursor2(cursor));
			}
		} catch (Throwable th) {
			AppUtils.logError(th, false);
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return pois;
	}

    public static ArrayList<Poi> findByCategories(
            ArrayList<Integer> categoryList, Database database) {
        ArrayList<Poi> listItem = new ArrayList<>();
        Cursor c = null;
        try {
            String filter = " zguide.zisselected=1  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND ";
            String cat = "";
            for (int categoryId : categoryList) {
                cat = cat + "ZCATEGORY.zidmtrip =" + (categoryId) + " OR ";
            }

            if (categoryList.size() > 0) {
                filter += " ( " + cat.substring(0, cat.lastIndexOf(" OR ")) + " ) AND ";
            }
            c = database.query("zguide",
                    " left join zcity city on city.zguide=zguide.zidmtrip " +
                        " left join zpoi on zpoi.zcity=city.zidmtrip " +
                        " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                        " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                        SqlFragments.categoryJoin("ZPOI.ZCATEGORY") +
                        " left join ztrip on ztrip.zismain=1 " +
                        " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip " +
                        " and case when ZPOI.zidmtrip>0 " +
                        " then ZPOI.zidmtrip=ZVISIT.ZPOI " +
                        " else case when ZPOI.zidshare>0 " +
                        " then ZPOI.zidshare=ZVISIT.zpoiidshare " +
                        " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ",
                    LocalizedColumn.POI_COLUMNS,
                    filter + " ZVISIT.z_pk is null  AND (ZA_ZFAVORITE <> 1 OR ZA_ZFAVORITE IS NULL) " +
                            " AND (ZPOI.zmanuallydeletedfromtrip=0 " +
                            " OR ZPOI.zmanuallydeletedfromtrip is Null) " +
                    " AND ZA_ZRATING >= 3",
                    new String[]{},
                    " ZPOI.ZPOPULARITYRANK DESC");
            while (c != null && c.moveToNext()) {
                Poi poi = fromCursor(c);
                listItem.add(poi);
            }
        } catch (Throwable ex) {
            com.velbevik.tools.AppUtils.logError(ex,false);
        } finally {
            AppUtils.closeCursor(c);
        }
        return listItem;
    }

    public static Poi fromCursor(Cursor cursor) {
        int poiId = Database.getInt(cursor, "_id");
        Poi poi = new Poi(poiId);
        poi.setLatitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLATITUDE"));
        poi.setLongitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLONGITUDE"));
        poi.duration = DbColumns.getDoubleColumn(cursor, "ZA_ZDURATION");
        poi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
        poi.name = Database.getString(cursor, "ZA_ZNAME");
        poi.picture = Database.getString(cursor, "ZA_ZPICTURE");
        poi.categoryId = Database.getInt(cursor, "ZA_ZCATEGORY_ZIDMTRIP");
        poi.subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                poi.mainColor = AppUtils.parseColorOrDefault(Database.getString(cursor, "ZA_MAINCOLOR"), 0);
        poi.symbol = Database.getString(cursor, "ZSYMBOL");
        poi.categoryName = Database.getString(cursor, "ZCATEGORY_ZNAME");
        poi.usedInTrip = Database.getInt(cursor, "ZA_ZUSEDINTRIP") == 1;
        poi.numberOfVotes = Database.getInt(cursor, "ZA_ZNUMBEROFVOTES");
        poi.priceRange = Database.getInt(cursor, "ZA_ZPRICERANGE");
        poi.yelpUrl = Database.getString(cursor, "ZA_HAS_YELP");
        poi.mtripId = Database.getInt(cursor, "ZA_ZIDMTRIP");
        poi.shareId = Database.getInt(cursor, "ZA_ZIDSHARE");
        poi.localId = Database.getString(cursor, "ZA_ZIDLOCAL");
        poi.loadDescription(cursor);
        return poi;
    }
    private void loadDescription(Cursor cursor) {
        if (bookingId > 0) {
            description = Database.getString(cursor, "DESCRIPTION_HOTEL");
        } else {
            if ("activity".equalsIgnoreCase(type)) {
                description = Database.getString(cursor, "visit_comment");
            }
            if (StringUtils.isEmpty(description)) {
                if (mtripId > 0) {
                    description = Database.getString(cursor, "ZDESCRIPTION_POI_ZTEXTHTML");
                } else if (shareId > 0) {
                    description = Database.getString(cursor, "ZDESCRIPTION_POISHARE_ZTEXTHTML");
                } else if (!StringUtils.isEmpty(localId)) {
                    description = Database.getString(cursor, "ZDESCRIPTION_POILOCAL_ZTEXTHTML");
                }
            }
        }
    }

    public  static Poi findVisit(int poiId, boolean getFirst, Database database) {
        if (poiId < 0) {
            return null;
        }
        Poi poi = null;
        Cursor cursor = null;
        try {
            String sql = "SELECT "
                    + "ZVISIT.zreservation_code" + " as ZVISIT_ZRESERVATION_CODE"
                    + ",ZVISIT.ztype_of_room" + " as ZVISIT_ZTYPE_OF_ROOM"
                    + ",ZVISIT.ZCOMMENTS" + " as ZVISIT_ZCOMMENTS"
                    + ", ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER "
                    + ", ZPOI.ZLATITUDE AS ZA_ZLATITUDE "
                    + ", ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE "
                    + ", ZPOI.ZPHONE AS ZA_ZPHONE "
                    + ", ZPOI.ZSTREET AS ZA_ZSTREET "
                    + ", " + LocalizedColumn.selectColumns()
                    + " , ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP"
                    + " , ZPOI.ZIDSHARE AS ZA_ZIDSHARE "
                    + "FROM ZPOI "
                    + "left join ztrip on ztrip.zismain=1 "
                    + " left join zguide on zguide.zisselected=1 "
                    + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                    + " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                    + " and case when ZPOI.zidmtrip>0 "
                    + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                    + " else case when ZPOI.zidshare>0 "
                    + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                    + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                    + SqlFragments.poiJoin("Zpoi.zidmtrip")
                    + " WHERE ZPOI.z_pk=" + poiId
                    + (getFirst ? " order by ZVISIT.ZDAYNUMBER asc LIMIT 1"
                    : " AND ZVISIT.ZDAYNUMBER=ztrip.ZCURRENTDAYNUMBER ");
            cursor = database.rawQuery(sql,
                    null);
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {// a place may have several visits, take the first
                poi = new Poi(poiId);
                poi.reservationCode = DbColumns.getStringColumn(cursor, "ZVISIT_ZRESERVATION_CODE");
                poi.roomType = DbColumns.getStringColumn(cursor, "ZVISIT_ZTYPE_OF_ROOM");
                poi.comments = DbColumns.getStringColumn(cursor, "ZVISIT_ZCOMMENTS");
                poi.houseNumber = DbColumns.getStringColumn(cursor, "ZA_ZHOUSE_NUMBER");
                poi.street = StringUtils.normalize(cursor.getString(cursor.getColumnIndex("ZA_ZSTREET")));
                poi.name = StringUtils.normalize(cursor.getString(cursor.getColumnIndex("ZA_ZNAME")));
                poi.phone = StringUtils.normalize(cursor.getString(cursor.getColumnIndex("ZA_ZPHONE")));
                if (StringUtils.isEmpty(poi.houseNumber) || StringUtils.isEmpty(poi.street)) {
                    poi.address2 = poi.street;
                } else {
                    poi.address2 = poi.houseNumber + " " + poi.street;
                }
                double lat = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
                double lon = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
                poi.setLatitude(lat);
                poi.setLongitude(lon);
                poi.mtripId = Database.getInt(cursor, "ZA_ZIDMTRIP");
                poi.shareId = Database.getInt(cursor, "ZA_ZIDSHARE");
                break;
            }
            cursor.close();
        } catch (Throwable ex) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable closeError) {
                    ex.addSuppressed(closeError);
                }
            }
            com.velbevik.tools.AppUtils.logError(ex,false);
            return null;
        }
        return poi;
    }
    public int id;
    public int periodType;
	
	/**
	 * Loads the detailed POI with the given row id; returns null when it is not found or the query fails.
	 */
	public static Poi findPoi(int poiId, int tripPeriod, Database database)
	{
	    Poi.class.getName();
	    new Diagnostics((byte) 0);
		Cursor cursor = null;
		try {
			final String searchTransport = " ( " +
				" SELECT GROUP_CONCAT( ZA_ZNAME,',') FROM ( " +
				" SELECT " + LocalizedColumn.localize("NBPOI.ZNAME", "NBPOI.zname") + " AS ZA_ZNAME FROM znearbypoi " +
				SqlFragments.poiIdFilter("znearbypoi.ZNEARBYZPOI") +
				" LEFT JOIN ZPOI NBPOI ON NBPOI.ZIDMTRIP=znearbypoi.ZNEARBYZPOI" +
				" WHERE NBPOI.zcity=city.zidmtrip " +
				" AND znearbypoi.ZPOI=ZPOI.zidmtrip " +
				" AND ifnull(ZA_ZNAME,'')!='' " +
				" ORDER BY ZA_ZNAME ) ) AS ZA_TRANSPORT_INFO ";
		
			double metersNbr = AppSettings.getInstance(database.context).searchRadius* 0.00001;
	
			String request = " SELECT " +
				" POITRANSLATION.ZNAME AS ZA_ZNAME_TRADUCTION , "+
				
				" (select ZTEXTHTML FROM ZDESCRIPTION  WHERE ZDESCRIPTION.ZPOI=ZPOI.zidmtrip "+
				" AND ZDESCRIPTION.zsubject = 'transport_metro') "+
				" AS TRANSPORT_METRO "+
				
				", " + searchTransport +
				
				", "+SqlFragments.pictureIdExpr()+" AS ZA_ZPICTURE_IDMTRIP, " +
				"ZPOI.Z_PK AS _id " +
				",ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP " +
				",ZPOI.ZLATITUDE AS ZA_ZLATITUDE " +
				",ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE " +
				",ZPOI.ZRATING AS ZA_ZRATING " +
				",ZPOI.ZNAME AS ZA_ZNAME " +
				","+SqlFragments.pictureExpr()+" AS ZA_ZPICTURE" +
				",ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP " +
				",ZPOI.ZSTREET AS ZA_ZSTREET " +
				",ZPOI.ZHOUSENO AS ZA_ZHOUSE_NUMBER " +
				", " + CategoryStat.getSelectColumns() +
				",  ''  AS ZCATEGORYTRANSLATION_zname" +
				", GROUP_CONCAT( case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null' then ZPOI.ZHOUSENO else '' end " +
				" ||' '|| case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null' then ZPOI.ZSTREET else '' end,'' ) " +
				" AS ZA_ZADDRESS_PATERN" +
				",ZPOI.ZFAVORITE AS ZA_ZFAVORITE " +
				",ZPOI.ZPHONE AS ZA_ZPHONE " +
				",ZPOI.ZADDRESS AS ZA_ZADDRESS " +
				",ZPOI.ZHOMEPAGE AS ZA_ZHOMEPAGE " +

				",ZPOI.ZMUNICIPALITY AS ZA_ZMUNICIPALITY " +
				",ZPOI.ZEMAIL AS ZA_ZEMAIL " +
		
				",ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP" +
				",ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES " +
				",ZPOI.ZNUMBEROFROOMS AS ZA_ZNUMBEROFROOMS " +
				",ZPOI.ZBOOKINGID AS ZA_ZBOOKINGID " +
				",ZPOI.ZPRICERANGE AS ZA_ZPRICERANGE " +

				",ZSUBJECT.ZSYMBOL AS ZSYMBOL " +
				", zsubject.zcolor AS ZA_MAINCOLOR " +
				",ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING " +
				",ZSUBJECT.ZTYPE AS ZTYPE" +
				",ZPOI.ZIDSHARE AS ZA_ZIDSHARE " +
				",ZPOI.ZDURATION AS ZA_ZDURATION " +
				", coalesce( zhoteldescription.ZBODY" +
				" ,(select zhoteldescription.ZBODY " +
				" FROM zhoteldescription " +
				" WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE " +
				" AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI" +
				" ) " +
				" ) AS DESCRIPTION_HOTEL" +
				" , (select ZVISIT.zcomments" +
				" FROM ZVISIT WHERE " +
				" ZVISIT.zdaynumber=ztrip.ZCURRENTDAYNUMBER AND " +
					(tripPeriod > 0 ? (" ZVISIT.ZPERIODTYPE= " + String.valueOf(tripPeriod)) : " ZVISIT.ZPERIODTYPE=ztrip.ZCURRENTPERIOD ") +
				" AND ZTRIP.zisactive=1" +
					" AND " +
				" case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE " +
				" case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare " +
				" ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal " +
				" END " +
				" END " +
				" LIMIT 1" +
				" ) AS visit_comment" +

				" , (select ZVISIT.ZBOOKING_URL FROM ZVISIT WHERE " +
				" ZVISIT.zdaynumber=ztrip.ZCURRENTDAYNUMBER " +
				" and ZVISIT.ZISOPTIONEL=1 " +
				" and ifnull(ZVISIT.ZBOOKING_URL,'')!='' " +
					(tripPeriod > 0 ? (" AND ZVISIT.ZPERIODTYPE= " + String.valueOf(tripPeriod)) : " AND ZVISIT.ZPERIODTYPE=ztrip.ZCURRENTPERIOD ") +
				" AND ZTRIP.zisactive=1" +
					" AND "+
				" case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE " +
				" case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare " +
				" ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal " +
				" END " +
				" END " +
				" LIMIT 1" +
				" )" +
				" AS visit_booking_url" +
				" , coalesce(ZDESCRIPTION_POI.ZTEXTHTML ," +
				"(select ZDESCRIPTION.ZTEXTHTML " +
				" FROM ZDESCRIPTION " +
				" WHERE " + 
				" ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI " +
				" AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 " +
				" )" +
				" ) AS ZDESCRIPTION_POI_ZTEXTHTML" +
				" , coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, "+
				"(select ZDESCRIPTION.ZTEXTHTML " +
				" FROM ZDESCRIPTION " +
				" WHERE " + 
				" ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE " +
				" AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 " +
				" )" +
				" ) AS ZDESCRIPTION_POISHARE_ZTEXTHTML" +
				" , coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, "+
				"(select ZDESCRIPTION.ZTEXTHTML " +
				" FROM ZDESCRIPTION " +
				" WHERE " + 
				" ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL " +
				" AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 " +
				" )" +
				" ) AS ZDESCRIPTION_POILOCAL_ZTEXTHTML" +
				" , (select ZREVIEW.Z_PK FROM ZREVIEW WHERE  ZREVIEW.ZPOI=ZPOI.ZIDMTRIP AND ZREVIEW.zname!='me' LIMIT 1 ) AS ZA_HAS_REVIEW" +
				" , (SELECT count(Z_PK ) FROM zpicture WHERE  (ZPOI.zidmtrip>0 AND ZPOI=ZPOI.zidmtrip) " +
				" OR (ZPOI.zidshare>0 AND zpoiidshare=ZPOI.zidshare) " +
				" OR (ifnull(ZPOI.zidlocal,'')!='' AND zpoiidlocal=ZPOI.zidlocal) " +
				" ) as ZA_HAS_MORE_THAN_ONE_PIC " +
				// select random poi picture
				", (select ZPICTURE.ZIMAGEFILENAME FROM ZPOI POI_I"+
				" LEFT JOIN zpicture" +
				" ON zpicture.ZPOI=POI_I.ZIDMTRIP WHERE " +
				" POI_I.zcity=city.zidmtrip " +
				" AND ifnull( zpicture.ZIMAGEFILENAME , '') != ''"+
				" AND POI_I.ZIDMTRIP !=ZPOI.ZIDMTRIP"+
				" LIMIT 5,1) AS ZA_ZPICTURE_RANDOM" +

				" , (select" +
				" zperiodtype.zidmtrip" +
				" FROM ZPERIODTYPESUBJECT" +
				" LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZPERIODTYPESUBJECT.zperiodtype" +
				" WHERE  zsubject.zidmtrip=ZPERIODTYPESUBJECT.zsubject LIMIT 1) AS ZA_HAS_VALID_PERIOD," +
				" (select ZVISIT.ZCREATORID" +
				" FROM ZVISIT" +
				" LEFT JOIN ztrip ON ztrip.z_pk=ZVISIT.ztrip " +
				" WHERE " +
				" ZVISIT.zdaynumber=ztrip.ZCURRENTDAYNUMBER " +
				" AND ZVISIT.zperiodType=ztrip.ZCURRENTPERIOD " +
				" AND ZTRIP.zisactive=1" +
				" AND ZTRIP.ZISTEMPLATE!=1" +
				" AND " +
				" case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE " +
				" case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare " +
				" ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal " +
				" END " +
				" END " +
				" order by ztrip.zismain DESC " +
				" LIMIT 1" +
				" ) AS  ZVISIT_ZCREATORID," +
				" (select ZVISIT.Z_PK" +
				" FROM ZVISIT" +
				" LEFT JOIN ztrip ON ztrip.z_pk=ZVISIT.ztrip " +
				" WHERE " +
				" ZVISIT.zdaynumber=ztrip.ZCURRENTDAYNUMBER " +
				" AND ZVISIT.zperiodType=ztrip.ZCURRENTPERIOD " +
				" AND ZTRIP.zisactive=1" +
				" AND ZTRIP.ZISTEMPLATE!=1" +
				" AND " +
				" case WHEN ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI ELSE " +
				" case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare " +
				" ELSE ZPOI.zidlocal=ZVISIT.zpoiidlocal " +
				" END " +
				" END " +
				" order by ztrip.zismain DESC " +
				" LIMIT 1 ) AS ZA_ZUSEDINTRIP" +
				" ,(select ZPOIVISIT.z_pk" +
				" FROM ZPOIVISIT" +
				" LEFT JOIN ztrip ON ztrip.z_pk=ZPOIVISIT.ztrip " +
				" WHERE " +
				" ztrip.ZISACTIVE=1" +
				" AND ZPOIVISIT.ZPOI=ZPOI.z_pk " +
				" AND ZPOIVISIT.zvisited=1" +
				" order by ztrip.zismain DESC " +
				" LIMIT 1 ) AS ZPOIVISIT_ZVISITED " +
				",(select ZSOURCE.zurl" +
				" FROM zsource" +
				" LEFT JOIN ZSOURCECONFITEM ON zsource.ZSOURCETYPE=ZSOURCECONFITEM.ZSOURCETYPE" +
				" LEFT JOIN ZSOURCETYPE ON ZSOURCECONFITEM.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP" +
				" WHERE " +
				" ZSOURCECONFITEM.zsourceconf=zguide.zsourceconf AND ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp'" +
				" AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip)" +
				" LIMIT 1 )" +
				" AS ZA_HAS_YELP" +
				" , (select POI_I.z_pk" +
				" FROM Zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
				" LEFT JOIN Zpoi POI_I ON POI_I.zsubject=Zsubject.zidmtrip" +
				" WHERE " +
				" zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
				" AND Zsubject.zisactive=1" +
				" AND Zsubject.ztype != 'advertising'" +
				" AND Zsubject.ztype != 'free_text'" +
				" AND POI_I.z_pk!=ZPOI.z_pk" +
				" AND POI_I.Zsubject=Zsubject.zidmtrip" +
				" AND POI_I.ZISACTIVE=1" +
				" AND POI_I.zcity=city.zidmtrip " +
				" AND (POI_I.ZHIDDEN=0 OR POI_I.zhidden is null)" +
				" AND (POI_I.ZLATITUDE BETWEEN ZPOI.zlatitude-" + metersNbr +" AND ZPOI.zlatitude+" + metersNbr +
				" AND POI_I.zlongitude BETWEEN ZPOI.zlongitude-" + metersNbr +" AND ZPOI.zlongitude+" + metersNbr +") " +
				" LIMIT 1 ) AS ZA_HAS_NEAR_BY" +
				" , (select POI_I.z_pk" +
				" FROM zsubject " +
				" left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject " +
				" left join ZCITY CITY on zguide.zidmtrip=CITY.zguide " +
				" left join zpoi POI_I on POI_I.zcity=city.zidmtrip " +
				" LEFT JOIN ZPOIRELATION ON ZPOIRELATION.zfrompoi=POI_I.zidmtrip" +
					 SqlFragments.tagFilter("POI_I.zidmtrip")+
					 SqlFragments.tagFilterShare("POI_I.zidmtrip")+
				" WHERE " +
				" zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf " +
				" AND zsubject.ztype='tour'" +
				" AND zsubject.zisactive=1" +
				" AND POI_I.zsubject=zsubject.zidmtrip" +
				" AND POI_I.zcity=city.zidmtrip " +
				" AND ZPOIRELATION.ztopoi =ZPOI.ZIDMTRIP" +
				" AND (modeltagpoimtrip.ztag=" + 202 + " OR modeltagpoishare.ztag=202)" +
				" LIMIT 1) AS ZA_HAS_TOUR_PASS" +

				" ,( SELECT ZBOOKINGINFO.zidmtrip FROM ZBOOKINGINFO" +
				" WHERE  ZBOOKINGINFO.ZPOI=ZPOI.zidmtrip" +
				" AND" +
				" (ifnull( ZBOOKINGINFO.ZPHONE , '') != '' " +
				" OR ifnull(ZBOOKINGINFO.ZWEBSITE , '') != '' " +
				" OR ifnull(ZBOOKINGINFO.ZEMAIL , '') != '' ) LIMIT 1 )" +
				" AS ZA_HAS_BOOKING_INFO "+

				","+LocalizedColumn.localize("CITYAREATRANSLATION.ZNAME", "CITYAREA.zname")+
				" AS ZCITYAREA_ZNAME "+

				",ZPOI.ZIDLOCAL AS ZA_ZIDLOCAL "+
				",ZPOI.ZUSERID AS ZA_ZUSERID "+	

				",city.zname AS ZCITY_ZNAME "+
				",city.zidmtrip AS ZCITY_zidmtrip"+
				" ,zguide.zname AS analytics_zguide_zname " +
				",zsubject.zname as analytics_zsubject_zname "+
				", zcategory.zname as analytics_zcategory_zname "+

				",  -1  as ZACCOMMODATION_ZIDMTRIP "+
				",ZPOI.zreviewable AS  ZA_REVIEWABLE"+

					" FROM ZPOI " +
					" left join zguide on zguide.zisselected=1 " +
					" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 "+
					" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE "+
					" or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and " +
					" LANGUAGEDEFAULT.ZIDMTRIP = ( " +
					" select ZLANGUAGECONFITEM.ZLANGUAGE " +
					" from ZLANGUAGECONFITEM " +
					" where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
					" and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
					" from zguide " +
					" where " +
					" zguide.zguidetype = 'app' " +
					" limit 1  ) "+
					" limit 1 ) "+
					" left join ZLANGUAGE LANGUAGE on " +
					"case when  " +
					"( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
					" ul.ZUSERLANGUAGE = 1 " +
					" AND ul. zcode == ( " +
					" SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
					" LEFT JOIN ZLANGUAGE ON " +
					"ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
					" WHERE " +
					"ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and " +
					"ul.zcode=zlanguage.zcode " +
					") LIMIT 1 " +
					" ) ==1 "+
					" then LANGUAGE.ZUSERLANGUAGE =1 "+
					" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
					SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA") +
					SqlFragments.cityJoin("ZPOI.zcity") +
					
			        SqlFragments.poiIdFilter("ZPOI.ZIDMTRIP") +
					
					SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+
					" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
					
	                SqlFragments.subjectConfJoin("zsubject.zidmtrip") +
					
					" AND ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF " +
					" LEFT JOIN ZCATEGORY ON ZCATEGORY.zidmtrip=ZPOI.ZCATEGORY "+
					" left join zpicture PICTUREMTRIP on PICTUREMTRIP.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI." +
					" zidmtrip=PICTUREMTRIP.zpoi "+
					" left join zpicture PICTURELOCAL on PICTURELOCAL.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI." +
					"ZIDLOCAL=PICTURELOCAL.ZPOIIDLOCAL " +
					" left join zpicture PICTURESHARE on PICTURESHARE.ZLANGUAGE = LANGUAGE.ZCODE AND ZPOI." +
					"ZIDSHARE=PICTURESHARE.ZPOIIDSHARE " +
					
					" LEFT JOIN zpicture DEFAULT_PICTUREMTRIP ON ( PICTUREMTRIP.z_pk is null or PICTUREMTRIP.z_pk <1) " +
					" and (DEFAULT_PICTUREMTRIP.ZLANGUAGE is null or DEFAULT_PICTUREMTRIP.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE) and ZPOI." +
					"zidmtrip = DEFAULT_PICTUREMTRIP.zpoi "+
					" LEFT JOIN zpicture DEFAULT_PICTURELOCAL ON ( PICTURELOCAL.z_pk is null or PICTURELOCAL.z_pk <1) " +
					" and DEFAULT_PICTURELOCAL.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE " +
					" and ZPOI.ZIDLOCAL = DEFAULT_PICTURELOCAL.ZPOIIDLOCAL "+
					" LEFT JOIN zpicture DEFAULT_PICTURESHARE ON ( PICTURESHARE.z_pk is null or PICTURESHARE .z_pk <1) " +
					" and DEFAULT_PICTURESHARE.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE " +
					" and ZPOI.ZIDSHARE = DEFAULT_PICTURESHARE.ZPOIIDSHARE "+
					" LEFT JOIN zpicture DEFAULTNOLANGUAGEPICTUREMTRIP ON ( DEFAULT_PICTURESHARE.z_pk is null or " +
					"DEFAULT_PICTURESHARE.z_pk <1)  and ZPOI.zpicture = DEFAULTNOLANGUAGEPICTUREMTRIP.zidmtrip "+
					" left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI " +
					" and zdescription_POI.zlanguage=LANGUAGE.ZCODE "+

					" left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare " +
					" and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE "+
					" left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on " +
					"ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal " +
					" and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE "+
					
					" LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP" +
					" AND zhoteldescription.zlanguage=LANGUAGE.ZCODE " +
					" LEFT JOIN ztrip ON ztrip.zismain=1 " +
					" WHERE " +
					" ZPOI.z_pk=" + poiId;
				Integer.valueOf(poiId);
			cursor = database.rawQuery(request, null);

		Integer.valueOf(poiId);
			if(cursor==null || !cursor.moveToFirst())
				return null;
			int _id = Database.getIntValue(cursor, "_id");
			Poi detailledPoi = new Poi(_id);
			detailledPoi.priceRange = Database.getIntValue(cursor, "ZA_ZPRICERANGE");
			detailledPoi.mtripId = Database.getIntValue(cursor, "ZA_ZIDMTRIP");
			double latitud = cursor.getDouble(cursor.getColumnIndex("ZA_ZLATITUDE"));
			double longitud = cursor.getDouble(cursor.getColumnIndex("ZA_ZLONGITUDE"));
			detailledPoi.setLatitude(latitud);
			detailledPoi.setLongitude(longitud);
		Integer.valueOf(poiId);
			detailledPoi.street = Database.getStringValue(cursor, "ZA_ZSTREET");
			detailledPoi.userId = Database.getIntValue(cursor, "ZA_ZUSERID");
			detailledPoi.localId = Database.getStringValue(cursor, "ZA_ZIDLOCAL");
			detailledPoi.houseNumber = Database.getStringValue(cursor, "ZA_ZHOUSE_NUMBER");
			detailledPoi.phone = DbColumns.getStringColumn(cursor, "ZA_ZPHONE").replace("\n", "");
			detailledPoi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
			detailledPoi.name = Database.getStringValue(cursor, "ZA_ZNAME");
			
			detailledPoi.description2 = Database.getStringValue(cursor, "ZA_ZNAME_TRADUCTION");
			if(detailledPoi.description2 ==null)
				detailledPoi.description2 = detailledPoi.name;
			detailledPoi.picture = Database.getStringValue(cursor, "ZA_ZPICTURE");
			detailledPoi.note = Database.getStringValue(cursor, "ZA_ZPICTURE_RANDOM");
			detailledPoi.pictureId = Database.getIntValue(cursor, "ZA_ZPICTURE_IDMTRIP");
			detailledPoi.hasReview = Database.getIntValue(cursor, "ZA_HAS_REVIEW")>0;
			detailledPoi.yelpUrl = Database.getStringValue(cursor, "ZA_HAS_YELP");
			detailledPoi.hasYelp = !StringUtils.isEmpty(detailledPoi.yelpUrl);
			detailledPoi.favorite2 = Database.getIntValue(cursor, 
					"ZA_ZFAVORITE") == 1;
			detailledPoi.categoryId = Database.getIntValue(cursor,
					"ZA_ZCATEGORY_ZIDMTRIP");
			detailledPoi.subjectId = Database.getIntValue(cursor, 
					"ZSUBJECT_ZIDMTRIP");
			detailledPoi.mainColor = AppUtils.parseColorOrDefault(Database.getStringValue(cursor, 
					"ZA_MAINCOLOR"),0);
			detailledPoi.symbol = Database.getStringValue(cursor, 
					"ZSYMBOL");
			detailledPoi.showRating = Database.getIntValue(cursor, "ZSHOW_RATING") ==1;
			detailledPoi.type = Database.getStringValue(cursor, 
					"ZTYPE");
			detailledPoi.municipality = cursor.getString(cursor.getColumnIndex
		            ("ZA_ZMUNICIPALITY"));
            String categoryNameTranslate = Database.getStringValue(cursor, 
    				"ZCATEGORYTRANSLATION_zname");
            
            if(!StringUtils.isEmpty(categoryNameTranslate))
            	detailledPoi.categoryName = categoryNameTranslate;
            else
            	detailledPoi.categoryName = Database.getStringValue(cursor, 
    					"ZCATEGORY_ZNAME");
			detailledPoi.email = Database.getStringValue(cursor, 
					"ZA_ZEMAIL");
			detailledPoi.duration =DbColumns.getLongColumn(cursor, "ZA_ZDURATION");
			detailledPoi.address2 = DbColumns.getStringColumn(cursor, "ZA_ZADDRESS_PATERN");
			detailledPoi.hasValidPeriod = Database.getIntValue(cursor, "ZA_HAS_VALID_PERIOD")>0;
			
			
			
			detailledPoi.homepage = Database.getStringValue(cursor, 
					"ZA_ZHOMEPAGE");
			detailledPoi.numberOfVotes =  Database.getIntValue(cursor, 
					"ZA_ZNUMBEROFVOTES");
			detailledPoi.numberOfRooms =  Database.getIntValue(cursor, 
					"ZA_ZNUMBEROFROOMS");
			detailledPoi.bookingId = Database.getIntValue(cursor, 
					"ZA_ZBOOKINGID");
            detailledPoi.shareId = Database.getIntValue(cursor, 
                    "ZA_ZIDSHARE");
			detailledPoi.usedInTrip = Database.getIntValue(cursor, "ZA_ZUSEDINTRIP")>0;
			detailledPoi.isHidden = Database.getIntValue(cursor, "ZPOIVISIT_ZVISITED") > 0;
			
			detailledPoi.hasNearby = Database.getIntValue(cursor, "ZA_HAS_NEAR_BY") > 0;
			detailledPoi.hasTourPass = Database.getIntValue(cursor, "ZA_HAS_TOUR_PASS") > 0;
			detailledPoi.hasBookingInfo = Database.getIntValue(cursor, "ZA_HAS_BOOKING_INFO") > 0;
			detailledPoi.audioPath = Database.getStringValue(cursor, "ZCITYAREA_ZNAME");
			detailledPoi.audioGuideUrl = Database.getStringValue(cursor, "ZCITY_ZNAME");
			detailledPoi.cityId2 = Database.getIntValue(cursor, "ZCITY_zidmtrip");
			detailledPoi.featureText="";
			
			detailledPoi.hasMultiplePictures = Database.getIntValue(cursor, "ZA_HAS_MORE_THAN_ONE_PIC") > 1;
			
			String trasportMetro = Database.getStringValue(cursor, 
					"TRANSPORT_METRO");
			if(!StringUtils.isEmpty(trasportMetro) ){
				detailledPoi.featureText=detailledPoi.featureText+database.context.getString(R.string.Line_s__tow_points_);
				detailledPoi.featureText=detailledPoi.featureText+trasportMetro;
			}
			else {
				
				
				String trasportInfo = Database.getStringValue(cursor, 
						"ZA_TRANSPORT_INFO");
				if(!StringUtils.isEmpty(trasportInfo) )
					detailledPoi.featureText=trasportInfo;
			}
			detailledPoi.loadDescription(cursor);
			detailledPoi.bookingUrl = Database.getStringValue(cursor, "visit_booking_url");
			detailledPoi.creatorId = Database.getIntValue(cursor,
					"ZVISIT_ZCREATORID");
			detailledPoi.analyticsGuideName = Database.getStringValue(cursor,"analytics_zguide_zname");
			detailledPoi.analyticsSubjectName = Database.getStringValue(cursor,"analytics_zsubject_zname");
			detailledPoi.analyticsCategoryName = Database.getStringValue(cursor,"analytics_zcategory_zname");
			detailledPoi.accommodationId = Database.getIntValue(cursor,
					"ZACCOMMODATION_ZIDMTRIP");
			detailledPoi.isFavorite = Database.getIntValue(cursor, "ZA_REVIEWABLE") == 1;
			return detailledPoi;
		} catch (Throwable a_Throwable) {
			AppUtils.logError(a_Throwable,false);			
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return null;
	}

    public final void updateDistance(Context context, double distance, boolean alwaysMeters) {
        this.distanceText = "";
        this.distance = distance;
        if (distance > -1) {
            this.distanceText = LocationUtils.formatDistance(context, distance, alwaysMeters);
        }
    }

    public static boolean deletePoi(int modelId, int translationId, int shareId, String localId, Database db) {
        try {
            // the POI row is matched by the first identifier that is set
            boolean poiDeleted = translationId > 0
                    ? db.delete("ZPOI", "ZPOI.zidmtrip=" + translationId, null)
                    : modelId > 0
                    ? db.delete("ZPOI", "ZPOI.z_pk=" + modelId, null)
                    : shareId > 0
                    ? db.delete("ZPOI", "ZPOI.zidshare=" + shareId, null)
                    : db.delete("ZPOI", "ZPOI.zidlocal=?", new String[]{String.valueOf(localId)});
            return poiDeleted &&
                    db.delete("ZTRANSLATION", "ZTRANSLATION.ZMODELTYPE='poi' AND ZMODELID=" + translationId, null);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
        }
    }




    public static ArrayList<Poi> loadPois(int categoryId, Database db) {
        ArrayList<Poi> pois = new ArrayList<>();
        String join =
                " left join zcity city on city.zguide=zguide.zidmtrip "
                        + " left join zpoi on zpoi.zcity=city.zidmtrip "
                        + " left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
                        + " left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY " +
                        SqlFragments.categoryJoin("ZPOI.ZCATEGORY")
                        + " left join ztrip on ztrip.zismain=1 "
                        + " LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip "
                        + " and case when ZPOI.zidmtrip>0 "
                        + " then ZPOI.zidmtrip=ZVISIT.ZPOI "
                        + " else case when ZPOI.zidshare>0 "
                        + " then ZPOI.zidshare=ZVISIT.zpoiidshare "
                        + " else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ";

        // active, visible, unvisited, unrated and non-favourite POIs of the category
        String where = " zguide.zisselected=1 "
                + " AND ZPOI.ZISACTIVE=1 "
                + " AND ifnull(zpoi.ZHIDDEN,0) !=1"
                + " AND ZCATEGORY.zidmtrip= " + categoryId
                + " AND ZVISIT.z_pk is null "
                + " AND (ZA_ZFAVORITE <> 1 "
                + " OR ZA_ZFAVORITE IS NULL) "
                + " AND (ZPOI.zmanuallydeletedfromtrip=0 "
                + " OR ZPOI.zmanuallydeletedfromtrip is Null) "
                + " AND ZA_ZRATING =0 "
                + " LIMIT 0, 50";

        try (Cursor cursor = db.query("zguide", join, LocalizedColumn.POI_COLUMNS, where, new String[0], null)) {
            while (cursor != null && cursor.moveToNext()) {
                pois.add(fromCursor(cursor));
            }
        } catch (Throwable throwable) {
            AppUtils.logError(throwable, false);
        }

        return pois;
    }

    public static Poi getPoi(int state, Database db) {
        return findPoi(state, -1, db);
    }

	public static String getPoiTitle(int poiId, Database db) {
		String sql = " SELECT "+LocalizedColumn.localizedNameColumn() +
				" FROM ZPOI " +
				" left join zguide on zguide.zisselected=1 " +
				" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
				" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
				" or  ZLANGUAGECONFITEM.ZLANGUAGE is null " +
				" and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
				" select ZLANGUAGECONFITEM.ZLANGUAGE " +
				" from ZLANGUAGECONFITEM " +
				" where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
				" and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
				" from zguide " +
				" where  zguide.zguidetype = 'app' " +
				" limit 1 " +
				" ) " +
				" limit 1 ) " +
				" left join ZLANGUAGE LANGUAGE on case when " +
				" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
				" ul.ZUSERLANGUAGE = 1 " +
				" AND ul. zcode == ( " +
				" SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
				" LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
				" WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
				" ) ==1 " +
				" then LANGUAGE.ZUSERLANGUAGE =1 " +
				" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
				SqlFragments.translationJoin("ZPOI.ZIDMTRIP")+
				" WHERE  ZPOI.zidmtrip= "+poiId;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			}
			return null;
		} catch (Throwable ex) {
			AppUtils.logError(ex, false);
			return null;
		} finally {
			AppUtils.closeCursor(cursor);
		}

	}
	public static Poi findById(int primaryKey,Database db) {
		if (primaryKey < 0) {
			return null;
		}

		String join = " left join zguide on zguide.zisselected=1 " +
				" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
				" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
				" or  ZLANGUAGECONFITEM.ZLANGUAGE is null " +
				" and  LANGUAGEDEFAULT.ZIDMTRIP = ( " +
				" select ZLANGUAGECONFITEM.ZLANGUAGE " +
				" from ZLANGUAGECONFITEM " +
				" where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 " +
				" and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF " +
				" from zguide " +
				" where  zguide.zguidetype = 'app' " +
				" limit 1 " +
				" ) " +
				" limit 1 ) " +
				" left join ZLANGUAGE LANGUAGE on case when " +
				" ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE " +
				" ul.ZUSERLANGUAGE = 1 " +
				" AND ul. zcode == ( " +
				" SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " +
				" LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE " +
				" WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1 " +
				" ) ==1 " +
				" then LANGUAGE.ZUSERLANGUAGE =1 " +
				" else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end "
				+ SqlFragments.translationJoin("ZPOI.ZIDMTRIP")
                +
				" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip " +
				" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY "+

				SqlFragments.categoryJoin("ZPOI.ZCATEGORY")+
				SqlFragments.cityAreaJoin("ZPOI.ZCITYAREA")
				+

                " left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip " +
                " left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL " +
                " left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE "+

                SqlFragments.subjectJoin("zsubject.zidmtrip") + SqlFragments.subjectConfJoin("zsubject.zidmtrip")
				+" left join ztrip on ztrip.zismain=1 " +
				" LEFT JOIN ZVISIT ON ztrip.z_pk=zvisit.ztrip " +
				" and case when ZPOI.zidmtrip>0 " +
				" then ZPOI.zidmtrip=ZVISIT.ZPOI " +
				" else case when ZPOI.zidshare>0 " +
				" then ZPOI.zidshare=ZVISIT.zpoiidshare " +
				" else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end "
                 +" LEFT JOIN zhoteldescription ON zhoteldescription.ZPOI=ZPOI.ZIDMTRIP AND zhoteldescription.zlanguage=LANGUAGE.ZCODE " +
				" left join ZDESCRIPTION ZDESCRIPTION_POI on ZPOI.zidmtrip=ZDESCRIPTION_POI.ZPOI " +
                " and zdescription_POI.zlanguage=LANGUAGE.ZCODE "+
                " left join ZDESCRIPTION ZDESCRIPTION_POISHARE on ZDESCRIPTION_POISHARE.ZPOIIDSHARE=zpoi.zidshare " +
				" and zdescription_POISHARE.zlanguage=LANGUAGE.ZCODE "+
				" left join ZDESCRIPTION ZDESCRIPTION_POILOCAL on ZDESCRIPTION_POILOCAL.ZPOIIDLOCAL=zpoi.zidlocal " +
				" and ZDESCRIPTION_POILOCAL.zlanguage=LANGUAGE.ZCODE ";

		String[] columns = new String[]{"ZPOI.Z_PK as _id",
                "ZPOI.ZIDSHARE as ZA_ZIDSHARE",
                "ZPOI.ZIDMTRIP as ZA_ZIDMTRIP",
                "ZPOI.ZIDLOCAL as ZA_ZIDLOCAL",
                " case WHEN ZVISIT.z_pk>0 then 1 ELSE 0 END as ZA_ZUSEDINTRIP",
				"ZPOI.ZLATITUDE as ZA_ZLATITUDE",
				"ZPOI.ZLONGITUDE as ZA_ZLONGITUDE",
				"ZPOI.ZRATING as ZA_ZRATING",
				LocalizedColumn.localizedNameColumn(),
				Database.pictureColumn() +" as ZA_ZPICTURE",
				"ZPOI.ZCITYAREA as ZA_ZCITYAREA",
				"ZCATEGORY.ZIDMTRIP as ZA_ZCATEGORY_ZIDMTRIP",
				"ZPOI.ZSTREET as ZA_ZSTREET",
				"ZPOI.ZHOUSENO as ZA_ZHOUSE_NUMBER",
				LocalizedColumn.localizedDescriptionColumn(),
				"CITYAREA.ZNAME as ZCITYAREA_ZNAME",
				"ZPOI.ZFAVORITE as ZA_ZFAVORITE",
				"ZPOI.ZISPRIVATE as ZA_ZISPRIVATE",
				"ZPOI.ZPHONE as ZA_ZPHONE",
				"ZPOI.ZADDRESS as ZA_ZADDRESS",
				"ZPOI.ZHOMEPAGE as ZA_ZHOMEPAGE",
				"ZPOI.ZFAX as ZA_ZFAX",
				"ZPOI.ZZIP as ZA_ZZIP",
				"ZPOI.ZMUNICIPALITY as ZA_ZMUNICIPALITY",
				"CITYAREA.ZPARENTREGION as ZCITYAREA_ZCITY",
				"ZPOI.ZEMAIL as ZA_ZEMAIL",
				"ZVISIT.Z_PK as ZVISIT_Z_PK",
				"ZVISIT.ZDAYNUMBER as ZVISIT_ZDAYNUMBER",
				"ZVISIT.zperiodType as ZVISIT_ZPERIODTYPE",
				"ZVISIT.ZORDERINPERIOD as ZVISIT_ZORDERINPERIOD",
				"ZVISIT.ZPOI as ZVISIT_ZPOI",
				"ZSUBJECT.ZIDMTRIP as ZSUBJECT_ZIDMTRIP",
                "ZPOI.ZNUMBEROFVOTES as ZA_ZNUMBEROFVOTES"
                ,"ZPOI.ZNUMBEROFROOMS as ZA_ZNUMBEROFROOMS",
                "ZPOI.ZBOOKINGID as ZA_ZBOOKINGID",
                "ZPOI.ZPRICERANGE as ZA_ZPRICERANGE",
				"ZSUBJECT.ZSYMBOL as ZSYMBOL",
				"ZSUBJECT.ZCOLOR as ZA_MAINCOLOR",
				"ZSUBJECTCONFITEM.ZSHOW_RATING as ZSHOW_RATING",
				"ZPOI.ZCITY as ZA_ZCITY",
				"(select ZSOURCE.zurl from zsource " +
						" left join ZSOURCETYPE on zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP" +
						" LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF = ZSOURCECONFITEM.ZSOURCECONF " +
						" where  ZSOURCECONFITEM.zvisible=1  AND ZSOURCETYPE.zname='yelp' AND (ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) limit 1 ) as ZA_HAS_YELP",
				" coalesce(zhoteldescription.ZBODY, "+
				"(select zhoteldescription.ZBODY " +
				" FROM zhoteldescription " +
				" WHERE zhoteldescription.zlanguage=LANGUAGEDEFAULT.ZCODE " +
				" AND ZPOI.ZIDMTRIP=zhoteldescription.ZPOI) " +
				" ) AS DESCRIPTION_HOTEL ",
				"ZVISIT.zcomments as visit_comment "
				," coalesce(ZDESCRIPTION_POI.ZTEXTHTML, "+
				"(select ZDESCRIPTION.ZTEXTHTML " +
                " FROM ZDESCRIPTION " +
                " WHERE  ZPOI.zidmtrip>0 and ZPOI.zidmtrip=ZDESCRIPTION.ZPOI " +
                " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 " +
                " ) " +
                ") AS ZDESCRIPTION_POI_ZTEXTHTML "
                ," coalesce(ZDESCRIPTION_POISHARE.ZTEXTHTML, "+
                "(select ZDESCRIPTION.ZTEXTHTML " +
                " FROM ZDESCRIPTION " +
                " WHERE ZPOI.zidshare>0 and ZPOI.zidshare=ZDESCRIPTION.ZPOIIDSHARE " +
                " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 " +
                " ) " +
                ") AS ZDESCRIPTION_POISHARE_ZTEXTHTML "
				," coalesce(ZDESCRIPTION_POILOCAL.ZTEXTHTML, "+
				"(select ZDESCRIPTION.ZTEXTHTML " +
				" FROM ZDESCRIPTION " +
				" WHERE  ifnull(ZPOI.zidlocal,'')!='' and ZPOI.zidlocal=ZDESCRIPTION.ZPOIIDLOCAL " +
				" AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE limit 1 " +
				" ) " +
				") AS ZDESCRIPTION_POILOCAL_ZTEXTHTML "
				," GROUP_CONCAT(" +
				" case when ifnull(ZPOI.ZHOUSENO,'')!='' and trim(ZPOI.ZHOUSENO) != 'null' then ZPOI.ZHOUSENO else '' end " +
				" ||' '||" +
				" case when ifnull(ZPOI.ZSTREET,'')!='' and trim(ZPOI.ZSTREET) != 'null' then ZPOI.ZSTREET else '' end,'' )  AS ZA_ZADDRESS_PATERN"
				," '' " +
				" AS ZCATEGORYTRANSLATION_zname"

		};

		String where = "ZPOI.z_pk="+primaryKey+ " LIMIT 1 ";
		String[] whereArgs = new String[0];
		Cursor cursor = null;
		try
		{
			cursor = db.query("ZPOI",
					join,
					columns,
					where,
					whereArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					Poi poi =  new Poi(Database.getIntColumn(cursor, "_id"));
					poi.priceRange =Database.getIntColumn(cursor, "ZA_ZPRICERANGE");
					poi.mtripId =Database.getIntColumn(cursor, "ZA_ZIDMTRIP");
                    poi.shareId =Database.getIntColumn(cursor, "ZA_ZIDSHARE");
					double lat = DbColumns.getDoubleColumn(cursor, "ZA_ZLATITUDE");
					double longi = DbColumns.getDoubleColumn(cursor, "ZA_ZLONGITUDE");
					poi.setLatitude(lat);
					poi.setLongitude(longi);
					poi.zip= Database.getStringColumn(cursor, "ZA_ZZIP");
					poi.street= Database.getStringColumn(cursor, "ZA_ZSTREET");
					poi.houseNumber= Database.getStringColumn(cursor, "ZA_ZHOUSE_NUMBER");
					poi.phone= Database.getStringColumn(cursor, "ZA_ZPHONE");
					poi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
					poi.name= Database.getStringColumn(cursor, "ZA_ZNAME");
					poi.picture = Database.getStringColumn(cursor,"ZA_ZPICTURE");
					poi.isPrivate = Database.getIntColumn(cursor,"ZA_ZISPRIVATE") == 1;
					poi.favorite2 = Database.getIntColumn(cursor,"ZA_ZFAVORITE") == 1;
					poi.fax = Database.getStringColumn(cursor,"ZA_ZFAX");
					poi.categoryId = Database.getIntColumn(cursor,"ZA_ZCATEGORY_ZIDMTRIP");
					poi.subjectId = Database.getIntColumn(cursor,"ZSUBJECT_ZIDMTRIP");
					int cl = Color.TRANSPARENT;
					String col = Database.getStringColumn(cursor,
							"ZA_MAINCOLOR");
					cl = AppUtils.parseColorOrDefault(col, cl);

					poi.mainColor = cl;
					poi.symbol = Database.getStringColumn(cursor,"ZSYMBOL");
					poi.showRating = Database.getIntColumn(cursor, "ZSHOW_RATING") == 1;

					poi.zip= Database.getStringColumn(cursor,"ZA_ZZIP");
					poi.municipality= Database.getStringColumn(cursor,"ZA_ZMUNICIPALITY");
					String translation = Database.getStringColumn(cursor, "ZCATEGORYTRANSLATION_zname");
					if (!StringUtils.isBlank(translation)) {
						poi.categoryName = translation;
					}else {
						poi.categoryName = Database.getStringColumn(cursor, "ZCATEGORY_ZNAME");
					}

					poi.cityId = Database.getIntColumn(cursor, "ZA_ZCITY");
					poi.cityAreaId = Database.getIntColumn(cursor,"ZA_ZCITYAREA");
					poi.email = Database.getStringColumn(cursor,"ZA_ZEMAIL");
					poi.address2 = StringUtils.normalize(Database.getStringColumn(cursor, "ZA_ZADDRESS_PATERN"));
					poi.localId = Database.getStringColumn(cursor,"ZA_ZIDLOCAL");
					poi.usedInTrip = Database.getIntColumn(cursor,"ZA_ZUSEDINTRIP") == 1;
					poi.homepage = Database.getStringColumn(cursor,"ZA_ZHOMEPAGE");
					poi.numberOfVotes=Database.getIntColumn(cursor,"ZA_ZNUMBEROFVOTES");
					poi.numberOfRooms=Database.getIntColumn(cursor,"ZA_ZNUMBEROFROOMS");
					poi.bookingId=Database.getIntColumn(cursor,"ZA_ZBOOKINGID");
					poi.yelpUrl=Database.getStringColumn(cursor,"ZA_HAS_YELP");
					poi.loadDescription(cursor);

					return poi;
				}
			}
			return null;
		}catch (Throwable ex) {
			AppUtils.logError(ex, false);
			return null;
		}finally {
			AppUtils.closeCursor(cursor);
		}

	}
	public int primaryKey;
   public int second;

   public static Poi findWithDetails(int poiId, Database database) {
      if (poiId < 0) {
         return null;
      } else
         try {
            Cursor cursor = null;
            try {
               String joinCondition = " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end # left join zsubject on ZPOI.zsubject=zsubject.zidmtrip  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ";
               joinCondition = joinCondition.replace(
                  "#", SqlFragments.idAlias("ZPOI.ZIDMTRIP"));
               cursor = database.query(
                  "ZPOI",
                  joinCondition,
                  new String[] {
                     "ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude",
                     " ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP", LocalizedColumn.defaultColumn(),
                     "ZPOI.zrating", "ZPOI.zname", "ZCATEGORY.ZIDMTRIP",
                     "ZPOI.ZSUBJECT AS ZA_ZSUBJECT", "ZSubject.ZCOLOR",
                     "zsubject.ZSYMBOL"
                  }, " ZPOI.z_pk=" + poiId + " LIMIT 1", new String[0], null);
               if (cursor != null && cursor.moveToFirst()) {
                  Poi poi = new Poi(cursor.getInt(0));
                  poi.setLatitude(cursor.getDouble(1));
                  poi.setLongitude(cursor.getDouble(2));
                  poi.name = cursor.getString(4);
                  poi.rating = cursor.getFloat(5);
                  poi.subjectId = Database.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP");
                  poi.mainColor = AppUtils.parseColorOrDefault(
                     cursor.getString(9), 0);
                  poi.symbol = cursor.getString(10);
                  return poi;
               }
            } finally {
               if (cursor != null)
                  cursor.close();
            }
         } catch (Throwable e) {
            AppUtils.logError(e, false);
         }
      return null;
   }

   public static Poi loadLocation(int poiId, Database database) {
      if (poiId < 0) {
         return null;
      } else
         try {
            Cursor cursor = null;
            String selection = " ZPOI.z_pk=" + poiId + " LIMIT 1";
            try {
               cursor = database.query(
                  "ZPOI", null, new String[] {
                     "ZPOI.z_pk", "ZPOI.zlatitude", "ZPOI.zlongitude"
                  }, selection, new String[0], null);
               if (cursor != null && cursor.moveToFirst()) {
                  Poi poi = new Poi(cursor.getInt(0));
                  poi.setLatitude(cursor.getDouble(1));
                  poi.setLongitude(cursor.getDouble(2));
                  return poi;
               }
            } finally {
               if (cursor != null)
                  cursor.close();
            }
         } catch (Throwable e) {
            AppUtils.logError(e, false);
         }
      return null;
   }

   public static boolean refreshUsedInTrip(int poiId, boolean extra, Database database) {
      Cursor cursor = null;
      try {
         ContentValues values = new ContentValues();
         String condition = " case WHEN #.ZPOI>0  then (select zidmtrip from zpoi where z_pk= "
            + poiId
            + ") = #.ZPOI  ELSE  case WHEN #.zpoiidshare>0  then (select zidshare from zpoi where z_pk= "
            + poiId
            + ") = #.zpoiidshare  ELSE (select zidlocal from zpoi where z_pk= "
            + poiId + ") = #" + ".zpoiidlocal  END  END ";
         condition = condition.replace("#", "ZVISIT");
         cursor = database.rawQuery(
            " SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM ZVISIT WHERE "
               + condition + " LIMIT 1 ", null);
         if (cursor != null && cursor.moveToFirst()) {
            values.put("ZUSEDINTRIP", cursor.getInt(0));
            if (extra) {
               values.put("ZMANUALLYDELETEDFROMTRIP", "1");
            }
            return database.update("ZPOI",
               "z_pk=".concat(String.valueOf(poiId)), values) > 0;
         }
      } catch (Throwable e) {
         AppUtils.logError(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return false;
   }

   public static boolean refreshUsedInTripByMtripId(int poiId, Database database) {
      Cursor cursor = null;
      try {
         ContentValues values = new ContentValues();
         String condition = " case WHEN #.ZPOI>0  then   "
            + poiId
            + "  = #.ZPOI  ELSE  case WHEN #.zpoiidshare>0  then (select zidshare from zpoi where zidmtrip= "
            + poiId
            + ") = #.zpoiidshare  ELSE (select zidlocal from zpoi where zidmtrip= "
            + poiId + ") = #.zpoiidlocal" + "  END  END ";
         condition = condition.replace("#", "ZVISIT");
         cursor = database.rawQuery(
            " SELECT CASE WHEN count(z_pk)>0 THEN 1 ELSE 0 END FROM ZVISIT "
               + " WHERE " + condition + " LIMIT 1 ", null);
         if (cursor != null && cursor.moveToFirst()) {
            values.put("ZUSEDINTRIP", cursor.getInt(0));
            return database.update("ZPOI",
               "zidmtrip=".concat(String.valueOf(poiId)), values) > 0;
         }
      } catch (Throwable e) {
         AppUtils.logError(e, false);
      } finally {
         AppUtils.closeCursor(cursor);
      }
      return false;
   }

   public static boolean recalculateDays(int poiId, int startDay, int endDay, Database database) {
      if (endDay <= 0 || startDay <= 0 || poiId < 0) {
         Trip.clearCache();
         return false;
      } else {
         if (endDay - startDay > 1) {
            endDay -= 1;
         }

         try {
            Trip trip = Trip.getMain(database);
            int tripId = trip.primaryKey;
            int tripType = PeriodTypeQueries.getAccommodationPeriodType(database);
            boolean success = true;

            if (endDay - startDay > trip.getDays()) {
               return false;
            }

            if (startDay == endDay) {
               recalculateDay(startDay, tripType, tripId, database);
               return TripVisits.addVisitAfterLast(poiId, startDay, tripType, tripId, null, database);
            }

            for (int day = startDay - 1; day <= endDay - 1; ++day) {
               recalculateDay(day + 1, tripType, tripId, database);
               success &= TripVisits.addVisitAfterLast(poiId, day + 1, tripType, tripId, null, database);
            }
            return success;
         } catch (Throwable e) {
            AppUtils.logError(e, false);
            return false;
         } finally {
            Trip.clearCache();
         }
      }
   }

   private static boolean recalculateDay(int day, int accommodationPeriodType, int tripId, Database database) {
      boolean hasVisit = TripVisits.hasVisitOnDay(day, accommodationPeriodType, tripId, database);
      Trip.touchActiveTrips(database);
      return hasVisit;
   }

   public static boolean computeVisitState(int poiId, Database database) {
      try {
         Trip trip = Trip.getMain(database);
         int tripId = trip.primaryKey;
         int tripType = PeriodTypeQueries.getAccommodationPeriodType(database);
         int endDay = (int)trip.getDays();
         hasVisitsInPeriod(endDay, tripType, tripId, database);
         boolean visited = false;
         if (poiId > 0 && tripType > 0) {
            visited = TripVisits.visitExists(database, poiId, endDay, tripType, tripId);
         }
         return visited;
      } catch (Throwable e) {
         AppUtils.logError(e, false);
         return false;
      } finally {
         Trip.clearCache();
      }
   }

   private static boolean hasVisitsInPeriod(int endDay, int accommodationPeriodType, int tripId, Database database) {
      if (endDay > 0) {
         try {
            String whereClause = " zperiodType=" + accommodationPeriodType + " AND ( zdaynumber between 1 and " + endDay + ")  AND ztrip=" + tripId + " AND " + TripVisits.visitOwnerFilter(AppPreferences.getUserId(database.context));
            return database.exists("zvisit", whereClause, null);
         } catch (Throwable e) {
            AppUtils.logError(e, false);
         }
      }
      return false;
   }

   public static boolean hasFavoritePois(Database database) {
      try {
         Cursor cursor = null;
         try {
            String sql = " SELECT ZPOI.Z_PK AS _id,ZPOI.ZFAVORITE AS ZA_ZFAVORITE,ZPOI.ZUSEDINTRIP AS ZA_ZUSEDINTRIP,ZPOI.ZLATITUDE AS ZA_ZLATITUDE,ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE,ZPOI.ZRATING AS ZA_ZRATING,ZPOI.ZDURATION AS ZA_ZDURATION, CASE WHEN ZCATEGORY.zname like 'not classified' THEN '' ELSE ( " + LocalizedColumn.select("CATEGORYTRANSLATION.ZNAME", "ZCATEGORY.zname") + " ) END AS ZCATEGORY_ZNAME,ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP,ZPOI.ZNUMBEROFVOTES AS ZA_ZNUMBEROFVOTES FROM zsubject  left join ZSUBJECTCONFITEM on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  left join zguide on zguide.zsubjectconf=ZSUBJECTCONFITEM.zsubjectconf  left join ZCITY CITY on zguide.zidmtrip=CITY.zguide  left join zpoi on zpoi.zcity=city.zidmtrip  LEFT JOIN ZSUBJECTCONFCATEGORYITEM ON ZSUBJECTCONFCATEGORYITEM.ZSUBJECTCONF =zguide.ZSUBJECTCONF  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY # WHERE  zguide.zisselected=1 AND ZPOI.zfavorite=1  AND zpoi.zsubject=zsubject.zidmtrip  AND ZPOI.ZISACTIVE=1  AND ifnull(zpoi.ZHIDDEN,0) !=1  AND (ZPOI.zmanuallydeletedfromtrip=0 OR ZPOI.zmanuallydeletedfromtrip is Null) AND (ZSUBJECTCONFITEM.ZIS_IN_GENIUS_FAV=1 OR ZSUBJECTCONFCATEGORYITEM.ZIS_IN_GENIUS=1 ) LIMIT 1 ";
            sql = sql.replace("#", SqlFragments.categoryAlias("ZPOI" + "." + "ZCATEGORY"));
            cursor = database.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
               return true;
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
         return false;
      } catch (Throwable e) {
         AppUtils.logError(e, false);
      }
      return false;
   }

   public static int getTripPoiId(int poiId, Database database) {
      try {
         Cursor cursor = null;
         try {
            cursor = database.query("ZPOI", new String[] { "ZPOI.zidmtrip" }, " ZPOI.z_pk=?", new String[] { String.valueOf(poiId) });
            if (cursor != null && cursor.moveToFirst()) {
               return cursor.getInt(0);
            }
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
      } catch (Throwable e) {
         AppUtils.logError(e, false);
      }
      return 0;
   }

   public static Poi findDefaultPoi(Database database) {
      return findPoi(-1, -1, database);
   }
    public Date updateDate;

    public static Poi loadAccommodation(int dayNumber, int tripId, boolean isCurrentTrip, Database database) {
        Cursor cursor;
        Poi poi;
        if(tripId < 0 && !isCurrentTrip) {
            return null;
        }

        try {
            cursor = database.query("ztrip", new StringBuilder().append(" LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip ")
                    .append("LEFT JOIN ZPERIODTYPE ON ZPERIODTYPE.zidmtrip=ZVISIT.ZPERIODTYPE ").
                            append(" LEFT JOIN ZPOI ON case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI else case when ZVISIT.zpoiidshare>0 then ZPOI.zidshare=ZVISIT.zpoiidshare else ZPOI.zidlocal=ZVISIT.zpoiidlocal end end ").
                            append(" left join zcity city on city.zidmtrip=zpoi.zcity ").
                            append(" left join zguide on city.zguide>0 AND city.zguide=zguide.zidmtrip OR ( (city.zguide is null OR city.zguide<1) AND zguide.zguidetype ='app') ").
                            append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ").
                            append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) ").
                            append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ").
                            append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ").
                            append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ").
                            append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ").
                            append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ").
                            append(" left join ZCATEGORY on ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ").
                            append(SqlFragments.categoryJoin("ZPOI.ZCATEGORY")).
                            append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")).
                            toString(), LocalizedColumn.poiColumns
                    , new StringBuilder().append(isCurrentTrip ? " ztrip.zismain=1 " : "ztrip.z_pk=" + tripId).append(" AND zperiodtype.ZISACCOMMODATION=1 AND ZVISIT.zdaynumber="+(isCurrentTrip?"ztrip.ZCURRENTDAYNUMBER":String.valueOf(dayNumber))).toString(),
                    new String[0], "ZVISIT.zdaynumber LIMIT 1");
            if(cursor == null) {
                return null;
            }

            try {
                if (cursor.moveToNext()) {
                    poi = new Poi(Database.getInt(cursor, "_id"));
                    poi.setLatitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLATITUDE"));
                    poi.setLongitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLONGITUDE"));
                    poi.name = Database.getString(cursor, "ZA_ZNAME");
                    poi.categoryId = Database.getInt(cursor, "ZA_ZCATEGORY_ZIDMTRIP");
                    poi.categoryName = Database.getString(cursor, "ZCATEGORY_ZNAME");
                    poi.mtripId = Database.getInt(cursor, "ZA_ZIDMTRIP");
                    poi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
                    poi.subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                    poi.picture = Database.getString(cursor, "ZA_ZPICTURE");
                    poi.symbol = Database.getString(cursor, "ZSYMBOL");
                    poi.type = Database.getString(cursor, "ZTYPE");
                    poi.municipality = Database.getString(cursor, "ZA_ZMUNICIPALITY");

                    // Visit details
                    poi.startTime = Database.getString(cursor, "ZVISIT_ZSTART_TIME");
                    poi.comments = Database.getString(cursor, "ZVISIT_ZCOMMENTS");
                    poi.reservationCode = Database.getString(cursor, "ZVISIT_ZRESERVATION_CODE");
                    poi.roomType = Database.getString(cursor, "ZVISIT_ZTYPE_OF_ROOM");
                    poi.pictureId = Database.getInt(cursor, "ZA_ZPICTURE_IDMTRIP");
                    poi.yelpUrl = Database.getString(cursor, "ZA_HAS_YELP");
                    poi.rowStart = Database.getInt(cursor, "ZVISIT_Z_PK");
                    poi.creatorId = Database.getInt(cursor, "ZVISIT_ZCREATORID");
                } else {
                    poi = null;
                }
            } catch (Throwable readError) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }
                }

                throw readError;
            }

            cursor.close();
            return poi;
        }catch(Throwable ex){
            AppUtils.logError(ex, false);
            return null;
        }
    }

    public static Poi loadCurrentPoi(Database database){
        Cursor cursor = null;
        Poi poi;

        try {
            final String PLACEHOLDER = "zsubject.zidmtrip";
            StringBuilder sql = (new StringBuilder()).append(" SELECT ").append(" ZSUBJECTCONFITEM.ZSHOW_RATING AS ZSHOW_RATING ").append(",ZPOI.Z_PK AS _id").append(",ZPOI.ZIDMTRIP AS ZA_ZIDMTRIP ").append(",ZPOI.ZRATING AS ZA_ZRATING ").append(", ").append(LocalizedColumn.localized("POITRANSLATION.ZNAME", "ZPOI.zname")).append(" AS ZA_ZNAME ").append(',').append(SqlFragments.pictureColumn()).append(" AS ZA_ZPICTURE").append(",ZPOI.ZLATITUDE AS ZA_ZLATITUDE").append(",ZPOI.ZLONGITUDE AS ZA_ZLONGITUDE").append(",  ") //
            .append(" ZSUBJECT.ZIDMTRIP AS  ZSUBJECT_ZIDMTRIP").append(",ZPOI.ZSUBJECT AS ZA_ZSUBJECT").append(",ZCATEGORY.ZIDMTRIP AS ZA_ZCATEGORY_ZIDMTRIP") //
            .append(",ZSUBJECT.ZSYMBOL AS ZSYMBOL").append(",ZSUBJECT.ZCOLOR AS ZA_MAINCOLOR ").append(",(select ZSOURCE.zurl FROM zsource LEFT JOIN ZSOURCETYPE ON zsource.ZSOURCETYPE=ZSOURCETYPE.ZIDMTRIP LEFT JOIN ZSOURCECONFITEM ON ZGUIDE.ZSOURCECONF =ZSOURCECONFITEM.ZSOURCECONF ").append(" WHERE  ZSOURCECONFITEM.zvisible=1 AND ZSOURCETYPE.zname='yelp' AND ( ZSOURCE.ZMODELTYPE='poi' AND ZSOURCE.ZMODELID=ZPOI.zidmtrip) LIMIT 1 ) AS ZA_HAS_YELP ").append(" FROM ztrip ").append(" left join zguide on zguide.zisselected=1 ").append(" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1 ").append(" LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) ").append(" left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1").append("  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==").append("1 ").append(" then LANGUAGE.ZUSERLANGUAGE =").append("1").append("  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ").append(" left join zcity city on city.zguide=zguide.zidmtrip ").append(" LEFT JOIN ZVISIT ON ztrip.z_pk=ZVISIT.ztrip ").append(" LEFT JOIN zperiodtype ON zperiodtype.zidmtrip=ZVISIT.zperiodtype ").append(" LEFT JOIN ZPOI ON  ZVISIT.ztrip = ztrip.z_pk ").append("   AND ZPOI.ZISACTIVE=1 AND ifnull(zpoi.ZHIDDEN,0) !=1 ").
                            append(" and  case when ZVISIT.ZPOI>0 then ZPOI.zidmtrip=ZVISIT.ZPOI  else  case when ZVISIT.zpoiidshare>0  then ZPOI.zidshare=ZVISIT.zpoiidshare  else ZPOI.zidlocal=ZVISIT.zpoiidlocal  end  end ").append(" left join zsubject on ZPOI.zsubject=zsubject.zidmtrip ").append(SqlFragments.subjectConfJoin(PLACEHOLDER)).append(SqlFragments.poiTranslationJoin("ZPOI.ZIDMTRIP")).append(" LEFT JOIN ZCATEGORY ON ZCATEGORY.ZIDMTRIP=ZPOI.ZCATEGORY ").append(" left join zpicture PICTUREMTRIP on ZPOI.zpicture=PICTUREMTRIP.zidmtrip ").append(" left join zpicture PICTURELOCAL on ZPOI.ZIDLOCAL=picturelocal.ZPOIIDLOCAL ").append(" left join zpicture PICTURESHARE on ZPOI.ZIDSHARE=pictureshare.ZPOIIDSHARE ");
            sql.append(" WHERE ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF AND ztrip.ZISTEMPLATE!=1 AND ztrip.zismain=1 AND zperiodtype.ZISACCOMMODATION=1 AND ZVISIT.zdaynumber= ztrip.ZCURRENTDAYNUMBER ORDER BY ZVISIT.zdaynumber LIMIT 1 ");

            cursor = database.rawQuery(sql.toString(), null);
            if(cursor == null) return null;

            try {
                if (cursor.moveToNext()) {
                    poi = new Poi(Database.getInt(cursor, "_id"));
                    poi.setLatitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLATITUDE"));
                    poi.setLongitude(DbColumns.getDoubleColumn(cursor, "ZA_ZLONGITUDE"));
                    poi.name = Database.getString(cursor, "ZA_ZNAME");
                    poi.mtripId = Database.getInt(cursor, "ZA_ZIDMTRIP");
                    poi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
                    poi.subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
                    poi.picture = Database.getString(cursor, "ZA_ZPICTURE");
                    poi.mainColor = AppUtils.parseColorOrDefault(Database.getString(cursor, "ZA_MAINCOLOR"), 0);
                    poi.symbol = Database.getString(cursor, "ZSYMBOL");
                    poi.yelpUrl = Database.getString(cursor, "ZA_HAS_YELP");
                    poi.showRating = Database.getInt(cursor, "ZSHOW_RATING") == 1;
                } else {
                    poi = null;
                }
            } catch (Throwable readError) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable closeError) {
                        readError.addSuppressed(closeError);
                    }
                }

                throw readError;
            }

            cursor.close();
            return poi;
        }catch (Throwable e){
            AppUtils.logError(e,false);
        }

        return null;
    }

    public static Poi fromCursor(double days, final Date from, final Date to, boolean isTripOrTimeline, Cursor cursor, Database db) {
        boolean flag;
        String picture = null;
        boolean usedInCurrentPeriod = false;
        int id = Database.getInt(cursor, "_id");
        int columnIndex = cursor.getColumnIndex("ZA_ZPICTURE");
        if(columnIndex >= 0) {
            picture = cursor.getString(columnIndex);
        }

        int price = cursor.getColumnIndex("ZA_ZPRICERANGE");
        if(price >= 0) {
            price = cursor.getInt(price);
        }
        else {
            price = 0;
        }

        Poi poi = new Poi(id);
        poi.name = Database.getString(cursor, "ZA_ZNAME");
        poi.rating = DbColumns.getFloatColumn(cursor, "ZA_ZRATING");
        poi.picture = picture;
        poi.priceRange = price;
        poi.categoryName = Database.getString(cursor, "ZCATEGORY_ZNAME");
        poi.yelpUrl = Database.getString(cursor, "ZA_HAS_YELP");
        poi.brand =  Database.getString(cursor, "ZCITYAREA_ZNAME");
        poi.subjectId = Database.getInt(cursor, "ZSUBJECT_ZIDMTRIP");
        poi.symbol = Database.getString(cursor, "ZSYMBOL");
        poi.municipality = Database.getString(cursor, "ZA_ZMUNICIPALITY");
        poi.mtripId = Database.getInt(cursor, "ZA_ZIDMTRIP");
        if(Database.getInt(cursor, "ZA_ZUSEDINTRIP") == 1) {
            flag = true;
        }
        else {
            flag = false;
        }

        poi.usedInTrip = flag;
        if(Database.getInt(cursor, "ZA_ZFAVORITE") == 1) {
            flag = true;
        }
        else {
            flag = false;
        }

        poi.favorite2 = flag;
        if(Database.getInt(cursor, "ZPOIVISIT_ZVISITED") == 1) {
            flag = true;
        }
        else {
            flag = false;
        }

        poi.isHidden = flag;
        poi.sortOrder2 = Database.getInt(cursor, "ZPOIVISIT_ZTRIP");
        poi.type = Database.getString(cursor, "ZTYPE");
        if(Database.getInt(cursor, "ZSHOW_PICTURE") == 1) {
            flag = true;
        }
        else {
            flag = false;
        }

        poi.active = flag;
        poi.pictureId = Database.getInt(cursor, "ZA_ZPICTURE_IDMTRIP");
        if(Database.getInt(cursor, "ZA_ZFEATURED") == 1) {
            flag = true;
        }
        else {
            flag = false;
        }

        poi.favorite = flag;
        columnIndex = cursor.getColumnIndex("ZA_ZDISTANCE");
        // -1 stands for "no distance column" and is passed on to updateDistance unchanged.
        double distance = -1;
        if(columnIndex != -1) {
            distance = LocationUtils.convertDistance(cursor.getDouble(columnIndex));
        }

        poi.updateDistance(db.context, distance, isTripOrTimeline);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(from);
        if(Database.getInt(cursor, "ZA_ZUSEDINTRIP_IN_CURRENT_DAY_PERIOD") == 1) {
            usedInCurrentPeriod = true;
        }

        poi.durationMinutes = usedInCurrentPeriod ? 1 : 0;
        poi.creatorId = Database.getInt(cursor, "ZVISIT_ZCREATORID");
        poi.mainColor = AppUtils.parseColorOrDefault(Database.getString(cursor, "ZA_MAINCOLOR"), 0);
        // walk day by day from 'from' and keep the first date that findOpening matches
        int day = 0;
        for(; ((double)day) < days; ++day) {
            Date date = calendar.getTime();
            DateFlag dateFlag = poi.findOpening(date, to, db);
            if(dateFlag != null && dateFlag.flag) {
                poi.updateDate = date;
                break;
            }

            // This advances one calendar day and rolls over month and year ends.
            calendar.add(Calendar.DATE, 1);
        }


        return poi;
    }

    private DateFlag findOpening(final Date day, final Date end, final Database db) {
        try {
            if (day == null) return new DateFlag(true, null);

            if (this.resultCache.containsKey(day))
                return this.resultCache.get(day);

            if (this.loadRules(db, day, end).isEmpty()) {
                boolean flag = !Note.hasRules(db, this.mtripId);
                DateFlag result = new DateFlag(flag, day);
                this.resultCache.put(day, result);
                return result;
            }

            Calendar dayCalendar = Calendar.getInstance();
            dayCalendar.setTime(day);
            int dayOfWeek = dayCalendar.get(Calendar.DAY_OF_WEEK);

            // one slot per day between day and end
            boolean[] dayFlags = new boolean[(int) Math.ceil(TimeUtils.daysBetween(day.getTime(), end.getTime()))];
            for (final Note model : this.items) {
                if (model.ruleType == RuleType.ALL_YEAR) {
                    for (int i = 0; i < dayFlags.length; i++) {
                        switch ((dayOfWeek - 1 + i) % 7 + 1) {
                            case Calendar.SUNDAY:
                                dayFlags[i] = dayFlags[i] || model.sunday == 1;
                                break;
                            case Calendar.MONDAY:
                                dayFlags[i] = dayFlags[i] || model.monday == 1;
                                break;
                            case Calendar.TUESDAY:
                                dayFlags[i] = dayFlags[i] || model.tuesday == 1;
                                break;
                            case Calendar.WEDNESDAY:
                                dayFlags[i] = dayFlags[i] || model.wednesday == 1;
                                break;
                            case Calendar.THURSDAY:
                                dayFlags[i] = dayFlags[i] || model.thursday == 1;
                                break;
                            case Calendar.FRIDAY:
                                dayFlags[i] = dayFlags[i] || model.friday == 1;
                                break;
                            case Calendar.SATURDAY:
                                dayFlags[i] = dayFlags[i] || model.saturday == 1;
                                break;
                        }
                    }
                } else if (model.ruleType == RuleType.FOR_PERIOD) {
                    // clip the requested range to the rule's period
                    Date start = (day.compareTo(model.startDate) == CompareResult.NSOrderedAscending.value
                           ? TimeUtils.startOfDay(model.startDate)
                           : day);
                    Date finish = end.compareTo(model.endDate) == CompareResult.NSOrderedDescending.value
                           ? TimeUtils.endOfDay(model.endDate)
                           : end;

                    int startIndex = (int) Math.ceil(TimeUtils.daysBetween(day.getTime(), start.getTime()));
                    int endIndex = (int) Math.ceil(TimeUtils.daysBetween(finish.getTime(), end.getTime()));

                    while (startIndex >= 0 && endIndex >= 0 && startIndex < dayFlags.length - endIndex && dayFlags.length - endIndex > 0) {
                        boolean isOpen = model.status == 1;
                        switch ((dayOfWeek - 1 + startIndex) % 7 + 1) {
                            case Calendar.SUNDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.sunday == 1 && isOpen;
                                break;
                            case Calendar.MONDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.monday == 1 && isOpen;
                                break;
                            case Calendar.TUESDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.tuesday == 1 && isOpen;
                                break;
                            case Calendar.WEDNESDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.wednesday == 1 && isOpen;
                                break;
                            case Calendar.THURSDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.thursday == 1 && isOpen;
                                break;
                            case Calendar.FRIDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.friday == 1 && isOpen;
                                break;
                            case Calendar.SATURDAY:
                                dayFlags[startIndex] = dayFlags[startIndex] || model.saturday == 1 && isOpen;
                                break;
                        }
                        startIndex++;
                    }
                } else if (model.ruleType == RuleType.ON_DATE) {
                    int i = (int) TimeUtils.daysBetween(day.getTime(), model.date.getTime());
                    if (i >= 0 && i < dayFlags.length)
                        dayFlags[i] = model.status == 1;
                }
            }
            int m = 0;
            for (final boolean flag : dayFlags) {
                if (flag) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(day);
                    if (m > 0)
                        c.add(Calendar.DATE, m);
                    return new DateFlag(true, c.getTime());
                }
                m++;
            }
        } catch (Exception e) {
             AppUtils.logError(e, false);
             return new DateFlag(true, null);
        }
        return new DateFlag(false, null);
    }

    private ArrayList<Note> loadRules(final Database db, final Date start, final Date end) {
        if (this.items.isEmpty())
            this.items = Note.loadForPeriod(db, this.mtripId, start, end);
        return this.items;
    }

    public final String toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("iphone_poi_id", this.address);
            json.put("subject_id", this.subjectId);
            json.put("category_id", this.categoryId);
            json.put("latitude", this.getLatitude());
            json.put("longitude", this.getLongitude());
            json.put("name", this.name);
            json.put("description", this.description);
            json.put("phone", this.phone);
            json.put("zip", this.zip);
            json.put("street", this.street);
            json.put("email", this.email);
            json.put("house_no", this.houseNumber);

            return json.toString();
        } catch (Exception e) {
             AppUtils.logError(e, false);
        }
        return null;
    }

    public final double distanceTo(final Poi dest) {
        return LocationUtils.distanceBetween(this.getLatitude(), this.getLongitude(), dest.getLatitude(), dest.getLongitude());
    }

    public final double distanceTo(GeoPoint dest) {
        return dest == null ? 0 : LocationUtils.distanceBetween(this.getLatitude(), this.getLongitude(), dest.getLatitude(), dest.getLongitude());
    }

    public final boolean isOpenOn(final Date date, final Database db) {
        if (this.dateFlags.containsKey(date))
            return this.dateFlags.get(date);
        if (this.loadRules(db, date, date).isEmpty()) {
            boolean flag = !Note.hasRules(db, this.mtripId);
            this.dateFlags.put(date, flag);
            return flag;
        }
        boolean result = false;
        // stays true while no rule marks the place as open
        boolean noRules = true;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int month = calendar.get(Calendar.MONTH);

        for (Note model : this.items) {
            if (model.ruleType == RuleType.ON_DATE) {
                if (model.date == null) continue;
                calendar.setTime(model.date);
                int d = calendar.get(Calendar.DAY_OF_MONTH);
                int m = calendar.get(Calendar.MONTH);
                if (day == d && month == m) {
                    if (model.status == 0) {
                        if (model.startMinute == 0 && model.startHour == 0 && model.endMinute == 0 && model.endHour == 0) {
                            this.dateFlags.put(date, false);
                            return false;
                        }
                    } else if (model.status == 1) {
                        this.dateFlags.put(date, true);
                        return true;
                    }
                }
                if (model.status == 1)
                    noRules = false;
            } else if (model.ruleType == RuleType.ALL_YEAR) {
                boolean dayMatches = false;
                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        dayMatches = model.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        dayMatches = model.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        dayMatches = model.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        dayMatches = model.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        dayMatches = model.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        dayMatches = model.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        dayMatches = model.saturday == 1;
                        break;
                }

                if (dayMatches) {
                    if (model.status == 1) {
                        result = true;
                    } else if (model.status == 0 && model.startMinute == 0 && model.startHour == 0 && model.endMinute == 0 && model.endHour == 0) {
                        this.dateFlags.put(date, false);
                        return false;
                    }
                }
                if (model.status == 1)
                    noRules = false;
            } else if (model.ruleType == RuleType.FOR_PERIOD) {
                boolean dayMatches = false;
                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        dayMatches = model.sunday == 1;
                        break;
                    case Calendar.MONDAY:
                        dayMatches = model.monday == 1;
                        break;
                    case Calendar.TUESDAY:
                        dayMatches = model.tuesday == 1;
                        break;
                    case Calendar.WEDNESDAY:
                        dayMatches = model.wednesday == 1;
                        break;
                    case Calendar.THURSDAY:
                        dayMatches = model.thursday == 1;
                        break;
                    case Calendar.FRIDAY:
                        dayMatches = model.friday == 1;
                        break;
                    case Calendar.SATURDAY:
                        dayMatches = model.saturday == 1;
                        break;
                }

                // whether the date falls within the rule's period, compared by month and day
                boolean inPeriod = false;
                if (model.startDate != null && model.endDate != null) {
                    calendar.setTime(model.startDate);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);
                    calendar.setTime(model.endDate);
                    int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int endMonth = calendar.get(Calendar.MONTH);
                    boolean endNotBeforeStart = model.endDate.compareTo(model.startDate) != CompareResult.NSOrderedAscending.value;
                    inPeriod = endNotBeforeStart
                            ? !(month <= startMonth && (month != startMonth || day < startDay)
                                    || month >= endMonth && (month != endMonth || day > endDay))
                            : !(month >= startMonth && (month != startMonth || day > startDay)
                                    && month <= endMonth && (month != endMonth || day < endDay));
                    if (endNotBeforeStart && !inPeriod) inPeriod = date.after(model.startDate) && date.before(model.endDate);
                } else if (model.startDate == null) {
                    if (model.endDate != null) {
                        calendar.setTime(model.endDate);
                        int endDay = calendar.get(Calendar.DAY_OF_MONTH);
                        int endMonth = calendar.get(Calendar.MONTH);
                         inPeriod = month < endMonth || (month == endMonth && day <= endDay);
                    } else {
                         inPeriod = true;
                    }
                } else {
                    calendar.setTime(model.startDate);
                    int startDay = calendar.get(Calendar.DAY_OF_MONTH);
                    int startMonth = calendar.get(Calendar.MONTH);
                     inPeriod = month > startMonth || (month == startMonth && day >= startDay);
                }

                if (dayMatches && inPeriod) {
                    if (model.status == 1) {
                        result = true;
                    } else if (model.status == 0 && model.startMinute == 0 && model.startHour == 0 && model.endMinute == 0 && model.endHour == 0) {
                        this.dateFlags.put(date, false);
                        return false;
                    }
                }
                if (model.status == 1)
                    noRules = false;
            }
        }

        if (noRules) {
            this.dateFlags.put(date, true);
            return true;
        }

        this.dateFlags.put(date, result);
        return result;
    }

	/**
	 * Checks if poi available on concrete day
	 * @param date - day
	 * @param database - database
	 * @param visitingTime - period of the day to check
	 * @return true - poi available
	 */
	public final boolean isAvailableOn(final java.util.Date date, final Database database, DayPeriod visitingTime) {
		if (visitingTime == null || date == null) {
			return true;
		}

		final String dateKey = date.getTime() + "_" + visitingTime.id;
		if (nameFlags.containsKey(dateKey)) {
			return nameFlags.get(dateKey);
		}
		final ArrayList<Note> rms = loadRules(database, date, date);
		if (rms.isEmpty()) {// If opening hours were not found show POI on each day
			final boolean res = !Note.hasRules(database, mtripId);
			final String key = date.getTime() + "_" + visitingTime.id;
			nameFlags.put(key, res);
			return res;
		}

		final Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		final int day = cal.get(Calendar.DATE);
		final int wDay = cal.get(Calendar.DAY_OF_WEEK);
		final int month = cal.get(Calendar.MONTH);
		boolean hasOpenStatus = false;

		for (Note rm : items) {
			if (rm.ruleType == RuleType.ON_DATE) {
				cal.setTime(rm.date);
				final int ruleDay = cal.get(Calendar.DATE);
				final int ruleMonth = cal.get(Calendar.MONTH);
				if (rm.status == 1) {
					hasOpenStatus = true;
				}
				if (day == ruleDay && month == ruleMonth) {
					if (day == ruleDay && month == ruleMonth) {
						if ((rm.endHour < 0 && rm.startHour < 0) || (rm.endHour == 0 && rm.startHour == 0 && rm.endMinute == 0 && rm.startMinute == 0)) {
							if (rm.status == 0) {
								nameFlags.put(dateKey, false);
								return false;
							} else if (rm.status == 1) {
								nameFlags.put(dateKey, true);
								return true;
							}
						} else if (rm.endHour < 0 && rm.startHour >= 0) {
							if (rm.status == 0 && rm.startHour * 60 + rm.startMinute <= visitingTime.startHour * 60) {
								nameFlags.put(dateKey, false);
								return false;
							} else if (rm.status == 1 && rm.startHour * 60 + rm.startMinute <= visitingTime.endHour * 60) {
								nameFlags.put(dateKey, true);
								return true;
							}
						} else if (rm.endHour >= 0 && rm.startHour < 0) {
							if (rm.status == 0 && rm.endHour * 60 + rm.endMinute >= visitingTime.endHour * 60) {
								return false;
							} else if (rm.status == 1 && rm.endHour * 60 + rm.endMinute >= visitingTime.startHour * 60) {
								nameFlags.put(dateKey, true);
								return true;
							}
						} else if (rm.endHour >= 0 && rm.startHour >= 0) {
							int startTime = rm.startHour * 60 + rm.startMinute;
							int endTime = rm.endHour * 60 + rm.endMinute;
							if (rm.status == 0) {
								if (startTime <= visitingTime.startHour * 60 && endTime >= visitingTime.endHour * 60) {
									if (startTime <= (visitingTime.startHour - 1) * 60) {
										startTime = (visitingTime.startHour - 1) * 60;
									}
									if (endTime >= (visitingTime.endHour + 1) * 60) {
										endTime = (visitingTime.endHour + 1) * 60;
									}

									if (endTime - startTime >= (visitingTime.endHour - visitingTime.startHour - 1) * 60) {
										nameFlags.put(dateKey, false);
										return false;
									}
								}

							} else if (rm.status == 1) {
								if (startTime <= visitingTime.endHour * 60 && endTime >= visitingTime.startHour * 60) {
									if (startTime <= (visitingTime.startHour - 1) * 60) {
										startTime = (visitingTime.startHour - 1) * 60;
									}
									if (endTime >= (visitingTime.endHour + 1) * 60) {
										endTime = (visitingTime.endHour + 1) * 60;
									}

									if (endTime - startTime >= 60) {
										nameFlags.put(dateKey, true);
										return true;
									}
								}
							}
						}

					}
				}
			} else if (rm.ruleType == RuleType.FOR_PERIOD) {// for period
				if (rm.status == 1) {
					hasOpenStatus = true;
				}

				boolean dFlag = (wDay == 1 && rm.sunday == 1) || (wDay == 2 && rm.monday == 1) || (wDay == 3 && rm.tuesday == 1) || (wDay == 4 && rm.wednesday == 1) || (wDay == 5 && rm.thursday == 1) || (wDay == 6 && rm.friday == 1) || (wDay == 7 && rm.saturday == 1);

				boolean inPeriod = false;

				if (rm.startDate != null && rm.endDate != null) {
					cal.setTime(rm.startDate);
					final int startMonth = cal.get(Calendar.MONTH);
					final int startDay = cal.get(Calendar.DATE);
					cal.setTime(rm.endDate);
					final int endMonth = cal.get(Calendar.MONTH);
					final int endDay = cal.get(Calendar.DATE);

					if (rm.endDate.compareTo(rm.startDate) != CompareResult.NSOrderedAscending.value) {
						inPeriod = !((month <= startMonth && (month != startMonth || day < startDay)) || (month >= endMonth && (month != endMonth || day > endDay)));
						if (!inPeriod) {
							inPeriod = date.after(rm.startDate) && date.before(rm.endDate);
						}
					} else {
						inPeriod = month < startMonth || (month == startMonth && day <= startDay) || month > endMonth || (month == endMonth && day >= endDay);
					}
				} else if (rm.startDate == null) {
					if (rm.endDate != null) {
						cal.setTime(rm.endDate);
						final int endMonth = cal.get(Calendar.MONTH);
						final int endDay = cal.get(Calendar.DATE);

						inPeriod = (month <= endMonth && (month != endMonth || day <= endDay));
					} else {
						inPeriod = true;
					}
				} else {
					cal.setTime(rm.startDate);
					final int startMonth = cal.get(Calendar.MONTH);
					final int startDay = cal.get(Calendar.DATE);

					inPeriod = (month >= startMonth && (month != startMonth || day >= startDay));
				}

				if (dFlag && inPeriod) {
					if ((rm.endHour < 0 && rm.startHour < 0) || (rm.endHour == 0 && rm.startHour == 0 && rm.endMinute == 0 && rm.startMinute == 0)) {
						if (rm.status == 0) {
							nameFlags.put(dateKey, false);
							return false;
						} else if (rm.status == 1) {
							nameFlags.put(dateKey, true);
							return true;
						}
					} else if (rm.endHour < 0 && rm.startHour >= 0) {
						if (rm.status == 0 && rm.startHour * 60 + rm.startMinute <= visitingTime.startHour * 60) {
							nameFlags.put(dateKey, false);
							return false;
						} else if (rm.status == 1 && rm.startHour * 60 + rm.startMinute <= visitingTime.endHour * 60) {
							nameFlags.put(dateKey, true);
							return true;
						}
					} else if (rm.endHour >= 0 && rm.startHour < 0) {
						if (rm.status == 0 && rm.endHour * 60 + rm.endMinute >= visitingTime.endHour * 60) {
							nameFlags.put(dateKey, false);
							return false;
						} else if (rm.status == 1 && rm.endHour * 60 + rm.endMinute >= visitingTime.startHour * 60) {
							nameFlags.put(dateKey, true);
							return true;
						}
					} else if (rm.endHour >= 0 && rm.startHour >= 0) {
						int startTime = rm.startHour * 60 + rm.startMinute;
						int endTime = rm.endHour * 60 + rm.endMinute;
						if (rm.status == 0) {
							if (startTime <= visitingTime.startHour * 60 && endTime >= visitingTime.endHour * 60) {
								if (startTime <= (visitingTime.startHour - 1) * 60) {
									startTime = (visitingTime.startHour - 1) * 60;
								}
								if (endTime >= (visitingTime.endHour + 1) * 60) {
									endTime = (visitingTime.endHour + 1) * 60;
								}

								if (endTime - startTime >= (visitingTime.endHour - visitingTime.startHour + 1) * 60) {
									nameFlags.put(dateKey, false);
									return false;
								}
							}
						} else if (rm.status == 1) {
							if (startTime <= visitingTime.endHour * 60 && endTime >= visitingTime.startHour * 60) {
								if (startTime <= (visitingTime.startHour - 1) * 60) {
									startTime = (visitingTime.startHour - 1) * 60;
								}
								if (endTime >= (visitingTime.endHour + 1) * 60) {
									endTime = (visitingTime.endHour + 1) * 60;
								}

								if (endTime - startTime >= 60) {
									nameFlags.put(dateKey, true);
									return true;
								}
							}
						}
					}
				}
			} else if (rm.ruleType == RuleType.ALL_YEAR) {// all year
				boolean dFlag = (wDay == 1 && rm.sunday == 1) || (wDay == 2 && rm.monday == 1) || (wDay == 3 && rm.tuesday == 1) || (wDay == 4 && rm.wednesday == 1) || (wDay == 5 && rm.thursday == 1) || (wDay == 6 && rm.friday == 1) || (wDay == 7 && rm.saturday == 1);
				if (rm.status == 1) {
					hasOpenStatus = true;
				}
				if (dFlag) {
					if ((rm.endHour < 0 && rm.startHour < 0) || (rm.endHour == 0 && rm.startHour == 0 && rm.endMinute == 0 && rm.startMinute == 0)) {
						if (rm.status == 0) {
							return false;
						} else if (rm.status == 1) {
							nameFlags.put(dateKey, true);
							return true;
						}
					} else if (rm.endHour < 0 && rm.startHour >= 0) {
						if (rm.status == 0 && rm.startHour * 60 + rm.startMinute <= visitingTime.startHour * 60) {
							nameFlags.put(dateKey, false);
							return false;
						} else if (rm.status == 1 && rm.startHour * 60 + rm.startMinute <= visitingTime.endHour * 60) {
							nameFlags.put(dateKey, true);
							return true;
						}
					} else if (rm.endHour >= 0 && rm.startHour < 0) {
						if (rm.status == 0 && rm.endHour * 60 + rm.endMinute >= visitingTime.endHour * 60) {
							nameFlags.put(dateKey, false);
							return false;
						} else if (rm.status == 1 && rm.endHour * 60 + rm.endMinute >= visitingTime.startHour * 60) {
							nameFlags.put(dateKey, true);
							return true;
						}
					} else if (rm.endHour >= 0 && rm.startHour >= 0) {
						int startTime = rm.startHour * 60 + rm.startMinute;
						int endTime = rm.endHour * 60 + rm.endMinute;
						if (rm.status == 0) {
							if (startTime <= visitingTime.startHour * 60 && endTime >= visitingTime.endHour * 60) {
								if (startTime <= (visitingTime.startHour - 1) * 60) {
									startTime = (visitingTime.startHour - 1) * 60;
								}
								if (endTime >= (visitingTime.endHour + 1) * 60) {
									endTime = (visitingTime.endHour + 1) * 60;
								}

								if (endTime - startTime >= (visitingTime.endHour - visitingTime.startHour + 1) * 60) {
									nameFlags.put(dateKey, false);
									return false;
								}
							}
						} else if (rm.status == 1) {
							if (startTime <= visitingTime.endHour * 60 && endTime >= visitingTime.startHour * 60) {
								if (startTime <= (visitingTime.startHour - 1) * 60) {
									startTime = (visitingTime.startHour - 1) * 60;
								}
								if (endTime >= (visitingTime.endHour + 1) * 60) {
									endTime = (visitingTime.endHour + 1) * 60;
								}

								if (endTime - startTime >= 60) {
									nameFlags.put(dateKey, true);
									return true;
								}
							} else if (startTime > endTime) {
								if (startTime <= (visitingTime.startHour - 1) * 60) {
									nameFlags.put(dateKey, true);
									return true;
								}
							}
						}
					}
				}
			}
		}

		final boolean res = !hasOpenStatus;
		nameFlags.put(dateKey, res);
		return res;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Poi) {
			Poi poi = (Poi) obj;
			return (poiId > 0 && poiId == poi.poiId)
					|| (mtripId > 0 && mtripId == poi.mtripId)
					|| (shareId > 0 && shareId == poi.shareId)
					|| (!StringUtils.isEmpty(localId) && localId.equalsIgnoreCase(poi.localId));
		}
		return false;
	}

	@Override
	public String toString() {
		return name;
	}

	public final String getAddress() {
		try {
			if (mapTitle != null) {
				return mapTitle;
			}

			final boolean hasAudio = !StringUtils.isEmpty(audioPath);
			final boolean hasMunicipality = !StringUtils.isEmpty(municipality);
			final String addressText = StringUtils.isEmpty(address2) ? "" : StringUtils.normalize(address2);

			if (!StringUtils.isEmpty(addressText)) {
				if (hasAudio && hasMunicipality) {
					mapTitle = addressText + "<br>" + audioPath + " - " + municipality;
				} else if (hasAudio) {
					mapTitle = addressText + "<br>" + audioPath;
				} else if (hasMunicipality) {
					mapTitle = addressText + ", " + municipality;
				} else {
					mapTitle = addressText;
				}
			} else if (hasAudio && hasMunicipality) {
				mapTitle = audioPath + " - " + municipality;
			} else if (hasAudio) {
				mapTitle = audioPath;
			} else if (hasMunicipality) {
				mapTitle = municipality;
			}
		} catch (final Exception e) {
			mapTitle = "";
			AppUtils.logError(e, false);
		}
		return mapTitle;
	}

	/**
	 * Builds the price list as HTML, cached after the first call
	 *
	 * @param database
	 *            database
	 * @param context
	 *            context
	 * @return price list
	 */
	public final String getPriceText(final Database database, final Context context) {
		try {
			if (database == null || context == null || mapSnippet != null) {
				return mapSnippet;
			}

			if (database != null && photos.isEmpty()) {
				ArrayList<PoiPrice> poiPrices = new ArrayList<PoiPrice>();
				AppUtils.closeCursor(null);
				photos = poiPrices;
			}
			CurrencyRate curCurrency = CurrencyRate.loadSelected(database);
			for (PoiPrice price : photos) {
				if (mapSnippet == null) {
					mapSnippet = "";
				}
				if (price.price < 0) {
					mapSnippet += price.label;
				} else if (price.price == 0) {
					mapSnippet += price.label;
					mapSnippet += ": " + TextHelper.formatLabel(context.getString(R.string.Free), context);
					mapSnippet += "<br>";
				} else {
					mapSnippet += price.label;
					mapSnippet += ": " + GuideUtils.formatPriceWithConversion(price.price, curCurrency, context, database);
					mapSnippet += "<br>";
				}
			}
		} catch (final Exception e) {
			mapSnippet = "";
			AppUtils.logError(e, false);
		}
		return mapSnippet;
	}

	public final CharSequence getFormattedPrice(Database database) {
		double price = PoiPrice.getPrice(database, mtripId);
		// -1 is no price: the page hides an empty one. The converted part comes as coloured markup.
		if (price < 0) return "";
		return AppUtils.fromHtml(GuideUtils.formatPriceWithConversion(price, CurrencyRate.loadSelected(database), database.context, database));
	}

	public final Spanned formatDescription(final Database database) {
		try {
			final StringBuilder description = new StringBuilder();

			final String openingHoursText = getOpeningHoursText(database, database.context);
			if (openingHoursText != null && openingHoursText.length() > 0) {
				description.append(openingHoursText);
				String htmld = StringUtils.isEmpty(description.toString()) ? "" : description.toString();
				if (description.toString().endsWith("<br>")) {
					try {
						htmld = htmld.substring(0, htmld.lastIndexOf("<br>"));
					} catch (Exception e) {
						AppUtils.logError(e, false);
					}
				}
				return AppUtils.fromHtml(htmld);
			}
		} catch (final Exception e) {
			AppUtils.logError(e, false);
			return null;
		}
		return null;
	}

	public final String getOpeningHoursText(final Database database, final Context context) {
		loadRules(database, null, null);
		if (database == null || context == null || items == null || items.isEmpty()) {
			return "";
		}

		try {
			if (hint != null) {
				return hint;
			}

			final StringBuilder result = new StringBuilder();
			Collections.sort(items);
			final DateFormat formatter = AppUtils.getDayMonthFormat(database.context);
			final Locale locale = AppPreferences.getLocale(context);
			final String language = locale.getLanguage();

			String allYear = "";
			String closedDays = "";
			String dteriods = "";

			for (int i = 0; items != null && i < items.size(); i++) {
				final Note info = items.get(i);

				if (info.isCustomRule()) {
					if ("coupon".equalsIgnoreCase(type)) {
						result.append(TextHelper.describeRule(context, info, language));
					} else {
						result.append(TextHelper.describeRule(context, info, language) + "<br>");
					}
				} else if (info.isTextRule()) {
					if (!StringUtils.isEmpty(info.text)) {
						result.append(info.text);
						result.append("<br>");
					}
				} else if (info.ruleType == RuleType.FOR_PERIOD) {
					result.append(TextHelper.describeRule(context, info, language));
					result.append("<br>");
				} else if (info.ruleType == RuleType.ON_DATE) {
					final Calendar c = Calendar.getInstance();
					c.setTime(info.date);

					final String note = TextHelper.getRuleNote(database.context, info);
					if (StringUtils.isEmpty(note)) {
						closedDays += formatter.format(info.date);
						closedDays += ", ";
					} else {
						dteriods += TextHelper.describeRule(context, info, language);
						dteriods += ", ";
					}
				} else if (info.ruleType == RuleType.ALL_YEAR) {
					allYear += TextHelper.describeRule(context, info, language);
				}
			}

			String htmlData = result.toString();
			final int i = htmlData.lastIndexOf("<br>");
			if (i != -1 && i == htmlData.length() - 4) {
				htmlData = htmlData.substring(0, i);
				result.setLength(0);
				result.append(htmlData);
			}

			if (allYear.length() > 0) {
				if (result.length() > 0) {
					result.append(allYear);
					result.append("<br>");
				} else {
					result.append(allYear);
					result.append("<br>");
				}
			}

			if (closedDays.length() > 2) {
				closedDays = closedDays.substring(0, closedDays.length() - 2);
			}
			if (closedDays.length() > 0) {
				result.append(closedDays);
				result.append(": ");
				result.append(TextHelper.formatLabel(database.context.getString(R.string.Closed), database.context));
			}

			if (dteriods.length() > 2) {
				dteriods = dteriods.substring(0, dteriods.length() - 2);
			}
			if (dteriods.length() > 0) {
				result.append(dteriods);
			}

			hint = result.toString();
		} catch (final Exception e) {
			hint = "";
			AppUtils.logError(e, false);
		}
		return hint;
	}

	public final String getCategoriesText(final Database database) {
		if (database == null) {
			return "";
		}

		if (attributeMap.isEmpty()) {
			attributeMap = loadFacilities(database, mtripId);
		}

		if (attributeMap != null && !attributeMap.isEmpty()) {
			final StringBuilder sb = new StringBuilder();

			int idx = 0;
			for (Map.Entry<String, ArrayList<String>> entry : attributeMap.entrySet()) {
				final StringBuilder facilities = new StringBuilder();
				for (String facility : entry.getValue()) {
					if (!StringUtils.isEmpty(facility)) {
						facilities.append(facility);
						facilities.append(", ");
					}
				}
				final String facilitiesTxt = facilities.toString();

				sb.append(idx > 0 ? "<br>" : "");
				sb.append("<br>");
				sb.append(HtmlUtils.emphasize(HtmlUtils.colorize(entry.getKey(), AppUtils.toHexColor(ContextCompat.getColor(database.context, R.color.mainColor)))));
				sb.append("<br>");
				sb.append(facilitiesTxt.substring(0, facilitiesTxt.length() - 2));
				idx++;
			}
			return sb.toString();
		}
		return "";
	}

	// Groups the hotel facility names of the given POI by facility type, in the selected language.
	private static HashMap<String, ArrayList<String>> loadFacilities(Database database, int id) {
		HashMap<String, ArrayList<String>> facilities = new HashMap<String, ArrayList<String>>();
		String lang = " left join zguide on zguide.zisselected=1 " +
				" left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF " +
				"and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1" +
				" " + " LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 ) " +
				" left join ZLANGUAGE LANGUAGE on " + "case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == ( " + " SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM " + " LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF " +
				"and ul.zcode=zlanguage.zcode " + ") LIMIT 1  ) ==1  " + "then LANGUAGE.ZUSERLANGUAGE =" + "1"+
				"  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end";

		String join = lang + "  " + "LEFT JOIN ZPOIHOTELFACILITY ON ZPOIHOTELFACILITY.ZPOI=ZPOI.zidmtrip " +
				"LEFT JOIN ZHOTELFACILITYTRANSLATION ON ZPOIHOTELFACILITY.zhotelfacility=ZHOTELFACILITYTRANSLATION.zhotelfacility " +
				"LEFT JOIN ZHOTELFACILITY ON ZPOIHOTELFACILITY.zhotelfacility=zhotelfacility.zidmtrip " +
				"LEFT JOIN ZFACILITYTYPE ON ZHOTELFACILITY.zfacilitytype=ZFACILITYTYPE.zidmtrip " +
				"LEFT JOIN ZFACILITYTYPETRANSLATION ON ZFACILITYTYPE.zidmtrip=ZFACILITYTYPETRANSLATION.ZFACILITYTYPE";

		try (Cursor cursor = database.query("ZPOI", join, new String[] { "ZHOTELFACILITYTRANSLATION.zname", "ZFACILITYTYPETRANSLATION.zname" }, "ZPOI.zidmtrip=" + id + " AND ZFACILITYTYPETRANSLATION.zlanguage=language.zcode" + " AND ZHOTELFACILITYTRANSLATION.zlanguage=language.zcode ", null, "ZFACILITYTYPETRANSLATION.zidmtrip,ZFACILITYTYPETRANSLATION.zname", true)) {
			while (cursor != null && cursor.moveToNext()) {
				String facilityName = cursor.getString(0);
				String typeName = cursor.getString(1);
				if (facilities.containsKey(typeName)) {
					facilities.get(typeName).add(facilityName);
					continue;
				}
				ArrayList<String> names = new ArrayList<String>();
				names.add(facilityName);
				facilities.put(typeName, names);
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return facilities;
	}
	/** False once release() has dropped the details the page loaded. */
	public final boolean isLoaded() {
		return !released;
	}
	private boolean released;
	public final void release() {
		released = true;
		if (items != null) { items.clear(); items = null; }
		if (photos != null) { photos.clear(); photos = null; }
		if (attributeMap != null) { attributeMap.clear(); attributeMap = null; }
		description = null;
		mapTitle = null;
		featureText = null;
		mapSnippet = null;
		hint = null;
	}
	public final String getDescription() {
		return "tel:" + phone;
	}
	public final boolean isCompatible(int otherId) {
		return this.creatorId <= 0 || otherId <= 0 || this.creatorId == otherId;
	}
	public final Object[] toValues() {
		Object[] values = new Object[23];
		values[0] = this.poiId;
		values[1] = this.name;
		values[2] = this.rating;
		values[3] = this.picture;
		values[4] = this.priceRange;
		values[5] = this.categoryName;
		values[6] = this.distanceText;
		values[7] = this.usedInTrip ? 1 : 0;
		values[8] = this.subjectId;
		values[9] = this.mtripId;
		values[10] = this.favorite2 ? 1 : 0;
		values[11] = this.isHidden ? 1 : 0;
		values[12] = this.sortOrder2;
		values[13] = this.brand;
		values[14] = this.municipality;
		values[15] = this.favorite ? 1 : 0;
		values[16] = this.symbol;
		values[17] = this.active;
		values[18] = this.yelpUrl;
		values[19] = this.type;
		values[20] = this.pictureId;
		values[21] = this.durationMinutes;
		values[22] = this.mainColor;
		return values;
	}
	public final MarkerOptions toMarkerOptions(BitmapDescriptor icon, boolean transit) {
		return new MarkerOptions().position(new LatLng(getLatitude(), getLongitude())).icon(icon).snippet(new StringBuilder().append(poiId).append(",").append(rating).append(",").append(subjectId).append(",").append(mainColor).append(",").append(symbol).append(",-1,").append(transit ? picture : name).append(",").append(mtripId).toString()).title(name);
	}
	public static String subjectColumns() {
		return " ZSUBJECT.ZIDMTRIP" + " AS  ZSUBJECT_ZIDMTRIP";
	}
}
