/*
 * Stores a named piece of JSON text for an app as a Realm object, keyed by appName and identifier.
 * The public getters and setters go through the realmGet$ and realmSet$ accessors, so a
 * Realm-managed proxy subclass can override those accessors to read and write the database. On a
 * plain unmanaged instance they simply use the fields.
 */
package com.weldero.mobile.android.models;

import io.realm.RealmObject;
import io.realm.com_weldero_mobile_android_models_RealmGenericModelRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * A generic model to contain different data 
 */
public class RealmGenericModel extends RealmObject
        implements com_weldero_mobile_android_models_RealmGenericModelRealmProxyInterface {

    private String appName;
    private String identifier;
    private String json;

    /**
     * When the instance is a Realm proxy, the object context is injected here before any accessor
     * runs.
     */
    public RealmGenericModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

     public String getAppName() {
        return realmGet$appName();
    }

    public void setAppName(String appName) {
        realmSet$appName(appName);
    }

    public String getIdentifier() {
        return realmGet$identifier();
    }

    public void setIdentifier(String identifier) {
        realmSet$identifier(identifier);
    }

   public String getJson() {
        return realmGet$json();
    }

    public void setJson(String json) {
        realmSet$json(json);
    }

    /**
     * Plain field access for unmanaged objects. A managed proxy replaces these accessors.
     */
    @Override
    public String realmGet$appName() {
        return appName;
    }

    @Override
    public String realmGet$identifier() {
        return identifier;
    }

    @Override
    public String realmGet$json() {
        return json;
    }

    @Override
    public void realmSet$appName(String appName) {
        this.appName = appName;
    }

    @Override
    public void realmSet$identifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public void realmSet$json(String json) {
        this.json = json;
    }

}
