/*
 * Starts travel detail screens, guide downloads and web pages in response to clicks and app
 * actions. Most entry points run an AsyncTask: doInBackground reads or writes the local database
 * through SharePostDao, and onPostExecute usually checks that the activity is not finishing before
 * it opens a dialog, web view or activity. Several paths write AppConfig values on the UI thread
 * before the task starts. The selected guide is set through GuideQueries, and persistSession plus
 * openByMapOrGuide form the shared last step that records the guide and moves to the guide, trip
 * or map screen. A download state (ApiResult) decides whether content opens now, whether the
 * offline guide download starts, or both. fetchVoyageJson supplies voyage visits and downloads the
 * voyage first when no visit is stored.
 */
package com.velbevik.view.travel;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.api.GuideApi;
import com.velbevik.cursor.GuideLauncher;
import com.velbevik.cursor.OfflineStorageUtils;
import com.velbevik.cursor.StoragePaths;
import com.velbevik.cursor.VoyageSync;
import com.velbevik.http.ApiResponse;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.model.AccommodationInfo;
import com.velbevik.dao.model.ApiResult;
import com.velbevik.dao.services.DownloadManadgerCTIntentService;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncProgressCallback;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.dao.services.sync.SyncBroadcasts;
import com.velbevik.guides.R;
import com.velbevik.location.LocationProvider;
import com.velbevik.poi.AncillaryQueries;
import com.velbevik.poi.GuideIdQuery;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.JournalEntries;
import com.velbevik.poi.JournalStore;
import com.velbevik.poi.ReviewSyncer;
import com.velbevik.poi.SubjectItem;
import com.velbevik.poi.Trip;
import com.velbevik.poi.TripQueries;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.k.marker.JournalItem;
import com.velbevik.services.CheckingFlightReceiver;
import com.velbevik.services.EventVisitReceiver;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.EventBuilder;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.dialog2.PoiDialogFragment;
import com.velbevik.view.fragment.travel.ActivityDetailDialog;
import com.velbevik.view.fragment.travel.AirlineCheckInLinks;
import com.velbevik.view.fragment.travel.CheckInScripts;
import com.velbevik.view.fragment.travel.CruiseDetailFragment;
import com.velbevik.view.fragment.travel.DestinationPickerDialog;
import com.velbevik.view.fragment.travel.FlightInfoDialog;
import com.velbevik.view.fragment.travel.TransportDetailFragment;
import com.velbevik.view.fragment.travel.CarDetailFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.trip.TripActivity;
import com.velbevik.view.travel.adapter.GuideVoyageAdapter;
import com.velbevik.view.web.WebViewDialog;

import org.json.JSONObject;

/**
 * Holds only static helpers and declares no fields, so all shared state lives in AppConfig, the
 * database and the activities passed in.
 */
public class TravelActions {

