/*
 * Holds a name, a size and a directory flag, all set once by the constructor with no setters;
 * toString returns just the name, so printing a category shows the name.
 */
package com.dalverex.simnote.model;

public class Category {

    private String name;
    private long size;
    private boolean directory;

    public Category(boolean pDirectory, String pName, long pSize) {
        this.directory = pDirectory;
        this.name = pName;
        this.size = pSize;
    }

    public String getName() {
        return this.name;
    }

    public long getSize() {
        return this.size;
    }


    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return getName();
    }

}
