/*
 * Finds a route between two map points, either by reusing a trip already stored in a
 * DatabaseInitializer or by computing a new one with a WalkRouter or TransitRouter. calculate
 * looks up a stored trip first. On a miss it hands off to calculateTransit or calculateWalking,
 * depending on forMetro. Both computation paths fill point and instruction lists, set
 * totalDistance and errorCode on the instance, pass the result to notifyResult for saving, and
 * release the router in a finally block. Callers read routeFound, routeId, errorCode and
 * totalDistance after calculate returns.
 */
package com.velbevik.planner.directions;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.Database;
import com.velbevik.database.DatabaseInitializer;
import com.velbevik.guides.R;
import com.velbevik.osm.model.BoundingBox;
import com.velbevik.planner.schedule.TransitRouter;
import com.velbevik.planner.schedule.WalkRouter;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.LocationUtils;

import java.util.ArrayList;
import java.util.UUID;

public final class RouteCalculator {

    /**
     * Cache directory for the constructor's database, ending in a slash. It is passed to each new
     * router, and reset sets it to null.
     */
    private String cacheDir = null;
    public org.mapsforge.core.GeoPoint startPoint;
    public org.mapsforge.core.GeoPoint endPoint;
    /**
     * Set true at the start of every calculate call. Only the path that reuses a stored trip sets
     * it back to false.
     */
    public boolean pending = true;
    /**
     * calculateTransit checks this before each router step, so setting it skips the remaining
     * steps. Both computation paths also set it when they catch an exception.
     */
    public boolean cancelled;
    /**
     * Starts at -1. It then holds the result of the last computeRoute call, or a string resource
     * id once a route is marked as not found.
     */
    public int errorCode;
    /**
     * Volatile, so a write from the computing thread is seen by other threads. It is null while no
     * route is known. A cache hit sets it to the stored key, and each new computation sets it to a
     * fresh random UUID.
     */
    public volatile String routeId;
    /**
     * Not cleared by calculate; only a cache hit, notifyResult or the missing-station case assigns
     * it.
     */
    public boolean routeFound = false;
    /**
     * On a cache hit this is the stored ZTOTALTRAVELINGTIME. After a computation it is the
     * router's transitTime plus each leg's distance divided by 80.
     */
    public double totalDistance = 0;
    private WalkRouter router = null;

    public RouteCalculator(Context context, Database database) {
        cacheDir = StoragePaths.getInstance(context).getCacheDir(database) + "/";
        cancelled = false;
        errorCode = -1;
    }

    /**
     * Returns true when a stored trip is reused or a computation finishes without an exception;
     * check routeFound to see whether a route exists. Returns false when the transit path finds
     * cancelled already set, or when either computation throws. With a null oldRouteDatabase, both
     * the lookup and the saving are skipped.
     */
    public final boolean calculate(Context context, org.mapsforge.core.GeoPoint startP, org.mapsforge.core.GeoPoint endP,
            DatabaseInitializer oldRouteDatabase, boolean forMetro) {

        this.endPoint = endP;
        this.startPoint = startP;
        this.pending = true;
        // Cleared so that the check after the lookup only sees an id set by a cache hit in this
        // call.
        this.routeId = null;

        if(oldRouteDatabase != null) {
            Cursor cursor = null;
            try {
                // A stored trip matches when its start lies inside the box LocationUtils builds
                // around endP with argument 4. Its stop must equal startP exactly, and its metro
                // flag, stored as 1 or 0, must match forMetro.
                BoundingBox boundingBox = LocationUtils.getBoundingBox(endP, 4d);

                String where = "(ZSTARTLATITUDE BETWEEN " + boundingBox.minLat
                        + " and " + boundingBox.maxLat + ") and (ZSTARTLONGITUDE BETWEEN "
                        + boundingBox.minLon
                        + " and " + boundingBox.maxLon + ") and ZSTOPLATITUDE=" + startP.getLatitude()
                        + " and ZSTOPLONGITUDE=" + startP.getLongitude()
                        + " and ZUSEMETRO=" + (forMetro ? 1 : 0);

                // Only the first row is read. By the projection order, column 1 is ZKEY and column
                // 2 is ZTOTALTRAVELINGTIME.
                cursor = oldRouteDatabase.query("T_RTRIP",
                    new String[] {"ZUSEMETRO", "ZKEY", "ZTOTALTRAVELINGTIME"}, where);

                if (cursor != null && cursor.moveToFirst()) {
                    String routeId = cursor.getString(1);
                    // A matching row is not enough: hasRoute must also confirm the key, otherwise
                    // the code falls through to a new computation.
                    if(oldRouteDatabase.hasRoute(routeId)) {
                        this.routeFound = true;
                        this.routeId = routeId;
                        this.totalDistance = cursor.getFloat(2);
                    }
                }
            } catch (Throwable t) {
                // A failed lookup is logged and treated as a miss, so the route is computed
                // afresh.
                AppUtils.logError(t, false);
            } finally {
                AppUtils.closeCursor(cursor);
            }

            // This routeId is the field, because the local copy's scope ended with its block. It
            // is non-null only after a confirmed cache hit.
            if(routeId != null) {
                this.pending = false;
                return true;
            }
        }

        if(forMetro) {
            return calculateTransit(context, startP, endP, oldRouteDatabase);
        } else {
            return calculateWalking(context, startP, endP, oldRouteDatabase);
        }
    }

