/*
 * Checked exception that carries only a detail message for its caller.
 */
package com.weldero.mobile.android.appControllers;

public class StringParameterException extends Exception
{
    public StringParameterException(String exceptionDetails)
    {
        super(exceptionDetails);
    }
}
