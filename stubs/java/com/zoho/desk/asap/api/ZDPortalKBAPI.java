// Stand-in for the help-desk portal SDK (not the real SDK): the knowledge base's calls, GETs of the
// portal (ZohoDeskPortalSDK.get). The backend stand-in serves the article lists and details; the
// other calls end in the callback's onException when the portal answers that it has no such route.
package com.zoho.desk.asap.api;

import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.response.ASAPAttachmentsList;
import com.zoho.desk.asap.api.response.ArticleCommentsList;
import com.zoho.desk.asap.api.response.KBArticle;
import com.zoho.desk.asap.api.response.KBArticlesList;
import com.zoho.desk.asap.api.response.KBCategoriesList;
import com.zoho.desk.asap.api.response.KBCategory;
import com.zoho.desk.asap.api.response.KBPrevNextArticlesList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ZDPortalKBAPI {
    /** A page of articles: the answer's data is the array of the page. */
    private static ZohoDeskPortalSDK.Result<ArrayList<KBArticle>> articles(ZDPortalCallback.ArticlesCallback callback) {
        return ZohoDeskPortalSDK.result(callback, (ArrayList<KBArticle> data) -> {
            KBArticlesList list = new KBArticlesList();
            list.setData(data);
            callback.onArticlesDownloaded(list);
        });
    }

    private static Map<String, String> with(Map<String, String> params, String key, String value) {
        Map<String, String> all = params == null ? new HashMap<>() : new HashMap<>(params);
        if (value != null) {
            all.put(key, value);
        }
        return all;
    }

    /** params: from, limit, sortBy (-createdTime, -likeCount, -viewCount), categoryId, locale. */
    public static void getArticlesList(ZDPortalCallback.ArticlesCallback callback, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbArticles", params, new TypeToken<ArrayList<KBArticle>>() {}.getType(), articles(callback));
    }

    public static void articlesSearchByTag(ZDPortalCallback.ArticlesCallback callback, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbArticles/searchByTag", params, new TypeToken<ArrayList<KBArticle>>() {}.getType(), articles(callback));
    }

    public static void searchArticles(ZDPortalCallback.ArticlesCallback callback, boolean isFaq, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbArticles/search", with(params, "isFaq", String.valueOf(isFaq)), new TypeToken<ArrayList<KBArticle>>() {}.getType(), articles(callback));
    }

    public static void getRelatedArticles(String articleId, String locale, ZDPortalCallback.ArticlesCallback callback, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbArticles/related", with(with(params, "id", articleId), "locale", locale), new TypeToken<ArrayList<KBArticle>>() {}.getType(), articles(callback));
    }

    /** The article with its answer (HTML). */
    public static void getArticleDetails(ZDPortalCallback.ArticleDetailsCallback callback, String articleId, String locale, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbArticles/details", with(with(params, "id", articleId), "locale", locale), KBArticle.class, ZohoDeskPortalSDK.result(callback, (KBArticle data) -> callback.onArticleDetailsDownloaded(data)));
    }

    /** params: permalink. */
    public static void getArticleDetailsWithPermalink(ZDPortalCallback.ArticleDetailsCallback callback, Map<String, String> params) {
        getArticleDetails(callback, null, null, params);
    }

    public static void getPrevNextArticles(String articleId, String locale, ZDPortalCallback.KBPrevNextArticlesCallback callback, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbArticles/prevNext", with(with(params, "id", articleId), "locale", locale), KBPrevNextArticlesList.class, ZohoDeskPortalSDK.result(callback, (KBPrevNextArticlesList data) -> callback.onArticlesDownloaded(data)));
    }

    public static void geRootKBCategories(ZDPortalCallback.KBCategoriesCallback callback, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbRootCategories", params, new TypeToken<ArrayList<com.zoho.desk.asap.api.response.KBCategory>>() {}.getType(), ZohoDeskPortalSDK.result(callback, (ArrayList<KBCategory> data) -> {
            KBCategoriesList list = new KBCategoriesList();
            list.setData(data);
            callback.onKBCategoriesDownloaded(list);
        }));
    }

    private static ZohoDeskPortalSDK.Result<KBCategory> category(ZDPortalCallback.KBCategoryCallback callback) {
        return ZohoDeskPortalSDK.result(callback, (KBCategory data) -> callback.onKBCategoryDownloaded(data));
    }

    public static void getKBCategoriesTree(ZDPortalCallback.KBCategoryCallback callback, String categoryId, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbCategories/tree", with(params, "id", categoryId), KBCategory.class, category(callback));
    }

    public static void getKBCategoryWithPermalink(ZDPortalCallback.KBCategoryCallback callback, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbCategories/details", params, KBCategory.class, category(callback));
    }

    public static void getArticleAttachments(ZDPortalCallback.AttachmentsCallback callback, String articleId, String locale, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbArticles/attachments", with(with(params, "id", articleId), "locale", locale), ASAPAttachmentsList.class, ZohoDeskPortalSDK.result(callback, (ASAPAttachmentsList data) -> callback.onAttachmentsDownloaded(data)));
    }

    public static void getArticleComments(ZDPortalCallback.ArticleCommentsCallback callback, String articleId, String locale, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbArticles/comments", with(with(params, "id", articleId), "locale", locale), ArticleCommentsList.class, ZohoDeskPortalSDK.result(callback, (ArticleCommentsList data) -> callback.onCommentsDownloaded(data)));
    }

    private static ZohoDeskPortalSDK.Result<Object> done(ZDPortalCallback callback, Runnable onDone) {
        return ZohoDeskPortalSDK.result(callback, (Object data) -> onDone.run());
    }

    public static void articleFeedback(ZDPortalCallback.ArticleFeedbackCallback callback, String articleId, String locale, Map<String, String> data, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbArticles/feedback", with(with(data, "id", articleId), "locale", locale), Object.class, done(callback, callback::onFeedbackPosted));
    }

    public static void likeArticle(ZDPortalCallback.ArticleUpdateVoteCallback callback, String articleId, String locale, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbArticles/like", with(with(params, "id", articleId), "locale", locale), Object.class, done(callback, callback::onArticleUpdated));
    }

    public static void dislikeArticle(ZDPortalCallback.ArticleUpdateVoteCallback callback, String articleId, String locale, Map<String, String> params) {
        ZohoDeskPortalSDK.get("v1/kbArticles/dislike", with(with(params, "id", articleId), "locale", locale), Object.class, done(callback, callback::onArticleUpdated));
    }
}
