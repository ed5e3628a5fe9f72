// Stand-in for uni-app's page instance (io.dcloud.feature.uniapp.UniSDKInstance).
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Maps an app path to a file URI: a URI with a scheme is kept, an absolute path is used as is,
     * and a relative one ("_doc/x" or "x") lies under the app's files dir ("doc/x" or "x").
     */
    public Uri rewriteUri(Uri uri, String type) {
        if (uri.getScheme() != null) {
            return uri;
        }
        String p = uri.getPath();
        if (p.startsWith("/")) {
            return Uri.fromFile(new File(p));
        }
        // A folder's trailing slash stays, as in the path given.
        Uri file = Uri.fromFile(new File(context.getFilesDir(), p.startsWith("_") ? p.substring(1) : p));
        return p.endsWith("/") ? Uri.parse(file + "/") : file;
    }
}
