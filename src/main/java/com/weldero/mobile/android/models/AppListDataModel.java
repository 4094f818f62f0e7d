package com.weldero.mobile.android.models;

import java.util.LinkedHashMap;

/**
 * Ordered map of app models keyed by name.
 */
public class AppListDataModel extends LinkedHashMap<String, AppDataModel> {
    /**
     * Index follows insertion order. Each call copies every key, and an index outside 0 to size()
     * minus 1 throws.
     */
    public AppDataModel getByIndex(int index) {
        String keys[] = new String[size()];
        keySet().toArray(keys);
        return get(keys[index]);
    }
}
