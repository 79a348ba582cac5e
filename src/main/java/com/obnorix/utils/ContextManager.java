/*
 * Holds one app-wide Context through a lazily created shared instance: feedContext stores it and
 * getContext reads it back. The WeakReference lets the context be garbage-collected, so getContext
 * returns null before any feed or once the context is gone.
 */
package com.obnorix.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

public class ContextManager {
    public WeakReference<Context> mReference = null;
    public static ContextManager sharedInstance = null;
    
    /**
     * Feed Context to the shared instance
	 * @param  context 	context
     */
    public static void feedContext(Context context){
        ContextManager cm = getSharedInstance();
        cm.mReference = new WeakReference<Context>(context);
    }
    
    /**
     * Get Context
	 * @return Context
     */
    public static Context getContext(){
        ContextManager cm = getSharedInstance();
        return (cm.mReference == null) ? null : cm.mReference.get();
    }
        
    private static ContextManager getSharedInstance(){
    	if (sharedInstance == null) {
            sharedInstance = new ContextManager();
        }
		return sharedInstance;
	}
}
