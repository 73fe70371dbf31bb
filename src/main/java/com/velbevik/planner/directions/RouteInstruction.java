/*
 * Holds one step of a computed route and turns it into a localized sentence. The three *Res ids
 * refer to a street, a station, a metro line or a compass direction, and -1 means no name.
 * getDescription resolves these ids into streetName, secondaryName and tertiaryName once: compass
 * strings come from the Context, and other names come from the Database through StreetQueries or
 * StationQueries. It then picks a format string by turnType. mode chooses between street and
 * station lookups, while TAKEMETRO steps read a metro line map.
 */
package com.velbevik.planner.directions;

import android.content.Context;

import com.velbevik.database.Database;
import com.velbevik.guides.R;
import com.velbevik.model.TravelMode;
import com.velbevik.model.TurnType;
import com.velbevik.poi.StationQueries;
import com.velbevik.poi.StreetQueries;
import com.velbevik.tools.AppUtils;

import java.util.HashMap;

public final class RouteInstruction {

    public TurnType turnType;
    /**
     * Any id of zero or more is resolved in getDescription. The eight compass string resources are
     * shown as text directly.
     */
    public int streetNameRes = -1;
    public int secondaryNameRes = -1;
    public int tertiaryNameRes = -1;
    public org.mapsforge.core.GeoPoint location;
    /**
     * Set once the names are resolved, so later calls skip the lookups even if the ids, mode or
     * database have changed.
     */
    private boolean textBuilt = false;
    public String streetName;
    public String tertiaryName;
    public double distance = 0;
    public TravelMode mode;
    public String secondaryName;

