// Stand-in for the help-desk portal SDK (not the real SDK): the comments on an article.
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class ArticleCommentsList {
    private ArrayList<ArticleComment> data;

    public ArrayList<ArticleComment> getData() {
        return data;
    }
}
