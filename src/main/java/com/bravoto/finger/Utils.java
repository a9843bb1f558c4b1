/*
 * Holds two raw lists created once at class load; each getter returns the same live instance, so
 * every caller reads and changes one shared content.
 */
package com.bravoto.finger;

import java.util.ArrayList;

/**
 * Shared lists filled by the node trees of the user wizard.
 */
public class Utils {

    private static final ArrayList arrayList = new ArrayList();
    private static final ArrayList filteredArrayList = new ArrayList();

    public static ArrayList getArrayList() {
        return arrayList;
    }

    public static ArrayList getFilteredArrayList() {
        return filteredArrayList;
    }
}
