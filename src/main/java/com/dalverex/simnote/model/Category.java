package com.dalverex.simnote.model;

/**
 * toString returns the name, so anything that renders a Category as a string shows its name.
 */
public class Category {

    private String name;
    private long id;
    private boolean selected;

    public Category(boolean pSelected, String pName, long pId) {
        this.selected = pSelected;
        this.name = pName;
        this.id = pId;
    }

    public String getName() {
        return this.name;
    }

    public long getId() {
        return this.id;
    }


    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return getName();
    }

}
