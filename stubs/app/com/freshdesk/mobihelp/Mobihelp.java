/*
 * Stand-in for the Freshdesk Mobihelp support SDK, which no registry here serves: only the members the
 * app calls. Breadcrumbs and the support screens it is asked to show are written to the Android log.
 */
package com.freshdesk.mobihelp;

import android.content.Context;
import android.util.Log;

public class Mobihelp {
    public static void leaveBreadCrumb(String crumb) {
        Log.i("Mobihelp", "breadcrumb: " + crumb);
    }

    /**
     * Only logs; Mobihelp itself opens its support screen.
     */
    public static void showSupport(Context context) {
        Log.i("Mobihelp", "showSupport");
    }

    public static void showConversations(Context context) {
        Log.i("Mobihelp", "showConversations");
    }
}
