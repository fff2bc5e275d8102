// Stand-in for the help-desk portal SDK (not the real SDK): the articles before and after an article in its category.
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class KBPrevNextArticlesList {
    private ArrayList<KBArticle> previousArticles;
    private ArrayList<KBArticle> nextArticles;

    public ArrayList<KBArticle> getPreviousArticles() {
        return previousArticles;
    }

    public ArrayList<KBArticle> getNextArticles() {
        return nextArticles;
    }
}
