// Stand-in for the help-desk portal SDK (not the real SDK): an article of the knowledge base; answer (its HTML) comes with the details only.
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class KBArticle {
    private String id;
    private String title;
    private String summary;
    private String answer;
    private String locale;
    private String categoryId;
    private String rootCategoryId;
    private String permalink;
    private String likeCount;
    private String viewCount;
    private String createdTime;
    private KBCategory category;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getAnswer() {
        return answer;
    }

    public String getLocale() {
        return locale;
    }

    public String getRootCategoryId() {
        return rootCategoryId;
    }

    public KBCategory getCategory() {
        return category;
    }
}
