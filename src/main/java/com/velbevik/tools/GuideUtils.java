/*
 * Static helpers for a travel-guide app fall into five groups: price formatting with conversion
 * into the user's cached currency, checks for guide, map, street, metro, wiki and picture files
 * under StoragePaths folders, profile, journal and itinerary URL building with template
 * placeholder substitution, centred custom toasts, and date-range selection. Currency formatting
 * shares state through AppSettings: the first NumberFormat built is stored there and reused until
 * AppSettings.reset clears it. Marker files tie writers to readers: writeConfigMarker feeds
 * isWikiAvailable and writePicMarker feeds needsPictures, so each writer has to run before its
 * check can turn true.
 */
package com.velbevik.tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.velbevik.cursor.StoragePaths;
import com.velbevik.database.Database;
import com.velbevik.database.SharePostDao;
import com.velbevik.guides.R;
import com.velbevik.poi.CityQueries;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.DatabaseMaintenance;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.JournalStore;
import com.velbevik.poi.Poi;
import com.velbevik.poi.StationQueries;
import com.velbevik.poi.Trip;
import com.velbevik.poi.UserProfile;
import com.velbevik.view.web.HtmlUtils;
import com.nightonke.boommenu.BoomMenuButton;
import com.skobbler.ngx.packages.SKPackage;
import com.skobbler.ngx.packages.SKPackageManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"FeatureEnvy", "ReturnOfThis", "ClassOnlyUsedInOneContext", "ClassWithOnlyPrivateConstructors"})
public class GuideUtils {

	// File names that must all exist in a city's guide folder for hasStreetFiles to report true;
	// hasAnyStreetFile is satisfied by any one of them.
	@NotNull
	private static final String[] streetDataFiles = {"streets_name_dat.PNG", "tile_index_streets_dat.PNG", "streets_tile_def_dat.PNG", "streets_tile_def.plist", "name_to_nodes_dat.PNG", "coord_streets_node_dat.PNG", "adj_streets_node_dat.PNG"};
	// Metro counterpart of streetDataFiles, checked by hasMetroFiles (all must exist) and
	// hasAnyMetroFile (one is enough).
	@NotNull
	private static final String[] metroDataFiles = {"station_lines_dat.PNG", "tile_index_metro_dat.PNG", "metro_tile_def_dat.PNG", "adj_metro_node_dat.PNG", "metro_tile_def.plist", "metro_way_name_dat.PNG", "metro_way_direction_dat.PNG", "metro_num_to_line.plist", "coord_metro_node_dat.PNG"};

	@NotNull
	public static String getBlankString() {
		return "";
	}

	// Same value that getSortField returns when beQuick is false.
	@NotNull
	public static String getDefaultSortField() {
		return "popularityRank";
	}