    private boolean calculateTransit(Context context, org.mapsforge.core.GeoPoint startP, org.mapsforge.core.GeoPoint endP,
            DatabaseInitializer oldRouteDatabase) {

        ArrayList<org.mapsforge.core.GeoPoint> routePoints = new ArrayList<org.mapsforge.core.GeoPoint>();
        ArrayList<RouteInstruction> routeInstructions = new ArrayList<RouteInstruction>();

        try {

            // The key is made before routing so that notifyResult can save the points and
            // instructions under it.
            this.routeId = UUID.randomUUID().toString();
            TransitRouter transitRouter = new TransitRouter(cacheDir);
            this.router = transitRouter;

            ArrayList<org.mapsforge.core.GeoPoint> initialWalk = new ArrayList<org.mapsforge.core.GeoPoint>();
            ArrayList<RouteInstruction> initialInstructions = new ArrayList<RouteInstruction>();

            if(!cancelled) {
                this.getClass().getName();
                new Diagnostics();
                // Endpoints are passed as (endP, startP), the same order every setRoute call in
                // this class uses.
                transitRouter.findStations(endP, startP);
                // Whether this adds anything to initialWalk decides between the single-leg path
                // and the two-leg path below.
                transitRouter.collectWalkSegment(initialWalk, initialInstructions);
            } else {
                return false;
            }

            this.totalDistance = transitRouter.transitTime;

            // With no initial walk segment, one leg is routed and saved as a non-metro trip. A
            // missing nearby station overrides the router's error code, and the route is then
            // neither saved nor found.
            if (initialWalk.isEmpty()) {

                initialWalk.clear();
                initialInstructions.clear();

                if(!cancelled) {
                    this.errorCode = transitRouter.computeRoute(routePoints,
                        routeInstructions);
                }
                // Adds the leg's distance divided by 80; for example, a distance of 1200 adds 15.
                this.totalDistance += transitRouter.distance / 80;

                boolean isMetroTrip = false;

                if(!transitRouter.hasNearbyStation()) {
                    this.errorCode = R.string.No_public_transport_near_POI;
                    this.routeFound = false;
                } else {
                    notifyResult(oldRouteDatabase, routePoints, routeInstructions, isMetroTrip, endP, startP);
                }
            } else {

                // The first leg runs from endP to the router's entryStation.
                this.router.setRoute(endP, startP);
                transitRouter.setTransitStart(transitRouter.entryStation);

                if(!this.cancelled) {
                    this.errorCode = transitRouter.computeRoute(routePoints,
                        routeInstructions);
                }
                this.totalDistance += transitRouter.distance / 80;

                // The collected walk segment goes into the lists after whatever the first leg put
                // there, before the same lists are handed to the second leg.
                routePoints.addAll(initialWalk);
                routeInstructions.addAll(initialInstructions);

                // The second leg runs from exitStation to startP. errorCode is overwritten, so
                // only this leg's result reaches notifyResult.
                transitRouter.setRoute(transitRouter.exitStation, startP);

                if(!cancelled) {
                    this.errorCode = transitRouter.computeRoute(routePoints,
                        routeInstructions);
                }

                this.totalDistance += transitRouter.distance / 80;

                boolean isMetroTrip = true;

                notifyResult(oldRouteDatabase, routePoints, routeInstructions, isMetroTrip, endP, startP);
            }

            AppPreferences.setCurrentDirection(-1, context);

        } catch (Exception e) {
            // Any exception marks the calculator as cancelled and returns false. The finally block
            // still clears the lists and releases the router.
            cancelled = true;
            AppUtils.logError(e, false);
            return false;
        } finally {
            // Runs on every exit, including the early return when cancelled, so the router is
            // released each time.
            routePoints.clear();
            routeInstructions.clear();
            releaseRouter();
        }
        return true;
    }

