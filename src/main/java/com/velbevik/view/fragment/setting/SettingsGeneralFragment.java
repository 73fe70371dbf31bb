/*
 * Builds the general settings screen (distance unit, home currency, app language and location
 * tracking), wiring each one to preferences when the view is created. Currencies and language
 * codes are loaded from the database in onViewCreated. Languages are kept as two lists that share
 * the same indices: display names for the column and Locale objects for applying. Currency and
 * language choices are detected by TextWatchers on the labels that ScrollableColumn drives. A
 * language change reconfigures the app, restarts the activity and notifies the parent fragment or
 * activity through OnSettingsChangedListener.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velbevik.AppNavigator;
import com.velbevik.database.SharePostDao;
import com.velbevik.dao.services.LocationService;
import com.velbevik.dao.services.SyncScheduler;
import com.velbevik.guides.R;
import com.velbevik.poi.ColumnQuery;
import com.velbevik.poi.CurrencyRate;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Analytics;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.GuideIAMtripActivity;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.component.ToggleSwitchPair;
import com.velbevik.view.component.column.ScrollableColumn;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.travel.GuideVoyageActivity;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsGeneralFragment extends BaseMtripFragment {

    /**
     * Loaded in onViewCreated and emptied and released in onDestroy; the currency column and its
     * watcher both index into this list.
     */
    private ArrayList<CurrencyRate> currencies;
    private ArrayList<String> languageNames;
    /**
     * Counts taps on the currency title for the report gesture; it is set to -500 once the report
     * limit has been reached.
     */
    int reportClickCount = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_general_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();

        currencies = CurrencyRate.loadAll(SharePostDao.getInstance(getContext()));

        final ArrayList<Locale> locales = new ArrayList<>();
        Locale tempDef;
        // Each code yields one display name and one Locale at the same index, so the language
        // column's index selects the matching Locale in the watcher below.
        ArrayList<String> languageCodes = GuideQueries.getAppLanguageCodes(SharePostDao.getInstance(getContext()));
        languageNames = new ArrayList<>();
        for (String code : languageCodes) {
            tempDef = new Locale(code);
            languageNames.add(tempDef.getDisplayLanguage());
            locales.add(tempDef);
        }

        // Distance
        final ToggleSwitchPair kmSwitchPair = new ToggleSwitchPair((ToggleButton) view.findViewById(R.id.firstTB), (ToggleButton) view.findViewById(R.id.secondTB));
        // The first button stands for metric; its handler writes true to distance_unit_key, the
        // second writes false, and both return true.
        kmSwitchPair.setFirstChecked(AppPreferences.isMetricDistance(context));
        kmSwitchPair.setOnFirstClickListener(() -> {
            appData.writeBoolean("distance_unit_key", true);
            return true;
        });
        kmSwitchPair.setOnSecondClickListener(() -> {
            appData.writeBoolean("distance_unit_key", false);
            return true;
        });

        // Currency
        int curIndex = 0;
        // curIndex stays 0 when nothing is cached or no name matches; when several names match
        // case-insensitively, the last match wins.
        CurrencyRate tmp = CurrencyRate.loadCached(SharePostDao.getInstance(getContext()));
        if (tmp != null) {
            for (CurrencyRate currency : currencies) {
                if (currency.name.equalsIgnoreCase(tmp.name)) {
                    curIndex = currencies.indexOf(currency);
                }
            }
        }
        // Tapping the title repeatedly sends a user error report, a few times at most
        view.findViewById(R.id.homeCurrencyTitleTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The report fires on the ninth tap: taps 1 to 8 only raise the counter to 8, and
                // the next tap resets it and goes on.
                if (reportClickCount < 8) {
                    reportClickCount++;
                    return;
                }
                reportClickCount = 0;
                int requestCount = AppPreferences.getInstance(getContext()).readInt("userErrorRequest", 0);
                // Stored counts 0 to 3 each allow one request, so four requests at most. After
                // that the counter drops to -500, and the next 508 taps only count up before the
                // limit is checked again.
                if (requestCount > 3) {
                    reportClickCount = -500;
                    return;
                }
                Analytics.logEvent("User requesting report ");
                // The stored count is raised before the email is started, so it counts attempts.
                AppPreferences.getInstance(getContext()).writeInt("userErrorRequest", requestCount + 1);
                AppNavigator.sendSupportEmail((BaseMtripActivity) getActivity(), "User request report");
            }
        });

        final TextView currencyTV = (TextView) view.findViewById(R.id.homeCurrencyTV);
        final View previousCurrencyBtn = view.findViewById(R.id.previousHomeCurrencyBtn);
        final View nextCurrencyBtn = view.findViewById(R.id.nextHomeCurrencyBtn);
        final ScrollableColumn<CurrencyRate> currencyColumn = new ScrollableColumn<CurrencyRate>(currencies, previousCurrencyBtn, nextCurrencyBtn, curIndex, currencyTV) {
            @Override
            public int getPrimaryColor(Context context) {
                return ContextCompat.getColor(context, R.color.darkGreyColor);
            }

            @Override
            public int getSecondaryColor(Context context) {
                return ContextCompat.getColor(context, R.color.lightGreyColor);
            }
        };
        currencyTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs whenever the currency label's text changes. The cached rate, format and
                // symbol are dropped so they are rebuilt for the newly stored currencyKey.
                AppSettings appSettings = AppSettings.getInstance(context);
                appSettings.currencyRateCache = null;
                appSettings.currencyFormatCache = null;
                appSettings.currencySymbolCache = null;
                appData.writeStringPref("currencyKey", currencies.get(currencyColumn.getCurrentIndex()).name);
            }
        });


        // Language
        final Locale currentLocale = AppPreferences.getLocale(context);
        final String language = currentLocale.getLanguage();
        // Norwegian variants share one display name taken from Locale no, so the current language
        // can match a list entry built from code no.
        final boolean isNorwegian = "nn".equalsIgnoreCase(language) || "nb_NO".equalsIgnoreCase(language) || "no".equalsIgnoreCase(language) || "nb".equalsIgnoreCase(language);
        final String currentLanguageName = isNorwegian ? new Locale("no").getDisplayLanguage() : currentLocale.getDisplayLanguage();

        // Keeps the language column non-empty when the database returns no language codes.
        if (languageNames.isEmpty()) {
            languageNames.add(currentLocale.getDisplayLanguage());
        }
        final TextView languageTV = (TextView) view.findViewById(R.id.languageTV);
        // indexOf gives -1 when the current language's display name is not in the list.
        final int languageIndex = languageNames.indexOf(currentLanguageName);
        final View previousLanguageBtn = view.findViewById(R.id.previousLanguageBtn);
        final View nextLanguageBtn = view.findViewById(R.id.nextLanguageBtn);
        final ScrollableColumn<String> languageColumn = new ScrollableColumn<String>(languageNames, previousLanguageBtn, nextLanguageBtn, languageIndex, languageTV) {
            @Override
            public int getPrimaryColor(Context viewContext) {
                return ContextCompat.getColor(context, R.color.darkGreyColor);
            }

            @Override
            public int getSecondaryColor(Context viewContext) {
                return ContextCompat.getColor(viewContext, R.color.lightGreyColor);
            }
        };

        languageTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Indexing locales by the column's index works because both lists were filled in
                // the same loop.
                Locale newLocale = locales.get(languageColumn.getCurrentIndex());
                if (newLocale != null) {
                    appData.writeBoolean("KEY_HAS_NOTIF_SENDED", false);
                    String languageCode = newLocale.getLanguage();
                    ((BaseMtripActivity) getActivity()).setLocale(newLocale);
                    // The activity locale is set first; if the activity is gone afterwards, the
                    // remaining steps are skipped.
                    if (isActivityGone()) {
                        return;
                    }
                    // The two guide activities change the stored app locale and the database
                    // column language, then drop the currency caches; any other activity uses
                    // applyLanguage instead.
                    if (getActivity() instanceof GuideIAMtripActivity || getActivity() instanceof GuideVoyageActivity) {
                        final Locale appLocale = appData.setLocale(newLocale.getLanguage());
                        if (appLocale != null) {
                            ColumnQuery.setLanguage(SharePostDao.getInstance(getContext()), appLocale.getLanguage());
                            AppSettings appSettings = AppSettings.getInstance(context);
                            appSettings.currencyRateCache = null;
                            appSettings.currencyFormatCache = null;
                            appSettings.currencySymbolCache = null;
                        }
                    } else {
                        appData.applyLanguage(newLocale.getLanguage(), context);
                    }

                    // Settings are reset and a full sync is requested, so data is reloaded in the
                    // new language.
                    AppSettings.reset();
                    SyncScheduler.requestFullSync(context);

                    ((TextView) view.findViewById(R.id.homeCurrencyTitleTV)).setText(R.string.Home_Currency);
                    ((TextView) view.findViewById(R.id.languageTitleTV)).setText(R.string.Language);
                    ((TextView) view.findViewById(R.id.distanceUnitTV)).setText(R.string.Distance);
                    ((TextView) view.findViewById(R.id.enableLocTrackBtn)).setText(R.string.Enable_location_tracking);
                    // Labels are re-read from resources before the activity restart, so this
                    // screen already shows the new language.
                    kmSwitchPair.setFirstText(getString(R.string.Kilometers));
                    kmSwitchPair.setSecondText(getString(R.string.Miles));

                    ((BaseMtripActivity) getActivity()).restart();

                    // The notification goes to the parent fragment if it listens, otherwise to the
                    // activity, never both.
                    if (getParentFragment() instanceof OnSettingsChangedListener) {
                        ((OnSettingsChangedListener) getParentFragment()).onSettingsChanged();
                    } else if (getActivity() instanceof OnSettingsChangedListener) {
                        ((OnSettingsChangedListener) getActivity()).onSettingsChanged();
                    }
                }
            }
        });

        // Location service
        SwitchButton switchBtn = (SwitchButton) view.findViewById(R.id.trackSwitchBtn);
        // Tracking counts as enabled only when UTA holds 3; toggling writes 3 for on and 2 for
        // off.
        final boolean enabled = appData.readInt("UTA", -1) == 3;
        switchBtn.setChecked(enabled);
        switchBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            appData.writeInt("UTA", isChecked ? 3 : 2);
            // Turning tracking off also resets KTTSSL to -1 and HAS_TRACKING_ACTIVED to false; in
            // both cases the location check runs afterwards.
            if (!isChecked) {
                appData.setLong("KTTSSL", -1L);
                appData.writeBoolean("HAS_TRACKING_ACTIVED", false);
            }
            LocationService.ensureLocationEnabled((BaseMtripActivity) getActivity(), true, 399441, false);
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        // AppSettings is reset once the host activity exists, in addition to the reset that
        // follows each language change.
        AppSettings.reset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both lists were filled in onViewCreated; here they are emptied and then dropped.
        currencies.clear();
        languageNames.clear();
        currencies = null;
        languageNames = null;

    }

    /**
     * Implemented by SettingsDialogFragment and MoreDialogFragment; senders try the parent
     * fragment first, then the activity.
     */
    public interface OnSettingsChangedListener {
        void onSettingsChanged();
    }
}
