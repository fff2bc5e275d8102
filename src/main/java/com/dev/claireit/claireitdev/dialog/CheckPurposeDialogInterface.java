/*
 * Receives the chosen purpose and intervention id, which is null for typed text.
 */
package com.dev.claireit.claireitdev.dialog;

public interface CheckPurposeDialogInterface {
    void SetCheckPurpose(String purpose, Integer intervention_id);
}
