/*
 * Decides whether the gateway resets to its default: never with no default, always when setting it
 * is not allowed, and otherwise only when the current value is empty per StringUtil.
 */
package com.weldero.mobile.android.helpers;

import com.weldero.mobile.android.StringUtil;

public class DefaultSettingsHelper {

    public static boolean shouldSetGatewayToDefault(String defaultGateway, String gatewayValue, boolean allowGatewayToBeSet)
    {
        if(StringUtil.isNullOrEmpty(defaultGateway))
            return false;

        if(!allowGatewayToBeSet)
            return true;

        if(StringUtil.isNullEmptyOrNullValue(gatewayValue))
            return true;

        return false;
    }
}
