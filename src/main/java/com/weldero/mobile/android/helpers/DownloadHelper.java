package com.weldero.mobile.android.helpers;

import java.util.List;
import java.util.Map;

/**
 * DownloadHelper
 *
 * This is responsible for handling header info returned with a download including Content-Disposition
 *
 */
public class DownloadHelper
{
    /**
     * Header information returned when downloading resource
     */
    public final static String CONTENT_DISPOSITION = "Content-Disposition";

    /**
     * Attribute names inside the Content-Disposition header
     */
    public final static String CD_FILENAME = "filename";

    /**
     * This function determines if the headers map contain the Content Disposition item.
     *
     * @param headerMap Map containing the headers
     * @return Does the map contain Content-Disposition
     */
    public static boolean hasContentDisposition( Map<String, List<String>> headerMap )
    {
        // Key matching follows the map's own equality. In a HashMap, a key stored as
        // "content-disposition" would not be found.
        return( headerMap.containsKey( CONTENT_DISPOSITION ) && ( headerMap.get( CONTENT_DISPOSITION ).size() > 0 ) );
    }

    /**
     * This function returns the contents of the Content Disposition header item.
     *
     * @param headerMap Map containing the headers
     * @return The first Content-Disposition value
     */
    public static String getContentDisposition( Map<String, List<String>> headerMap )
    {
        // Call this only after hasContentDisposition returns true. A missing key or an empty list
        // makes this line throw.
        return( headerMap.get( CONTENT_DISPOSITION ).get( 0 ) );
    }

    /**
     * This function works through the string looking for the first name=value attribute and extracting its value
     *
     * @param contentDisposition The string containing the Content Disposition header
     * @return the value of the filename
     */
    public static String getFilenameAttribute( String contentDisposition )
    {
        String filenameValue = null;

        String[] tempSplit = contentDisposition.split( ";" );

        for( String attr : tempSplit )
        {
            // take the value of the first name=value attribute, without quotes and backslashes
            String[] nvPair = attr.split( "=" );

            // Values come from the first segment holding a non-empty value, whatever its name. For
            // example, attachment; filename="a.pdf" gives a.pdf. Text after a second "=" is
            // dropped, so "filename=a=b" gives "a". "filename=" is skipped because split drops
            // trailing empty strings. Spaces around "=" stay in the result.
            if( nvPair.length > 1 )
            {
               return( nvPair[1].replaceAll( "\"", "" ).replaceAll( "\\\\", "" ) );
            }
        }

        // Stays null when no segment carries a value.
        return( filenameValue );
    }
}