    /**
     * Returns the formatted step. It returns an empty string for turn types without a format, and
     * when an exception is thrown, which is logged.
     */
    public final String getDescription(Context context, Database database) {
        try {
            if(!textBuilt) {

                boolean directionInfoGiven = false;

                // A compass direction in streetNameRes is an Android string resource, not a
                // database id, so it is read from the Context instead of the database.
                if(streetNameRes == R.string.NORTH
                        || streetNameRes == R.string.SOUTH
                        || streetNameRes == R.string.NORTH_EAST
                        || streetNameRes == R.string.NORTH_WEST
                        || streetNameRes == R.string.EAST
                        || streetNameRes == R.string.WEST
                        || streetNameRes == R.string.SOUTH_WEST
                        || streetNameRes == R.string.SOUTH_EAST) {
                    directionInfoGiven = true;
                }

                if(turnType == TurnType.TAKEMETRO) {

                    // Line names are keyed by the id written as a decimal string; for example,
                    // streetNameRes 7 looks up "7". An id missing from the map leaves the name
                    // null.
                    HashMap<String, String> lines = StationQueries.loadMetroLineMap(database);

                    if(directionInfoGiven) {
                        this.streetName = context.getString(streetNameRes);
                    } else if(streetNameRes >= 0) {
                        this.streetName = lines.get(Integer.valueOf(streetNameRes).toString());
                    } else {
                        this.streetName = "";
                    }

                    // For metro steps the sources swap: walking mode reads the line map, and other
                    // modes read station names.
                    if(secondaryNameRes >= 0) {
                        if(mode == TravelMode.WALK) {
                            this.secondaryName = lines.get(Integer.valueOf(secondaryNameRes).toString());
                        } else {
                            // Without a database the name keeps its previous value, which may be
                            // null.
                            if(database != null) {
                                this.secondaryName = StationQueries.getStationName(secondaryNameRes, database);
                            }
                        }
                    } else {
                        this.secondaryName = "";
                    }

                    if(tertiaryNameRes >= 0) {
                        if(mode == TravelMode.WALK) {
                            this.tertiaryName = lines.get(Integer.valueOf(tertiaryNameRes).toString());
                        } else {
                            if(database != null) {
                                this.tertiaryName = StationQueries.getStationName(tertiaryNameRes, database);
                            }
                        }
                    } else {
                        this.tertiaryName = "";
                    }
                } else {
                    if(directionInfoGiven) {
                        this.streetName = context.getString(streetNameRes);
                    } else if(streetNameRes >= 0 && database != null) {
                        // Walking steps name streets, and every other mode names stations.
                        if(mode == TravelMode.WALK) {
                            this.streetName = StreetQueries.getStreetName(streetNameRes, database);
                        } else {
                            this.streetName = StationQueries.getStationName(streetNameRes, database);
                        }
                    } else {
                        this.streetName = "";
                    }

                    if(secondaryNameRes >= 0 && database != null) {
                        if (mode == TravelMode.WALK) {
                            this.secondaryName = StreetQueries.getStreetName(secondaryNameRes, database);
                        } else {
                            this.secondaryName = StationQueries.getStationName(secondaryNameRes, database);
                        }
                    } else {
                        this.secondaryName = "";
                    }

                    if(tertiaryNameRes >= 0 && database != null) {
                        if(mode == TravelMode.WALK) {
                            this.tertiaryName = StreetQueries.getStreetName(tertiaryNameRes, database);
                        } else {
                            this.tertiaryName = StationQueries.getStationName(tertiaryNameRes, database);
                        }
                    } else {
                        this.tertiaryName = "";
                    }
                }

                // Reached only when no lookup threw. After an exception, the names are resolved
                // again on the next call.
                textBuilt = true;
            }

            // Each turn type picks a format with or without a name. For example, RIGHT with
            // streetName "Main" fills Turn_STRING_at_STRING with the Right text and "Main", while
            // an empty name gives Turn_STRING with Right alone.
            if(turnType == TurnType.HEAD) {
                // HEAD tests secondaryName, while the other turn types test streetName.
                if(secondaryName.equals("")) {
                    return context.getString(R.string.Head_STRING, streetName);
                } else {
                    return context.getString(R.string.Head_STRING_on_STRING, streetName, secondaryName);
                }
            } else if(turnType == TurnType.CONTINUE) {
                if(streetName.equals("")) {
                    return context.getString(R.string.Continue);
                } else {
                    return context.getString(R.string.Continue_onto_STRING, streetName);
                }
            } else if(turnType == TurnType.RIGHT) {
                String right = context.getString(R.string.Right);
                if(streetName.equals("")) {
                    return context.getString(R.string.Turn_STRING, right);
                } else {
                    return context.getString(R.string.Turn_STRING_at_STRING, right, streetName);
                }
            } else if(turnType == TurnType.LEFT) {
                String left = context.getString(R.string.Left);
                // LEFT also treats a lone newline as an empty name.
                if(streetName.equals("") || streetName.equals("\n")) {
                    return context.getString(R.string.Turn_STRING, left);
                } else {
                    return  context.getString(R.string.Turn_STRING_at_STRING, left, streetName);
                }
            } else if(turnType == TurnType.SLIGHT_LEFT) {
                // Slight turns reuse the Left and Right texts inside the Slight formats.
                String left = context.getString(R.string.Left);
                if(streetName.equals("")) {
                    return context.getString(R.string.Slight_STRING, left);
                } else {
                    return context.getString(R.string.Slight_STRING_at_STRING, left, streetName);
                }
            } else if(turnType == TurnType.SLIGHT_RIGHT) {
                String right = context.getString(R.string.Right);
                if(streetName.equals("")) {
                    return context.getString(R.string.Slight_STRING, right);
                } else {
                    return context.getString(R.string.Slight_STRING_at_STRING, right, streetName);
                }
            } else if(turnType == TurnType.ENTER) {
                return context.getString(R.string.Enter_Metro_at_Station_STRING, streetName);
            } else if(turnType == TurnType.EXIT) {
                return context.getString(R.string.Stop_and_Exit_Metro_at_Station_STRING, streetName);
            } else if(turnType == TurnType.STOP) {
                return context.getString(R.string.Stop_at_Station_STRING, streetName);
            } else if(turnType == TurnType.TAKEMETRO) {
                // The null check matters because the metro branch above can leave secondaryName
                // null.
                if(secondaryName != null && secondaryName.length() > 0) {
                    return context.getString(R.string.Take_line_STRING_direction_STRING, streetName, secondaryName);
                } else {
                    return context.getString(R.string.Take_line_STRING, streetName);
                }
            } else if(turnType == TurnType.TRANSIT) {
                return context.getString(R.string.Transit_to_Station_STRING, streetName);
            }

        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        }
        // Reached for a null or unlisted turnType, and after a logged exception.
        return "";
    }

    @Override
    public final String toString() {
        // Empty only when the turn type and all three names are null; distance and the ids are not
        // checked.
        if(turnType == null
                && streetName == null
                && secondaryName == null
                && tertiaryName == null) {
            return "";
        }
        return "Instruction: " + turnType + " distance :" + distance
                + " name1: " + streetName
                + " name2: " + secondaryName
                + " name3: " + tertiaryName + "";
    }
}
