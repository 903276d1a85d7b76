/*
 * Holder of a category's id, display name and sort order; the sort order can only be set through
 * the constructor.
 */
package com.landetra.atlas;

public class Category  {
    private String name;
    private int id;
    private int sortOrder;

    public Category() {
    }

    public Category(int id, String name, int sortOrder) {
        this.id = id;
        this.name = name;
        this.sortOrder = sortOrder ;
    }


    public int getId() {
        return id;
    }

    public String getName(){
        return name;
    }
}
