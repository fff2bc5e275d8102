// Stand-in for the help-desk portal SDK (not the real SDK): an attachment of an article.
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class ASAPAttachment {
    private String id;
    private String name;
    private String size;
    private String href;
}
