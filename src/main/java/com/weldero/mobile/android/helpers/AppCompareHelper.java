/*
 * Decides whether one dotted version string is newer than another: both are split on dots, each
 * segment is parsed as an integer, and pairs are compared from the left until one differs.
 */
package com.weldero.mobile.android.helpers;

import java.util.ArrayList;

public class AppCompareHelper {

    public static boolean isNewerVersion(String newVersion, String currentVersion) {
        ArrayList<Integer> verSegs = stringArrayToIntegerList(newVersion.split("\\."));
        ArrayList<Integer> oldVerSegs = stringArrayToIntegerList(currentVersion.split("\\."));

        // Loops over the longer list so a trailing extra segment is reached; e.g. 2.1.3 against
        // 2.1 ties twice, then index 2 exists only in the new version and true is returned.
        int len = (verSegs.size() > oldVerSegs.size()) ? verSegs.size() : oldVerSegs.size() ;

        for(int i = 0; i < len; i++)
        {
            if(verSegs.size() > i && oldVerSegs.size() > i)
            {
                int iVerComp = verSegs.get(i);
                int iCurVerComp = oldVerSegs.get(i);

                if(iVerComp > iCurVerComp)
                {
                    return true;
                }
                else if (iVerComp < iCurVerComp)
                {
                    return false;
                }
            }
            else
            {
                // Equal so far: the version with extra segments is the newer one
                if(verSegs.size() > i)
                    return true;
                else
                    return false;
            }
        }

        // Equal versions such as 1.4 and 1.4 reach here and count as not newer.
        return false;
    }

    private static ArrayList<Integer> stringArrayToIntegerList(String[] array)
    {
        ArrayList<Integer> newList = new ArrayList<>();
        for(int i = 0; i < array.length; i++)
        {
            newList.add(Integer.parseInt(array[i]));
        }

        return newList;
    }
}
