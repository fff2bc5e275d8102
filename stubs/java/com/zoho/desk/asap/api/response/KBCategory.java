// Stand-in for the help-desk portal SDK (not the real SDK): a category of the knowledge base, with its sub categories (child).
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class KBCategory {
    private String id;
    private String name;
    private String rootCategoryId;
    private ArrayList<KBCategory> child;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRootCategoryId() {
        return rootCategoryId;
    }

    public ArrayList<KBCategory> getChild() {
        return child;
    }
}
