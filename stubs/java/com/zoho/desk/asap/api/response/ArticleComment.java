// Stand-in for the help-desk portal SDK (not the real SDK): a comment on an article.
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class ArticleComment {
    private String id;
    private String content;
    private String commentedTime;
}