    /**
     * Creates a journal item for the image at uri, attached to the main journal and placed at the
     * last known location, then opens the trip journal.
     */
    static void syncLocationAndOpen(final BaseMtripActivity activity, final Uri uri) {
        new AsyncTask<Void, Void, JournalItem>() {
            protected void onPreExecute() {
                // A finishing activity gets no posted message here, and onPostExecute makes the
                // same check before posting 143 again, so the two posts stay paired.
                if (activity.isFinishing()) return;
                activity.postEmptyMessage(143);
            }

            @Override
            protected JournalItem doInBackground(Void... params) {
                return loadMarker();
            }

            private JournalItem loadMarker() {
                try {
                    // Waits 1.5 seconds on the background thread before the journal and the last
                    // location are read.
                    Thread.sleep(1500);
                    // Ties the new item to the localId of the main journal that
                    // JournalStore.loadMainJournal returns.
                    JournalItem marker = new JournalItem(1, JournalStore.loadMainJournal(true, SharePostDao.getInstance(activity.getApplicationContext())).localId);
                    marker.source = StringUtils.generateId();
                    // Coordinates are copied only when a last location exists; otherwise the item
                    // keeps what JournalItem sets by default.
                    Location location = LocationProvider.getInstance().getLastLocation();
                    if (location != null) {
                        marker.setLatitude(location.getLatitude());
                        marker.setLongitude(location.getLongitude());
                    }
                    // attachImage returns the item that is used from here on, and its name is what
                    // markAsMain receives.
                    marker = JournalEntries.attachImage(marker, uri, activity.getApplicationContext(), activity, SharePostDao.getInstance(activity.getApplicationContext()));
                    JournalStore.markAsMain(marker.name, SharePostDao.getInstance(activity.getApplicationContext()));
                    return marker;
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(JournalItem marker) {
                if (activity.isFinishing()) return;
                activity.postArg(143);
                AppNavigator.openTripJournalTravel(activity, false);
            }
        }.execute();
    }

    /**
     * Looks up the ancillary stored under "satisfaction_survey" and shows its URL in a simple web
     * dialog titled with its name.
     */
    static void showSatisfactionSurvey(final BaseMtripActivity activity) {
        new AsyncTask<Void, Void, AccommodationInfo>() {
            @Override
            protected AccommodationInfo doInBackground(Void[] params) {
                return loadSurvey();
            }

            private AccommodationInfo loadSurvey() {
                try {
                    return AncillaryQueries.getAncillary("satisfaction_survey", SharePostDao.getInstance(activity.getApplicationContext()));
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(AccommodationInfo satisfactionSurvey) {
                super.onPostExecute(satisfactionSurvey);
                if (satisfactionSurvey != null) {
                    // A template URL opens without the finishing check and without an empty check.
                    // A plain URL opens only when it is non-empty and the activity is still alive.
                    if (satisfactionSurvey.urlIsTemplate) {
                        AppNavigator.showWebDialogSimple(activity.getSupportFragmentManager(), satisfactionSurvey.name, satisfactionSurvey.url, false);
                    } else if (!StringUtils.isEmpty(satisfactionSurvey.url)) {
                        if (activity.isFinishing()) return;
                        AppNavigator.showWebDialogSimple(activity.getSupportFragmentManager(), satisfactionSurvey.name, satisfactionSurvey.url, false);
                    }
                }
            }
        }.execute();
    }

    /**
     * Loads one visit as JSON and opens the detail screen that matches its activity or transport
     * type.
     */
    public static void showActivityDetail(final BaseMtripActivity activity, FragmentManager manager, final String visitKey, final int visitId) {
        new AsyncTask<Void, Void, JSONObject>() {

            protected JSONObject doInBackground(Void[] params) {
                return loadJson();
            }

            private JSONObject loadJson() {
                try {
                    SharePostDao db = SharePostDao.getInstance(activity.getApplicationContext());
                    // An empty visitKey selects the lookup by numeric visitId. Otherwise the local
                    // key is used, and visitId is only passed on to the dialog.
                    return new JSONObject(StringUtils.isEmpty(visitKey) ? TripQueries.loadVisitsById(db, visitId) : TripQueries.loadVisitsByLocalId(db, visitKey));
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                super.onPostExecute(json);
                if (activity.isFinishing()) return;
                if (json == null) return;
                // Activity-like visits keep their type inside an "activities" object. If that key
                // holds anything other than an object, nothing opens. Example:
                // {"activities":{"activity_type":"meeting"}} reaches ActivityDetailDialog with the
                // full JSON string.
                if (json.has("activities")) {
                    JSONObject activities = json.optJSONObject("activities");
                    if (activities != null) {
                        openByTransportType(manager, json.toString(), activities.optString("activity_type"), visitId);
                    }
                } else {
                    openByTransportType(manager, json.toString(), json.optString("transport_type"), visitId);
                }
            }
        }.execute();
    }

    /**
     * Dispatches on the normalized type. Analytics records the raw type first, even when nothing
     * opens. String cases match exactly, so any casing is handled by normalize or it falls to
     * the default.
     */
    public static void openByTransportType(FragmentManager manager, String json, String transportType, int visitId) {
        Analytics.logEvent(transportType);
        switch (StringUtils.normalize(transportType)) {
            case "cruise_type":
                CruiseDetailFragment.show(manager, json, visitId);
                break;
            case "Plane":
                FlightInfoDialog.showFlightInfo(manager, json, visitId);
                break;
            case "Car":
                CarDetailFragment.showTransportDialog(manager, json);
                break;
            case "restaurant":
            case "meeting":
            case "activity":
                ActivityDetailDialog.newInstance(manager, json);
                break;
            // An empty type opens nothing, whereas an unknown type falls through to the transport
            // dialog.
            case "":
                break;
            // These labels share the default branch, so an unlisted type such as "Ferry" also
            // opens TransportDetailFragment.
            case "Train":
            case "Bus":
            case "Private car":
            default:
                TransportDetailFragment.showDialog(manager, json);
                break;
        }
    }

    /**
     * Both ids must be positive. Otherwise the method returns before posting 145, so no matching
     * postArg is owed.
     */
    public static void showVoyageDialog(final BaseParseActivity activity, final int voyageId, final int visitId) {
        if (visitId <= 0 || voyageId <= 0) return;
        // Posted on the UI thread before the task starts; the finally block in onPostExecute posts
        // the paired postArg(145).
        activity.postEmptyMessage(145);
        new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void[] params) {
                return fetchVoyageJson(activity, visitId, voyageId);
            }

            @Override
            protected void onPostExecute(final JSONObject json) {
                super.onPostExecute(json);
                // Returning here happens before the try block, so a finishing activity never
                // receives postArg(145).
                if (activity.isFinishing()) return;
                try {
                    if (json == null) return;
                    Context appContext = activity.getApplicationContext();
                    // Only a non-empty check-in link opens the web dialog. The autofill script is
                    // built from the same visit JSON, and the dialog is keyed by that JSON's id
                    // field.
                    String url = AirlineCheckInLinks.getCheckInLink(appContext, json);
                    if (!StringUtils.isEmpty(url)) {
                        String js = CheckInScripts.buildAutofillScript(json, appContext);
                        AppNavigator.showWebDialog(-1, activity, url, js, json.optInt("id"), false);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                } finally {
                    // Runs whether or not a voyage or link was found, once the try block has been
                    // entered.
                    activity.postArg(145);
                }
            }
        }.execute();
    }

    /**
     * Loads the visit JSON of a voyage; when it is not stored yet, the voyage is
     * downloaded and saved first.
     */
    public static JSONObject fetchVoyageJson(final BaseParseActivity activity, int visitId, int voyageId) {
        try {
            SyncBroadcasts.class.getName();
            new Diagnostics();
            Context appContext = activity.getApplicationContext();
            SharePostDao db = SharePostDao.getInstance(appContext);
            // The stored visit is read first; the network path runs only when nothing is stored
            // for this visit and voyage pair.
            String content = TripQueries.loadVisitsByIdAndVoyage(db, visitId, voyageId);
            if (StringUtils.isEmpty(content)) {
                ApiResponse st = GuideApi.getVoyage(appContext, voyageId, -1L);
                // A null or unsuccessful response skips all saving, leaves content as it was read
                // and goes on to the parse below. Any exception there is caught and turns into
                // null.
                if (st != null && st.isSuccessful()) {
                    JSONObject response = new JSONObject((String) st.body);
                    JSONObject jsonGuideTrip = response.optJSONObject("voyage");
                    ContentValues values = new ContentValues();
                    // The visit broadcast and the reminder scheduling run before the voyage is
                    // saved, so they still happen if saving later stops the method.
                    EventVisitReceiver.sendVisitBroadcastForVoyage(appContext, voyageId);
                    CheckingFlightReceiver.scheduleVoyageReminders(appContext, voyageId);
                    Integer.valueOf(voyageId);
                    VoyageQueries.saveVoyageFromJson(db, jsonGuideTrip, voyageId, values);
                    Integer.valueOf(voyageId);
                    // Only a return value of -10 from saveVoyageData lets the method continue; any
                    // other value ends it with null. The callback reports running only while the
                    // activity is not finishing and ignores progress results.
                    if (VoyageSync.saveVoyageData(db, response, voyageId, false, new SyncProgressCallback() {
                        @Override
                        public boolean isRunning() {
                            return !activity.isFinishing();
                        }

                        @Override
                        public void onResult(double[] total, String jsonObject, ApiResult response) {
                        }
                    }) != -10) return null;
                    if (activity.isFinishing()) return null;
                    // After a successful save, the raw response body is written to the voyage
                    // directory and the visit is read again. If it is still absent, null is
                    // returned.
                    StringUtils.writeFile(StoragePaths.getInstance(appContext).voyageDir, (String) st.body);
                    content = TripQueries.loadVisitsByIdAndVoyage(db, visitId, voyageId);
                    if (StringUtils.isEmpty(content)) return null;
                }
            }
            return new JSONObject(content);
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return null;
    }

    /**
     * Uses the same id guard, posted message and fetch as showVoyageDialog, but opens the detail
     * screen chosen by transport_type. The visit id passed on comes from the JSON's id field, not
     * from the visitId parameter.
     */
    public static void showVoyageTransport(final BaseParseActivity activity, final int voyageId, final int visitId) {
        if (visitId <= 0 || voyageId <= 0) return;
        activity.postEmptyMessage(145);
        new AsyncTask<Void, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Void[] params) {
                return fetchVoyageJson(activity, visitId, voyageId);
            }

            @Override
            protected void onPostExecute(final JSONObject json) {
                super.onPostExecute(json);
                if (activity.isFinishing()) return;
                try {
                    if (json == null) return;
                    openByTransportType(activity.getSupportFragmentManager(), json.toString(), json.optString("transport_type"), json.optInt("id"));
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                } finally {
                    activity.postArg(145);
                }
            }
        }.execute();
    }

    /**
     * Resolves an ancillary URL by key and id. A failure returns an empty string, which
     * onPostExecute treats like a missing URL, so nothing opens.
     */
    static void showTemplateDialog(final BaseMtripActivity activity, final String key, final int ancillaryId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void[] params) {
                return loadTemplate();
            }

            private String loadTemplate() {
                try {
                    return AncillaryQueries.getAncillaryUrl(key, SharePostDao.getInstance(activity.getApplicationContext()), ancillaryId);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }

                return "";
            }

            @Override
            protected void onPostExecute(String url) {
                super.onPostExecute(url);
                if (StringUtils.isEmpty(url)) return;
                if (activity.isFinishing()) return;
                AppNavigator.showWebDialogSimple(activity.getSupportFragmentManager(), null, url, false);
            }
        }.execute();
    }

    /**
     * Builds a check-in autofill script from the stored visit, found by local key or by numeric id
     * when key is empty. It then opens the web dialog with title, the script and id. A failed
     * build passes null as the script, and the dialog still opens.
     */
    static void showDetailPage(final BaseMtripActivity activity, final String key, final String title, final int id) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void[] params) {
                return loadDetail();
            }

