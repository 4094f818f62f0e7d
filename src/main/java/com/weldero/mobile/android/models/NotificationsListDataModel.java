/*
 * Stores notifications in a map keyed by a Long and answers questions about them per app, where an
 * app is matched against each model's target field. Each scan holds the map's own lock while it
 * walks the keys, so the counts and key lists come from one consistent pass. ItemKey wraps a map
 * key so callers can hold and sort keys. The get(ItemKey) overload turns such a key back into a
 * model. Results follow HashMap iteration order, which is unordered.
 */
package com.weldero.mobile.android.models;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Suppresses the lint advice to use SparseArray for Long keys, since the class itself is a
 * HashMap.
 */
@SuppressLint("UseSparseArrays")
public class NotificationsListDataModel extends HashMap<Long,NotificationDataModel> {

    /**
     * Inner, non-static class, so each key is tied to an enclosing list instance. Equality and
     * ordering follow the wrapped Long, and compareTo throws NullPointerException if either key is
     * null.
     */
    public class ItemKey implements Comparable<ItemKey> {
        public Long key;

        public ItemKey(Long theKey) {
            key = theKey;
        }

        @Override
        public int compareTo(ItemKey theItemKey) {
            return key.compareTo(theItemKey.key);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ItemKey itemKey = (ItemKey) o;

            return compareTo(itemKey) == 0;
        }

        @Override
        public int hashCode() {
            return key != null ? key.hashCode() : 0;
        }
    }

    /**
     * theApp must be non-null because equals is called on it, while a model with a null target
     * simply does not match.
     */
    public ArrayList<ItemKey> getNotificationKeysForApp(String theApp) {
        ArrayList<ItemKey>        retVal;
        NotificationDataModel tempModel;

        retVal = new ArrayList<>();

        synchronized(this) {
            for (Long lkey : this.keySet()) {
                tempModel = this.get(lkey);
                if (theApp.equals(tempModel.target)) {
                    retVal.add(new ItemKey(lkey));
                }
            }
        }

        return(retVal);
    }

    public ArrayList<NotificationDataModel> getNotificationForApp(String theApp) {
        ArrayList<ItemKey>                      keys;
        ArrayList<NotificationDataModel> retVal;

        keys = getNotificationKeysForApp(theApp);
        retVal = new ArrayList<>();

        for (ItemKey key: keys) {
            // Uses the get(ItemKey) overload, which returns null for a null key.
            retVal.add(get(key));
        }

        return(retVal);
    }

    /**
     * Counts the same matches getNotificationKeysForApp would return, without building the key
     * list.
     */
    public int getNotificationCountForApp(String theApp) {
        int retVal;
        NotificationDataModel tempModel;

        retVal = 0;

        synchronized(this) {
            for (Long lkey : this.keySet()) {
                tempModel = this.get(lkey);
                if (theApp.equals(tempModel.target)) {
                    retVal++;
                }
            }
        }

        return(retVal);
    }

    public int getUnreadNotificationCountForApp(String theApp) {
        int retVal;
        NotificationDataModel tempModel;

        retVal = 0;

        synchronized(this) {
            for (Long lkey : this.keySet()) {
                tempModel = this.get(lkey);
                // Counts only models whose target matches and whose read flag is false.
                if (theApp.equals(tempModel.target) && !tempModel.read) {
                    retVal++;
                }
            }
        }

        return(retVal);
    }

    /**
     *
     * gets the number of unread notifications in the list
     *
     */
    public int getUnreadNotificationCount() {
        int retVal;

        retVal = 0;

        synchronized(this) {
            for (Long lkey : this.keySet()) {
                if (!this.get(lkey).read) {
                    retVal++;
                }
            }
        }

        return(retVal);
    }

    /**
     *
     * returns the apps that have notifications in the queue
     *
     */
    public ArrayList<String> getAppsWithNotifications() {
        ArrayList<String>      retVal;
        NotificationDataModel  tempModel;

        retVal = new ArrayList<>();

        synchronized(this) {
            for (Long lkey : this.keySet()) {
                tempModel = this.get(lkey);
                // Removes duplicates with a linear contains check, keeping the first-seen order. A
                // null target can appear once.
                if (!retVal.contains(tempModel.target)) {
                    retVal.add(tempModel.target);
                }
            }
        }

        return(retVal);
    }

    public NotificationDataModel get(ItemKey theKey) {
        NotificationDataModel retVal;

        retVal = null;

        // Returns null instead of looking up when the wrapper or its key is null.
        if (theKey != null && theKey.key != null) {
            retVal = get(theKey.key);
        }

        return(retVal);
    }
}
