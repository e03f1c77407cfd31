/*
 * Orders categories by name through String.compareTo, so case-sensitively; a null name throws
 * NullPointerException.
 */
package com.dalverex.simnote.model;

import java.util.Comparator;

public class CategoryNameComparator implements Comparator<Category> {

    @Override
    public int compare(Category one, Category other) {
        return one.getName().compareTo(other.getName());
    }
}
