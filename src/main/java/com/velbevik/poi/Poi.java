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

public class Poi extends org.mapsforge.a.a.a_2   {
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
    private final HashMap<Date, DateFlag> resultCache=new HashMap<>();
    public final HashMap<Date, Boolean> dateFlags=new HashMap<>();
    private final HashMap<String,Boolean>nameFlags=new HashMap<>();
    public int accommodationId;
    public float rating = 1.0f;
    public int ratingCount;
    public int numberOfVotes = 0;
    public int visitCount =0;
    public String shortName;
    private boolean fromCruise;
    public int rowStart;

    public String startTime;
    public int lastIndex = -1;

    public int position = -1;

    public String distanceText;
    public String audioGuideUrl;
    public boolean isHidden = false;
    public boolean hasMultiplePictures;
    public boolean isFree = false;
    public boolean hasNearby = false;
    public boolean hasTourPass = false;
    public boolean hasDiscount;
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
    public long createdAt;
    public String localId;
    public boolean isNew;
    public String name;
    public String brand;
    public int sortOrder2;
    public String homepage;
    public int subjectId;
    public String address;
    public int priority;
    public String street;
    public int sequence;
    public double distance;
    public String menuText;
    public int durationMinutes;
    public String houseNo;
    public int cityId;
    public boolean isCruise;
    public String picture;
    public boolean alreadySuggested;
    public String description;
    public int userId;
    public boolean isPrivate;
    public String type;

    public int creatorId;
    public String municipality;
    public int shareId = -1;
    public boolean favorite2;
    public boolean favorite;
    public boolean active;
    public String phone;
    public String email;
    public boolean isLocal;
    public String openingHours;
    public boolean hasValidPeriod;
    public String reservationCode;
    public boolean usedInTrip;
    public int mtripId;
    public int bookingId = -1;
    public int mainColor;
    public boolean showRating = true;
    public double duration;
    public boolean hasYelp;
    public String yelpUrl;
    public int categoryId;
    public boolean isFavorite;
    public String symbol;
    public int cityAreaId;
    public int cityId2;
    public int poiId;
    public int pictureId;
    public String note;
    public String description2;
    public boolean hasReview;
    public String bookingUrl2;

    public String audioPath;
    public PoiPicture[] pictures;
    public String featureText;
    public String bookingUrl;
    public String analyticsGuideName;
    public String analyticsSubjectName;
    public String analyticsCategoryName;

    private String mapTitle = null;
    private String mapSnippet = null;
    private String hint = null;

    private ArrayList<Note> items = new ArrayList<Note>();
    private HashMap<String, ArrayList<String>> attributeMap = new HashMap();

    private ArrayList<PoiPrice> photos = new ArrayList<PoiPrice>();

    public Poi() {
        super();
    }

    public Poi(int poiId) {
        super();
        this.poiId = poiId;
    }

    public Poi(int poiId, int id){
        this(poiId);
        mtripId = id;
    }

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

    public static Poi fromJson(org.a.c_2 obj){
        Poi poi=new Poi();
        poi.categoryId=obj.optInt("category_id");
        poi.cityId=obj.optInt("city_id");
        poi.email=obj.optString("email");
        poi.isEnabled=true;
        poi.isPrivate=true;
        poi.houseNo=obj.optString("house_no");
        poi.shareId=obj.optInt("id");
        poi.localId=obj.optString("id_local");
        poi.setLatitude(obj.optDouble("latitude"));
        poi.setLongitude(obj.optDouble("longitude"));
        poi.name=obj.optString("name");
        poi.phone=obj.optString("phone");
        poi.mtripId=obj.optInt("poi_id");
        poi.street=obj.optString("street");
        poi.subjectId=obj.optInt("subject_id");
        poi.zip=obj.optString("zip");
        poi.description=obj.optString("description");
        poi.userId= obj.optInt("user_id");
        poi.alreadySuggested=true;
        return poi;
    }
    public Poi(org.a.c_2 pSidebarJsonObject) {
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
        zip =StringUtils.sanitize(pSidebarJsonObject.optString("zip"));
        alreadySuggested=true;
        fromCruise=pSidebarJsonObject.optBoolean("from_cruise");
        final org.a.a_2 pictureArray= pSidebarJsonObject.optJSONArray("pictures");
        if(pictureArray!=null&&pictureArray.a.size()>0){
            pictures=new PoiPicture[pictureArray.a.size()];
            for(int i=0;i<pictureArray.a.size();i++){
                final org.a.c_2 jsonObject=pictureArray.i(i);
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
                    " AND (ZOPERATIONHOURS.zendDate >=" + TimeUtils.normalizeDate(Calendar.getInstance().getTime()).getTime()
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
            AppUtils.handleException(e, false);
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
            AppUtils.handleException(e, false);
        }
        return lCursor;
    }

}
