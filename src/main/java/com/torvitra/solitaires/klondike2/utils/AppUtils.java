/*
 * Opens the system chooser to share plain text, using title as both the subject extra and the
 * chooser heading and message as the body.
 */
package com.torvitra.solitaires.klondike2.utils;

import android.app.Activity;
import android.content.Intent;

public class AppUtils {
    public static void shareToSocialApps(Activity activity, String title, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}
