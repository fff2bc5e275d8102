// Stand-in for the help-desk portal SDK (not the real SDK): the attachments of an article.
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class ASAPAttachmentsList {
    private ArrayList<ASAPAttachment> data;

    public ArrayList<ASAPAttachment> getData() {
        return data;
    }
}
