/*
 * Fills the tag and travel-info views of a place's detail screen and builds three kinds of share
 * for a place. fillTagLayout and fillTravelInfo work straight on the given views on the calling
 * thread. sharePoi picks one share kind by n and runs it in an AsyncTask. The database read and
 * text building happen in doInBackground, and the result is started or handed on in onPostExecute.
 * All three share kinds read booking rows from TripVisits through the SharePostDao singleton and
 * log any exception, returning null.
 */
package com.velbevik.view.fragment.dialog2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.velbevik.share.ShareUtils;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.Poi;
import com.velbevik.poi.TripVisits;
import com.velbevik.share.EmailSharer;
import com.velbevik.tools.AnalyticsTracker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.EventTracker;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class PoiDetailUtils {

    /**
     * tags holds tags separated by "---###---". When joined is true all tags go into one joined
     * view; when false each tag gets its own view.
     */
    public static void fillTagLayout(final FlexboxLayout flexboxLayout, final String tags, final boolean joined) {
        // Old children are removed first so a repeat call replaces, rather than appends to,
        // earlier tags.
        if (flexboxLayout.getChildCount() > 0) {
            flexboxLayout.removeAllViews();
        }
        if (!StringUtils.isEmpty(tags)) {
            // Example: "wifi---###---bar" splits to ["wifi","bar"] and sorts to ["bar","wifi"];
            // Arrays.asList gives a fixed-size list, which Collections.sort can still reorder in
            // place.
            final List<String> items = Arrays.asList(tags.split("---###---"));
            Collections.sort(items);
            if (joined) {
                // Joined mode builds one view from the joined string, then drops its left padding,
                // start-aligns it and clears its background so it reads as one line of text rather
                // than separate tags.
                final TextView tagView = createTagView(StringUtils.join(items), flexboxLayout, flexboxLayout.getContext());
                tagView.setPadding(0, tagView.getPaddingTop(), tagView.getPaddingRight(), tagView.getPaddingBottom());
                tagView.setGravity(Gravity.START);
                tagView.setBackgroundColor(0);
                flexboxLayout.addView(tagView);
            } else {
                final Iterator<String> iterator = items.iterator();
                while (iterator.hasNext()) {
                    // Each tag gets a view inflated from the same item layout, in sorted order.
                    flexboxLayout.addView(createTagView(iterator.next(), flexboxLayout, flexboxLayout.getContext()));
                }
            }
            // The layout is shown only when a non-empty tags string was given.
            flexboxLayout.setVisibility(View.VISIBLE);
        } else {
            // A null or empty tags hides the layout; any old tags were already removed above.
            flexboxLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each of the three sections is shown only when its text is not empty; sections with empty
     * text are left untouched, so a reused view keeps whatever visibility and text it had before.
     */
    public static void fillTravelInfo(final String baggageAllowance, final String benefits, final String cancellationConditions, final View view) {
        if (!StringUtils.isEmpty(baggageAllowance)) {
            view.findViewById(R.id.baggageAllowanceTitleTV).setVisibility(View.VISIBLE);
            final TextView baggageAllowanceView = (TextView) view.findViewById(R.id.baggageAllowanceTV);
            baggageAllowanceView.setVisibility(View.VISIBLE);
            baggageAllowanceView.setText(baggageAllowance);
        }
        if (!StringUtils.isEmpty(benefits)) {
            view.findViewById(R.id.benefitsTitleTV).setVisibility(View.VISIBLE);
            final TextView benefitsView = (TextView) view.findViewById(R.id.benefitsTV);
            benefitsView.setVisibility(View.VISIBLE);
            benefitsView.setText(benefits);
        }
        if (!StringUtils.isEmpty(cancellationConditions)) {
            view.findViewById(R.id.cancellationConditionsTitleTV).setVisibility(View.VISIBLE);
            final TextView cancellationConditionsView = (TextView) view.findViewById(R.id.cancellationConditionsTV);
            cancellationConditionsView.setVisibility(View.VISIBLE);
            cancellationConditionsView.setText(cancellationConditions);
        }
    }

    private static TextView createTagView(final String text, final ViewGroup viewGroup, final Context context) {
        // Inflated with attachToRoot false so the layout params come from the parent, but the
        // caller decides when to add it.
        final TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.voyage_transport_acco_tag_items, viewGroup, false);
        textView.setText(text);
        return textView;
    }

    /**
     * n chooses the share: 0 email, 1 plain-text share chooser, 2 calendar event; any other value
     * does nothing. activity must be non-null; fragment may be null, in which case the activity
     * starts the result.
     */
    public static void sharePoi(final BaseMtripActivity activity, final BaseMtripFragment fragment,
            final Poi poi, final int n) {
        switch (n) {
            default:
                break;
            case 2:
                // Calendar share: builds an ACTION_EDIT intent on the calendar events URI, filled
                // with the place's title and address and, when a booking exists, its times and a
                // description.
                new AsyncTask() {

                    @Override
                    protected final Object doInBackground(final Object[] params) {
                        // doInBackground returns the intent or null; onPostExecute casts it back
                        // to Intent.
                        return buildCalendarIntent();
                    }

                    private Intent buildCalendarIntent() {
                        try {
                            // A null place gives a null intent, so onPostExecute starts nothing.
                            if (poi == null) {
                                return null;
                            }
                            final SharePostDao dao = SharePostDao.getInstance(activity.getApplicationContext());
                            final Intent intent = new Intent(Intent.ACTION_EDIT);
                            final Iterator<String[]> iterator = TripVisits.getAccommodationDetails(dao, poi).iterator();
                            // only the first booking fills the calendar event
                            if (iterator.hasNext()) {
                                final String[] array = iterator.next();
                                // Columns read here: 0 check-in and 1 check-out, parsed as long
                                // below, 3 reservation, 4 room type, 5 comments, 6 tags, 7
                                // benefits, 8 cancellation conditions; this layout reads indexes 0
                                // to 8, while the other two shares read 0 to 10 from
                                // getAccommodationRows.
                                final String checkIn = StringUtils.nullToEmpty(array[0]);
                                final String checkOut = StringUtils.nullToEmpty(array[1]);
                                StringUtils.nullToEmpty(array[2]);
                                final String reservationCode = StringUtils.nullToEmpty(array[3]);
                                final String roomType = StringUtils.nullToEmpty(array[4]);
                                final String comments = StringUtils.nullToEmpty(array[5]);
                                final String tags = StringUtils.nullToEmpty(array[6]);
                                final String benefits = StringUtils.nullToEmpty(array[7]);
                                final String cancellationConditions = StringUtils.nullToEmpty(array[8]);
                                // checkIn and checkOut must hold a number; an empty or non-numeric
                                // value throws NumberFormatException, which the catch below turns
                                // into a null intent and no calendar screen.
                                final long beginTime = Long.valueOf(checkIn);
                                final long endTime = Long.valueOf(checkOut);
                                // Times of 1 or less are treated as unset and the extra is left
                                // out.
                                if (beginTime > 1L) {
                                    intent.putExtra("beginTime", beginTime);
                                }
                                if (endTime > 1L) {
                                    intent.putExtra("endTime", endTime);
                                }
                                // Example: reservationCode "AB12" and benefits "Breakfast" alone
                                // give the Reservation label, a newline and AB12, then two
                                // newlines, the Benefits label, a colon, a newline and Breakfast.
                                String description = "";
                                if (!StringUtils.isEmpty(reservationCode)) {
                                    description = description + activity.getString(R.string.Reservation___tow_points_) + '\n' + reservationCode;
                                }
                                // Each later section starts with blank lines so it stands apart
                                // even when an earlier one is missing; with an empty reservation
                                // the text begins with two newlines.
                                if (!StringUtils.isEmpty(roomType)) {
                                    description = description + '\n' + '\n' + activity.getString(R.string.Room_type_tow_points_) + '\n' + roomType;
                                }
                                if (!StringUtils.isEmpty(comments)) {
                                    description = description + '\n' + '\n' + '\n' + comments;
                                }
                                if (!StringUtils.isEmpty(tags)) {
                                    description = description + '\n' + '\n' + '\n' + tags;
                                }
                                if (!StringUtils.isEmpty(benefits)) {
                                    description = description + '\n' + '\n' + activity.getString(R.string.Benefits) + ':' + '\n' + benefits;
                                }
                                if (!StringUtils.isEmpty(cancellationConditions)) {
                                    description = description + '\n' + '\n' + activity.getString(R.string.Cancellation_conditions) + ':' + '\n'
                                            + cancellationConditions;
                                }
                                intent.putExtra("description", description);
                            }
                            // Title and location are set whether or not a booking row exists, so a
                            // built intent carries the place's description2 and address2.
                            return intent.putExtra("title", poi.description2).setData(CalendarContract.Events.CONTENT_URI)
                                    .putExtra("eventLocation", poi.address2);
                        } catch (Exception ex) {
                            AppUtils.logError(ex, false);
                            return null;
                        }
                    }

                    @Override
                    protected final void onPostExecute(final Object result) {
                        final Intent intent = (Intent) result;
                        super.onPostExecute(intent);
                        // A finishing activity or a failed build starts nothing; the fragment is
                        // preferred when one is given.
                        if (!activity.isFinishing() && intent != null) {
                            if (fragment != null) {
                                fragment.startActivity(intent);
                            } else {
                                activity.startActivity(intent);
                            }
                        }
                    }
                }.execute(new Void[0]);
                // Returns instead of break; either way nothing runs after the switch.
                return;
            case 1:
                // Plain-text share: one ACTION_SEND text/plain intent whose text holds the place's
                // description2, a block per booking row and the address.
                new AsyncTask() {

                    @Override
                    protected final Object doInBackground(final Object[] params) {
                        return buildIntent();
                    }

                    private Intent buildIntent() {
                        try {
                            final SharePostDao dao = SharePostDao.getInstance(activity.getApplicationContext());
                            final Intent intent = new Intent(Intent.ACTION_SEND);
                            // A null place throws here and the catch returns null.
                            String text = poi.description2 + '\n';
                            final Iterator<String[]> iterator = TripVisits.getAccommodationRows(dao, poi).iterator();
                            // Unlike the calendar share, every booking row is added, in order.
                            while (iterator.hasNext()) {
                                final String[] array = iterator.next();
                                // getAccommodationRows columns: 0 start date, 1 end date, 3
                                // reservation, 4 room type, 5 comments, 6 tags, 7 check-in time, 8
                                // check-out time, 9 benefits, 10 cancellation conditions.
                                final String startDate = StringUtils.nullToEmpty(array[0]);
                                final String endDate = StringUtils.nullToEmpty(array[1]);
                                StringUtils.nullToEmpty(array[2]);
                                final String reservationCode = StringUtils.nullToEmpty(array[3]);
                                final String roomType = StringUtils.nullToEmpty(array[4]);
                                final String comments = StringUtils.nullToEmpty(array[5]);
                                final String tags = StringUtils.nullToEmpty(array[6]);
                                final String checkInTime = StringUtils.nullToEmpty(array[7]);
                                final String checkOutTime = StringUtils.nullToEmpty(array[8]);
                                final String benefits = StringUtils.nullToEmpty(array[9]);
                                final String cancellationConditions = StringUtils.nullToEmpty(array[10]);
                                // Example: columns 0="Mon", 6="10:00", 1="Tue", 7="11:00" give
                                // "Mon, 10:00 to Tue, 11:00", with "to" taken from the localized
                                // shareText.
                                String withStartDate = text + startDate;
                                // With an empty checkInTime the date is followed directly by a
                                // space and the localized to word.
                                if (!StringUtils.isEmpty(checkInTime)) {
                                    withStartDate = withStartDate + ", " + checkInTime + " " + activity.getString(R.string.to);
                                } else {
                                    withStartDate = withStartDate + " " + activity.getString(R.string.to);
                                }
                                // The end date always follows the to word; checkOutTime is
                                // appended only when set.
                                text = withStartDate + " " + endDate;
                                if (!StringUtils.isEmpty(checkOutTime)) {
                                    text += ", " + checkOutTime;
                                }
                                // Optional sections follow in a fixed order, each added only when
                                // non-empty: reservation and room type with their localized
                                // labels, then comments, tags, benefits and cancellation
                                // conditions without labels.
                                if (!StringUtils.isEmpty(reservationCode)) {
                                    text = text + '\n' + activity.getString(R.string.Reservation___tow_points_) + '\n' + reservationCode
                                            + '\n';
                                }
                                if (!StringUtils.isEmpty(roomType)) {
                                    text = text + '\n' + activity.getString(R.string.Room_type_tow_points_) + '\n' + roomType
                                            + '\n';
                                }
                                if (!StringUtils.isEmpty(comments)) {
                                    text = text + '\n' + '\n' + comments + '\n';
                                }
                                if (!StringUtils.isEmpty(tags)) {
                                    text = text + '\n' + tags + '\n';
                                }
                                if (!StringUtils.isEmpty(benefits)) {
                                    text = text + '\n' + '\n' + benefits + '\n';
                                }
                                if (!StringUtils.isEmpty(cancellationConditions)) {
                                    text = text + '\n' + '\n' + cancellationConditions + '\n';
                                }
                                // The closing newline separates consecutive booking blocks.
                                text += '\n';
                            }
                            // The address closes the text after all rows; with no rows the text is
                            // just description2, a newline, address2 and a newline.
                            final String shareText = text + poi.address2 + '\n';
                            intent.setType("text/plain");
                            // EXTRA_TEXT is the only payload; no subject is set.
                            return intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } catch (Exception ex) {
                            AppUtils.logError(ex, false);
                            return null;
                        }
                    }

                    @Override
                    protected final void onPostExecute(final Object result) {
                        final Intent intent = (Intent) result;
                        super.onPostExecute(intent);
                        // The built intent, null on failure, goes to ShareUtils.startChooser
                        // through the fragment when one is given, otherwise through the activity.
                        if (fragment != null) {
                            ShareUtils.startChooser(fragment, intent);
                        } else {
                            ShareUtils.startChooser(activity, intent);
                        }
                    }
                }.execute(new Void[0]);
                break;
            case 0:
                // Email share: builds an HTML body with <br> breaks in the same row layout as the
                // text share and hands six values to EmailSharer.
                new AsyncTask() {

                    @Override
                    protected final Object doInBackground(final Object[] params) {
                        return buildEmailParts();
                    }

                    @Override
                    protected final void onPostExecute(final Object result) {
                        // The result is the six-element array from buildEmailParts, or null.
                        final Object[] array = (Object[]) result;
                        super.onPostExecute(array);
                        if (!activity.isFinishing() && array != null) {
                            // The six parts go in as mtripId, the city and category line, the HTML
                            // body, name, picture and description2, taken from the array in the
                            // order 0, 1, 2, 3, 5, 4.
                            new EmailSharer(activity).execute(array[0], array[1], array[2], array[3], array[5], array[4]);
                            // Logging happens after EmailSharer is started and only when a place
                            // is present.
                            if (poi != null) {
                                EventTracker.logEvent("poi", "email", poi.mtripId);
                                AnalyticsTracker.trackEvent("poi", "share - email", poi.name, false, false, activity.getApplicationContext());
                            }
                        }
                    }

                    private Object[] buildEmailParts() {
                        try {
                            final SharePostDao dao = SharePostDao.getInstance(activity.getApplicationContext());
                            // The HTML body starts from description2 and a break; a null place
                            // throws here, the catch returns null and onPostExecute then shares
                            // nothing.
                            String html = poi.description2 + "<br>";
                            final Iterator<String[]> iterator = TripVisits.getAccommodationRows(dao, poi).iterator();
                            while (iterator.hasNext()) {
                                final String[] array = iterator.next();
                                final String startDate = StringUtils.nullToEmpty(array[0]);
                                final String endDate = StringUtils.nullToEmpty(array[1]);
                                StringUtils.nullToEmpty(array[2]);
                                final String reservationCode = StringUtils.nullToEmpty(array[3]);
                                final String roomType = StringUtils.nullToEmpty(array[4]);
                                final String comments = StringUtils.nullToEmpty(array[5]);
                                final String tags = StringUtils.nullToEmpty(array[6]);
                                final String checkInTime = StringUtils.nullToEmpty(array[7]);
                                final String checkOutTime = StringUtils.nullToEmpty(array[8]);
                                final String benefits = StringUtils.nullToEmpty(array[9]);
                                final String cancellationConditions = StringUtils.nullToEmpty(array[10]);
                                String withStartDate = html + startDate;
                                if (!StringUtils.isEmpty(checkInTime)) {
                                    withStartDate = withStartDate + ", " + checkInTime + " " + activity.getString(R.string.to);
                                } else {
                                    withStartDate = withStartDate + " " + activity.getString(R.string.to);
                                }
                                // Same shape as the plain-text share with each newline replaced by
                                // <br>; the values themselves are inserted as they are.
                                html = withStartDate + " " + endDate;
                                if (!StringUtils.isEmpty(checkOutTime)) {
                                    html += ", " + checkOutTime;
                                }
                                if (!StringUtils.isEmpty(reservationCode)) {
                                    html = html + "<br>" + activity.getString(R.string.Reservation___tow_points_) + "<br>"
                                            + reservationCode + "<br>";
                                }
                                if (!StringUtils.isEmpty(roomType)) {
                                    html = html + "<br>" + activity.getString(R.string.Room_type_tow_points_) + "<br>" + roomType
                                            + "<br>";
                                }
                                if (!StringUtils.isEmpty(comments)) {
                                    html = html + "<br><br>" + comments + "<br>";
                                }
                                if (!StringUtils.isEmpty(tags)) {
                                    html = html + "<br>" + tags + "<br>";
                                }
                                if (!StringUtils.isEmpty(benefits)) {
                                    html = html + "<br><br>" + benefits + "<br>";
                                }
                                if (!StringUtils.isEmpty(cancellationConditions)) {
                                    html = html + "<br><br>" + cancellationConditions + "<br>";
                                }
                                // Each row block ends with an extra break, as in the text share.
                                html += "<br>";
                            }
                            // The subject line joins the city name from CityQueries with the
                            // category, for example city "Oslo" and category "Museum" give "Oslo |
                            // Museum".
                            return new Object[] { poi.mtripId, CityQueries.getPoiCityName(dao, poi.poiId) + " | " + poi.categoryName,
                                    html + poi.address2 + "<br>", poi.name, poi.description2, poi.picture };
                        } catch (Exception ex) {
                            AppUtils.logError(ex, false);
                            return null;
                        }
                    }
                }.execute(new Void[0]);
                break;
        }
    }
}
