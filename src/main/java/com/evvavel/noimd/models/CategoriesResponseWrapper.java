/*
 * Gson target for a reply that holds the list of categories.
 */
package com.evvavel.noimd.models;

import java.util.List;

public class CategoriesResponseWrapper {


    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }

}
