/*
 * Syncs voyages from server JSON into the local database. saveVoyages replaces the stored voyage
 * list from a list payload. fetchVoyage requests one voyage through GuideApi: a 200 response goes
 * to saveVoyageData, which rebuilds the voyage's destinations, visits, flights, trip days and
 * documents, and any other successful status goes to saveVoyageSummary. Each import method manages
 * its own database transactions and reports a numeric code, either 0 or -10 on success or a
 * negative code on failure. buildFlightPayload is separate: it converts a flight lookup object
 * into the snake_case flight JSON the rest of the code stores.
 */
package com.velbevik.cursor;

import android.content.ContentValues;
import android.content.Context;

import com.velbevik.api.GuideApi;
import com.velbevik.database.Database;
import com.velbevik.database.IndexImporter;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.ActiveItemsSync;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.model.base.BaseEntity;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.dao.services.EventIntentService;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.guides.R;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.poi.ExcludedPoiSync;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.ReviewSyncer;
import com.velbevik.poi.ScheduleNotifications;
import com.velbevik.poi.TagDao;
import com.velbevik.poi.TripCleanup;
import com.velbevik.poi.TripQueries;
import com.velbevik.poi.TripVisits;
import com.velbevik.poi.UserProfile;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.ItineraryDay;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.NotificationReceiver;
import com.velbevik.http.ApiResponse;
import com.velbevik.time.TimeUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.DateFormats;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Has only static methods and no fields, so every call works only on the context, database and
 * JSON passed in.
 */
public final class VoyageSync {
	
