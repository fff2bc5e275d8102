/*
 * Callbacks the settings dialog's host implements for progress, location reload and language
 * change.
 */
package com.dev.claireit.claireitdev.dialog;

public interface UserSettingDialogInterface {
    void showProgress(boolean show);
    void loadLocations();
    void setLanguage(String language);
}
