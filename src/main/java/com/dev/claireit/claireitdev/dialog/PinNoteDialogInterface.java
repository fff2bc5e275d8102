/*
 * Callback that receives a saved note's pin id, text, support flag and attachment URLs.
 */
package com.dev.claireit.claireitdev.dialog;

import java.util.ArrayList;

public interface PinNoteDialogInterface {
    void noteAdded(Integer id, String body, boolean supportStatus, ArrayList<String> attachments);
}
