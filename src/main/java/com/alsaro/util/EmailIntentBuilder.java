/*
 * Assembles an ACTION_SEND email intent with one recipient, a subject, a body with CRLF line
 * breaks and an optional attachment granted for reading, then wraps it in a chooser. The chooser
 * lists only apps that handle mailto links when any exist, and otherwise falls back to the generic
 * chooser for the send intent. attachFile has to be called before build for the attachment to be
 * included.
 */
package com.alsaro.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class EmailIntentBuilder {
    private final String email;
    private final String subject;
    private final String body;
    private Uri attachment = null;

    public EmailIntentBuilder(String email, String subject, String body) {
        this.email = email;
        this.subject = subject;
        this.body = AppUtils.nullToEmpty(body).replace("\r", "").replace("\n", "\r\n"); // normalize line breaks to CRLF
    }

    /**
     * KitKat and later attach the given content URI, and earlier versions a file URI built from
     * the file.
     */
    public void attachFile(Uri uri, File file) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.attachment = uri;
        } else {
            this.attachment = Uri.fromFile(file);
        }
    }

    // try to create an intent that will filter on only email apps, returns null when no email app is found
    private Intent createChooser(Activity activity, Intent sendIntent) {
        // This mailto SENDTO intent only serves to find the email packages; each one found gets a
        // copy of the send intent pinned to that package.
        Intent dummy = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@domain.com", null));
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(dummy, 0);
        ArrayList<Intent> intentList = new ArrayList<>();

        for (ResolveInfo resolveInfo : resInfo) {
            Intent intent = new Intent(sendIntent);
            String packageName = resolveInfo.activityInfo.packageName;
            intent.setPackage(packageName);
            intentList.add(intent);
        }

        if(intentList.isEmpty()) {
            return null;
        }

        // The first copy becomes the chooser's target and the rest go in as extra initial entries,
        // so three mail apps give one target plus two extras.
        final Intent chooserIntent = Intent.createChooser(intentList.remove(0), "Send email...");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        return chooserIntent;
    }

    public Intent build(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if(attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            // The read grant lets the receiving app open the content URI for the length of the
            // request.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // prefer an email specific chooser, fall back to the general purpose picker
        Intent chooser = createChooser(activity, intent);
        if(chooser != null) {
            return chooser;
        } else {
            return Intent.createChooser(intent, "Send email...");
        }
    }
}
