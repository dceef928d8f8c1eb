// Stand-in for Umeng's page statistics, which no registry here serves: it keeps in memory which page
// session is open and sends nothing anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    private static Context openPage;

    public static void onResume(Context context) {
        openPage = context;
    }

    public static void onPause(Context context) {
        openPage = null;
    }

    /** The page whose session is open, or null when none is. */
    public static Context getOpenPage() {
        return openPage;
    }
}
