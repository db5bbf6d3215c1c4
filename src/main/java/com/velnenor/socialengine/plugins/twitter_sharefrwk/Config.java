package com.velnenor.socialengine.plugins.twitter_sharefrwk;

import android.os.Build;

/** Configuration constants of the plugin
 */
public interface Config {
    /** Log tag */
    public static final String LOG_TAG = "SOMCTwitterShareFrwkPlugin: ";

    /* *******************************************************************
     *                CONFIGURATIONS SETTINGS
     *******************************************************************/
    /**
     * Debuggable - default to true in eng and userdebug builds
     */
    public final static boolean DEBUG = Build.TYPE.contentEquals("userdebug")
            || Build.TYPE.contentEquals("eng");

}
