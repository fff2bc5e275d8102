/*
 * Single-method callback, invoked without arguments to signal that an attachment was added.
 */
package com.dev.claireit.claireitdev.dialog;

public interface AttachmentDialogInterface {

    void attachmentAdded();

}
