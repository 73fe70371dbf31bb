package com.velbevik.tools;

import android.content.Context;
import android.text.TextUtils;

import com.velbevik.guides.R;
import com.velbevik.model.RuleType;
import com.velbevik.poi.Note;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Texts of opening-hours rules and labels, in HTML.
 */
public final class TextHelper {

    private TextHelper() {
    }

    /** A label shown in bold. */
    public static String formatLabel(String label, Context context) {
        return "<b>" + TextUtils.htmlEncode(StringUtils.nullToEmpty(label)) + "</b>";
    }

    /** ASCII digits replaced by the digits of the app's language (e.g. Arabic-Indic). */
    public static String localizeDigits(String text, Context context) {
        if (text == null) {
            return null;
        }
        final char zero = DecimalFormatSymbols.getInstance(AppPreferences.getLocale(context)).getZeroDigit();
        if (zero == '0') {
            return text;
        }
        final StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            sb.append(c >= '0' && c <= '9' ? (char) (zero + (c - '0')) : c);
        }
        return sb.toString();
    }

    /**
     * One rule as a line: its dates (the period or the single date), its week days, then its
     * hours or the Closed label. For example "1 May - 30 Sep: Mon, Tue 09:00 - 18:00".
     */
    public static String describeRule(Context context, Note rule, String language) {
        final Locale locale = new Locale(language);
        final StringBuilder sb = new StringBuilder();
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        if (rule.ruleType == RuleType.FOR_PERIOD && rule.startDate != null && rule.endDate != null) {
            sb.append(dateFormat.format(rule.startDate)).append(" - ").append(dateFormat.format(rule.endDate)).append(": ");
        } else if (rule.ruleType == RuleType.ON_DATE && rule.date != null) {
            sb.append(dateFormat.format(rule.date)).append(": ");
        }
        final String days = describeDays(rule, locale);
        if (!days.isEmpty()) {
            sb.append(days).append(' ');
        }
        final String hours = describeHours(rule);
        if (rule.status == 0) {
            sb.append(formatLabel(context.getString(R.string.Closed), context));
        } else {
            sb.append(hours);
        }
        return sb.toString().trim();
    }

    /** The note of a dated rule: its text, else its hours; "" for a day closed without a note. */
    public static String getRuleNote(Context context, Note rule) {
        if (!StringUtils.isBlank(rule.text)) {
            return rule.text;
        }
        return rule.status == 0 ? "" : describeHours(rule);
    }

    private static String describeHours(Note rule) {
        if (rule.startHour < 0 && rule.endHour < 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        if (rule.startHour >= 0) {
            sb.append(String.format(Locale.US, "%02d:%02d", rule.startHour, rule.startMinute));
        }
        sb.append(" - ");
        if (rule.endHour >= 0) {
            sb.append(String.format(Locale.US, "%02d:%02d", rule.endHour, rule.endMinute));
        }
        return sb.toString().trim();
    }

    /** Short names of the week days the rule is set for; "" when none or all are set. */
    private static String describeDays(Note rule, Locale locale) {
        final int[] flags = {rule.monday, rule.tuesday, rule.wednesday, rule.thursday, rule.friday, rule.saturday, rule.sunday};
        final int[] days = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
        final String[] names = DateFormatSymbols.getInstance(locale).getShortWeekdays();
        final StringBuilder sb = new StringBuilder();
        int set = 0;
        for (int i = 0; i < flags.length; i++) {
            if (flags[i] > 0) {
                set++;
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(names[days[i]]);
            }
        }
        return set == 7 ? "" : sb.toString();
    }
}
