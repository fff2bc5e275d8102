/*
 * Host contract for the car control dialog: it supplies prefilled kilometres, the date and
 * visibility flags, and receives the checked values.
 */
package com.dev.claireit.claireitdev.dialog;

public interface CarControlDialogInterface {
    boolean canSkipKmAndDate();
    boolean hideNextKmAndDate();
    int getDMSKm();
    int getCurrentKm();
    int getNextKm();
    String getNextDate();
    void OnValidCarControlDialog(int current_km, int next_km, String next_date);
}
