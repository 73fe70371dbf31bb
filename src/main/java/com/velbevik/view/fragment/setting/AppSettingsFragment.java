/*
 * Shows a full-screen settings dialog where the user picks the distance unit, home currency and
 * language, and each choice is written to app settings and session preferences as soon as it is
 * made. onViewCreated loads the currency list and the selected language codes, then builds two
 * ScrollableColumn pickers over them. Text watchers on the pickers' labels store the column's
 * current choice whenever a label changes. A language change also resets AppSettings, requests a
 * full sync and sets settingsChanged, which onDismiss reads to reload config, start an import and
 * reopen MorePanelListActivity. Static helpers handle the distance toggles and a tap counter that
 * can send a support email.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.AppConfig;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ToggleSwitchPair;
import com.velbevik.view.component.column.ScrollableColumn;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.more.MorePanelListActivity;

import java.util.ArrayList;
import java.util.Locale;

public class AppSettingsFragment extends BaseDialogFragment {

	/**
	 * Set only by the language watcher; when true, dismissing the dialog triggers the config
	 * reload and import in onDismiss.
	 */
	private boolean settingsChanged = false;

	private ArrayList<CurrencyRate> currencies;

	/**
	 * Display names of the selected language codes, kept index-aligned with the local locales list
	 * built beside it, since the language watcher maps the column index back into that list.
	 */
	private ArrayList<String> languages;

	/**
	 * Counts calls to handleReportTap; package-private so the static helper can read and reset it,
	 * and it starts again at 0 in each new fragment instance.
	 */
	int tapCount = 0;

	public static void showDialog(final FragmentManager fragmentManager) {
		// Any dialog already shown under this class tag is dismissed first, and the new one is
		// shown under the same tag.
		dismissDialog(fragmentManager, AppSettingsFragment.class.toString());
		final AppSettingsFragment dialog = new AppSettingsFragment();
		dialog.setStyle(STYLE_NORMAL,
				R.style.Theme_Mtrip_Dialog_FullScreen);
		dialog.setArguments(new Bundle());
		dialog.show(fragmentManager, AppSettingsFragment.class.toString());
	}
	
	@Override
	public void onDestroy() {
		// Both lists are created in onViewCreated; each is cleared here only if it was created.
		super.onDestroy();
		// free memory
		if (currencies != null) {
			currencies.clear();
		}
		if (languages != null) {
			languages.clear();
		}
		currencies = null;
		languages = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Analytics.trackScreen("App setting");
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.more_settings_activity, container);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));

		// Loaded before the pickers are built because the currency column and its watcher both
		// index into this list.
		currencies = CurrencyRate.loadAll(SharePostDao.getInstance(getContext()));
		final ArrayList<Locale> locales = new ArrayList<>();
		final ArrayList<String> localesCodes = GuideQueries.getSelectedLanguageCodes(SharePostDao.getInstance(getContext()));
		languages = new ArrayList<>();
		// Each code yields one Locale and one display name at the same position, e.g. code "fr"
		// gives the name of French in the device's default display locale.
		for (String code : localesCodes) {
			final Locale selectedLocale = new Locale(code);
			languages.add(selectedLocale.getDisplayLanguage());
			locales.add(selectedLocale);
		}

		// distance unit
		final ToggleButton kilometerButton = view.findViewById(R.id.firstTB);
		final ToggleButton milesButton = view.findViewById(R.id.secondTB);
		final ToggleSwitchPair toggles = new ToggleSwitchPair(kilometerButton, milesButton);
		// Kilometers is shown checked when the stored preference is metric, otherwise miles.
		toggles.setFirstChecked(AppPreferences.isMetricDistance(getContext()));
		toggles.setOnFirstClickListener(new FirstToggleListener(this));
		toggles.setOnSecondClickListener(new SecondToggleListener(this));

		// currency
		int currencyIndex = 0;
		// The index starts at 0 and moves to the entry whose name matches the cached currency
		// ignoring case; with no cached currency or no match, the first currency is shown.
		final CurrencyRate cachedCurrency = CurrencyRate.loadCached(SharePostDao.getInstance(getContext()));
		if (cachedCurrency != null) {
			for (CurrencyRate currencyItem : currencies) {
				if (currencyItem.name.equalsIgnoreCase(cachedCurrency.name)) {
					currencyIndex = currencies.indexOf(currencyItem);
				}
			}
		}
		final TextView homeCurrencyTV = view.findViewById(R.id.homeCurrencyTV);
		final View previousHomeCurrencyBtn = view.findViewById(R.id.previousHomeCurrencyBtn);
		final View nextHomeCurrencyBtn = view.findViewById(R.id.nextHomeCurrencyBtn);
		final ScrollableColumn currencyColumn = new ScrollableColumn<CurrencyRate>(currencies,
				previousHomeCurrencyBtn, nextHomeCurrencyBtn, currencyIndex, homeCurrencyTV) {
			@Override
			public final int getPrimaryColor(Context context) {
				return ContextCompat.getColor(context, R.color.darkGreyColor);
			}

			@Override
			public final int getSecondaryColor(Context context) {
				return ContextCompat.getColor(context, R.color.lightGreyColor);
			}
		};
		// Fires on every change to the currency label's text and stores the name at the column's
		// current index under currencyKey, clearing the cached city, region and country in
		// AppSettings at the same time.
		homeCurrencyTV.addTextChangedListener(new TextWatcher() {
			@Override
			public final void beforeTextChanged(final CharSequence s,
												final int start, final int count, final int after) {
			}

			@Override
			public final void onTextChanged(final CharSequence s,
											final int start, final int before, final int count) {
			}

			@Override
			public final void afterTextChanged(Editable s) {
				final AppSettings appSettings = AppSettings.getInstance(getContext());
				appSettings.cachedCity = null;
				appSettings.cachedRegion = null;
				appSettings.cachedCountry = null;
				((BaseMtripActivity) getActivity()).getSessionData().writeStringPref(
						"currencyKey",
						currencies.get(currencyColumn.getCurrentIndex()).name);
			}
		});

        // language
        final Locale currentLocale = AppPreferences.getLocale(getContext());
        final String code = currentLocale.getLanguage();
        // All the Norwegian variant codes are shown under the display name of "no", so a device
        // set to nb or nn still finds the entry built from code "no".
        final boolean isNorwegian = "nn".equalsIgnoreCase(code) ||
                "nb_NO".equalsIgnoreCase(code) ||
                "no".equalsIgnoreCase(code) ||
                "nb".equalsIgnoreCase(code);
        final String name = isNorwegian ? new Locale("no").getDisplayLanguage() : currentLocale.getDisplayLanguage();
        // With no selected language codes, the current locale's name is added so the language
        // column has one entry to show.
        if (languages.isEmpty()) {
            languages.add(currentLocale.getDisplayLanguage());
        }

		final TextView languageTV = view.findViewById(R.id.languageTV);
		final TextView titleDescriptionTV = view.findViewById(R.id.titleDescriptionTV);

		final TextView homeCurrencyTitleTV = view.findViewById(R.id.homeCurrencyTitleTV);
		homeCurrencyTitleTV.setOnClickListener(new SettingsClickListener(this));
		final TextView languageTitleTV = view.findViewById(R.id.languageTitleTV);
		final TextView distanceUnitTV = view.findViewById(R.id.distanceUnitTV);

		// indexOf uses exact string equality, so this is -1 when the current language's display
		// name is not among the selected ones.
		final int languageIndex = languages.indexOf(name);
		final View previousLanguageBtn = view.findViewById(R.id.previousLanguageBtn);
		final View nextLanguageBtn = view.findViewById(R.id.nextLanguageBtn);
		final ScrollableColumn languageColumn = new ScrollableColumn<String>(languages,
				previousLanguageBtn, nextLanguageBtn, languageIndex, languageTV) {
			@Override
			public final int getPrimaryColor(Context context) {
				return ContextCompat.getColor(context, R.color.darkGreyColor);
			}

			@Override
			public final int getSecondaryColor(Context context) {
				return ContextCompat.getColor(context, R.color.lightGreyColor);
			}
		};
		// Maps the column index back to the parallel locales list, applies that locale to the
		// activity and session data, resets AppSettings and requests a full sync, then sets the
		// screen's titles and toggle labels again from string resources.
		languageTV.addTextChangedListener(new TextWatcher() {
			@Override
			public final void beforeTextChanged(final CharSequence s,
												final int start, final int count, final int after) {
			}

			@Override
			public final void onTextChanged(final CharSequence s,
											final int start, final int before, final int count) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				final Locale selectedLocale = locales.get(languageColumn.getCurrentIndex());
				if (selectedLocale != null) {
					settingsChanged = true;
					selectedLocale.getLanguage();
					((BaseMtripActivity) getActivity()).setLocale(selectedLocale);
					final Context context = AppSettingsFragment.this.getContext();
					((BaseMtripActivity) getActivity()).getSessionData().applyLanguage(selectedLocale.getLanguage(), context);
					AppSettings.reset();
					SyncScheduler.requestFullSync(context);
					titleDescriptionTV.setText(R.string.Settings);
					homeCurrencyTitleTV.setText(R.string.Home_Currency);
					languageTitleTV.setText(R.string.Language);
					distanceUnitTV.setText(R.string.Distance);

					toggles.setFirstText(getString(R.string.Kilometers));
					toggles.setSecondText(getString(R.string.Miles));
				}
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// settingsChanged becomes true only after a language is chosen, so a dismissal after only
		// unit or currency changes does nothing here.
		if (settingsChanged) {
			final Context context = getContext();
			// AppConfig.isEnabled is read before AppConfig.load and passed to startImport together
			// with AppConfig.guideId as it stands after the load.
			final boolean isMetricUnit = AppConfig.isEnabled(context);
			AppConfig.load(context);
			SyncScheduler.startImport(context, isMetricUnit, true, false, AppConfig.guideId);
			AppNavigator.startActivity((BaseMtripActivity) getActivity(), MorePanelListActivity.class, true);
		}
	}

	static boolean selectMetricUnit(final AppSettingsFragment fragment) {
		// Updates the in-memory AppSettings flag and persists the same value under
		// distance_unit_key so both agree; selectImperialUnit mirrors this with false.
		AppSettings.getInstance(fragment.getContext()).metricDistance = true;
		((BaseMtripActivity) fragment.getActivity()).getSessionData().writeBoolean("distance_unit_key", true);
		return true;
	}

	static boolean selectImperialUnit(final AppSettingsFragment fragment) {
		AppSettings.getInstance(fragment.getContext()).metricDistance = false;
		((BaseMtripActivity) fragment.getActivity()).getSessionData().writeBoolean("distance_unit_key", false);
		return true;
	}

	// Every ninth call sends a user error report, unless too many were already sent.
	static void handleReportTap(final AppSettingsFragment fragment) {
		int count = fragment.tapCount;
		// Trace: starting from 0, calls one to eight raise the count to 8 and return; the ninth
		// call reaches the report branch and resets the count to 0.
		if (count < 8) {
			count++;
			fragment.tapCount = count;
			return;
		}
		fragment.tapCount = 0;
		int requestCount = AppPreferences.getInstance(fragment.getContext()).readInt("userErrorRequest", 0);
		// Reports go out while the stored count is 0 to 3, so at most four are recorded; past that
		// the counter is set to -500, which takes 508 more calls to climb back to 8.
		if (requestCount > 3) {
			fragment.tapCount = -500;
			return;
		}
		Analytics.logEvent("User requesting report ");
		final AppPreferences preferences = AppPreferences.getInstance(fragment.getContext());
		requestCount++;
		// The raised count is stored before sendSupportEmail is called.
		preferences.writeInt("userErrorRequest", requestCount);
		AppNavigator.sendSupportEmail((BaseMtripActivity) fragment.getActivity(), "User request report");
	}
}