	// Inserts two store anchors, each carrying the selected guide SKU, into a localized sentence;
	// any failure, such as a failed SKU query, is logged and yields an empty string.
	@NotNull
	public static String buildDownloadLinkHtml(@NotNull Database db) {
		try {
			String sku = GuideQueries.getSelectedSku(db);
			String iPhoneLink = String.format("<a href=\"https://www.travel-guides.example/itunes-link/%s\" style=\"color:#7da955;\">iPhone</a>", sku);
			String androidLink = String.format("<a href=\"https://www.travel-guides.example/google-play-link/%s\" style=\"color:#7da955;\">Android</a>", sku);
			return db.context.getString(R.string.Download_the_travel_guide_for_STRING_and_STRING, iPhoneLink, androidLink);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return "";
	}

	// Lowercases the name with the default locale before the lookup; a null name gives -1, while
	// Resources.getIdentifier gives 0 for a name it cannot find, so callers see two different "not
	// found" values.
	public static int getDrawableId(@Nullable String name, @NotNull Context context) {
		return name != null ? context.getResources().getIdentifier(name.toLowerCase(Locale.getDefault()), "drawable", context.getPackageName()) : -1;
	}

	@NotNull
	public static String formatPriceWithConversion(double price, @NotNull CurrencyRate guideCurrency, @NotNull Context context, @NotNull Database db) {
		// The amount is truncated to an int before formatting, so 19.99 shows as 19; the format
		// may come from the AppSettings cache, in which case guideCurrency.name has no effect on
		// it.
		NumberFormat format = getCachedCurrencyFormat(context, guideCurrency.name);
		//noinspection NumericCastThatLosesPrecision
		String priceStr = format.format((int) price);

		// Digits are localized after formatting, so the converted suffix added below keeps the
		// digits the formatter produced.
		priceStr = TextHelper.localizeDigits(priceStr, context);

		CurrencyRate userCurrency = CurrencyRate.loadCached(db);

		// A conversion is appended only when a cached user currency exists and differs from the
		// guide's currency.
		if (userCurrency != null && !userCurrency.equals(guideCurrency)) {

			// Converts through the two rates and truncates: price 100, user rate 2, guide rate 4
			// gives (100*2)/4 = 50.
			@SuppressWarnings("NumericCastThatLosesPrecision") int converted = (int) ((price * userCurrency.rate) / guideCurrency.rate);

			NumberFormat userFormat = buildCurrencyFormat(userCurrency.name, context, false);
			int col = ContextCompat.getColor(context, R.color.lightGreyColor);
			// Masking with 0xFFFFFF drops the alpha byte so the colour becomes a six-digit hex
			// code, e.g. 0xFFAABBCC becomes #AABBCC.
			priceStr += HtmlUtils.colorize(" (≈" + userFormat.format(converted) + ") ", String.format("#%06X", 0xFFFFFF & col));
		}

		return priceStr;
	}

	// Returns the format cached in AppSettings.currencyFormat when there is one, so after the
	// first call the currencyCode argument is ignored until the cache is cleared.
	public static NumberFormat getCachedCurrencyFormat(@NotNull Context context, @Nullable String currencyCode) {
		AppSettings sett = AppSettings.getInstance(context);
		if (sett.currencyFormat != null) {
			return sett.currencyFormat;
		}
		else {
			// A minimum fraction-digit count of zero lets whole amounts print without decimals,
			// and a minimum integer-digit count of zero allows no leading zero.
			NumberFormat result = NumberFormat.getCurrencyInstance(AppPreferences.getInstance(context).locale);
			result.setCurrency(getCurrencyOrDefault(currencyCode));
			result.setMinimumIntegerDigits(0);
			result.setMinimumFractionDigits(0);
			AppSettings.getInstance(context).currencyFormat = result;
			return result;
		}
	}

	// Delegates with regular=false, so it shares the noDecimalFormat cache with
	// formatPriceWithConversion's conversion suffix.
	@NotNull
	public static NumberFormat getCurrencyFormatForCode(@Nullable String currencyCode, @NotNull Context context) {
		return buildCurrencyFormat(currencyCode, context, false);
	}

	// Currency.getInstance throws for a null or unknown code; in that case the code is passed to
	// Analytics.report and the US dollar is used instead.
	@NotNull
	private static Currency getCurrencyOrDefault(@Nullable String currencyCode) {
		Currency result;
		try {
			result = Currency.getInstance(currencyCode);
		} catch (Exception ignored) {
			result = Currency.getInstance(Locale.US);
			Analytics.report(currencyCode);
		}
		return result;
	}

	@NotNull
	public static NumberFormat buildCurrencyFormat(@Nullable String currencyCode, @NotNull Context context, boolean regular) {
		// With regular=false a previously cached noDecimalFormat is returned whatever currencyCode
		// is given; with regular=true a new format is built on every call and never cached.
		if (!regular) {
			AppSettings settings = AppSettings.getInstance(context);
			if (settings.noDecimalFormat != null) {
				return settings.noDecimalFormat;
			}
		}
		NumberFormat result = NumberFormat.getCurrencyInstance(AppPreferences.getInstance(context).locale);
		result.setCurrency(getCurrencyOrDefault(currencyCode));
		result.setMinimumIntegerDigits(0);
		result.setMinimumFractionDigits(0);
		// Only the non-regular format is stored, so the first currency code requested this way
		// fixes the cached format.
		if (!regular) {
			AppSettings.getInstance(context).noDecimalFormat = result;
		}
		return result;
	}

	// Treats the value as an amount in the guide's selected currency: it either converts it into
	// the user's cached currency or labels it with the guide currency's symbol or code.
	@NotNull
	public static String formatDistanceWithUnit(double distance, @Nullable Database database) {

		String result = "";
		// Values below 1 and a missing database both yield an empty string.
		if (distance < 1 || database == null) {
			return result;
		}

		// Double.toString always gives at least one fractional digit, such as "12.0", so the
		// two-character lookback below cannot run past the start of the string.
		result = String.valueOf(distance);
		try {
			CurrencyRate currency = CurrencyRate.loadSelected(database);
			CurrencyRate userCurrency = CurrencyRate.loadCached(database);
			if (userCurrency != null && !userCurrency.equals(currency)) {

				// Same truncating conversion as in formatPriceWithConversion; the result is
				// prefixed with " ≈" and has no unit text of its own.
				@SuppressWarnings("NumericCastThatLosesPrecision") int converted = (int) ((distance * userCurrency.rate) / currency.rate);

				NumberFormat userFormat = buildCurrencyFormat(userCurrency.name, database.context, false);
				result = " ≈" + userFormat.format(converted);
			}
			else {
				// Strips a trailing ".0" so 12.0 becomes "12", while 12.5 stays "12.5".
				char ch1 = result.charAt(result.length() - 2);
				char ch2 = result.charAt(result.length() - 1);
				if (ch1 == '.' && ch2 == '0') {
					result = result.substring(0, result.length() - 2);
				}
				String name = currency.name;
				// Currencies accepted by usesUnitSuffix get their symbol appended and the rest get
				// their name, e.g. "12 " plus the symbol.
				if (usesUnitSuffix(currency)) {
					result = result + ' ' + currency.symbol;
				}
				else {
					result = result + ' ' + name;
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return result;
	}

	// Returns false for a null name and for the two listed codes compared case-insensitively, so
	// those codes are shown by name rather than by symbol.
	public static boolean usesUnitSuffix(@NotNull CurrencyRate currency) {
		String name = currency.name;
		if (name == null) {
			return false;
		}
		return !name.equalsIgnoreCase("AED") && !name.equalsIgnoreCase("KRW");
	}

	// Each int of the salt array resource is narrowed to its low 8 bits, so 200 becomes -56 and
	// 256 becomes 0.
	public static byte[] getSaltBytes(@NotNull Resources resources) {
		int[] ints = resources.getIntArray(R.array.salt);
		byte[] bytes = new byte[ints.length];
		for (int i = 0; i < ints.length; i++) {
			bytes[i] = (byte) ints[i];
		}
		return bytes;
	}

	// The comparison instant keeps the current time of day, since only year, month and day are set
	// on a calendar created at the present moment.
	@SuppressWarnings("MagicNumber")
	public static boolean isPastMay2020() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2020);
		cal.set(Calendar.DAY_OF_MONTH, 10);
		cal.set(Calendar.MONTH, Calendar.MAY);
		Date compare = cal.getTime();

		Date now = Calendar.getInstance().getTime();
		if (now.after(compare)) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("MagicNumber")
	public static boolean isPastDec2020() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2020);
		cal.set(Calendar.DAY_OF_MONTH, 28);
		cal.set(Calendar.MONTH, Calendar.DECEMBER);
		Date compare = cal.getTime();

		Date now = Calendar.getInstance().getTime();
		if (now.after(compare)) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("MagicNumber")
	public static boolean isPastDec2019() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2019);
		cal.set(Calendar.DAY_OF_MONTH, 28);
		cal.set(Calendar.MONTH, Calendar.DECEMBER);
		Date compare = cal.getTime();

		Date now = Calendar.getInstance().getTime();
		if (now.after(compare)) {
			return true;
		}
		return false;
	}

