package com.velbevik.poi;

import android.content.Context;
import android.database.Cursor;
import android.text.Spanned;

import androidx.core.content.ContextCompat;

import com.velbevik.database.Database;
import com.velbevik.guides.R;
import com.velbevik.model.CompareResult;
import com.velbevik.model.DayPeriod;
import com.velbevik.model.RuleType;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.GuideUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.TextHelper;
import com.velbevik.view.web.HtmlUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Poi extends org.mapsforge.a.a.a_2 {

	public static final class DateFlag {

		final boolean flag;
		final java.util.Date date;

		public DateFlag(final boolean flag, final java.util.Date date) {
			this.flag = flag;
			this.date = date;
		}

	}

	public int poiId;
	public int mtripId;
	public int shareId;
	public int cityId;
	public int cityId2;

	public String name;
	public String address;
	public String address2;
	public String municipality;

	private String mapSnippet;
	private String hint;

	private HashMap<String, ArrayList<String>> attributeMap;
	private ArrayList<PoiPrice> photos;
	private ArrayList<Note> items;

	private String mapTitle;
	public String localId;

	public boolean active;

	public final HashMap<java.util.Date, Boolean> dateFlags = new HashMap<>();
	/**
	 * Caches isAvailableOn results per "millis_periodId" key.
	 */
	private final HashMap<String, Boolean> nameFlags = new HashMap<>();
	public String audioPath;

	public int cityAreaId;

	public String type;

	/**
	 * Checks if poi available on concrete day
	 * @param date - day
	 * @param database - database
	 * @param visitingTime - period of the day to check
	 * @return true - poi available
	 */
	public final boolean isAvailableOn(final java.util.Date date, final Database database, DayPeriod visitingTime) {
		// Without a date or a period there is nothing to check, so the POI counts as available and
		// nothing is cached.
		if (visitingTime == null || date == null) {
			return true;
		}

		// The cache key joins the date's exact milliseconds and the period id, so two times on the
		// same day are cached separately. Entries are never cleared here, so rule changes are not
		// seen by this instance afterwards.
		final String dateKey = date.getTime() + "_" + visitingTime.id;
		if (nameFlags.containsKey(dateKey)) {
			return nameFlags.get(dateKey);
		}
		final ArrayList<Note> rms = loadRules(database, date, date);
		// With no rules for this date, the POI is available unless the database holds rules for it
		// on other days.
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

		// The first rule that matches decides and returns, so the order of items sets the result
		// when rules conflict. Status 0 makes the day unavailable, status 1 available; other
		// status values never decide.
		for (Note rm : items) {
			if (rm.ruleType == RuleType.ON_DATE) {
				cal.setTime(rm.date);
				final int day1 = cal.get(Calendar.DATE);
				final int month1 = cal.get(Calendar.MONTH);
				if (rm.status == 1) {
					hasOpenStatus = true;
				}
				if (day == day1 && month == month1) {
					if (day == day1 && month == month1) {
						// Both hours negative, or a start and end of exactly 00:00, means the rule
						// covers the whole day. One negative hour leaves that side open.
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
							// Times are minutes from midnight: 9:30 gives 570.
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
									// The rule is clipped to one hour either side of the visiting
									// period before its length is measured. Example: period 10–14,
									// open rule 8:00–18:00 is clipped to 540–900; 360 minutes is
									// at least 60, so the POI is open.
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

				// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
				boolean dFlag = (wDay == 1 && rm.sunday == 1) || (wDay == 2 && rm.monday == 1) || (wDay == 3 && rm.tuesday == 1) || (wDay == 4 && rm.wednesday == 1) || (wDay == 5 && rm.thursday == 1) || (wDay == 6 && rm.friday == 1) || (wDay == 7 && rm.saturday == 1);

				boolean flag2 = false;

				if (rm.startDate != null && rm.endDate != null) {
					cal.setTime(rm.startDate);
					final int month1 = cal.get(Calendar.MONTH);
					final int day1 = cal.get(Calendar.DATE);
					cal.setTime(rm.endDate);
					final int month2 = cal.get(Calendar.MONTH);
					final int day2 = cal.get(Calendar.DATE);

					if (rm.endDate.compareTo(rm.startDate) != CompareResult.NSOrderedAscending.value) {
						// Only month and day are compared, so the period repeats every year. The
						// day is inside when it is on or between the start and end days: start Mar
						// 10, end Jun 5 holds Apr 1 and both end days.
						flag2 = !((month <= month1 && (month != month1 || day < day1)) || (month >= month2 && (month != month2 || day > day2)));
						if (!flag2) {
							// Falls back to full dates, year included, with both ends excluded.
							flag2 = date.after(rm.startDate) && date.before(rm.endDate);
						}
					} else {
						flag2 = month < month1 || (month == month1 && day <= day1) || month > month2 || (month == month2 && day >= day2);
					}
				} else if (rm.startDate == null) {
					// With only an end date, the period runs from the start of the year up to and
					// including that day.
					if (rm.endDate != null) {
						cal.setTime(rm.endDate);
						final int month2 = cal.get(Calendar.MONTH);
						final int day2 = cal.get(Calendar.DATE);

						flag2 = (month <= month2 && (month != month2 || day <= day2));
					} else {
						// With neither date, the rule applies on every matching weekday.
						flag2 = true;
					}
				} else {
					// With only a start date, the period runs from that day to the end of the
					// year.
					cal.setTime(rm.startDate);
					final int month1 = cal.get(Calendar.MONTH);
					final int day1 = cal.get(Calendar.DATE);

					flag2 = (month >= month1 && (month != month1 || day >= day1));
				}

				if (dFlag && flag2) {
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
							if (startTime <= visitingTime.startHour * 60 && endTime >= 12 * 60) {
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
							if (startTime <= visitingTime.endHour * 60 && endTime >= visitingTime.endHour * 60) {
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

		// When no rule decided, a POI with any open rule is unavailable outside those rules, while
		// one with only closing rules stays available.
		final boolean res = !hasOpenStatus;
		nameFlags.put(dateKey, res);
		return res;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Poi) {
			Poi poi = (Poi) obj;
			// Two POIs are equal when any one id matches. Ids of zero or less and empty local ids
			// never match; local ids ignore case.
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
			// Cached after the first build. When address2, audioPath and municipality are all
			// empty nothing is assigned, so this returns null and is rebuilt on each call.
			if (mapTitle != null) {
				return mapTitle;
			}

			final boolean hasAudio = !StringUtils.isEmpty(audioPath);
			final boolean hasMunicipality = !StringUtils.isEmpty(municipality);
			// address2 is the first line; audioPath and municipality follow on a second line or
			// after a comma.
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
			// A failure caches an empty string, so it is not retried.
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
			// Returns the cached text, or null when nothing is cached and the database or context
			// is missing.
			if (database == null || context == null || mapSnippet != null) {
				return mapSnippet;
			}

			if (database != null && photos.isEmpty()) {
				ArrayList<PoiPrice> poiPrices = new ArrayList<PoiPrice>();
				AppUtils.closeCursor((Cursor) null);
				photos = poiPrices;
			}
			Currency2 curCurrency = Currency2.loadSelected(database);
			for (PoiPrice price : photos) {
				// mapSnippet starts as null and gets text only when there is a price, so with no
				// prices this returns null.
				if (mapSnippet == null) {
					mapSnippet = "";
				}
				// A negative amount shows only the label, with no "<br>", so the next label
				// follows on the same line.
				if (price.amount < 0) {
					mapSnippet += price.label;
				} else if (price.amount == 0) {
					mapSnippet += price.label;
					mapSnippet += ": " + TextHelper.formatLabel(context.getString(R.string.Free), context);
					mapSnippet += "<br>";
				} else {
					mapSnippet += price.label;
					mapSnippet += ": " + GuideUtils.formatPriceWithConversion(price.amount, curCurrency, context, database);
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
		String price = PoiPrice.getPrice(database, mtripId);
		return GuideUtils.formatPrice(price, database);
	}

	public final Spanned formatDescription(final Database database) {
		try {
			final StringBuilder description = new StringBuilder();

			final String openingHoursText = getOpeningHoursText(database, database.context);
			if (openingHoursText != null && openingHoursText.length() > 0) {
				description.append(openingHoursText);
				String htmld = StringUtils.isEmpty(description.toString()) ? "" : description.toString();
				// Only the last "<br>" is cut, so the spanned text does not end with a blank line.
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
		// Returns null when there are no opening hours to show.
		return null;
	}

	public final String getOpeningHoursText(final Database database, final Context context) {
		// Rules are loaded before the empty check, because the check reads items.
		loadRules(database, null, null);
		if (database == null || context == null || items == null || items.isEmpty()) {
			return "";
		}

		try {
			// The built text is cached in hint, and a failure caches "", so later calls skip the
			// rules.
			if (hint != null) {
				return hint;
			}

			final StringBuilder result = new StringBuilder();
			// Sorting sets the order of the text lines.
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
					// Coupon rules are appended without a line break.
					if ("coupon".equalsIgnoreCase(type)) {
						result.append(TextHelper.describeCouponRule(context, info, language));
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
						// Dates without a note are collected into one list that gets a single
						// "Closed" label. Dates with a note are described one by one.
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
			if (i != -1 && i == htmlData.length() - 1) {
				htmlData = htmlData.substring(0, i);
				result.setLength(0);
				result.append(htmlData);
			}

			// The output order is custom, text and period lines, then all-year rules, then closed
			// dates, then dated notes.
			if (allYear.length() > 0) {
				if (result.length() > 0) {
					result.append(allYear);
					result.append("<br>");
				} else {
					result.append(allYear);
					result.append("<br>");
				}
			}

			// Drops the trailing ", " separator, which is two characters.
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

		// Facilities are loaded only while the map is empty, so a POI with no facilities queries
		// again on every call.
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

				// Categories after the first get an extra break, which leaves a blank line between
				// groups. Each category name is emphasized in the main color.
				sb.append(idx > 0 ? "<br>" : "");
				sb.append("<br>");
				sb.append(HtmlUtils.emphasize(HtmlUtils.colorize(entry.getKey(), AppUtils.toHexColor(ContextCompat.getColor(database.context, R.color.mainColor)))));
				sb.append("<br>");
				// Cuts the trailing ", " from the facility list.
				sb.append(facilitiesTxt.substring(0, facilitiesTxt.length() - 2));
				idx++;
			}
			return sb.toString();
		}
		return "";
	}

}
