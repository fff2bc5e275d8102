// Stand-in for the help-desk portal SDK (not the real SDK): the knowledge base's articles, kept in
// memory (DeskKBDatabase); getArticle answers null for an article not stored.
package com.zoho.desk.asap.kb.localdata;

import com.zoho.desk.asap.kb.entities.KBArticleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DeskKBArticleDAO {
    private final List<KBArticleEntity> articles = new ArrayList<>();

    public KBArticleEntity getArticle(String id, String locale) {
        for (KBArticleEntity article : articles) {
            if (Objects.equals(article.getId(), id)) {
                return article;
            }
        }
        return null;
    }

    public List<KBArticleEntity> getArticles(String categoryId, String locale) {
        List<KBArticleEntity> found = new ArrayList<>();
        for (KBArticleEntity article : articles) {
            if (Objects.equals(article.getCategoryId(), categoryId)) {
                found.add(article);
            }
        }
        return found;
    }

    public void insertArticles(List<KBArticleEntity> list) {
        for (KBArticleEntity article : list) {
            articles.removeIf(stored -> Objects.equals(stored.getId(), article.getId()));
            articles.add(article);
        }
    }

    public void insertArticlesForCategory(String categoryId, List<KBArticleEntity> list) {
        deleteArticles(categoryId);
        insertArticles(list);
    }

    public void deleteArticles(String categoryId) {
        articles.removeIf(article -> Objects.equals(article.getCategoryId(), categoryId));
    }

    public List<KBArticleEntity> searchArticles(String text, String locale) {
        List<KBArticleEntity> found = new ArrayList<>();
        for (KBArticleEntity article : articles) {
            if (article.getTitle() != null && article.getTitle().toLowerCase().contains(text.toLowerCase())) {
                found.add(article);
            }
        }
        return found;
    }

    void clear() {
        articles.clear();
    }
}
