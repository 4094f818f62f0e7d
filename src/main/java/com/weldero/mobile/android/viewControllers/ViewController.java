/*
 * Base class for controllers that each drive one ViewGroup. bindToView stores the view, then calls
 * addEventListeners and then refreshView, so both run with mView already set, and subclasses may
 * rely on that order. It also offers helpers that show the soft keyboard when a view gains focus,
 * hide it when the Done action is pressed, and set the visibility of several views by id.
 */
package com.weldero.mobile.android.viewControllers;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;

public abstract class ViewController {

    /**
     * Null until bindToView is called.
     */
    protected ViewGroup mView;

    protected abstract void addEventListeners();
    public abstract void refreshView();

    public void bindToView(ViewGroup theView) {
        mView = theView;
        addEventListeners();
        refreshView();
    }

    protected void showKeyboardForView(final View theView) {
        theView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
           public void onFocusChange(final View v, boolean hasViewFocus) {
                Handler delayedKeyboardLaunch = new Handler();
                if(hasViewFocus) {
                    // Posting delays showSoftInput until the focus change has finished.
                    delayedKeyboardLaunch.post(new Runnable(){
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) AWContainerApp.Application.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            }
        });
        if(theView instanceof TextView) {
            ((TextView)theView).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if( actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager) AWContainerApp.Application.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(theView.getWindowToken(), 0);
                    }
                    // Returning false lets the default handling of the editor action still run.
                    return false;
                }
            });
        }
    }

    /**
     * Views whose id is not found under mView are skipped.
     */
    void setVisibilityForViews(int[] viewResIds, int visibility) {
        for(int i = 0; i < viewResIds.length; i++) {
            View theView = mView.findViewById(viewResIds[i]);
            if(theView != null) {
                theView.setVisibility(visibility);
            }
        }
    }

}
