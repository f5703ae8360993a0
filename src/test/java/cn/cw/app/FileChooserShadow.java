/*
 * Replaces WebChromeClient.FileChooserParams.parseResult under Robolectric, giving null for a
 * cancelled or empty result and otherwise a one-element array holding the picked Uri.
 */
package cn.cw.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands for the WebView provider, which Robolectric lacks, in reading a file chooser's result. */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserShadow {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[]{data.getData()};
    }
}