    private boolean calculateWalking(Context context, org.mapsforge.core.GeoPoint startP, org.mapsforge.core.GeoPoint endP,
        DatabaseInitializer oldRouteDatabase) {

        ArrayList<org.mapsforge.core.GeoPoint> routePoints
            = new ArrayList<org.mapsforge.core.GeoPoint>();
        ArrayList<RouteInstruction> routeInstructions
            = new ArrayList<RouteInstruction>();
        try {

            this.routeId = UUID.randomUUID().toString();
            // Any router left from an earlier call is released before the reference is replaced.
            releaseRouter();
            this.getClass().getName();
            new Diagnostics();
            this.router = new WalkRouter(cacheDir);

            this.router.setRoute(endP, startP);
            // Unlike the transit path, this path does not check cancelled, so the computation runs
            // once the router exists.
            this.errorCode = this.router.computeRoute(routePoints,
                    routeInstructions);
            // Replaces totalDistance rather than adding to it; for example, a distance of 400
            // gives 5.
            this.totalDistance = this.router.distance / 80;

            notifyResult(oldRouteDatabase, routePoints, routeInstructions, false, endP, startP);

            AppPreferences.setCurrentDirection(-1, context);

        } catch (Exception e) {
            cancelled = true;
            AppUtils.logError(e, false);
            return false;
        } finally {
            routePoints.clear();
            routeInstructions.clear();
            releaseRouter();
        }
        return true;
    }

    /**
     * A zero errorCode becomes the cannot-route message with routeFound set to false, and any
     * other value counts as found. The lists are cleared after saving, and the callers' finally
     * blocks repeat that.
     */
    private void notifyResult(DatabaseInitializer oldRouteDatabase,
            ArrayList<org.mapsforge.core.GeoPoint> routePoints,
            ArrayList<RouteInstruction> routeInstructions,
            boolean isMetroTrip, org.mapsforge.core.GeoPoint endP, org.mapsforge.core.GeoPoint startP) {
        if(this.errorCode == 0) {
            this.errorCode = R.string.We_cannot_calculate_the_routing_between_the_specified_locations;
            this.routeFound = false;
        } else {
            // The route is saved only when oldRouteDatabase is given.
            if(oldRouteDatabase != null) {
                // The trip row is written first, with this calculator passed in, then the points
                // and instructions under the same routeId.
                oldRouteDatabase.saveRoute(this, this.routeId, isMetroTrip);

                oldRouteDatabase.saveRoutePoints(routePoints, this.routeId, startP, endP);
                routePoints.clear();

                oldRouteDatabase.saveRouteInstructions(routeInstructions, this.routeId);
                routeInstructions.clear();
            }

            this.routeFound = true;
        }
    }

    /**
     * Does nothing when no router is held, so repeated calls release the router at most once.
     */
    public final void releaseRouter() {
        if(this.router != null) {
            this.router.release();
            this.router = null;
        }
    }

    /**
     * Setting cancelled lets a running calculateTransit skip its remaining router steps.
     */
    public final void reset() {
        cancelled = true;
        routeId = null;
        releaseRouter();
        cacheDir = null;
    }
}
