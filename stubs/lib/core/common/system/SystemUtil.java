/*
 * Stand-in for the outside system helper library (served by no registry): the clipboard and
 * whether an app handles a URI.
 */
package lib.core.common.system;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class SystemUtil {

    private SystemUtil() {
    }

    /**
     * Puts the text on the clipboard.
     *
     * @return whether the clipboard took it
     */
    public static boolean copyText(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) {
            return false;
        }
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        return true;
    }

    /**
     * The text of the clipboard's first item, or "" when the clipboard is empty.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) {
            return "";
        }
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return "";
        }
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    /**
     * Whether an activity of the package handles the URI.
     *
     * @return 1 when one resolves it, -2 when the package is installed but none of its activities
     * resolves it (it may after an update, so the caller may retry), 0 when the package is not
     * installed
     */
    public static int checkUriSupport(Context context, String packageName, String uri) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(packageName);
        return pm.queryIntentActivities(intent, 0).isEmpty() ? -2 : 1;
    }
}
