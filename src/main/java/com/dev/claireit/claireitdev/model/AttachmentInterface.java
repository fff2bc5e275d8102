/*
 * Contract for a downloadable, deletable attachment: it exposes the name, date and url, a download
 * reference and a downloaded flag, and takes a listener that is notified through the nested
 * callback.
 */
package com.dev.claireit.claireitdev.model;

public interface AttachmentInterface {

   void isDeleted();
   boolean canBeDeleted();
   long get_downloadReference();
   void set_downloadReference(long downloadReference);
   void set_downloaded(boolean downloaded);
   boolean is_downloaded();
   String getDate();
   String getName();
   String getUrl();
   void setDeletedAttachmentListener(AttachmentDeletedInterface listener);

   interface AttachmentDeletedInterface {
      void isDeleted();
   }


}