	/**
	 * Returns 0 once a "voyages" array has been processed, and -501 when the array is missing or
	 * anything throws. A null value or activity also ends in the catch and -501. Voyages are saved
	 * in list order inside one transaction, and the first one listed becomes the main trip.
	 */
	public static int saveVoyages(JSONObject value, final BaseMtripActivity activity) {
    	VoyageSync.class.getName();
        new Diagnostics();
        // Stays null until getInstance succeeds; the catch only touches db when transactionOpen is
        // true, and that flag is set only after db is assigned.
        Database db = null;
        boolean transactionOpen = false;
        try {
            // optJSONArray returns null both for a missing key and for a value that is not an
            // array, and either case skips the import and returns -501.
            JSONArray voyages = value.optJSONArray("voyages");
            db = SharePostDao.getInstance(activity.getApplicationContext());

            if(voyages != null) {
            	AppPreferences.registerReceivers(activity.getApplicationContext());
                AppSettings.reset();
                // ZGROUPINFO is emptied before the loop because every voyage re-imports its
                // group_infos in the loop below.
                db.delete("ZGROUPINFO", null);
                int size = voyages.length();
                // Start and end dates are read as GMT so the stored instants do not depend on the
                // device zone.
                SimpleDateFormat gmtFormat = DateFormats.createFormat();
              
                gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                db.beginTransaction();
                transactionOpen = true;
                // Collects the id of every voyage reached by the loop, for the delete of voyages
                // that are no longer listed.
                ArrayList<Integer> voyageIds = new ArrayList<Integer>();
                JSONObject currentVoyage;
                BaseEntity entity;
                IndexImporter importer;
                // The loop stops early when the activity is finishing. The transaction is still
                // committed, but the delete of the voyages that are not listed is skipped.
                for (int i = 0; (i < size) && (activity.isFinishing() == false); i++) {
                    // A non-object entry gives null here, and the optInt call below then throws
                    // into the outer catch, which ends the transaction without committing and
                    // returns -501.
                    currentVoyage = voyages.optJSONObject(i);
                    // The id is recorded before the try, so a voyage whose fields fail to parse is
                    // still kept by the delete of the voyages that are not listed.
                    voyageIds.add(Integer.valueOf(currentVoyage.optInt("id")));
                    try {
                        // The importer comes from db.context on each pass, so the flush after the
                        // loop uses the importer that saved these entities.
                        importer = IndexImporter.getInstance(db.context);
                        Context context = db.context;
                        entity = new BaseEntity();
                        entity.id = currentVoyage.optInt("id");
                        entity.name = currentVoyage.optString("name");
                        entity.groupId = VoyageQueries.getGroupId(currentVoyage);
                        entity.firstGuideSku = currentVoyage.optString("first_guide_sku");
                        entity.travelHeaderUrl = currentVoyage.optString("travel_header_url");
                        // Slot 0 holds the start date and slot 1 the end date; a missing or empty
                        // date leaves its slot null.
                        entity.dates = new Date[2];
                        entity.voyageType = currentVoyage.optString("voyage_type");
                        entity.creatorId = currentVoyage.optInt("creator_id");
                        // An empty or missing role is stored as "traveler".
                        entity.role = StringUtils.defaultIfEmpty(currentVoyage.optString("role"), "traveler");
                    	// The travelers string is passed through StringUtils.decrypt with a key
                    	// built from three string resources before it is stored on the entity.
                    	entity.travelers = StringUtils.decrypt(StringUtils.buildKey(context.getString(R.string.ASDADFGTT_sk),
                                context.getString(R.string.ASDADFGTT_em), context.getString(R.string.ASDADFGTT_ss)),
                                currentVoyage.optString("travelers"));
                        entity.json = currentVoyage.toString();
                        String date = currentVoyage.optString("start_date");
                        if (StringUtils.isEmpty(date) == false) {
                            // A parse failure here is caught by the inner catch, so this voyage's
                            // entity is not saved, but its group infos below are still imported.
                            entity.dates[0] = gmtFormat.parse(date);
                        }
                        date = currentVoyage.optString("end_date");
                        if (StringUtils.isEmpty(date) == false) {
                            entity.dates[1] = gmtFormat.parse(date);
                        }
                        importer.saveEntity(entity, false);
                    }
                    catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                    // Runs outside the inner try, so group infos are imported for every voyage
                    // reached, even one whose entity failed.
                    GroupInfo.importGroups(db, currentVoyage.optJSONArray("group_infos"), -1, false);
                }
                // The flush comes before setTransactionSuccessful so the importer's pending work
                // is committed with the voyages.
                IndexImporter.getInstance(db.context).flush();
                db.setTransactionSuccessful();
                db.endTransaction();
                transactionOpen = false;

                // Delete all voyages that were not in the received list
                if (voyageIds.size() == size) {
                    // Runs after the transaction has ended, so it is not part of the commit.
                    // Example: 5 voyages received but the activity finishes after 3 gives 3 ids
                    // against size 5, and the delete is skipped, so no stored voyage is removed on
                    // the strength of a partial list.
                    db.delete("ZVOYAGE", " zidmtrip not in (" + StringUtils.join(voyageIds) + ")");
                }

                // Stores the time of this update in whole seconds.
                GuideQueries.setTravelUpdate(db, System.currentTimeMillis() / 1000L);
                //Update zmaintrip flag
                if (voyages.length() > 0) {
                    // getJSONObject throws if the first entry is not an object; by then the
                    // transaction is closed, so the catch only logs and the method returns -501.
                    VoyageQueries.setTripAsMain(db, voyages.getJSONObject(0).optInt("id"));
                }
                return 0;
            }
        }
        catch (Throwable t) {
            AppUtils.logError(t, false);
            // Ends the transaction without marking it successful.
            if (transactionOpen) {
                // The importer's batch is nested in this transaction, so it is ended first.
                try {
                    IndexImporter.getInstance(db.context).flush();
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                db.endTransaction();
            }
        }
		// Reached both after a Throwable and when "voyages" was absent.
		return -501;
	}

    /**
     * Returns -1 when the activity is null or finishing, before or just after the full save, -500
     * when the request gets no response or an unsuccessful one, -501 on any exception, the save
     * method's code when it is not -10, and -10 on success.
     */
    public static int fetchVoyage(int voyageId, final BaseMtripActivity activity) {
    	if(activity == null || activity.isFinishing()) return -1;
         
        try {
            JSONObject jsonResult, voyage;
            int response;
            final BaseMtripActivity baseActivity = activity;

            Context context = activity.getApplicationContext();
            // onResult ignores progress. isRunning reports false once the activity finishes, which
            // stops the loops in the save methods that check it.
            SyncProgressCallback resultCallback = new SyncProgressCallback() {
                @Override
                public void onResult(double[] results, String status, ApiResult apiResult) {
                }
                @Override
                public boolean isRunning() {
                    return baseActivity != null && baseActivity.isFinishing() == false;
                }
            };
            
            SharePostDao db = SharePostDao.getInstance(activity.getApplicationContext());
            // A voyageId of -1 is replaced by the stored main voyage's id, and that id is used for
            // every call below.
            if (voyageId == -1) voyageId = VoyageQueries.getMainVoyageId(db); // callers pass -1 for the main voyage
            // Only the first value from getVoyageTimestamps is sent with the request.
            ApiResponse apiResponse = GuideApi.getVoyage(context, voyageId, VoyageQueries.getVoyageTimestamps(db, voyageId)[0]);
            if(apiResponse == null || apiResponse.isSuccessful() == false) return -500;
            // A body that is not valid JSON throws here and ends in the catch with -501.
            jsonResult = new JSONObject(((String)apiResponse.body));

            // A 200 status carries the full voyage and goes to saveVoyageData. Any other status
            // that isSuccessful accepted carries a summary and goes to saveVoyageSummary.
            if (apiResponse.statusCode == 200) {
                voyage = jsonResult.optJSONObject("voyage");
                // Reminders and geofences are scheduled before saveVoyageData runs, so they are
                // set up even when the save then fails.
                CheckingFlightReceiver.scheduleVoyageReminders(context, voyageId);
                NotificationReceiver.scheduleVoyageGeofences(voyageId, db);
                response = VoyageSync.saveVoyageData(db, jsonResult, voyageId, true, resultCallback);
                // A finishing activity returns -1 even after a successful save, which skips the
                // role actions and the download below.
                if (activity.isFinishing()) return -1;
                // A missing "voyage" object makes this call throw, so the method returns -501.
                String role = StringUtils.defaultIfEmpty(voyage.optString("role"), "traveler");
                // Only roles that are not traveler roles queue the two event service actions.
                if (!UserProfile.isTravelerRole(role)) {
                    EventIntentService.enqueueAction(context, 10);
                    EventIntentService.enqueueVoyageAction(context, voyageId);
                }
                // Any code other than -10 from the save is returned unchanged. On -10, the fast
                // download starts only when the main voyage has details that have not expired, and
                // this check uses the main voyage, not necessarily voyageId.
                if (response != -10) {
                    return response;
                } else {
                    ItineraryDay itineraryDay = VoyageQueries.getMainVoyageDetails(db);
                    if (itineraryDay != null && !itineraryDay.isExpired()) {
                        DownloadLauncher.startFastDownload(context, false, false);
                    }
                }
            }
            else {
                voyage = jsonResult.optJSONObject("voyage");
                // In the summary path, checkScheduleChanged runs only after the summary save
                // returns -10.
                response = VoyageSync.saveVoyageSummary(db, voyage, voyageId, resultCallback);
                if (response != -10) return response;
                SyncBroadcasts.checkScheduleChanged(context, voyageId, db, voyage);
            }
            response = -10;
            return response;
        }
        catch (Exception e) {
            AppUtils.logError(e, false);
        }
        return -501;
    }
    
    /**
     * Imports one voyage payload and returns -10 on success or -501 on any Throwable. When
     * saveVoyage is false, the voyage row's own fields are left alone and only its related data is
     * rebuilt. The transaction opened for the re-import holds every visit's nested transaction and
     * is committed after the main trip import. The finally block commits and ends one more level,
     * closing the transaction opened for the documents and the status update. On a Throwable, the catch ends every level still open without committing, and
     * the finally ends none.
     */
    public static int saveVoyageData(final SharePostDao db, JSONObject value, int voyageId, boolean saveVoyage, SyncProgressCallback resultCallback) {
        // Counts transactions begun and not yet ended, so the catch can end exactly those still
        // open.
        int openTransactions = 0;
        VoyageSync.class.getName();
        new Diagnostics();
 
        try {
            JSONObject voyage = value.optJSONObject("voyage");
            // A missing "voyage" object makes this line throw, so the method returns -501 before
            // any transaction is opened.
            String role = voyage.optString("role");
            boolean isTravelerRole = UserProfile.isTravelerRole(role);
            final Context context = db.context;
            final StoragePaths paths = StoragePaths.getInstance(context);
            VoyageSync.class.getName();
            new Diagnostics();
            
            String path;
            int size;
            ContentValues values = new ContentValues();
            File f;

            //Update simple data
            if(saveVoyage) {
                // The voyage fields are written through the shared values object, which is cleared
                // before the re-import reuses it.
                VoyageQueries.saveVoyageFromJson(db, voyage, voyageId, values);
            }
            // The tracking flag and the removal of the stored key happen outside every
            // transaction, so they remain even when the import later fails.
            AppPreferences appPrefs = AppPreferences.getInstance(context);
            //Mark tracking as active
            appPrefs.writeBoolean("HAS_TRACKING_ACTIVED", true);
            //Delete current tracking persistence
            appPrefs.removeKey("KTTSSL");

            JSONObject visit;
            // localFormat and gmtFormat are set to GMT below. dateFormat and dayFormat keep the
            // zone their factory gives them, and baseFormat uses the device default zone because
            // its 'Z' is a literal, not an offset.
            SimpleDateFormat localFormat = DateFormats.createFormat();
            SimpleDateFormat gmtFormat = DateFormats.createUtcFormat();
            SimpleDateFormat dateFormat = DateFormats.createUtcFormat();
            SimpleDateFormat baseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            SimpleDateFormat dayFormat = DateFormats.createFormat();
            localFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            SimpleDateFormat departureZoneFormat = DateFormats.createUtcFormat();
            SimpleDateFormat simpleDateFormat = DateFormats.createUtcFormat();
            gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                     
            //Delete previously synchronized voyage data file
            path = paths.getVoyagePath(voyageId);
            f = new File(path);
            if (f.exists()) {
            	f.delete();
            }
            //Re-import data
            values.clear();
            // This transaction stays open across the whole visit loop and the main trip import,
            // and is committed after the main trip import.
            db.beginTransaction();
            openTransactions++;
            TripCleanup.clearVoyageData(db, voyageId);
            //Delete destinations of this voyage that have no local id
            db.delete("zdestinations", "zvoyageid=" + voyageId + " AND (ZIDLOCAL is null or ZIDLOCAL like '' or ZIDLOCAL like 'null' )", null);
            ReviewSyncer.deleteForVoyage(db, voyageId);
            // Ancillaries are stored under the group id taken from the voyage JSON.
            AncillaryQueries.saveAncillaries(voyage.optJSONArray("ancillaries"), VoyageQueries.getGroupId(voyage), resultCallback, db);

            TagDao.saveTags(db, value.optJSONArray("tags"), values);

            // Import contextual alerts
            ScheduleNotifications.syncScheduleRelations(context, voyageId,
            		voyage.optJSONArray("contextual_notifications"));
            
            
            final String voyageType = voyage.optString("voyage_type");
            // The comparison ignores case, so for example "Organized_Trip" also counts as a guide
            // booking.
            final boolean isGuideBooking = "organized_trip".equalsIgnoreCase(voyageType)
                    || "organized_trip_2".equalsIgnoreCase(voyageType) || "default_new".equalsIgnoreCase(voyageType);
            JSONObject mainTrip = voyage.optJSONObject("main_trip");
            // The -1 and 0 defaults remain when there is no main trip or no dates. The Math.max
            // and Math.min calls further down then give 0 for the start and -1 for the end.
            long tripStartDate = -1, tripEndDate = -1;
            long mainTripStartDate = 0, mainTripEndDate = 0;
            //Dates for organized trip days
            int startTimeZone = 1;
            int showCrucero = 0;
            int mainTripDays = 0;
            Date[] tripDays = null;
            Date[] filterDays = null;
            //Import main trip 
            if (isGuideBooking && mainTrip != null) {
                //Retrieve the start date and end date of main trip
                JSONObject mainTripInformation = mainTrip.optJSONObject("destinations");
                String tripStartString = voyage.optString("start_date");
                String tripEndString = voyage.optString("end_date");
                String mainTripStartString = mainTripInformation.optString("start_date");
                String mainTripEndString = mainTripInformation.optString("end_date");
                //Import organized trip accommodations
                ReviewSyncer.sync(-1, voyageId, mainTrip.optInt("trip_id"), mainTripInformation.optJSONArray("accommodations"), localFormat, resultCallback, db);
                //Build days for organized trip	
                if (StringUtils.isEmpty(tripStartString) == false && StringUtils.isEmpty(tripEndString) == false) {
                    //Retrieve date of mainTip and internal trip
                    tripStartDate = localFormat.parse(tripStartString).getTime();
                    tripEndDate = localFormat.parse(tripEndString).getTime();
                    mainTripStartDate = gmtFormat.parse(mainTripStartString).getTime();
                    mainTripEndDate = gmtFormat.parse(mainTripEndString).getTime();
                    // Counts days inclusively. Example: if daysBetween gives 4 between the main
                    // trip's first and last days, mainTripDays is 5.
                    mainTripDays = (int) Math.round(TimeUtils.daysBetween(TimeUtils.startOfDay(mainTripStartDate), TimeUtils.startOfDay(mainTripEndDate)) + 1.0);
                    //Determine the differences of  dates
                    startTimeZone = (int) Math.round(TimeUtils.daysBetween(TimeUtils.startOfDay(tripStartDate), TimeUtils.startOfDay(mainTripStartDate)));
                    int endTimeZone = (int) Math.round(TimeUtils.daysBetween(TimeUtils.startOfDay(tripEndDate), TimeUtils.startOfDay(mainTripEndDate)));
                    //Difference between days
                    if (startTimeZone < 0) {
                        showCrucero = Math.abs(startTimeZone);
                    } else {
                        startTimeZone = 1;
                        showCrucero = 0;
                    }
                    // When the main trip ends after the voyage, the extra days are cut off.
                    // Example: 5 main trip days with a main trip ending one day later than the
                    // voyage leaves 4.
                    if (endTimeZone > 0) {
                        mainTripDays = mainTripDays - endTimeZone;
                    }
                    //Create trip days
                    ArrayList<Date> tDays = new ArrayList<Date>();
                    Date startDate, tripDay;
                    double numberOfDays;
                    Calendar calendar = Calendar.getInstance();
                    // The two organized types cover the whole voyage from its own start day.
                    // default_new covers only the overlap, from the later of the two starts to the
                    // earlier of the two ends.
                    if ("organized_trip".equalsIgnoreCase(voyageType) || "organized_trip_2".equalsIgnoreCase(voyageType)) {
                        numberOfDays = TimeUtils.daysBetween(tripStartDate, tripEndDate);
                        calendar.setTimeInMillis(dayFormat.parse(tripStartString).getTime());
                    } else {
                        numberOfDays = TimeUtils.daysBetween(Math.max(tripStartDate, mainTripStartDate), Math.min(tripEndDate, mainTripEndDate));
                        calendar.setTimeInMillis(Math.max(dayFormat.parse(mainTripStartString).getTime(), dayFormat.parse(tripStartString).getTime()));
                    }
                    // Moves the calendar to the start of its day, so each Date stored in tDays
                    // marks the beginning of a day.
                    TimeUtils.startOfDay(calendar);
                    tripDay = calendar.getTime();
                    tDays.add(tripDay);
                    // The first day is always added. The loop adds one more day for each i below
                    // numberOfDays, so 3.0 gives 4 days in total and 3.5 gives 5. A stopped
                    // callback ends the loop early and leaves fewer days.
                    if (numberOfDays >= 1) {
                        for (int i = 0; (i < numberOfDays) && resultCallback.isRunning(); i++) {
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            tripDay = calendar.getTime();
                            tDays.add(tripDay);
                        }
                    }
                    //Calculate days for organized trip
                    tripDays = tDays.toArray(new Date[0]);
                    //Create the order of filtering days for organized trip
                    ArrayList<Date> fDays = new ArrayList<Date>();
                    calendar = Calendar.getInstance();
                    // filterDays is built only for the organized types and covers the overlap with
                    // the main trip. For default_new it stays null.
                    if ("organized_trip".equalsIgnoreCase(voyageType) || "organized_trip_2".equalsIgnoreCase(voyageType)) {
                        numberOfDays = TimeUtils.daysBetween(Math.max(tripStartDate, mainTripStartDate), Math.min(tripEndDate, mainTripEndDate));
                        calendar.setTimeInMillis(Math.max(dayFormat.parse(mainTripStartString).getTime(), dayFormat.parse(tripStartString).getTime()));
                        TimeUtils.startOfDay(calendar);
                        startDate = calendar.getTime();
                        fDays.add(startDate);
                        if (numberOfDays >= 1) {
                            for (int i = 0; (i < numberOfDays) && resultCallback.isRunning(); i++) {
                                calendar.add(Calendar.DAY_OF_MONTH, 1);
                                startDate = calendar.getTime();
                                fDays.add(startDate);
                            }
                        }
                        filterDays = fDays.toArray(new Date[0]);
                    }
                }
            }

            // mainTripId is the main trip's trip_id, or -1 if there is none. It is stored as
            // ZMAINTRIP on every visit row.
            int mainTripId = -1;
            // A main trip without trip_id gives 0 from optInt.
            if (voyage.has("main_trip") && mainTrip != null) {
                mainTripId = mainTrip.optInt("trip_id");
            }

            //Import excluded POIs
            ExcludedPoiSync.importExcludedPois(voyage.optJSONObject("excluded_pois"), db);

            //Recuperar todos los visitas del voyage
            JSONArray visits = voyage.optJSONArray("voyage_items");
            // These language codes are handed to each saveFlight call.
            ArrayList<String> languageCodes = GuideQueries.getAppLanguageCodes(db);


            size = (visits != null) ? visits.length() : 0;
            Integer.valueOf(size);
            //Walk thru data and look for activities, cruises, transportations or destinations
            StringBuilder airports = new StringBuilder();
            // Each saveFlight call receives the previous call's result and returns the next value,
            // starting from -1.
            long flightDate = -1;
            ArrayList<String> airportCodes = new ArrayList<String>();
            // The checks run in order: activities, cruise, transport_id above zero, destinations.
            // Only the first match is imported, and a visit matching none of them just opens and
            // commits an empty transaction.
            for (int i = 0; (visits != null) && (i < visits.length()) && resultCallback.isRunning(); i++) {
                // values is shared across visits, so it is cleared first to stop one visit's
                // columns leaking into the next insert.
                values.clear();
                // A non-object entry gives null, and visit.has then throws, which ends every open
                // transaction without committing.
                visit = visits.optJSONObject(i);
                // Each visit runs in its own nested transaction inside the one opened for the re-import.
                db.beginTransaction();
                openTransactions++;
                //actividades
                if (visit.has("activities")) {

                    JSONObject activity = visit.optJSONObject("activities");
                    if (activity != null) {
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        values.put("ZACTIVITYID", Integer.valueOf(activity.optInt("id")));
                        values.put("ZHASVC", Integer.valueOf(0));
                        //Update activity date
                        String activityDate = StringUtils.normalize(activity.optString("start_date"));
                        if (StringUtils.isEmpty(activityDate) == false) {
                            // zstartdate is read as GMT, while the trip day below is looked up
                            // from the same string parsed by dateFormat.
                            values.put("zstartdate", Long.valueOf(simpleDateFormat.parse(activityDate).getTime()));
                            if (isGuideBooking) {
                                Date startDate = dateFormat.parse(activityDate);
                                int day = TripQueries.findDayOfDate(startDate, tripDays);
                                        //Difference between days
                                        values.put("ZDAY", Integer.valueOf(day));
                                        values.put("ZDAYDESTINATION", Integer.valueOf(day));
                                        values.put("ZDAYINTRIP", Integer.valueOf(1));
                            }
                        }
                        activityDate = StringUtils.normalize(activity.optString("end_date"));
                        if (StringUtils.isEmpty(activityDate) == false) {
                            values.put("zenddate", Long.valueOf(simpleDateFormat.parse(activityDate).getTime()));
                        }
                        // Activities are keyed by the visit's id, while cruises below are keyed by
                        // the cruise's own id.
                        values.put("zidmtrip", Integer.valueOf(visit.optInt("id")));
                        // Copied into the visit JSON before it is serialized into zvisits below,
                        // so it must stay above that line.
                        visit.put("hk_and_creator_id", visit.optInt("creator_id"));
                        values.put("zvoyageid", Integer.valueOf(voyageId));
                        values.put("zvisits", visit.toString());
                        values.put("ZMAINTRIP", Integer.valueOf(mainTripId));
                        values.put("ZSHOWINDESTINATION", Integer.valueOf(1));
                        db.insert("ZDESTINATIONS", values);
                    }
                } //Crucero
                else if(visit.has("cruise")) {

                    JSONObject cruise = visit.optJSONObject("cruise");
                    // A visit whose "cruise" value is not an object gives null here, and this call
                    // throws into the catch.
                    int idCruise = cruise.optInt("id");
                    values.put("zguidesku", cruise.optString("departure_guide"));
                    values.put("Z_IS_CHECKING_HIDDEN", Integer.valueOf(0));
                    values.put("ZCRUISEID", Integer.valueOf(idCruise));
                    values.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", Integer.valueOf(0));
                    // The estimated departure is preferred, and the scheduled departure is used
                    // only when it is empty.
                    String departure = cruise.optString("estimated_departure");
                    if (StringUtils.isEmpty(departure)) {
                    	departure = cruise.optString("departure");
                    }
                    //Date - Time Zone Id
                    JSONObject ship = cruise.optJSONObject("ship");
                    // A cruise without a "ship" object makes this line throw into the catch.
                    String shipName = ship.optString("name");
                    //Time Zone Id
                    String timeZone;
                    JSONObject airportJson = cruise.optJSONObject("transport_departure_airport");
                    if (airportJson != null) {
                        String iata = airportJson.optString("iata");
                        if (StringUtils.isEmpty(iata) == false) {
                            values.put("ZDEPARTURE_IATA", iata);
                        }
                        timeZone = airportJson.optString("time_zone_region_name");
                    } else {
                        timeZone = null;
                    }
                    if (StringUtils.isEmpty(timeZone) == false) {
                        // zstartdate_tzr is read in the departure airport's zone, or GMT if there
                        // is none, while zstartdate reads the same string as GMT.
                        // departureZoneFormat keeps the last zone set and is also handed to
                        // TripQueries.saveFlight below.
                        departureZoneFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
                    } else {
                        departureZoneFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    }
                    if (StringUtils.isEmpty(departure) == false) {
                        values.put("zstartdate_tzr", Long.valueOf(departureZoneFormat.parse(departure).getTime()));
                        values.put("zstartdate", Long.valueOf(gmtFormat.parse(departure).getTime()));
                        
                        if (isGuideBooking) {
                            // The trip day is stored only for guide bookings, and it comes from
                            // the dateFormat parse of the departure string.
                            values.put("ZDAY", Integer.valueOf(TripQueries.findDayOfDate(dateFormat.parse(departure), tripDays)));
                            values.put("ZDAYINTRIP", Integer.valueOf(1));
                        }
                    }

                    String arrival = cruise.optString("arrival");
                    if (StringUtils.isEmpty(arrival) == false) {
                        values.put("zenddate", Long.valueOf(gmtFormat.parse(arrival).getTime()));
                    }
                    // Stored as 1 or 0. A missing key reads as false and gives 0.
                    boolean sameDateTime = cruise.optBoolean("departure_has_time");
                    if (sameDateTime) {
                        values.put("ZDEPARTURE_HAS_TIME", Integer.valueOf(1));
                    } else {
                        values.put("ZDEPARTURE_HAS_TIME", Integer.valueOf(0));
                    }
                    values.put("ZTRANSPORT_TYPE", "cruise_type");
                    // Written into the cruise JSON before its toString into zvisits, so the stored copy
                    // carries the type as well.
                    cruise.put("transport_type", "cruise_type");
                    values.put("ZDEPARTURE_CITY", cruise.optString("departure_city"));
                    values.put("ZARRIVAL_CITY", cruise.optString("arrival_city"));
                    values.put("zidmtrip", Integer.valueOf(idCruise));

                    // Uses the creator id of the enclosing visit, and must run before
                    // cruise.toString below so the stored JSON carries it.
                    cruise.put("hk_and_creator_id", visit.optInt("creator_id"));
                    values.put("zvoyageid", Integer.valueOf(voyageId));
                    values.put("zvisits", cruise.toString());
                    if (StringUtils.isEmpty(shipName) == false) {
                        values.put("ZAIRLINE_COMPANY", shipName);
                    }
                    //End Date - Time Zone Id
                    airportJson = cruise.optJSONObject("transport_arrival_airport");
                    if (airportJson != null) {
                        String iata = airportJson.optString("iata");
                        if (StringUtils.isEmpty(iata) == false) {
                            values.put("ZARRIVAL_IATA", iata);
                        }
                    }
                    //Location
                    StringBuilder location = new StringBuilder();
                    // A missing coordinate reads as -500, which lies outside any real latitude or
                    // longitude, so it marks an absent value.
                    final double kDefaultNotFoundCoordinate = -500;

                    double latitude = cruise.optDouble("departure_latitude", kDefaultNotFoundCoordinate);
                    double longitude = cruise.optDouble("departure_longitude", kDefaultNotFoundCoordinate);
                    boolean hasLocation = latitude != kDefaultNotFoundCoordinate && longitude != kDefaultNotFoundCoordinate;
                    if (hasLocation) {
                        location.append(latitude);
                        location.append(";");
                        location.append(longitude);
                    }
                    latitude = cruise.optDouble("arrival_latitude", kDefaultNotFoundCoordinate);
                    longitude = cruise.optDouble("arrival_longitude", kDefaultNotFoundCoordinate);
                    hasLocation = latitude != kDefaultNotFoundCoordinate && longitude != kDefaultNotFoundCoordinate;
                    // Produces "lat;lon" for one point or "lat;lon:lat;lon" for both. Example:
                    // departure 41.3, 2.1 and arrival 39.5, 2.6 give "41.3;2.1:39.5;2.6". When
                    // only one point exists, the string does not say whether it is the departure
                    // or the arrival.
                    if (hasLocation) {
                        if (location.length() > 0) {
                            location.append(":");
                        }
                        location.append(latitude);
                        location.append(";");
                        location.append(longitude);
                    }
                    if (StringUtils.isEmpty(location) == false) {
                        values.put("ZTRIPGEOPOINT", location.toString());
                    }
                    values.put("ZMAINTRIP", Integer.valueOf(mainTripId));
                    values.put("ZSHOWINDESTINATION", Integer.valueOf(1));
                    db.insert("ZDESTINATIONS", values);
                    final StoragePaths cruisePaths = StoragePaths.getInstance(db.context);
                    String cruisePath = cruisePaths.getBaseDir() + "/" + cruisePaths.getPath(String.valueOf(idCruise));
                    // Removes the file stored for this cruise id after the row is inserted. The
                    // result of delete is not checked.
                    new File(cruisePath).delete();
                } //Transporte
                else if(visit.has("transport_id") && visit.optInt("transport_id") > 0) {

                    // A missing "transports" object makes the next line throw into the catch.
                    JSONObject transportation = visit.optJSONObject("transports");
                    if (transportation.optBoolean("from_layover")) {
                        // optJSONObject returns null past the end of the array, so the last visit
                        // gets no link to a next leg.
                        JSONObject transportationNext = visits.optJSONObject(i + 1);
                        if(transportationNext != null) {
                            JSONObject nextTransport = transportationNext.optJSONObject("transports");
                            if(nextTransport != null) {
                                transportation.put("next_flight_id", nextTransport.optInt("id"));
                                // The layover time is the difference between what
                                // parseEarliestTime returns for the next leg's departure strings
                                // and for this leg's arrival strings. It is written into
                                // transportation before saveFlight so that it is stored with the
                                // flight.
                                transportation.put("to_layover_remaining_time",
                                        TripQueries.parseEarliestTime(gmtFormat, nextTransport.optString("estimated_departure"), nextTransport.optString("departure"))
                                        - TripQueries.parseEarliestTime(gmtFormat, transportation.optString("estimated_arrival"), transportation.optString("arrival")));
                            }
                        }
                    }

                    // Stays 1 unless this leg follows a layover in a guide booking. In that case
                    // the day comes from the previous leg's departure, with the estimated
                    // departure preferred.
                    int transportDay = 1;
                    if (transportation.optBoolean("to_layover")) {
                        // For the first visit this index is -1, and optJSONObject returns null, so
                        // there is no previous leg.
                        JSONObject transportationPrevious = visits.optJSONObject(i - 1);
                        if(transportationPrevious != null) {
                            JSONObject previousTransportation = transportationPrevious.optJSONObject("transports");
                            if(previousTransportation != null) {
                                transportation.put("previous_flight_id", previousTransportation.optInt("id"));
                                String previousDeparture = previousTransportation.optString("departure");
                                String estimatedDeparture = previousTransportation.optString("estimated_departure");
                                if (isGuideBooking) {
                                    //Prefer the estimated departure to find the day
                                    if (StringUtils.isEmpty(estimatedDeparture) == false) {
                                        Date startDate = dateFormat.parse(estimatedDeparture);
                                        transportDay = TripQueries.findDayOfDate(startDate, tripDays);

                                    } else if (StringUtils.isEmpty(previousDeparture) == false) {
                                        Date startDate = dateFormat.parse(previousDeparture);
                                        transportDay = TripQueries.findDayOfDate(startDate, tripDays);

                                    }
                                }
                            }
                        }
                    }
                    // The returned flightDate is kept for the next flight's call.
                    flightDate = TripQueries.saveFlight(db, voyageId, values, gmtFormat, dateFormat, departureZoneFormat, tripDays, isGuideBooking, mainTripId, languageCodes, flightDate, visit, resultCallback, transportation, transportDay);
                    JSONObject visitTransportationObject = visit.optJSONObject("transports");
                    if (visitTransportationObject != null) {
                        appendAirportCode(airports, airportCodes, visitTransportationObject.optJSONObject("transport_departure_airport"));
                        appendAirportCode(airports, airportCodes, visitTransportationObject.optJSONObject("transport_arrival_airport"));
                    }

                } //Destinations
                else if(visit.has("destinations") && visit.optJSONObject("destinations") != null) {
                	// saveDestination receives both day arrays, which may be null when the voyage
                	// is not a guide booking or has no dates.
                	TripQueries.saveDestination(db, voyageId, paths, values, localFormat, gmtFormat, dateFormat, tripDays, filterDays, isGuideBooking, mainTripId, visit, voyageType, resultCallback, baseFormat, isTravelerRole);

                    // Voyages that are not guide bookings and have no main_trip import each
                    // destination's trip here, with that destination's own visits and timestamp.
                    // Guide bookings import their main trip once, after the loop.
                    if (isGuideBooking == false && voyage.has("main_trip") == false) {
                        JSONObject destinationVisit = visit.optJSONObject("destinations");
                        JSONArray detailedVisits = null;
                        if (destinationVisit != null) {
                        
                        	detailedVisits = destinationVisit.optJSONArray("visits");
                        }
                        long timestamp = visit.optLong("timestamp");
                    
                        // Without a main trip the date bounds come from the defaults: Math.max(-1,
                        // 0) gives 0 and Math.min(-1, 0) gives -1.
                        TripVisits.importTrip((destinationVisit != null) ? destinationVisit.optInt("id") : -1, resultCallback, db, voyage, Math.max(tripStartDate, mainTripStartDate), Math.min(tripEndDate, mainTripEndDate), value.optJSONArray("user_pois"), detailedVisits, timestamp, showCrucero, startTimeZone, mainTripDays);
                    }
                }
                // Commits this visit's nested transaction. The outer one is still open, so its
                // work is not final until that one commits too.
                db.setTransactionSuccessful();
                db.endTransaction();
                openTransactions--;

            }
            values.clear();
            // Example: flights through MAD and then JFK give "mad_airport,jfk_airport".
            values.put("ZAIRPORT", airports.toString());
            db.update("ZVOYAGE", "zidmtrip=".concat(String.valueOf(voyageId)), values);
            // If the main trip import reports failure, ZTIMESTAMP is left unchanged in the status update.
            boolean tripsImported = true;
            //Process visits for main trip
            if (isGuideBooking && voyage.has("main_trip")) {
                //Delete old activities and insert newest activities
                db.delete("ZMODELTRAVELTAG", "ZDESTINATIONID=".concat(String.valueOf(mainTripId)));
                // The &= keeps false once the import reports failure.
                tripsImported &= TripVisits.importTrip(mainTripId, null, db, voyage, Math.max(tripStartDate, mainTripStartDate), Math.min(tripEndDate, mainTripEndDate), value.optJSONArray("user_pois"), null, -1L, showCrucero, startTimeZone, mainTripDays);

            }
            // Runs for every voyage type, with the tripDays built above or null.
            TripQueries.insertDayDestinations(db, voyageId, tripDays, isGuideBooking, mainTripId, voyageType);
            db.setTransactionSuccessful();
            db.endTransaction();
            openTransactions--;

            //Sincronizar activaciones activas en mTrip
            if(voyage.has("active_items")) {
                // Runs after the outer commit, outside any transaction.
                ActiveItemsSync.saveActiveItems(IndexImporter.getInstance(context), voyage.optJSONArray("active_items"), voyageId);
            }

            //Importar los documentos del voyage
            db.beginTransaction();
            openTransactions++;
            // The flag is cleared first and set again only after a non-empty documents array has
            // been written. A stopped callback or an empty array therefore leaves the flag false
            // and no file.
            AppPreferences.setUserDocFlag(context, voyageId, false);
            if (voyage.has("documents") && resultCallback.isRunning()) {
                JSONArray documents = voyage.optJSONArray("documents");
                // A "documents" value that is not an array gives null here, and this call throws,
                // rolling back the document transaction.
                if(documents.length() > 0) {
                    StringUtils.writeFile(path, documents.toString());
                    AppPreferences.setUserDocFlag(context, voyageId, true);
                }
            }
            //Set status update
            values.clear();
            // zshouldupdate is stored as the string "0".
            values.put("zshouldupdate", "0");
            if (isGuideBooking && voyage.has("main_trip")) {
                values.put("ZMAINTRIP", Integer.valueOf(mainTripId));
            }
            if (tripsImported) {
                values.put("ZTIMESTAMP", Long.valueOf(voyage.optLong("timestamp")));
            }
            db.update("ZVOYAGE", "zidmtrip=".concat(String.valueOf(voyageId)), values);

        }
        catch (Throwable t) {
            AppUtils.logError(t, false);
            // Ends each open level without marking it successful, and brings openTransactions to 0
            // so the finally block does nothing.
            while (db != null && openTransactions > 0) {
                db.endTransaction();
                openTransactions--;
            }
            return -501;
        }
        finally {
            if(db != null && openTransactions > 0) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        return -10;
	}

    /**
     * Returns -10 on success and -501 on a Throwable. The voyage update, active items, excluded
     * POIs and ancillaries run outside any transaction. The transaction then wraps only the reset
     * of the hidden flags. If that update throws after the transaction opens, the finally block
     * still marks it successful and ends it, while the method returns -501.
     */
    private static int saveVoyageSummary(final Database db, JSONObject value, int voyageId, SyncProgressCallback resultCallback) {
        boolean transactionOpen = false;
        try {
            VoyageQueries.updateVoyageFromJson(db, value, voyageId);
            if(value.has("active_items")) {
                ActiveItemsSync.saveActiveItems(IndexImporter.getInstance(db.context), value.optJSONArray("active_items"), voyageId);
            }
            ExcludedPoiSync.importExcludedPois(value.optJSONObject("excluded_pois"), db);
            AncillaryQueries.saveAncillaries(value.optJSONArray("ancillaries"), VoyageQueries.getGroupId(value), resultCallback, db);

            db.beginTransaction();
            transactionOpen = true;
            ContentValues destFilters = new ContentValues();
            destFilters.put("Z_IS_CHECKING_HIDDEN", Integer.valueOf(0));
            destFilters.put("Z_IS_AIRPORT_TRANSFER_HIDDEN", Integer.valueOf(0));
            // The null where clause applies the reset to every ZDESTINATIONS row, not only those
            // of voyageId.
            db.update("ZDESTINATIONS", null, destFilters);
            destFilters.clear();
        }
        catch (Throwable t) {
            AppUtils.logError(t, false);
            return -501;
        } finally {
            if(db != null && transactionOpen) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        return -10;
    }

    public static void noOp() {
    }

    /**
     * Adds one "code_airport" token in lower case, and skips a null object, an empty iata code, or
     * a code already added in its given case. Example: "MAD" then "JFK" make
     * "mad_airport,jfk_airport".
     */
    private static void appendAirportCode(StringBuilder airports, ArrayList<String> airportCodes, JSONObject jsonObject) {
        if (jsonObject == null) return;
        String path = jsonObject.optString("iata");
        String suffixed = path + "_airport";
        if (StringUtils.isEmpty(path) == false && airportCodes.contains(suffixed) == false) {
            if(airports.toString().isEmpty() == false) {
                airports.append(",");
            }
            airportCodes.add(suffixed);
            airports.append(path.toLowerCase(Locale.ROOT));
            airports.append("_airport");
        }
    }

    /**
     * Maps a flight lookup object with camelCase keys onto the snake_case flight fields. Returns
     * null when anything outside the two date blocks throws, for example when jsonTravelers is
     * null.
     */
    public static JSONObject buildFlightPayload(JSONObject value, String comments, String reservation, final JSONArray jsonTravelers)
    {

        try {
            SimpleDateFormat dateFormat;
            SimpleDateFormat gmtFormat;
            Date currentDate;
            JSONObject departure, arrival;
            JSONObject jsonResult = new JSONObject();
            //Set active flight for current traveler
            jsonResult.put("active_for_every_traveler", false);
            //Transport type
            jsonResult.put("transport_type", "Plane");
            //Flight Details
            JSONObject carrier = value.optJSONObject("carrier");
            if(carrier != null) {
                jsonResult.put("airline_company", carrier.optString("name"));
                // Example: carrier iata "XX" and flightNumber "123" give "XX 123". Without a
                // carrier, neither airline field is set.
                jsonResult.put("transport_number", String.format("%s %s", carrier.optString("iata"), value.optString("flightNumber")));
            }
            //Arrival Details
            arrival = value.optJSONObject("arrivalAirport");
            if(arrival != null) {
                jsonResult.put("arrival_city", arrival.optString("city"));
                jsonResult.put("arrival_airport", arrival.optString("name"));
                jsonResult.put("arrival_airport_iata", arrival.optString("iata"));

                JSONObject jsonLocation = new JSONObject();
                // optDouble gives NaN for a missing key, and JSONObject.put rejects NaN with a
                // JSONException, which the outer catch turns into a null result.
                jsonLocation.put("latitude", arrival.optDouble("latitude"));
                jsonLocation.put("longitude", arrival.optDouble("longitude"));
                jsonResult.put("arrival_location", jsonLocation);
            }
            departure = value.optJSONObject("departureAirport");
            if(departure != null) {
                jsonResult.put("departure_city", departure.optString("city"));
                jsonResult.put("departure_airport", departure.optString("name"));
                jsonResult.put("departure_airport_iata", departure.optString("iata"));

                JSONObject jsonLocation = new JSONObject();
                jsonLocation.put("latitude", departure.optDouble("latitude"));
                jsonLocation.put("longitude", departure.optDouble("longitude"));
                jsonResult.put("departure_location", jsonLocation);
            }
            // dateFormat reads a time with milliseconds and no zone. gmtFormat writes it back with
            // a literal Z and no milliseconds.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

            if(departure != null) {
                try {
                    String path = departure.optString("timeZoneRegionName");
                    if (StringUtils.isEmpty(path) == false) {
                        TimeZone timeZone = TimeZone.getTimeZone(path);
                        // Both formats get the same airport zone, so the departure_date string
                        // keeps the airport's wall-clock time, for example 10:30:00.000 becomes
                        // 10:30:00Z, rather than being shifted to GMT.
                        dateFormat.setTimeZone(timeZone);
                        gmtFormat.setTimeZone(timeZone);
                    }
                    path = value.optString("departureTime");
                    if (StringUtils.isEmpty(path) == false) {
                        currentDate = dateFormat.parse(path);
                        if (currentDate != null) {
                            path = gmtFormat.format(currentDate);
                            jsonResult.put("departure_date", path);
                        }
                    }
                } catch (final Exception e) {
                    AppUtils.logError(e, false);
                }
            }

            if(arrival != null) {
                try {
                    String path = arrival.optString("timeZoneRegionName");
                    // The arrival zone replaces the departure zone on the shared formats. When the
                    // arrival airport has no zone, the departure's zone stays in effect for
                    // arrivalTime.
                    if (StringUtils.isEmpty(path) == false) {
                        TimeZone timeZone = TimeZone.getTimeZone(path);
                        dateFormat.setTimeZone(timeZone);
                        gmtFormat.setTimeZone(timeZone);
                    }
                    path = value.optString("arrivalTime");
                    if (StringUtils.isEmpty(path) == false) {
                        currentDate = dateFormat.parse(path);
                        if (currentDate != null) {
                            path = gmtFormat.format(currentDate);
                            jsonResult.put("arrival_date", path);
                        }
                    }
                } catch (final Exception e) {
                    AppUtils.logError(e, false);
                }
            }

            if (StringUtils.isEmpty(comments) == false) {
                jsonResult.put("comments", comments);
            }
            if (StringUtils.isEmpty(reservation) == false) {
                jsonResult.put("reservation_reference", reservation);
            }
            // A null jsonTravelers throws here, and the outer catch turns that into a null result.
            if (jsonTravelers.length() > 0) {
                jsonResult.put("travelers_details", jsonTravelers);
            }

            return jsonResult;
        } catch (final Exception e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    public static void cancelServices(Context context) {
        // Makes the same fast download call that fetchVoyage makes after a full save, with both
        // flags false.
        DownloadLauncher.startFastDownload(context, false, false);
    }

    public static void emptyHook() {
    }

}
