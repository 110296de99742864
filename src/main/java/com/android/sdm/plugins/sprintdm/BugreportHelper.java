/*
 * Logs the request, then asks BugreportManager for an interactive bug report carrying the given
 * title and details. When the service is unavailable, it only logs an error and returns.
 */
package com.android.sdm.plugins.sprintdm;

import android.content.Context;
import android.os.BugreportManager;
import android.os.BugreportParams;
import android.util.Log;

/**
 * Asks the system for a bug report when the app sees a fault worth reporting.
 */
class BugreportHelper {
    private static final String TAG = "BugreportHelper";

    static void requestBugReport(Context context, String tag, String title, String details) {
        Log.w(TAG, "requesting bug report for " + tag + ": " + details);
        BugreportManager bugreportManager = context.getSystemService(BugreportManager.class);
        // getSystemService gives null where the platform has no such service, so the request is
        // skipped instead of throwing.
        if (bugreportManager == null) {
            Log.e(TAG, "no BugreportManager");
            return;
        }
        bugreportManager.requestBugreport(
                new BugreportParams(BugreportParams.BUGREPORT_MODE_INTERACTIVE), title, details);
    }
}