	// The sku is only null-checked: the file tested is the shared config file in the base
	// directory, and mkdirs creates that directory as a side effect.
	public static boolean hasGuideFile(@NotNull Context context, @Nullable String sku) {
		if (sku == null) {
			return false;
		}
		String myDir = StoragePaths.getInstance(context).baseDir;
		new File(myDir + '/').mkdirs();
		String configFileName = StoragePaths.getConfigFileName(context);
		return new File(myDir + '/' + configFileName).exists();
	}

	// Any sku other than the basic bundle counts as loaded only if both its own data and the basic
	// bundle's data are complete; query errors are logged and give false.
	public static boolean isGuideLoaded(@Nullable String citySku, @NotNull Database db) {
		if (citySku == null) {
			return false;
		}
		try {
			boolean isBasic = citySku.equalsIgnoreCase("mtrip_guides");
			boolean loaded = GuideQueries.isGuideComplete(db, citySku, isBasic, false, false);
			if (isBasic) {
				return loaded;
			}
			// The basic bundle is queried with different flags here than in the first query.
			return loaded && GuideQueries.isGuideComplete(db, "mtrip_guides", true, false, true);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return false;
	}

	// The config file must exist before the installed-guide table is consulted; without it the
	// answer is false and no query runs.
	public static boolean isGuideDatabaseReady(@NotNull Context context, @Nullable String sku) {
		if (sku == null) {
			return false;
		}
		String myDir = StoragePaths.getInstance(context).baseDir;
		new File(myDir + '/').mkdirs();
		String configFileName = StoragePaths.getConfigFileName(context);
		if (new File(myDir + '/' + configFileName).exists()) {
			return DatabaseMaintenance.isGuideInstalled(SharePostDao.getInstance(context), sku);
		}
		return false;
	}

	// Same check as hasGuideFile: the sku is only null-checked and the config file in the base
	// directory decides the result.
	public static boolean isGuideArchivePresent(@NotNull Context context, @Nullable String sku) {
		if (sku == null) {
			return false;
		}
		String myDir = StoragePaths.getInstance(context).baseDir;
		new File(myDir + '/').mkdirs();
		String configFileName = StoragePaths.getConfigFileName(context);
		return new File(myDir + '/' + configFileName).exists();
	}

	// An empty file counts as absent, so a zero-byte archive left by an interrupted write reads as
	// false.
	public static boolean isGuideFileExists(@NotNull Context context, @Nullable String fileName) {
		File f = new File(StoragePaths.getInstance(context).getArchivePath(fileName));
		return f.exists() && f.length() > 0;
	}

	// An empty or null name counts as installed; otherwise the installed packages are scanned for
	// a case-insensitive name match.
	public static boolean isSkobblerPackageInstalled(@Nullable String packageName) {
		if (StringUtils.isEmpty(packageName)) {
			return true;
		}
		SessionHolder holder = SessionHolder.INSTANCE;
		SKPackageManager packageManager = SKPackageManager.getInstance();
		boolean packageInstalled = false;
		SKPackage[] installedPackages = packageManager.getInstalledPackages();
		for (SKPackage installedPackage : installedPackages) {
			if (installedPackage.getName().equalsIgnoreCase(packageName)) {
				packageInstalled = true;
				break;
			}
		}
		return packageInstalled;
	}

	// Maps a transport or event type, ignoring case, to a one-character icon string; Limo and
	// Private car share one character, and null or unknown types get the final default.
	@NotNull
	public static String getTransportIconCode(@Nullable String type) {
		if ("Tram".equalsIgnoreCase(type)) {
			return "Ã";
		}
		else if ("Plane".equalsIgnoreCase(type)) {
			return "Ā";
		}
		else if ("Boat".equalsIgnoreCase(type)) {
			return "\u0102";
		}
		else if ("Ferry".equalsIgnoreCase(type)) {
			return "\u0226";
		}
		else if ("Bus".equalsIgnoreCase(type)) {
			return "Ä";
		}
		else if ("shuttle".equalsIgnoreCase(type)) {
			return "\ue601";
		}
		else if ("Car".equalsIgnoreCase(type)) {
			return "É";
		}
		else if ("Limo".equalsIgnoreCase(type)) {
			return "Ả";
		}
		else if ("Private car".equalsIgnoreCase(type)) {
			return "Ả";
		}
		else if ("Taxi".equalsIgnoreCase(type)) {
			return "Å";
		}
		else if ("Train".equalsIgnoreCase(type)) {
			return "Ǎ";
		}
		else if ("accommodation".equalsIgnoreCase(type)) {
			return "J";
		}
		else if ("restaurant".equalsIgnoreCase(type)) {
			return "\u1edc";
		}
		else if ("meeting".equalsIgnoreCase(type)) {
			return "Ǿ";
		}
		else if ("activity".equalsIgnoreCase(type)) {
			return "Ṕ";
		}
		return "Ë";
	}

	// Only the Plane type gets the localized terminal label followed by a space; every other type,
	// including null, gets an empty string.
	@NotNull
	public static String getTerminalSuffix(@Nullable String type, @NotNull Context context) {
		if ("Plane".equalsIgnoreCase(type)) {
			return context.getString(R.string.Terminal) + ' ';
		}
		return "";
	}

	// Tram shares the train drawable, Boat and Ferry share one drawable, Bus and shuttle share
	// another, and null or unknown types fall back to the taxi drawable.
	public static int getTransportDrawable(@Nullable String type) {
		int resId;
		if ("Tram".equalsIgnoreCase(type)) {
			resId = R.drawable.train_large;
		}
		else if ("Plane".equalsIgnoreCase(type)) {
			resId = R.drawable.air;
		}
		else if ("Boat".equalsIgnoreCase(type)) {
			resId = R.drawable.ferry;
		}
		else if ("Ferry".equalsIgnoreCase(type)) {
			resId = R.drawable.ferry;
		}
		else if ("Bus".equalsIgnoreCase(type)) {
			resId = R.drawable.shuttle_large;
		}
		else if ("shuttle".equalsIgnoreCase(type)) {
			resId = R.drawable.shuttle_large;
		}
		else if ("Car".equalsIgnoreCase(type)) {
			resId = R.drawable.car_rental;
		}
		else if ("Private car".equalsIgnoreCase(type) || "Limo".equalsIgnoreCase(type)) {
			resId = R.drawable.car_large;
		}
		else if ("Taxi".equalsIgnoreCase(type)) {
			resId = R.drawable.taxi_large;
		}
		else if ("Train".equalsIgnoreCase(type)) {
			resId = R.drawable.train_large;
		}
		else {
			resId = R.drawable.taxi_large;
		}
		return resId;
	}

	@Nullable
	public static String toHttpsUrl(@Nullable String url) {
		if (!StringUtils.isEmpty(url) && !url.startsWith("http")) {
			return "https://".concat(url);
		}
		return url;
	}

	/**
	 * Returns only the scheme part ("https://" or "http://") of an http(s) URL.
	 */
	@Nullable
	public static String truncateUrlScheme(@Nullable String url) {
		try {
			if (StringUtils.isEmpty(url)) {
				return url;
			}
			if (url.startsWith("https://")) {
				return url.substring(0, 8); // https
			}
			else if (url.startsWith("http://")) {
				return url.substring(0, 7); // http
			}
		} catch (Exception whoCares) {
		}
		return url;
	}

	// Formats the guide's latest timestamp with the day-month format; a failed query or formatting
	// error is logged and gives an empty string.
	@NotNull
	public static CharSequence getLastUpdateText(@NotNull Database db) {
		try {
			String text;
			Context context = db.context;
			// The timestamp is boxed to Long so the formatter receives an Object rather than a
			// primitive.
			text = context.getString(R.string.Last_update_tow_points__STRING, AppUtils.getDayMonthFormat(context).format(Long.valueOf(GuideQueries.getLatestTimestamp(db, null))));
			return text;
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return "";
	}

	// Checks street files for every city SKU of the master guide; it stops at the first city
	// missing a file, and a query error gives false.
	public static boolean allCitiesHaveStreetFiles(@NotNull Context context, @Nullable String masterSku, @Nullable Database db) {
		GuideUtils.class.getName();
		new Diagnostics();
		if (db == null) {
			return false;
		}
		boolean haveAllFiles = true;
		Cursor cursor = null;
		try {
			cursor = CityQueries.queryCitySkus(db, masterSku);
			// A null or empty cursor leaves haveAllFiles true, so a guide with no cities passes.
			while (cursor != null && cursor.moveToNext()) {
				String skuFile = cursor.getString(0);
				haveAllFiles &= hasStreetFiles(context, skuFile);
				if (!haveAllFiles) {
					break;
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return false;
		} finally {
			// Runs on every exit path, including the early return from the catch block, so the
			// cursor is always released.
			AppUtils.closeCursor(cursor);
		}
		return haveAllFiles;
	}

	// Street files are looked up in the per-SKU guide folder; a null sku gives false and the first
	// missing file ends the scan.
	public static boolean hasStreetFiles(@NotNull Context context, @Nullable String sku) {
		if (sku == null) {
			return false;
		}
		String myDir = StoragePaths.getInstance(context).getGuideDir(sku);
		boolean result = true;
		for (String file : streetDataFiles) {
			result &= (new File(myDir + '/' + file).exists());
			if (!result) {
				break;
			}
		}
		return result;
	}

	// Like allCitiesHaveStreetFiles but for metro files, and it answers true right away when the
	// master guide has no named stations.
	public static boolean allCitiesHaveMetroFiles(@NotNull Context context, @Nullable String masterSku, @Nullable Database db) {
		GuideUtils.class.getName();
		new Diagnostics();
		if (db == null) {
			return false;
		}
		boolean haveAllFiles = true;
		Cursor cursor = null;
		try {
			// Returning here still runs the finally block, which receives a null cursor.
			if (!StationQueries.hasNamedStations(masterSku, db)) {
				return true;
			}
			cursor = CityQueries.queryCitySkus(db, masterSku);
			while (cursor != null && cursor.moveToNext()) {
				String skuFile = cursor.getString(0);
				haveAllFiles &= hasMetroFiles(context, skuFile);
				if (!haveAllFiles) {
					break;
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
			haveAllFiles = false;
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return haveAllFiles;
	}

	// Requires every metroDataFiles entry in the SKU's guide folder; the first missing file ends
	// the scan with false.
	public static boolean hasMetroFiles(@NotNull Context context, @Nullable String sku) {
		if (sku == null) {
			return false;
		}
		String myDir = StoragePaths.getInstance(context).getGuideDir(sku);
		boolean result = true;
		for (String file : metroDataFiles) {
			result &= (new File(myDir + '/' + file).exists());
			if (!result) {
				break;
			}
		}
		return result;
	}

	// Does street and metro checks in one cursor pass; element 0 is street readiness and element 1
	// is metro readiness.
	@NotNull
	public static boolean[] getStreetAndMetroReadiness(@NotNull Context context, @Nullable Database db, @Nullable String masterSku) {
		GuideUtils.class.getName();
		new Diagnostics();
		if (db == null) {
			// A null database or any exception gives {false, false}.
			return new boolean[] { false, false };
		}
		boolean streetFilesReady = false;
		boolean metroFilesReady = false;
		boolean hasMetro = false;
		Cursor cursor = null;
		try {
			// When this is false, metroFilesReady stays at its initial true, so a guide without
			// named stations reports metro as ready.
			hasMetro = StationQueries.hasNamedStations(masterSku, db);
			cursor = CityQueries.queryCitySkus(db, masterSku);
			// Both flags start true only after the queries succeed, so a guide with no cities
			// reports {true, true}.
			streetFilesReady = true;
			metroFilesReady = true;
			while (cursor != null && cursor.moveToNext()) {
				String skuFile = cursor.getString(0);
				// Once a flag is false its per-city check is skipped, e.g. cities A and B where A
				// lacks street files: B is checked for metro only.
				if (streetFilesReady) {
					streetFilesReady &= hasStreetFiles(context, skuFile);
				}
				// We don't need to check if one city has metro if the guide has no metro lines
				// at all.
				if (metroFilesReady && hasMetro) {
					metroFilesReady &= hasMetroFiles(context, skuFile);
				}
				// The loop ends early only when both checks have failed, since any further city
				// can no longer change either flag.
				if (!metroFilesReady && !streetFilesReady) {
					break;
				}
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
			return new boolean[] { false, false };
		} finally {
			AppUtils.closeCursor(cursor);
		}
		return new boolean[] { streetFilesReady, metroFilesReady };
	}

	// Returns true at the first street file found; if none exists, the result is that of the last
	// check, which is false.
	public static boolean hasAnyStreetFile(@NotNull Context context, @Nullable String sku) {
		if (sku == null) {
			return false;
		}
		String myDir = StoragePaths.getInstance(context).getGuideDir(sku);
		boolean result = true;
		for (String file : streetDataFiles) {
			result = (new File(myDir + '/' + file).exists());
			if (result) {
				return true;
			}
		}
		return result;
	}

	// Metro counterpart of hasAnyStreetFile, with the same early return on the first file found.
	public static boolean hasAnyMetroFile(@NotNull Context context, @Nullable String sku) {
		if (sku == null) {
			return false;
		}
		String myDir = StoragePaths.getInstance(context).getGuideDir(sku);
		boolean result = true;
		for (String file : metroDataFiles) {
			result = (new File(myDir + '/' + file).exists());
			if (result) {
				return true;
			}
		}
		return result;
	}

	// A null activity shows nothing; the activity's content view is used only as the parent for
	// inflating the toast layout.
	private static void showToastInActivity(@Nullable Activity activity, @Nullable String text, int duration, @NotNull String icon) {
		if (activity == null) {
			return;
		}
		try {
			showCustomToast(activity, icon, text, (ViewGroup) activity.findViewById(android.R.id.content), duration);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	// Inflates the toast layout with attachToRoot false, so the container lends layout parameters
	// but the view is never added to it.
	private static void showCustomToast(@NotNull Context context, @Nullable String iconText, @Nullable String text, ViewGroup container, int duration) {
		try {
			LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.mtrip_toast, container, false);
			TextView iconTV = layout.findViewById(R.id.iconIV);
			// Empty icon or message views are made INVISIBLE rather than GONE, so they still keep
			// their space in the layout.
			if (!StringUtils.isEmpty(iconText)) {
				iconTV.setText(iconText);
			}
			else {
				iconTV.setVisibility(View.INVISIBLE);
			}
			TextView messageTV = layout.findViewById(R.id.messageTV);
			if (!StringUtils.isEmpty(text)) {
				messageTV.setText(text);
			}
			else {
				messageTV.setVisibility(View.INVISIBLE);
			}
			// The toast uses the application context and is centred with zero offsets.
			Toast toast = new Toast(context.getApplicationContext());
			toast.setDuration(duration);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setView(layout);
			toast.show();
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	// Resource-id variant of showToastInActivity; null activities are ignored and failures are
	// logged.
	private static void showToastResInActivity(@Nullable Activity activity, int textId, int dur, @NotNull String icon) {
		if (activity == null) {
			return;
		}
		try {
			showToastWithResId(activity, icon, textId, (ViewGroup) activity.findViewById(android.R.id.content), dur);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	// Resolves the string resource first; a bad id throws inside the try and is logged instead of
	// shown.
	public static void showToastWithResId(@NotNull Context context, @Nullable String icon, int textId, @Nullable ViewGroup container, int dur) {
		try {
			showCustomToast(context, icon, context.getString(textId), container, dur);
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
	}

	// Long toasts use one fixed icon text and short toasts another, so the icon alone tells the
	// two kinds apart.
	public static void showLongToastRes(@Nullable Activity activity, int textId) {
		showToastResInActivity(activity, textId, Toast.LENGTH_LONG, "}");
	}

	public static void showLongToast(@Nullable Activity activity, @Nullable String text) {
		showToastInActivity(activity, text, Toast.LENGTH_LONG, "}");
	}

	// Builds the journal URL for the main share id stored by JournalStore.
	@Nullable
	public static String getGuideWebUrl(@NotNull Database db) {
		int parentId = JournalStore.getMainShareId(db);
		return getJournalUrl(parentId, db);
	}

	@Nullable
	public static String getJournalUrl(int parentId, @NotNull Database db) {
		try {
			String url = getUserProfileUrl(db.context);
			// A positive id adds a journal path, e.g. 42 gives profile URL + "/journal/42"; zero
			// or negative returns the bare profile URL.
			return parentId > 0 ? url + "/journal/" + parentId : url;
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return "";
	}

	@Nullable
	public static String getUserProfileUrl(@NotNull Context context) {
		try {
			UserProfile userProfile = AppPreferences.getInstance(context).loadUserInfo(context);
			// The URL carries no scheme; any exception, including a null profile from
			// loadUserInfo, is logged and gives an empty string.
			return "www.travel-guides.example/users/".concat(String.valueOf(userProfile.userId));
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return "";
	}

	// Null database or context gives an empty string, as does any failure loading the main trip.
	@Nullable
	public static String getItineraryUrl(@Nullable Database db) {
		try {
			if (db == null || db.context == null) {
				return "";
			}
			Trip trip = Trip.getMain(db);
			int shareId = trip.shareId;
			String url = getUserProfileUrl(db.context);
			// Same rule as getJournalUrl: only a positive share id adds the itinerary path.
			return shareId > 0 ? url + "/itinerary/" + shareId : url;
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return "";
	}

	/**
	 * Builds an SQL expression giving the cosine of the angular distance between the given point and each POI.
	 */
	@NotNull
	public static String buildGeoExpression(double lat, double lon) {
		// Uses the spherical law of cosines, cos d = sinφ1·sinφ2 + cosφ1·cosφ2·cos(λ2−λ1), with
		// cos(λ2−λ1) expanded into cosλ1·cosλ2 + sinλ1·sinλ2 so only the POI's stored sine and
		// cosine columns are needed.
		double slat = Math.cos(Math.toRadians(lat));
		double slon = Math.cos(Math.toRadians(lon));
		// Doubles are joined with string concatenation, which always writes '.' as the decimal
		// point; larger results mean nearer POIs, and a POI at the given point gives 1.
		return "(" + Math.sin(Math.toRadians(lat)) + "*ZPOI.ZSINLAT+" + slat + "*ZPOI.ZCOSLAT*(" + slon + "*ZPOI.ZCOSLON+" + Math.sin(Math.toRadians(lon)) + "*ZPOI.ZSINLON))";
	}

	public static void runGc() {
		System.gc();
	}

	// Stores the app version name in the wiki marker file that isWikiAvailable tests when pic is
	// false.
	public static void writeConfigMarker(@NotNull Context context) {
		String markerFilePath = StoragePaths.getInstance(context).getWikiMarkerPath();
		StringUtils.writeFile(markerFilePath, AppUtils.getVersionName(context));
	}

	// The file name must match the one checked by needsPictures, which reports pictures as needed
	// until this file exists.
	public static void writePicMarker(@NotNull Context context) {
		String markerFilePath = StoragePaths.getInstance(context).getPicDir() + "/pic.v1.do.not.delete.file";
		StringUtils.writeFile(markerFilePath, AppUtils.getVersionName(context));
	}

	// With pic false, availability comes from a per-SKU persistent flag or the wiki marker file;
	// with pic true, it comes from the wiki folder's contents.
	public static boolean isWikiAvailable(@NotNull Context context, boolean pic, @Nullable String sku) {
		try {
			if (!pic) {
				// The preference key ends with the sku, so a null sku produces a key ending in
				// "null".
				return AppPreferences.getInstance(context).getBooleanPersistent("KY_DO_NOT_CHECK_WIKI_n" + sku)
							|| new File(StoragePaths.getInstance(context).getWikiMarkerPath()).exists();
			}
			File directory = new File(StoragePaths.getInstance(context).getWikiDir());
			if (directory.exists()) {
				int count = directory.list() != null ? directory.list().length : 0;
				// More than two entries are required, e.g. three files give true; a folder that
				// cannot be listed counts as zero.
				return count > 2;
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return false;
	}

	// Spaces become underscores before lowercasing, so "New York" gives "new_york"; null and empty
	// input are returned as given.
	@Nullable
	public static String toSnakeCase(@Nullable String cityName) {
		return !StringUtils.isEmpty(cityName) ? cityName.replace(" ", "_").toLowerCase() : cityName;
	}

	// True only when the database names a guide file and that file exists in the base directory;
	// an empty name or an error gives false.
	public static boolean isGuideDatabaseFilePresent(@NotNull Database db) {
		try {
			String guideFileName = DatabaseMaintenance.getFileName(db);
			if (!StringUtils.isEmpty(guideFileName)) {
				String path = StoragePaths.getInstance(db.context).getBaseDir() + '/' + guideFileName;
				return new File(path).exists();
			}
		} catch (Exception e) {
			AppUtils.logError(e, false);
		}
		return false;
	}

	// Replaces ---name--- tokens in a URL template with device, user, currency, guide and group
	// values; null values become empty text.
	@Nullable
	public static String replaceTemplatePlaceholders(@NotNull Context context, @Nullable String urlTemplate, @Nullable String currencyCode, @Nullable String guideSku) {
		// Null or empty templates are returned as given before any lookup runs.
		if (StringUtils.isEmpty(urlTemplate)) {
			return urlTemplate;
		}
		Locale deviceLocale = Locale.getDefault();
		String url = urlTemplate.replace("---device_locale---", deviceLocale.toString());
		url = url.replace("---device_language---", deviceLocale.getLanguage());
		// A device locale without a currency falls back to the US dollar through
		// getCurrencyForLocale.
		Currency defaultCurrency = GuideUtils.getCurrencyForLocale(deviceLocale);
		url = url.replace("---device_currency---", defaultCurrency.getCurrencyCode());
		if (!StringUtils.isEmpty(url)) {
			UserProfile user = AppPreferences.getInstance(context).loadUserInfo(context);
			url = url.replace("---user_email---", StringUtils.nullToEmpty(user.getEmail(context)));
			url = url.replace("---user_firstname---", StringUtils.nullToEmpty(user.getFirstName(context)));
			url = url.replace("---user_lastname---", StringUtils.nullToEmpty(user.getLastName(context)));
			url = url.replace("---phone---", StringUtils.nullToEmpty(user.getPhone(context)));
		}
		url = url.replace("---currency---", StringUtils.nullToEmpty(currencyCode));
		url = url.replace("---guide_identifier---", StringUtils.nullToEmpty(guideSku));
		// If no app locale is set, the ---language--- token stays in the URL; an empty language
		// becomes "en".
		Locale askUserLocale = AppPreferences.getInstance(context).locale;
		if (askUserLocale != null) {
			String lang = askUserLocale.getLanguage();
			if (StringUtils.isEmpty(lang)) {
				lang = "en";
			}
			url = url.replace("---language---", lang);
		}
		SharePostDao database = SharePostDao.getInstance(context);
		// The corporate and office tokens are replaced only when a current group exists; otherwise
		// they remain in the URL.
		if (!StringUtils.isEmpty(url)) {
			GroupInfo group = GroupInfo.loadCurrent(database);
			if (group != null) {
				url = url.replace("---acid---", StringUtils.nullToEmpty(group.corporateId));
				url = url.replace("---aoid---", StringUtils.nullToEmpty(group.officeId));
			}
		}
		return url;
	}

	// Currency.getInstance throws for a null locale or one without a supported country; such
	// locales fall back to the US dollar, and only non-null ones are reported.
	@NotNull
	public static Currency getCurrencyForLocale(@Nullable Locale deviceLocale) {
		Currency defaultCurrency;
		try {
			defaultCurrency = Currency.getInstance(deviceLocale);
		} catch (Exception e) {
			if (deviceLocale != null) {
				Analytics.report(deviceLocale.toString());
			}
			defaultCurrency = Currency.getInstance(Locale.US);
		}
		return defaultCurrency;
	}

	// -1 in minDate or maxDate marks an unset bound; four cases are tried in order and the first
	// match returns.
	@NotNull
	public static Date[] getDateRange(long minDate, long maxDate, @Nullable Trip trip) {
		// Without a complete filter, use the first day of a trip that has dates
		if ((minDate == -1 || maxDate == -1) && trip != null && trip.hasDates()) {
			// The range runs from the trip start, with its own time of day, to 23:59:59.999 of
			// that same day.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(trip.startDate);
			Date minFilteredDate = cal.getTime();
			cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
			cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
			cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
			Date maxFilteredDate = cal.getTime();

			return new Date[] { minFilteredDate, maxFilteredDate };
		}

		// An explicit range is used only when both bounds are set, differ, and lie at least 60
		// milliseconds apart; min = max = 1000 with a dated trip falls through to the trip's full
		// range.
		if (minDate != -1 && maxDate != -1 && minDate != maxDate && (maxDate - minDate) >= 60L) {
			return new Date[] { new Date(minDate), new Date(maxDate) };
		}
		// Reached with no usable filter and no dated trip, e.g. minDate -1 and a null trip gives
		// now until 23:59:59.999 today.
		if (trip == null || !trip.hasDates()) {
			// From now until the end of today
			Calendar cal = Calendar.getInstance();
			Date fromDate = cal.getTime();
			cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
			cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
			cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
			return new Date[] { fromDate, cal.getTime() };
		}
		// Reached with a dated trip but a filter that is either complete and too short or not
		// usable.
		return new Date[] { new Date(trip.startDate), new Date(trip.endDate) };
	}

	// Returns today from 00:00:00.000 to 23:59:59.999 in the default time zone, using the Calendar
	// minimum and maximum of each field.
	@NotNull
	public static Date[] getTodayRange() {
		Calendar now = Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, now.getMinimum(Calendar.HOUR_OF_DAY));
		now.set(Calendar.MINUTE, now.getMinimum(Calendar.MINUTE));
		now.set(Calendar.SECOND, now.getMinimum(Calendar.SECOND));
		now.set(Calendar.MILLISECOND, now.getMinimum(Calendar.MILLISECOND));
		Date fromDate = now.getTime();
		now.set(Calendar.HOUR_OF_DAY, now.getMaximum(Calendar.HOUR_OF_DAY));
		now.set(Calendar.MINUTE, now.getMaximum(Calendar.MINUTE));
		now.set(Calendar.SECOND, now.getMaximum(Calendar.SECOND));
		now.set(Calendar.MILLISECOND, now.getMaximum(Calendar.MILLISECOND));
		Date toDate = now.getTime();
		return new Date[] { fromDate, toDate };
	}

	// Each POI has its date flags cleared before it leaves the list; List.remove drops only the
	// first equal entry, so duplicates stay.
	public static void clearAndRemove(@NotNull ArrayList<Poi> list, @NotNull ArrayList<Poi> toBeRemoved) {
		if (toBeRemoved.isEmpty()) {
			return;
		}
		for (Poi poi : toBeRemoved) {
			poi.dateFlags.clear();
			list.remove(poi);
		}
	}

	// Only a fragment whose parent is a DialogFragment changes anything: the menu is then parented
	// to the dialog window's decor view so it draws inside the dialog.
	public static void setBoomMenuParent(@NotNull BoomMenuButton bmb, @Nullable Fragment dialog) {
		if (dialog == null) {
			return;
		}
		if (dialog.getParentFragment() instanceof DialogFragment) {
			View v = ((DialogFragment) dialog.getParentFragment()).getDialog().getWindow().getDecorView();
			bmb.setParent((ViewGroup) v);
		}
	}

	// Any failure to resolve the three resources is logged with the second flag set to true and
	// gives an empty string.
	@NotNull
	public static String joinStringResources(@NotNull Context context, int r1, int r2, int r3) {
		try {
			return StringUtils.buildKey(context.getString(r1), context.getString(r2), context.getString(r3));
		} catch (Exception ex) {
			AppUtils.logError(ex, true);
		}
		return "";
	}

	public static void showShortToast(@Nullable Activity activity, @Nullable String text) {
		showToastInActivity(activity, text, Toast.LENGTH_SHORT, "{");
	}

	public static void showShortToastRes(@Nullable Activity activity, int textId) {
		showToastResInActivity(activity, textId, Toast.LENGTH_SHORT, "{");
	}

	// The quick path chooses between two date fields by photo mode; otherwise the popularity field
	// is used, as in getDefaultSortField.
	@NotNull
	public static String getSortField(boolean isPhoto, boolean beQuick) {
		if (beQuick) {
			return isPhoto ? "trip_dates" : "ac_date";
		}
		else {
			return "popularityRank";
		}
	}

	public static int getImportTripStringId() {
		return R.string.Import_a_trip;
	}

	/**
	 * A guide's map counts as downloaded once its map folder holds at least one file.
	 */
	public static boolean isMapDownloaded(@NotNull Context context, @Nullable String sku) {
		if (sku == null) {
			return false;
		}
		// File.list returns null for a missing folder or a plain file, and both count as not
		// downloaded.
		String[] files = new File(StoragePaths.getInstance(context).getMapDir(sku)).list();
		return files != null && files.length > 0;
	}

	/**
	 * Pictures are needed until writePicMarker has left its marker file in the pictures folder.
	 */
	public static boolean needsPictures(@NotNull Context context, @Nullable String sku) {
		// The sku is ignored; the single marker file in the shared pictures folder decides the
		// answer for every guide.
		return !new File(StoragePaths.getInstance(context).getPicDir() + "/pic.v1.do.not.delete.file").exists();
	}

	/**
	 * Drops the cached settings, so the next read sees the files just installed.
	 */
	public static void invalidateCache(@NotNull Context context) {
		// Formats read through getCachedCurrencyFormat and buildCurrencyFormat are cached in
		// AppSettings, so they are built afresh only after the cache they come from has been
		// dropped.
		AppSettings.reset();
	}
}
