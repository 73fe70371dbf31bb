/*
 * Models one flight-alert invitee that Jackson maps from server JSON, ignoring unknown keys, and
 * that can also be built from a picked contact or from plain names. copyAll makes field-by-field
 * copies for FlightDetails, equals drives its duplicate checks and list comparison, and toJson
 * writes the subset sent back to the server.
 */
package com.velbevik.view.fragment.travel.itinerary;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Invitee {
    @JsonProperty("id")
    public int id;

    @JsonProperty("last_name")
    public String last_name;

    @JsonProperty("first_name")
    public String first_name;

    @JsonProperty("email")
    public String email;

    @JsonProperty("status")
    public String status;

    public Invitee() {

    }

    /**
     * Reads the first row of the URI returned in the picker result; any failure is logged and
     * leaves the fields null, and the cursor is closed in every case.
     */
    public Invitee(Intent data, Activity activity) {
        Cursor cursor = null;
        try {
            Uri result = data.getData();
            if (result != null) {
                cursor = activity.getContentResolver().query(result, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    // Only the display-name and number columns are read; first_name, id and status
                    // keep their defaults.
                    last_name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(ex, false);
        } finally {
            AppUtils.closeCursor(cursor);
        }
    }

    public Invitee(String first_name, String last_name, String email) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
    }

    private Invitee(Invitee invitee) {
        this.id = invitee.id;
        this.first_name = invitee.first_name;
        this.last_name = invitee.last_name;
        this.email = invitee.email;
        this.status = invitee.status;
    }

    /**
     * A null list gives an empty list; the copies are new Invitee objects, so changing one does
     * not touch the source list's entries.
     */
    public static LinkedList<Invitee> copyAll(LinkedList<Invitee> invitees) {
        LinkedList<Invitee> copy = new LinkedList<>();

        if (invitees == null)
            return copy;

        for (Invitee invitee : invitees)
            copy.add(new Invitee(invitee));
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Invitee))
            return false;

        Invitee invitee = (Invitee) obj;

        // Null strings count as empty and text is compared ignoring case, so a null and an empty
        // email match, as do different capitalizations; id must match exactly.
        return id == invitee.id &&
                StringUtils.nullToEmpty(first_name).equalsIgnoreCase(StringUtils.nullToEmpty(invitee.first_name)) &&
                StringUtils.nullToEmpty(last_name).equalsIgnoreCase(StringUtils.nullToEmpty(invitee.last_name)) &&
                StringUtils.nullToEmpty(email).equalsIgnoreCase(StringUtils.nullToEmpty(invitee.email)) &&
                StringUtils.nullToEmpty(status).equalsIgnoreCase(StringUtils.nullToEmpty(invitee.status));
    }

    /**
     * id and status are not written; if a put fails, the error is logged and an empty object is
     * returned.
     */
    public final JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("email", email)
                    .put("first_name", first_name)
                    .put("last_name", last_name);
        } catch (JSONException ex) {
            AppUtils.logError(ex, false);
        }
        return new JSONObject();
    }
}
