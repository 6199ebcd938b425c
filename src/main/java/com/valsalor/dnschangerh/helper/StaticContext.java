package com.valsalor.dnschangerh.helper;

import android.content.Context;

/**
 * Class to have a static Context to use everywhere in the App.
 */

public class StaticContext {
    /**
     * Contains the AppContext
     */
    public static Context AppContext;
}