            private String loadDetail() {
                try {
                    return CheckInScripts.buildAutofillScript(new JSONObject(StringUtils.isEmpty(key) ? TripQueries.loadVisitsById(SharePostDao.getInstance(activity.getApplicationContext()), id) : TripQueries.loadVisitsByLocalId(SharePostDao.getInstance(activity.getApplicationContext()), key)), activity.getApplicationContext());
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String autofill) {
                super.onPostExecute(autofill);
                if (activity.isFinishing()) return;
                AppNavigator.showWebDialog(-1, activity, title, autofill, id, true);
            }
        }.execute();
    }

    public static void downloadGuideData(final BaseMainMtripActivity activity, final int shareId, final int tripId, final String key, final boolean canOpenMain) {
        // An empty key ends the call before any AppConfig value is written.
        if (StringUtils.isEmpty(key)) return;
        // AppConfig receives -1 and the key on the UI thread, before the task starts.
        AppConfig.setInt(-1, activity.getApplicationContext());
        AppConfig.setString(key, activity.getApplicationContext());
        new AsyncTask<Void, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Void[] params) {
                return loadData();
            }

            private Object[] loadData() {
                try {
                    // Checked again in the background because the activity may begin finishing
                    // after execute.
                    if (activity == null || activity.isFinishing()) return null;
                    Context appContext = activity.getApplicationContext();
                    SharePostDao db = SharePostDao.getInstance(appContext);
                    GuideQueries.setSelectedGuide(key, db);
                    AppSettings.getInstance(appContext).refresh(appContext);
                    // persistSession selects the guide again and clears the saved scroll state. If
                    // it fails, null is returned and onPostExecute opens nothing.
                    if (!TravelActions.persistSession(key, db)) return null;
                    int subjectId = tripId;
                    // Without a positive tripId, canOpenMain switches to the subject of type
                    // "tour". Example: tripId 0 with canOpenMain true uses that subject, while
                    // tripId 0 with false keeps 0.
                    if (subjectId <= 0 && canOpenMain)
                        subjectId = SubjectItem.getSubjectIdByType(db, "tour");
                    // If the chosen subject has no POIs, null is returned, so neither the subject
                    // nor the download opens.
                    if (SubjectItem.hasPoiInSubject(db, subjectId)) {
                        Trip.getMain(db);
                        ApiResult st = OfflineStorageUtils.buildDownloadState(appContext, key, false, -1, false, AppUtils.isNetworkConnected(appContext), false);
                        // A state that is neither successful nor local-only sets the guide's
                        // download status to 2 before the UI thread sees the result.
                        if (!st.isSuccess() && !st.isLocalOnly())
                            DownloadManadgerCTIntentService.setDownloadStatus(key, appContext, 2);
                        // Index 0 holds the subject id and index 1 the download state;
                        // onPostExecute reads them in that order.
                        return new Object[]{subjectId, st};
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object[] boxedRes) {
                super.onPostExecute(boxedRes);

                try {
                    if (activity == null || activity.isFinishing() || boxedRes == null) return;

                    ApiResult st = (ApiResult) boxedRes[1];
                    Context appContext = activity.getApplicationContext();
                    if (st == null) return;
                    // The open check and a non-successful state are checked independently, so both the
                    // subject and the guide download may open.
                    if (st.isSuccess() || !st.isComplete()) {
                        // Example: a state that is neither successful nor complete opens the
                        // subject here and also starts the guide download below, while a
                        // successful state opens only the subject.
                        GuideLauncher.openGuide(Integer.valueOf(boxedRes[0].toString()), activity);
                    }
                    if (!st.isSuccess()) {
                        OfflineStorageUtils.openGuide(activity, st.sku, false, -1, AppUtils.isNetworkConnected(appContext));
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        }.execute();
    }

    /**
     * Returns true only when selecting the guide and removing the stored scroll state both finish
     * without throwing, and callers open nothing on false. It does database work, and both callers
     * in this class run it from doInBackground.
     */
    static boolean persistSession(String key, Database db) {
        TravelActions.class.getName();
        new Diagnostics();
        try {
            GuideQueries.setSelectedGuide(key, db);
            AppPreferences.getInstance(db.context).removeKey("KY_KEY_SCROLL_STATE");
            return true;
        } catch (Throwable e) {
            AppUtils.logError(e, false);
        }
        return false;
    }

    public static void openTripOrGuide(final BaseMainMtripActivity activity,
                                       final int destinationId,
                                       final String guideId, final boolean mainTrip,
                                       final int day, int defaultMarkerId,
                                       final int infoId, final int maxProgress,
                                       final String travelType, final boolean checkEmptyTrip
    ) {
        // The day and the guide id go to AppConfig on the UI thread before the task runs.
        AppConfig.setInt(day, activity.getApplicationContext());
        AppConfig.setString(guideId, activity.getApplicationContext());

        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(Void[] params) {
                return loadVoyage();
            }

            private ApiResult loadVoyage() {
                try {
                    if (activity == null || activity.isFinishing()) return null;
                    ApiResult st;
                    if (!StringUtils.isEmpty(travelType) && !"default".equalsIgnoreCase(travelType) && !"default_new".equalsIgnoreCase(travelType) && !"organized_trip".equalsIgnoreCase(travelType)) {
                        "organized_trip_2".equalsIgnoreCase(travelType);
                    }
                    Context appContext = activity.getApplicationContext();
                    SharePostDao db = SharePostDao.getInstance(appContext);
                    GuideQueries.setSelectedGuide(guideId, db);
                    // With checkEmptyTrip set, a main trip that lacks dates and visits yields
                    // null. onPostExecute turns that null into the travelers-only message for trip
                    // destinations.
                    if (!checkEmptyTrip || Trip.getMain(db).hasDatesAndVisits()) {
                        // A main trip without a real guide id (empty or "-1") also yields null,
                        // and onPostExecute then opens the trip itself.
                        if (mainTrip && (StringUtils.isEmpty(guideId) || "-1".equalsIgnoreCase(guideId)))
                            return null;
                        AppSettings.getInstance(appContext).refresh(appContext);
                        Trip trip = Trip.getMain(db);
                        st = OfflineStorageUtils.buildDownloadState(appContext, guideId, false, day, false, AppUtils.isNetworkConnected(appContext), false);
                        if (!st.isSuccess() && !st.isLocalOnly())
                            DownloadManadgerCTIntentService.setDownloadStatus(guideId, appContext, 2);
                        return st;
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResult st) {
                super.onPostExecute(st);

                try {
                    if (activity == null || activity.isFinishing()) return;
                    // The travelers-only check runs before the main-trip fallback, so an empty
                    // trip with checkEmptyTrip set never reaches the trip screen.
                    if (st == null && (R.id.trip_container_o_trips_2 == destinationId || R.id.myTripRL == destinationId) && checkEmptyTrip) {
                        TravelActions.showTravelersOnlyMessage(activity);
                        return;
                    }
                    Context appContext = activity.getApplicationContext();
                    // Example: guideId "-1", mainTrip true, destination myTripRL and a null state
                    // set the flag and open TripActivity when the main trip has dates, or the
                    // itinerary otherwise. The same "-1" guide with a guideRL destination opens
                    // nothing.
                    if (st == null && mainTrip && (StringUtils.isEmpty(guideId) || ("-1".equalsIgnoreCase(guideId) && (R.id.myTripRL == destinationId || R.id.trip_container_o_trips_2 == destinationId)))) {
                        AppConfig.setBooleanFlag(true, appContext);
                        if (Trip.getMain(SharePostDao.getInstance(appContext)).hasDates()) {
                            AppNavigator.startActivity(activity, TripActivity.class, true);
                        } else {
                            AppNavigator.openItineraryByStatus(activity, SharePostDao.getInstance(appContext));
                        }
                        return;
                    }
                    if (activity == null || activity.isFinishing()) return;
                    if (st != null) {
                        // The guide to open is the state's sku, which shadows the guideId
                        // parameter inside this block.
                        String guideId = st.sku;
                        // Local-only or incomplete states always open. Past that point the state
                        // is complete, and && binds tighter than ||: a main trip's guide click
                        // opens when the state is successful, and any destination other than guide
                        // or map opens. Example: a successful, complete state clicked on mapRL
                        // only sends the refresh broadcast.
                        if (st.isLocalOnly() || !st.isComplete()) {
                            TravelActions.openByMapOrGuide(activity, guideId, destinationId, defaultMarkerId);
                        } else if (mainTrip && R.id.guideRL == destinationId && (st.isSuccess() || !st.isComplete()) || R.id.guideRL != destinationId && R.id.mapRL != destinationId) {
                            TravelActions.openByMapOrGuide(activity, guideId, destinationId, defaultMarkerId);
                        } else {
                            SyncBroadcasts.sendRefreshBroadcast(activity);
                        }
                        // This check is independent of the branch above, so a non-successful state
                        // also starts the guide download and one click can both open a screen and
                        // start a download.
                        if (!st.isSuccess())
                            OfflineStorageUtils.openGuide(activity, guideId, false, day, AppUtils.isNetworkConnected(appContext));
                    }
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        }.execute();
    }


    public static void showTravelersOnlyMessage(Activity activity) {
        GuideUtils.showShortToastRes(activity, R.string.This_feature_is_only_available_to_travelers);
    }

    /**
     * Shared last step. The guide is recorded through persistSession on a background thread, and
     * navigation happens only if that returned true. guideId may be null, because
     * handleOrganizedClick passes null when no state came back. Destination ids other than the
     * four handled below do nothing.
     */
    static void openByMapOrGuide(final BaseMainMtripActivity activity, final String guideId, final int destinationId, final int id) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void[] params) {
                return persistSession(guideId, SharePostDao.getInstance(activity.getApplicationContext()));
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                super.onPostExecute(ok);
                if (activity == null || activity.isFinishing() || ok == null || !ok) return;
                final Context appContext = activity.getApplicationContext();
                switch (destinationId) {
                    // Each branch sets the AppConfig flag before it navigates.
                    case R.id.guideRL:
                        new EventBuilder().put("item_id", guideId).put("item_name", guideId).put("item_category", "destination");
                        AppConfig.setBooleanFlag(true, appContext);
                        AppNavigator.startActivity(activity, GuideActivity.class, true);
                        break;
                    case R.id.myTripRL:
                    case R.id.trip_container_o_trips_2:
                        new EventBuilder().put("item_id", id).put("item_name", "main").put("item_category", "itinerary");
                        AppConfig.setBooleanFlag(true, appContext);
                        // A trip with dates opens TripActivity; one without dates opens the
                        // itinerary chosen by status, the same rule openTripOrGuide applies.
                        if (Trip.getMain(SharePostDao.getInstance(appContext)).hasDates()) {
                            AppNavigator.startActivity(activity, TripActivity.class, true);
                        } else {
                            AppNavigator.openItineraryByStatus(activity, SharePostDao.getInstance(appContext));
                        }
                        break;
                    case R.id.mapRL:
                        new EventBuilder().put("item_id", guideId).put("item_name", guideId).put("item_category", "map");
                        AppConfig.setBooleanFlag(true, appContext);
                        AppNavigator.openExplorationMap(activity);
                        break;
                }
            }
        }.execute();
    }

    /**
     * With showPrivacy, the user first sees an explanation dialog with Later and Authorization
     * granted buttons and a two-paragraph message. Without it, the location service is asked
     * directly, with showBackground passed on.
     */
    static void requestLocationPermission(BaseMtripActivity activity, boolean showPrivacy, boolean showBackground) {
        if (showPrivacy) {
            activity.showDialog(activity.getString(R.string.Later), activity.getString(R.string.Authorization_granted), activity.getString(R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__) + "\n\n" + activity.getString(R.string.You_may_change_this_option_later_on_by_going_to__Settings___), R.string.To_ensure_your_security__this_device_will_track_your_location_only_during_the_course_of_your_trip__);
        } else {
            LocationService.ensureLocationEnabled(activity, showBackground, 3992, true);
        }
    }

    static void launchDownloadFor(final int shareId, final int requestedId, final int day, final int progress, final int maxProgress, final boolean openMainTrip, final int defaultMarkerId, final String guide, final BaseParseActivity activity) {
        Context appContext = activity.getApplicationContext();
        AppConfig.setString(guide, appContext);
        AppConfig.setBoolean(false, appContext);
        AppConfig.setInt(day, appContext);
        new AsyncTask<Void, Void, Object[]>() {
            protected void onPreExecute() {
                super.onPreExecute();
                // isLoading is raised only for GuideVoyageActivity and is lowered in onPostExecute
                // after the finishing check.
                if (activity instanceof GuideVoyageActivity) {
                    GuideVoyageActivity guideVoyageActivity = (GuideVoyageActivity) activity;
                    guideVoyageActivity.isLoading = true;
                }
            }

            @Override
            protected Object[] doInBackground(Void[] params) {
                return loadData();
            }

            private Object[] loadData() {
                getClass().getName();
                new Diagnostics();
                try {
                    Context appContext = activity.getApplicationContext();
                    SharePostDao db = SharePostDao.getInstance(appContext);
                    GuideQueries.setSelectedGuide(guide, db);
                    AppSettings.getInstance(appContext).refresh(appContext);
                    SyncScheduler.requestFullSync(appContext);
                    activity.getSessionData().removeKey("KY_KEY_SCROLL_STATE");
                    // A positive shareId selects the row by share id; otherwise requestedId is
                    // used, and both searches target "ZPOI". Example: shareId 12 returns {0, pk of
                    // share 12, 12}.
                    int index = shareId > 0 ? db.findPkByShareId(shareId, "ZPOI") : db.findPkByTripId(requestedId, "ZPOI");
                    return new Object[]{0, index, shareId};
                } catch (Throwable e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            protected void onPostExecute(final Object[] booleanArrayObj) {
                super.onPostExecute(booleanArrayObj);
                if (activity.isFinishing()) return;
                if (activity instanceof GuideVoyageActivity) {
                    GuideVoyageActivity guideVoyageActivity = (GuideVoyageActivity) activity;
                    guideVoyageActivity.isLoading = false;
                }
                // A null result from a background failure skips the dialog but still runs the
                // download check below. A found result with an index of 0 or less returns before
                // reaching it.
                if (booleanArrayObj != null) {
                    Integer markerIndex = Integer.valueOf(booleanArrayObj[1].toString());
                    // Arguments follow the array: index 1 is the marker, index 0 the first-day
                    // value and index 2 the share id.
                    if (markerIndex > 0) PoiDialogFragment.showPoiTakeFirstDay(activity.getSupportFragmentManager(), markerIndex, Integer.valueOf(booleanArrayObj[0].toString()), Integer.valueOf(booleanArrayObj[2].toString()));
                    else return;
                }

                // Started from onPostExecute, so it always runs after the guide selection, the
                // settings refresh and the sync request made in the first task.
                new AsyncTask<Void, Void, ApiResult>() {
                    @Override
                    protected ApiResult doInBackground(Void[] params) {
                        return loadGuide();
                    }

                    private ApiResult loadGuide() {
                        try {
                            return OfflineStorageUtils.buildDownloadState(activity.getApplicationContext(), guide, false, day, false, false, true);
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(ApiResult isReady) {
                        super.onPostExecute(isReady);

                        try {
                            if (activity.isFinishing()) return;
                            // The guide download opens only for a non-successful state that is
                            // local-only or has a network connection. With no network and no local
                            // copy, nothing happens.
                            if (isReady != null && !isReady.isSuccess() && (isReady.isLocalOnly() || AppUtils.isNetworkConnected(activity.getApplicationContext()))) {
                                OfflineStorageUtils.openGuide(activity, guide, false, day, false);
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                    }
                }.execute();
            }
        }.execute();
    }

    public static void launchSync(final int shareId, final int progress, final BaseParseActivity activity) {
        Context context = activity.getApplicationContext();
        AppConfig.setBoolean(false, context);
        AppConfig.setInt(-1, context);
        new AsyncTask<Void, Void, Object[]>() {
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object[] doInBackground(Void[] params) {
                return loadData();
            }

            // The guide key and the local id come from ReviewSyncer.sync rather than from the
            // arguments. Otherwise this follows the same selection, refresh and scroll-state steps
            // as launchDownloadFor.
            private Object[] loadData() {
                getClass().getName();
                new Diagnostics();
                try {
                    Context appContext = activity.getApplicationContext();
                    SharePostDao db = SharePostDao.getInstance(appContext);
                    Object[] res = ReviewSyncer.sync(shareId, db);
                    // res[1] names the guide, so a null result or a missing or null res[1] throws
                    // here, and the task logs it and returns null.
                    GuideQueries.setSelectedGuide(res[1].toString(), db);
                    AppSettings.getInstance(appContext).refresh(appContext);
                    activity.getSessionData().removeKey("KY_KEY_SCROLL_STATE");
                    return res;
                } catch (Throwable e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            protected void onPostExecute(final Object[] res) {
                super.onPostExecute(res);
                if (activity.isFinishing()) return;
                if (res == null) return;
                // res[0] becomes the local id, with -1 as the fallback. A value of 0 or less stops
                // here, before the guide key is stored or a dialog is shown. Example: a res[0] of
                // 7 shows the POI dialog for 7 with first-day value 0 and share id -1.
                int localId = StringUtils.parseIntOrDefault(res[0], -1);
                if (localId <= 0) return;
                final String guide = StringUtils.asString(res[1]);
                AppConfig.setString(guide, context);
                PoiDialogFragment.showPoiTakeFirstDay(activity.getSupportFragmentManager(), localId, 0, -1);

                // Runs the same download check as launchDownloadFor, using day -1.
                new AsyncTask<Void, Void, ApiResult>() {
                    @Override
                    protected ApiResult doInBackground(Void[] params) {
                        return loadGuide();
                    }

                    private ApiResult loadGuide() {
                        try {
                            return OfflineStorageUtils.buildDownloadState(activity.getApplicationContext(), guide, false, -1, false, false, true);
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(ApiResult isReady) {
                        super.onPostExecute(isReady);

                        try {
                            if (activity.isFinishing()) return;
                            if (isReady != null && !isReady.isSuccess() && (isReady.isLocalOnly() || AppUtils.isNetworkConnected(activity.getApplicationContext()))) {
                                OfflineStorageUtils.openGuide(activity, guide, false, -1, false);
                            }
                        } catch (Exception e) {
                            AppUtils.logError(e, false);
                        }
                    }
                }.execute();
            }
        }.execute();
    }

    static void handleOrganizedClick(View id, GuideVoyageAdapter.TripViewHolder holder, final GuideVoyageActivity activity) {
        Context appContext = activity.getApplicationContext();
        // A view with no id (-1) counts as a my-trip click.
        final int actionId = id.getId() != -1 ? id.getId() : R.id.myTripRL;
        // Rows with no guide skus, or marked organized-only, build their download state from the
        // "ghost_city" key instead of a real guide.
        if (StringUtils.isEmptyArray(holder.guideSkus) || holder.isOrganizedOnly()) {
            final int voyageId = holder.voyageId;
            final int infoId = holder.idm;
            final boolean mainTrip = holder.mainTrip;
            final int rowId = holder.rowId;
            final int day = holder.dayNumber;
            // These AppConfig writes set the flag, clear the guide string and store infoId on the
            // UI thread before the task starts.
            AppConfig.setBooleanFlag(true, appContext);
            AppConfig.setString("", appContext);
            AppConfig.setBoolean(false, appContext);
            AppConfig.setInt(infoId, appContext);
            new AsyncTask<Void, Void, ApiResult>() {
                @Override
                protected ApiResult doInBackground(Void[] params) {
                    return loadVoyage();
                }

                private ApiResult loadVoyage() {
                    try {
                        // A negative infoId skips the lookup, and onPostExecute then calls
                        // openByMapOrGuide with a null sku.
                        if (infoId < 0) return null;
                        GuideQueries.setSelectedGuide("", SharePostDao.getInstance(activity.getApplicationContext()));
                        AppSettings.getInstance(appContext).refresh(appContext);
                        return OfflineStorageUtils.buildDownloadState(appContext, "ghost_city", false, infoId, false, false, true);
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(ApiResult st) {
                    super.onPostExecute(st);
                    try {
                        if (activity.isFinishing()) return;
                        // Navigation is attempted even when st is null, with voyageId as the event
                        // id. The download starts only for a non-null, non-successful state.
                        openByMapOrGuide(activity, st != null ? st.sku : null, actionId, voyageId);
                        if (st != null && !st.isSuccess())
                            OfflineStorageUtils.openGuide(activity, st.sku, false, infoId, false);
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                }
            }.execute();
        } else {
            AppConfig.setBoolean(false, appContext);
            AppConfig.setInt(holder.idm, appContext);
            String cities = null;
            // Only map and guide clicks read a city list. Other ids leave cities null and go
            // straight to onDestinationPicked.
            if (actionId == R.id.mapRL) cities = holder.guideMapList;
            else if (actionId == R.id.guideRL) cities = holder.guideList;
            // Lists are split on "_#_". For a main trip, "a_#_b" gives two entries and opens the
            // picker, while "a" gives one and is chosen directly.
            if (holder.mainTrip && !StringUtils.isEmpty(cities) && cities.split("_#_").length > 1) {

                DestinationPickerDialog.show(activity.getSupportFragmentManager(), cities, holder.voyageId, holder.dayNumber, actionId, "organized_trip_2");
                return;
            }
            // The sku passed on is the first usable entry of guideSkus, and the travel type is
            // fixed to "organized_trip_2".
            activity.onDestinationPicked(actionId, firstValidCity(holder.guideSkus), holder.mainTrip, holder.idm, holder.voyageId, holder.dayNumber, holder.rowId, "organized_trip_2");
        }
    }

    /**
     * Returns the first entry that is non-empty and not "ghost_city" in any letter case, or null
     * for a null array or when no entry qualifies. Example: {"", "GHOST_CITY", "x"} returns "x".
     */
    private static String firstValidCity(String[] cities) {
        if (cities == null) return null;
        for (String city : cities) {
            if (!StringUtils.isEmpty(city) && !"ghost_city".equalsIgnoreCase(city))
                return city;
        }
        return null;
    }

    /**
     * Routes a click on an itinerary row by view id in this order: hotel button, ignored toolbar
     * ids, info text, organized voyage items, then ordinary guide destinations.
     */
    static void handleTripItemClick(final View view, final GuideVoyageAdapter.ItineraryViewHolder holder,
                                    final int ancillaryId, final GuideVoyageActivity activity) {
        final int id = view.getId() != -1 ? view.getId() : R.id.myTripRL;
        // The hotel button writes no AppConfig values. It only resolves the ancillary URL for the
        // row's guideName and opens it when non-empty.
        if (id == R.id.bookYourHotelBtn) {
            final String key = holder.guideName;
            final long start = holder.startDate;
            final long end = holder.endDate;
            final int day = holder.dayNumber;
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void[] params) {
                    return loadUrl();
                }

                private String loadUrl() {
                    try {
                        return AncillaryQueries.getAncillaryUrl(key, SharePostDao.getInstance(activity.getApplicationContext()), ancillaryId);
                    } catch (Exception e) {
                        AppUtils.logError(e, false);
                    }
                    return "";
                }

                @Override
                protected void onPostExecute(String url) {
                    super.onPostExecute(url);
                    if (!StringUtils.isEmpty(url))
                        AppNavigator.showWebDialogSimple(activity.getSupportFragmentManager(), null, url, true);
                }
            }.execute();
            return;
        }
        // Clicks on either toolbar end here with no action.
        if (id == R.id.toolbar_travel || id == R.id.top_toolbar_travel) return;
        Context appContext = view.getContext();
        // The info text opens the stored visit page for holder.idm.
        if (id == R.id.infoTV) {
            openFileCover(holder.idm, activity);
            return;
        }

        final int viewType = holder.getItemViewType();
        // Both halves require isOrganizedOnly, so other rows never take this path. Example: an
        // organized-only row clicked on mapRL loads the voyage item, as does any organized-only
        // row whose view type is 2 or 148 or whose sku is "ghost_city".
        boolean openVoyageItem = (holder.isOrganizedOnly() && (id == R.id.guideRL || id == R.id.mapRL))
                || holder.isOrganizedOnly() && (viewType == 2 || viewType == 148 || "ghost_city".equalsIgnoreCase(holder.guideSku));
        if (openVoyageItem) {
            loadVoyageItem(holder.guideSku, id, holder.idm, holder.voyageId, holder.dayNumber, holder.mainTrip, holder.defaultNew, holder.rowId, activity);
        } else {
            AppConfig.setBoolean(false, appContext);
            AppConfig.setInt(holder.idm, appContext);
            String cities = null;
            if (id == R.id.mapRL) cities = holder.guideMapList;
            else if (id == R.id.guideRL) cities = holder.guideList;
            if (holder.mainTrip && !StringUtils.isEmpty(cities) && cities.split("_#_").length > 1) {
                DestinationPickerDialog.show(activity.getSupportFragmentManager(), cities, holder.voyageId, holder.dayNumber, id, holder.travelType);
                return;
            }
            // Main trips take the first usable sku and other rows use their own sku. defaultNew
            // rows are treated like main trips in the flag passed on.
            final String sku = holder.mainTrip ? firstValidCity(holder.guideSkus) : holder.guideSku;
            activity.onDestinationPicked(id, sku, holder.mainTrip || holder.defaultNew, holder.idm, holder.voyageId, holder.dayNumber, holder.rowId, holder.travelType);
        }
    }

    private static void openFileCover(final int infoId, final BaseMtripActivity activity) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void[] params) {
                SharePostDao db = SharePostDao.getInstance(activity.getApplicationContext());
                String jsonString = TripQueries.loadVisitsById(db, infoId);
                return jsonString;
            }

            @Override
            protected void onPostExecute(String path) {
                // The finishing check comes before super, so a closed activity shows nothing.
                if (activity.isFinishing()) return;
                super.onPostExecute(path);
                if (!StringUtils.isEmpty(path)) {
                    String filesPath = "file://" + StoragePaths.getInstance(activity.getApplicationContext()).getFilePath();
                    AppNavigator.showWebPage(activity.getSupportFragmentManager(), path, "", filesPath, -1, false, false);
                }
            }
        }.execute();
    }

    /**
     * Selects sku as the guide and builds its download state for infoId, then opens the
     * destination, starts the download, or both.
     */
    private static void loadVoyageItem(final String sku, final int id, final int infoId, final int voyageId, final int day, final boolean mainTrip, final boolean defaultNew, final int rowId, final GuideVoyageActivity activity) {
        Context appContext = activity.getApplicationContext();
        AppConfig.setBooleanFlag(true, appContext);
        AppConfig.setString("", appContext);
        AppConfig.setBoolean(false, appContext);
        AppConfig.setInt(infoId, appContext);
        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(Void[] params) {
                return loadVoyage();
            }

            private ApiResult loadVoyage() {
                try {
                    GuideQueries.setSelectedGuide(sku, SharePostDao.getInstance(activity.getApplicationContext()));
                    AppSettings.getInstance(appContext).refresh(appContext);
                    return OfflineStorageUtils.buildDownloadState(appContext, sku, false, infoId, false, false, true);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApiResult st) {
                super.onPostExecute(st);
                try {
                    if (activity.isFinishing()) return;
                    // Opens when the state is successful, incomplete, or up to date on a my-trip
                    // click. Example: a complete but unsuccessful, up-to-date state on myTripRL
                    // opens the trip and also starts the download below, while the same state on
                    // guideRL only downloads.
                    if (st != null && (st.isSuccess() || (R.id.myTripRL == id && st.isUpToDate()) || !st.isComplete()))
                        openByMapOrGuide(activity, st.sku, id, voyageId);
                    if (st != null && !st.isSuccess())
                        OfflineStorageUtils.openGuide(activity, st.sku, false, infoId, false);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
            }
        }.execute();
    }

    /**
     * Routes cruise-stop rows the same way as handleTripItemClick, but with no hotel button and no
     * destination picker: other clicks go straight to onDestinationPicked.
     */
    static void handleItemClick(final View view, final GuideVoyageAdapter.CruiseStopViewHolder holder, final GuideVoyageActivity activity) {
        final int id = view.getId() != -1 ? view.getId() : R.id.myTripRL;
        if (id == R.id.toolbar_travel || id == R.id.top_toolbar_travel) return;
        Context appContext = view.getContext();
        if (id == R.id.infoTV) {
            openFileCover(holder.idm, activity);
            return;
        }

        final int viewType = holder.getItemViewType();
        boolean openVoyageItem = (holder.isOrganizedOnly() && (id == R.id.guideRL || id == R.id.mapRL))
                || holder.isOrganizedOnly() && (viewType == 2 || viewType == 148 || "ghost_city".equalsIgnoreCase(holder.guideSku));
        if (openVoyageItem) {
            loadVoyageItem(holder.guideSku, id, holder.idm, holder.voyageId, holder.dayNumber, holder.mainTrip, holder.defaultNew, holder.rowId, activity);
        } else {
            AppConfig.setBoolean(false, appContext);
            AppConfig.setInt(holder.idm, appContext);
            activity.onDestinationPicked(id, holder.mainTrip ? firstValidCity(holder.guideSkus) : holder.guideSku, holder.mainTrip || holder.defaultNew, holder.idm, holder.voyageId, holder.dayNumber, holder.rowId, holder.travelType);
        }
    }

    /**
     * Opens the voyage loader when at least one voyage is stored. Otherwise the activity's
     * connection check decides, and it receives the not-connected message resource. A failed query
     * counts as no voyage.
     */
    public static void downloadGuidesIfOnline(final GuideVoyageActivity activity) {
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void[] params) {
                return loadOnline();
            }

            private Boolean loadOnline() {
                try {
                    return VoyageQueries.hasAnyVoyage(SharePostDao.getInstance(activity.getApplicationContext()));
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                super.onPostExecute(ok);
                if (ok || activity.checkConnectionOrShowError(R.string.You_are_not_connected_to_the_Internet___Please_connect_to_the_Internet_before_downloading_your_guides)) {
                    // skipScrollSave is set before navigating away.
                    activity.skipScrollSave = true;
                    AppNavigator.openLoadVoyage(activity, false);
                }
            }
        }.execute();
    }

    /**
     * Marks key as the main journal in the background, then opens the trip journal unless the
     * activity is finishing. The journal also opens when marking failed, since the failure is only
     * logged.
     */
    public static void saveVoyageKey(final GuideVoyageActivity activity, final String key) {
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void[] params) {
                return saveKey();
            }

            private Void saveKey() {
                try {
                    JournalStore.markAsMain(key, SharePostDao.getInstance(activity.getApplicationContext()));
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                if (activity.isFinishing()) return;
                AppNavigator.openTripJournalTravel(activity, false);
            }
        }.execute();
    }
    public static void openWebPage(final GuideVoyageActivity activity, final int ancillaryId, final String idStr) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void[] params) {
                return loadPage();
            }

            private String loadPage() {
                try {
                    // Gets the ancillary URL for ancillaryId with an empty key and puts idStr in
                    // place of every occurrence of shoreTripsIdMarker. Any exception, including a
                    // null URL, yields an empty string, and then no dialog opens.
                    return AncillaryQueries.getAncillaryUrl("", SharePostDao.getInstance(activity.getApplicationContext()), ancillaryId).replace(AncillaryQueries.shoreTripsIdMarker, idStr);
                } catch (Exception e) {
                    AppUtils.logError(e, false);
                }
                return "";
            }

            @Override
            protected void onPostExecute(String url) {
                super.onPostExecute(url);
                if (StringUtils.isEmpty(url) || activity.isFinishing()) return;
                WebViewDialog.showDialog(activity.getSupportFragmentManager(), -1, url, false, false, false);
            }
        }.execute();
    }
}
