package com.fentevan.electronic;

/** A product category, stored at shops/<id>/categories/<categoryId>. */
public class Category {
    private String categoryId;
    private String name;
    private boolean isDefault;

    public Category() {
    }

    public Category(String categoryId, String name, boolean isDefault) {
        this.categoryId = categoryId;
        this.name = name;
        this.isDefault = isDefault;
    }

    public String getCategoryId() { return categoryId; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public boolean isDefault() { return isDefault; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }

    @Override
    public String toString() {
        return name;
    }
}
