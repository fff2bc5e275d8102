// Stand-in for the help-desk portal SDK (not the real SDK): a page of articles.
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class KBArticlesList {
    private ArrayList<KBArticle> data;

    public ArrayList<KBArticle> getData() {
        return data;
    }

    public void setData(ArrayList<KBArticle> data) {
        this.data = data;
    }
}
