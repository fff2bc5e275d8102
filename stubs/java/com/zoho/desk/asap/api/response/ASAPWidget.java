// Stand-in for the help-desk portal SDK (not the real SDK): a widget of the portal's home (its type: RECENT_ARTICLES, POPULAR_TOPICS...).
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class ASAPWidget {
    private String id;
    private String type;
    private String title;
    private String defaultWidgetTitle;
    private String defaultWidgetType;
    private boolean isTitleEnabledForWidget;
    private int count;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
