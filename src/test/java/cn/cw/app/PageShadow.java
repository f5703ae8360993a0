/*
 * Records every URL handed to WebView.loadUrl under Robolectric, in order, before ShadowWebView
 * handles it, so tests can find the javascript: calls the app made to its pages.
 */
package cn.cw.app;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps every url a WebView was told to load, the page's javascript: calls among them. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * Static and copy-on-write, so it gathers calls from all WebViews and can be read while
     * another thread adds to it.
     */
    public static final List<String> URLS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        URLS.add(url);
        super.loadUrl(url);
    }
}
