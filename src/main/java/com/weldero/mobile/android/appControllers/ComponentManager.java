/*
 * Keeps, as one shared instance per process, a list of parent/child records that each hold a
 * Cordova CallbackContext, together with the name of the active app. addDelegateForChild first
 * removes any record with the same parent and child and then appends the new one. Lookups match
 * the child name without regard to case and return the first match in list order. reset empties
 * the list and clears the active app.
 */
package com.weldero.mobile.android.appControllers;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;

public class ComponentManager {
  static class delegateModel{
    public String child;
    public String parent;
    public CallbackContext delegateObject;
  }

  private static final String TAG = "ComponentManager";

  private ArrayList<delegateModel> mDelegates;
  private delegateModel mDelegate;
  private String activeApp;

  /**
   * volatile lets the double-checked lock in getInstance hand other threads a fully built
   * instance.
   */
  private static volatile ComponentManager mInstance;

  private ComponentManager() {
    reset();
  }

  public static ComponentManager getInstance() {
    if(mInstance == null) {
      synchronized (ComponentManager.class) {
        if(mInstance == null) {
          mInstance = new ComponentManager();
        }
      }
    }
    return mInstance;
  }

  public void reset() {
    mDelegates = new ArrayList<>();
    mDelegate=null;
    activeApp = null;
  }

  public void addDelegateForChild(String parentName, String childName, CallbackContext delegate) {

    mDelegate = new delegateModel();
    mDelegate.parent = parentName;
    mDelegate.child = childName;
    mDelegate.delegateObject = delegate;
    addToArray(mDelegate);
  }

  /**
   * The constructor and reset already create the list, so this only matters if the field were ever
   * null when a lookup runs.
   */
  private void initDelegatesModel() {
    if(mDelegates == null) {
      mDelegates = new ArrayList<>();
    }
  }

  // Replaces any existing delegate registered for the same parent and child.
  private void addToArray(delegateModel delegate){
    initDelegatesModel();
    deleteDelegateModel(delegate.child, delegate.parent);
    mDelegates.add(delegate);
  }

  public delegateModel getDelegateForChild(String childName) {
    initDelegatesModel();
    for (delegateModel delegate : mDelegates) {
      // A child registered under two parents returns whichever record comes first in the list;
      // re-registering a pair removes it and appends it at the end.
      if (delegate.child.equalsIgnoreCase(childName)) {
        return delegate;
      }
    }
      return null;
  }

  public CallbackContext getParentCallBack(String childName) {

    initDelegatesModel();
    for (delegateModel delegate :mDelegates) {
      if (delegate.child.equalsIgnoreCase(childName)) {
        return delegate.delegateObject;
      }
    }
    return null;
  }

  public String getParentName(String childName) {
    initDelegatesModel();
    for (delegateModel delegate: mDelegates) {
      if (delegate.child.equalsIgnoreCase(childName)) {
        return delegate.parent;
      }
    }
    return null;
  }

  public void deleteDelegateModel(String childName, String parentName) {
    initDelegatesModel();
    int i=0, index=-1;
    // Both names must match, ignoring case, and only the first matching record is removed.
    for (delegateModel delegate: mDelegates) {
      if (delegate.parent.equalsIgnoreCase(parentName)
          && delegate.child.equalsIgnoreCase(childName)) {
        index=i;
        break;
      }
      i++;
    }
    if (index > -1) {
      mDelegates.remove(index);
    }
  }

  public void setActiveApp(String app) {
    // A null argument leaves the current value, so once set the name is cleared only by reset,
    // after which getActiveApp returns "".
    if (app != null) {
      activeApp = app;
    }
  }

  public String getActiveApp() {
    if (activeApp != null) {
      return activeApp;
    } else {
      return "";
    }
  }
}
