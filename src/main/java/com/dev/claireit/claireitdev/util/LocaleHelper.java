/*
 * Keeps the app's chosen language code in default shared preferences and applies it to a Context.
 * onAttach reads the stored code, falling back to the given or current default language, and
 * passes it to setLocale. setLocale stores it again, builds a Locale, makes it the JVM default and
 * returns a context created from a configuration carrying that locale. Callers must use the
 * returned context for resources to pick up the language.
 */
package com.dev.claireit.claireitdev.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.zoho.desk.asap.common.ZDPortalConfiguration;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Preference key for the language code string; reads and writes both go through it.
     */
    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    public static Context onAttach(Context context) {
        String lang = getPersistedData(context, Locale.getDefault().getLanguage());
        return setLocale(context, lang);
    }

    public static Context onAttach(Context context, String defaultLanguage) {
        String lang = getPersistedData(context, defaultLanguage);
        Context result = setLocale(context, lang);


        // Runs after setLocale, so Locale.getDefault() here is the locale just built; a stored
        // 'nl-BE' hands the portal 'nl'.
        ZDPortalConfiguration.setLanguage(Locale.getDefault().getLanguage());

        return result;
    }

    public static String getLanguage(Context context) {
        return getPersistedData(context, Locale.getDefault().getLanguage());
    }

    /**
     * Persists before updating, so the next onAttach or getLanguage returns this code even if
     * updating the resources fails.
     */
    public static Context setLocale(Context context, String language) {
        persist(context, language);

        return updateResources(context, language);
    }

    private static String getPersistedData(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    private static void persist(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(SELECTED_LANGUAGE, language);
        editor.apply();
    }

    private static Context updateResources(Context context, String language) {

        if (language == null || language.equals(""))
            language = "en-GB";

        // Expects at least two characters. The first two are the language, and anything from index
        // 3 on (skipping the separator) is lower-cased. 'en-GB', the default for null or empty,
        // gives 'en' and 'gb'; 'fr' gives 'fr' and ''.
        String lang = language.substring(0, 2).toLowerCase();
        String country = language.length() > 3 ? language.substring(3).toLowerCase() : "";

        // for "th" the part after the separator is used as the language, with variant "TB"
        if (lang.equals("th")) {
            lang = country;
            country = "TB";
        }

        // The two-letter code is reused in upper case as the country and the suffix becomes the
        // variant. So 'en-GB' yields language en, country EN, variant GB, and 'th-en' yields en,
        // EN, TB.
        Locale locale = new Locale(lang, lang.toUpperCase(), country.toUpperCase());
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // Layout direction is set from the locale too, so right-to-left languages switch layout
        // direction.
        configuration.setLayoutDirection(locale);

        return AudioServiceContext.getContext(context.createConfigurationContext(configuration));
    }

    private static Context updateResourcesLegacy(Context context, String language) {

        if (language == null || language.equals(""))
            language = "gb";

        String lang = language.substring(0, 2).toLowerCase();
        String country = language.substring(3).toLowerCase();

        // for "th" the part after the separator is used as the language, with variant "TB"
        if (lang.equals("th")) {
            lang = country;
            country = "TB";
        }

        Locale locale = new Locale(lang, lang.toUpperCase(), country.toUpperCase());
        Locale.setDefault(locale);

        Resources resources = context.getResources();

        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        configuration.setLayoutDirection(locale);

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return AudioServiceContext.getContext(context);
    }
}
