/*
 * Hosts the app's settings screen: a toolbar activity whose fragment shows the preferences from
 * R.xml.preferences. The fragment stores them in a private "settings_prefs" file rather than the
 * default preference file. It fills the list preferences with entries built at run time: quality
 * labels, and date and time patterns rendered as samples. On creation, and on every preference
 * change while the fragment is resumed, updatePrefUI copies each stored value into the shared
 * PSSettings instance and rewrites the summaries. The change listener is registered in onResume
 * and removed in onPause, so updates happen only while the screen is visible.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.StringUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only when the frame is empty. After a recreation such as a
        // rotation, the fragment manager has already restored one, and adding another would stack
        // a duplicate.
        if (getFragmentManager().findFragmentById(R.id.content_frame) == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * ***************************************************************************
     * ActionBar Related
     * **************************************************************************
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /***************************************************************************
         * Lifecycle
         ***************************************************************************/
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            //Overwrite default preference file.
            PreferenceManager prefMgr = getPreferenceManager();
            // The name and mode must be set before addPreferencesFromResource below, so the
            // inflated preferences read and write this file instead of the default one.
            prefMgr.setSharedPreferencesName("settings_prefs");
            prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

            addPreferencesFromResource(R.xml.preferences);

            // Entries and hints are installed before updatePrefUI, so the list dialogs and the
            // first summaries agree with the stored values.
            initCustomPrefs();

            updatePrefUI();
        }

        /***************************************************************************
         * Init & Setup
         ***************************************************************************/

        private String[] scanQualityEntries = {
                PSGlobal.PSLocalizedString(R.string.HIGH),
                PSGlobal.PSLocalizedString(R.string.MEDIUM),
        };

        /**
         * Stored values are enum ordinals as strings. updatePrefUI parses the stored value and
         * uses it as an index into scanQualityEntries, so the two arrays must stay parallel and
         * each ordinal must be a valid index there.
         */
        private String[] scanQualityEntryValues = {
                String.valueOf(PSGlobal.PSImageQuality.kImageQualityHigh.ordinal()),
                String.valueOf(PSGlobal.PSImageQuality.kImageQualityMedium.ordinal()),
        };

        /**
         * Date patterns offered for default document names. The empty first value is shown as the
         * localized NONE label instead of a formatted sample.
         */
        private String[] dateEntryValues = {
                "",
                "M/d/yy",
                "M.d.yy",
                "d/M/yy",
                "MM/dd/yyyy",
                "MM.dd.yyyy",
                "dd.MM.yyyy",
                "yy/MM/dd",
                "yyyy-MM-dd",
                "dd-MMM-yy",
                "dd MMM yyyy"
        };
        /**
         * Filled in initCustomPrefs, index for index with dateEntryValues.
         */
        private String[] dateEntries = new String[dateEntryValues.length];

        private String[] timeEntryValues = {
                "",
                "HH:mm",
                "HH.mm",
                "hh:mm a",
                "hh.mm a",
                "HH:mm:ss",
                "HH.mm.ss"
        };
        private String[] timeEntries = new String[timeEntryValues.length];
        /**
         * One timestamp, taken when the fragment is created, is used for every sample label and
         * summary. All formats therefore show the same moment; for example, "yyyy-MM-dd" and
         * "dd.MM.yyyy" show the same day in two layouts.
         */
        private Date date = new Date();

        /**
         * Binds the quality and date/time list preferences to their value arrays and display
         * labels, and sets input hints on the email fields.
         */
        private void initCustomPrefs() {
            ListPreference scanQualityListPref = (ListPreference) findPreference("KEY_PS_SETTINGS_IMAGE_QUALITY");
            scanQualityListPref.setEntryValues(scanQualityEntryValues);
            scanQualityListPref.setEntries(scanQualityEntries);

            ListPreference dateListPref = (ListPreference) findPreference("KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE");
            dateListPref.setEntryValues(dateEntryValues);
            // Each date pattern is turned into a preview of the current date, so the user picks by
            // example. An empty pattern becomes NONE.
            for (int i = 0; i < dateEntryValues.length; i++) {
                if (StringUtil.isEmpty(dateEntryValues[i])) {
                    dateEntries[i] = PSGlobal.PSLocalizedString(R.string.NONE);
                } else {
                    dateEntries[i] = FormatUtil.formatDateTime(date, dateEntryValues[i]);
                }
            }
            dateListPref.setEntries(dateEntries);

            EditTextPreference emailToPref = (EditTextPreference) findPreference("KEY_PS_SETTINGS_EMAIL_TO");
            emailToPref.getEditText().setHint("me@example.com;john@example.com;");

            EditTextPreference emailSubjectPref = (EditTextPreference) findPreference("KEY_PS_SETTINGS_EMAIL_SUBJECT");
            // updatePrefUI, which runs right after this, sets this hint again with its own format
            // string.
            emailSubjectPref.getEditText().setHint(String.format("%s / %s", PSGlobal.PSLocalizedString(R.string.EMAIL_SETTING_SUBJECT_PLACEHOLDER), PSGlobal.PS_APP_DISPLAY_NAME));

            ListPreference timeListPref = (ListPreference) findPreference("KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME");
            timeListPref.setEntryValues(timeEntryValues);
            // Same preview-building as for the dates: each time pattern is formatted against the
            // stored date, and the empty one becomes NONE.
            for (int i = 0; i < timeEntryValues.length; i++) {
                if (StringUtil.isEmpty(timeEntryValues[i])) {
                    timeEntries[i] = PSGlobal.PSLocalizedString(R.string.NONE);
                } else {
                    timeEntries[i] = FormatUtil.formatDateTime(date, timeEntryValues[i]);
                }
            }
            timeListPref.setEntries(timeEntries);
        }

        /**
         * Update PSSetting data and UI from prefs.
         */
        private void updatePrefUI() {
            // Pulls each preference's current value into the matching PSSettings field and
            // refreshes the summaries. It is called on creation and again for every change.
            PSSettings settings = PSSettings.sharedInstance();

            CheckBoxPreference useInAppCameraPref = (CheckBoxPreference) findPreference("KEY_PS_SETTINGS_USE_IN_APP_CAMERA");
            settings.useInAppCamera = useInAppCameraPref.isChecked();

            ListPreference scanQualityListPref = (ListPreference) findPreference("KEY_PS_SETTINGS_IMAGE_QUALITY");
            settings.imageQuality = scanQualityListPref.getValue();
            // getValue is null when nothing has been chosen and no default applies. In that case
            // the summary is left as it was.
            if (settings.imageQuality != null) {
                // A stored value of "1" becomes index 1, which shows the MEDIUM label.
                scanQualityListPref.setSummary(scanQualityEntries[Integer.parseInt(settings.imageQuality)]);
            }

            ListPreference dateListPref = (ListPreference) findPreference("KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_DATE");
            settings.defaultDocumentNameDate = dateListPref.getValue();
            if (StringUtil.isEmpty(settings.defaultDocumentNameDate)) {
                dateListPref.setSummary(PSGlobal.PSLocalizedString(R.string.NONE));
            } else {
                List<String> list = Arrays.asList(dateEntryValues);
                // A stored pattern that is not in the offered list gives -1, and the summary is
                // then left unchanged rather than indexing out of range.
                int index = list.indexOf(settings.defaultDocumentNameDate);
                if (index >= 0) {
                    dateListPref.setSummary(FormatUtil.formatDateTime(date, dateEntryValues[index]));
                }
            }

            ListPreference timeListPref = (ListPreference) findPreference("KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME_TIME");
            settings.defaultDocumentNameTime = timeListPref.getValue();
            if (StringUtil.isEmpty(settings.defaultDocumentNameTime)) {
                timeListPref.setSummary(PSGlobal.PSLocalizedString(R.string.NONE));
            } else {
                List<String> list = Arrays.asList(timeEntryValues);
                // Same lookup as for the date: only a known pattern gets a formatted summary.
                int index = list.indexOf(settings.defaultDocumentNameTime);
                if (index >= 0) {
                    timeListPref.setSummary(FormatUtil.formatDateTime(date, timeEntryValues[index]));
                }
            }

            EditTextPreference documentNamePref = (EditTextPreference) findPreference("KEY_PS_SETTINGS_DEFAULT_DOCUMENT_NAME");
            settings.defaultDocumentName = documentNamePref.getText();
            // The summary shows a sample default name for the stored date, not the text the user
            // typed.
            documentNamePref.setSummary(StringUtil.defaultNewDocumentName(date));

            EditTextPreference emailToPref = (EditTextPreference) findPreference("KEY_PS_SETTINGS_EMAIL_TO");
            settings.emailTo = emailToPref.getText();
            emailToPref.getEditText().setHint("me@example.com;john@example.com;");
            // Empty or null text is shown as NONE, and anything else is shown verbatim.
            if (StringUtil.isEmpty(settings.emailTo)) {
                emailToPref.setSummary(PSGlobal.PSLocalizedString(R.string.NONE));
            } else {
                emailToPref.setSummary(settings.emailTo);
            }

            EditTextPreference emailSubjectPref = (EditTextPreference) findPreference("KEY_PS_SETTINGS_EMAIL_SUBJECT");
            settings.emailSubject = emailSubjectPref.getText();
            emailSubjectPref.getEditText().setHint(String.format("%s %s", PSGlobal.PSLocalizedString(R.string.EMAIL_SETTING_SUBJECT_PLACEHOLDER), PSGlobal.PS_APP_DISPLAY_NAME));
            if (StringUtil.isEmpty(settings.emailSubject)) {
                emailSubjectPref.setSummary(PSGlobal.PSLocalizedString(R.string.NONE));
            } else {
                emailSubjectPref.setSummary(settings.emailSubject);
            }

            ListPreference ocrLanguageListPref = (ListPreference) findPreference("KEY_PS_SETTINGS_OCR_LANGUAGE");
            settings.ocrLanguage = ocrLanguageListPref.getValue();
            if (StringUtil.isEmpty(settings.ocrLanguage)) {
                ocrLanguageListPref.setSummary(PSGlobal.PSLocalizedString(R.string.NONE));
            } else {
                // latinlangcode and latinlangtitle are read as parallel arrays: the position of
                // the stored code picks the title shown. An unknown code leaves the summary
                // unchanged.
                List<String> list = Arrays.asList(PSApplication.getAppContext().getResources().getStringArray(R.array.latinlangcode));
                int index = list.indexOf(settings.ocrLanguage);
                if (index >= 0) {
                    ocrLanguageListPref.setSummary(PSApplication.getAppContext().getResources().getStringArray(R.array.latinlangtitle)[index]);
                }
            }

            CheckBoxPreference autoSyncPref = (CheckBoxPreference) findPreference("KEY_PS_SETTINGS_AUTO_SYNC_ENABLED");
            settings.autoSyncEnabled = autoSyncPref.isChecked();

            CheckBoxPreference syncWifiOnlyPref = (CheckBoxPreference) findPreference("KEY_PS_SETTINGS_AUTO_SYNC_WIFI_ONLY");
            settings.autoSyncWifiOnly = syncWifiOnlyPref.isChecked();

            CheckBoxPreference usageWarningPref = (CheckBoxPreference) findPreference("KEY_PS_SETTINGS_DATA_USAGE_WARNING");
            settings.dataUsageWarning = usageWarningPref.isChecked();
        }

        /***************************************************************************
         * SharedPreferences Callbacks
         ***************************************************************************/
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            // Any key change triggers the full refresh, and the key itself is not used.
            updatePrefUI();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered only while the fragment is resumed, which matches the
            // removal in onPause.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            // The listener is removed before super.onPause, so no change callback runs while the
            // fragment is off screen.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }
    }
}
