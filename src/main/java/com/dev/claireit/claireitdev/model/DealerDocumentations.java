/*
 * Wraps a list of dealer documentation entries.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DealerDocumentations implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<DealerDocumentation> documentations;

    public List<DealerDocumentation> getDocumentations() {
        // The list is created once and kept, so items added to the returned list stay on this
        // object.
        if(documentations==null) documentations = new ArrayList<>();
        return documentations;
    }
}
