// Stand-in for the help-desk portal SDK (not the real SDK): a page of categories.
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class KBCategoriesList {
    private ArrayList<KBCategory> data;

    public ArrayList<KBCategory> getData() {
        return data;
    }

    public void setData(ArrayList<KBCategory> data) {
        this.data = data;
    }
}
