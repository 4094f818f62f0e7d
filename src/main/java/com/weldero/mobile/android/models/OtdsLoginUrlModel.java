/*
 * Holds the pieces needed to build a login request: URL, client id, resource id and query string.
 * Each getter returns an empty string instead of null.
 */
package com.weldero.mobile.android.models;

public class OtdsLoginUrlModel {
    private static final String TAG = "OtdsLoginUrlModel";

    private String loginUrl;
    private String clientId;
    private String resourceId;
    private String loginUrlQueryString;

    public OtdsLoginUrlModel() {
        reset();
    }

    public String getLoginUrl() {
        return (null != this.loginUrl) ? this.loginUrl : "";
    }

    public String getClientId() {
        return (null != this.clientId) ? this.clientId : "";
    }

    public String getResourceId() {
        return (null != this.resourceId) ? this.resourceId : "";
    }

    public String getLoginUrlQueryString(){
    	return (null != this.loginUrlQueryString) ? this.loginUrlQueryString : "";
    }
    
    public void setLoginUrl(String theUrl) {
        this.loginUrl = theUrl;
    }
    
    public void setLoginUrlQueryString(String theQueryString){
    	this.loginUrlQueryString = theQueryString;
    }

    public void setClientId(String theId) {
        this.clientId = theId;
    }

    public void setResourceId(String theId) {
        this.resourceId = theId;
    }

    /**
     * Clears only loginUrl and clientId. resourceId and loginUrlQueryString keep whatever was set
     * before.
     */
    public void reset() {
        this.loginUrl = "";
        this.clientId = "";
    }

}
