/*
 * Turns a trip's JSON and the stored user profile into JavaScript that fills an airline's online
 * check-in form, plus a helper for the booking reference. buildAutofillScript reads a field map
 * from the check-in links and builds one assignment per recognised key through buildFieldScript.
 * It then wraps the assignments in a javascript: URL. escapeForJs keeps each id and value inside
 * its quotes. Each path that yields nothing returns "" rather than null.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;

import com.velbevik.poi.UserProfile;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.util.Iterator;

public final class CheckInScripts
{
    // Builds a javascript: URL that fills the airline check-in form with the trip and user data
    public static String buildAutofillScript(org.json.JSONObject voyageTrip, Context context)
    {
        if (voyageTrip != null && voyageTrip.length() > 0)
        {
            if (!voyageTrip.has("transport_airline_check_in_links"))
            {
                return "";
            }
            org.json.JSONObject inputsMapping = null;
            try
            {
                // The "inputs" entry is itself JSON text. It maps keys such as confirmation or
                // email to page element ids or names, and its "type" key chooses how they are
                // looked up. A parse failure is logged and leaves the map null, so "" is returned.
                inputsMapping = new org.json.JSONObject(voyageTrip.optJSONObject("transport_airline_check_in_links").optString("inputs"));
            }
            catch (org.json.JSONException e)
            {
                AppUtils.logError(e, false);
            }
            if (inputsMapping != null && inputsMapping.length() > 0)
            {
                UserProfile userProfile = AppPreferences.getInstance(context).loadUserInfo(context);
                StringBuilder script = new StringBuilder();
                // Keys arrive in the JSONObject's iteration order, so the statements have no fixed
                // order. The "type" key also passes through here, matches no branch and adds
                // nothing.
                Iterator<String> iterator = inputsMapping.keys();
                while (iterator != null && iterator.hasNext())
                {
                    String key = iterator.next();
                    if (key.equalsIgnoreCase("confirmation"))
                    {
                        // Example: with type "id", confirmation mapped to "pnr" and reference
                        // ABC123, this appends document.getElementById("pnr").value = "ABC123";
                        script.append(buildFieldScript(inputsMapping.optString(key), getReservationReference(voyageTrip), inputsMapping.optString("type")));
                    }
                    else if (key.equalsIgnoreCase("airport"))
                    {
                        if (voyageTrip.has("transport_departure_airport"))
                        {
                            // Fills in the departure airport's IATA code, and is skipped when the
                            // trip has no departure airport.
                            script.append(buildFieldScript(inputsMapping.optString(key), voyageTrip.optJSONObject("transport_departure_airport").optString("iata"), inputsMapping.optString("type")));
                        }
                    }
                    else
                    {
                        if (key.equalsIgnoreCase("flight_number"))
                        {
                            script.append(buildFieldScript(inputsMapping.optString(key), voyageTrip.optString("flight_number"), inputsMapping.optString("type")));
                            continue;
                        }
                        // Profile fields are filled only when a profile was loaded. A missing
                        // value becomes "", which buildFieldScript then drops.
                        if (key.equalsIgnoreCase("email") && userProfile != null)
                        {
                            String email = userProfile.getEmail(context);
                            script.append(buildFieldScript(inputsMapping.optString(key), StringUtils.isEmpty(email) ? "" : email, inputsMapping.optString("type")));
                        }
                        else if (key.equalsIgnoreCase("first_name") && userProfile != null)
                        {
                            String firstName = userProfile.getFirstName(context);
                            script.append(buildFieldScript(inputsMapping.optString(key), StringUtils.isEmpty(firstName) ? "" : firstName, inputsMapping.optString("type")));
                        }
                        else if (key.equalsIgnoreCase("last_name") && userProfile != null)
                        {
                            String lastName = userProfile.getLastName(context);
                            script.append(buildFieldScript(inputsMapping.optString(key), StringUtils.isEmpty(lastName) ? "" : lastName, inputsMapping.optString("type")));
                        }
                    }
                }
                // If every field was skipped, "" is returned instead of an empty function wrapper.
                if (!StringUtils.isEmpty(script.toString()))
                {
                    return "javascript:(function() {" + script.toString() + "})()";
                }
            }
        }
        return "";
    }

    private static String buildFieldScript(String fieldId, String fieldValue, String fieldType)
    {
        String script = "";
        // An empty value produces no statement, so a blank field is never written to the page.
        if (StringUtils.isEmpty(fieldValue))
        {
            return script;
        }
        // Only "name" and "id" lookups are supported, case-insensitively, and any other type
        // yields "". The name form sets the first element with that name.
        if (fieldType.equalsIgnoreCase("name"))
        {
            script = String.format("document.getElementsByName(\"%s\")[0].value = \"%s\";", escapeForJs(fieldId), escapeForJs(fieldValue));
        }
        else if (fieldType.equalsIgnoreCase("id"))
        {
            script = String.format("document.getElementById(\"%s\").value = \"%s\";", escapeForJs(fieldId), escapeForJs(fieldValue));
        }
        return script;
    }

    // Escapes a value so it stays inside a double-quoted JavaScript string
    private static String escapeForJs(String value)
    {
        // Backslashes are doubled first. If done later, this step would also double the
        // backslashes added for quotes and line breaks. Example: the text a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    public static String getReservationReference(org.json.JSONObject voyageTrip)
    {
        // Prefers user_infos.reservation_reference and falls back to the top-level
        // reservation_reference. optString gives "" when neither exists, and the confirmation
        // field is then skipped.
        org.json.JSONObject userInfos = voyageTrip.optJSONObject("user_infos");
        String reference = "";
        if (userInfos != null && userInfos.length() > 0)
        {
            reference = userInfos.optString("reservation_reference");
            if (!StringUtils.isEmpty(reference))
            {
                return reference;
            }
        }
        return voyageTrip.optString("reservation_reference");
    }
}
