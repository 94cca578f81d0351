package com.pelrivo.ahujacareerinstituteadmin;

/**
 * One navigation-drawer row for CustomDrawerAdapter: a name and a drawable id.
 */
public class DrawerItem {

    String itemName;
    int imageResourceId;

    public String getItemName() {
        return itemName;
    }

    public int getImageResourceId() {
        return imageResourceId;
    }
}
