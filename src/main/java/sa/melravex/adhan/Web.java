/*
 * Builds the WebView for the app's UI: JavaScript and DOM storage are on, the bridge object is
 * exposed to pages, and requests for the asset host are answered from the app's assets instead of
 * the network. Navigation to any other host goes to the system as an ACTION_VIEW intent, so only
 * asset pages load inside the view.
 */
package sa.melravex.adhan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import sa.melravex.adhan.core.Core;

/**
 * Builds the WebView that shows the UI bundled in the app's assets and
 * hands links to other hosts to the system.
 */
final class Web {

    static final String ROOT = "https://appassets.androidplatform.net/ui/";
    /**
     * Requests for this host never reach the network; shouldInterceptRequest serves them from
     * assets.
     */
    static final String HOST = "appassets.androidplatform.net";

    private Web() {}

    static WebView create(final Context ctx, Object bridge) {
        WebView w = new WebView(ctx);
        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Pages load only through the asset host, so file: and content: URLs are switched off.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Keep the page at its own text size, whatever the system font scale.
        s.setTextZoom(100);
        // Paint the theme's background before the page's first frame, so
        // no white flash shows while it loads.
        w.setBackgroundColor(Color.parseColor(
                Core.s().theme.equals("light") ? "#EEF2F8" : "#0B1524"));
        w.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // Page scripts reach the bridge object's exposed methods as window.Native.
        w.addJavascriptInterface(bridge, "Native");
        w.setWebChromeClient(new WebChromeClient());
        w.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (!HOST.equals(u.getHost())) return null;   // external: shouldOverride handles it
                String path = u.getPath() == null ? "" : u.getPath().substring(1);
                try {
                    // Only paths under ui/ without .. are served, so no asset outside that folder
                    // can be reached; the throw falls through to the 404 below.
                    if (!path.startsWith("ui/") || path.contains(".."))
                        throw new Exception("path");
                    // Unlisted extensions, such as ui/data.json, are sent as
                    // application/octet-stream.
                    String mime = path.endsWith(".html") ? "text/html"
                            : path.endsWith(".css") ? "text/css"
                            : path.endsWith(".js") ? "application/javascript"
                            : path.endsWith(".png") ? "image/png"
                            : path.endsWith(".ttf") ? "font/ttf"
                            : "application/octet-stream";
                    return new WebResourceResponse(mime, "utf-8", ctx.getAssets().open(path));
                } catch (Exception e) {
                    // A missing asset makes open throw, so it also gets this empty 404.
                    return new WebResourceResponse("text/plain", "utf-8", 404, "Not found",
                            null, new ByteArrayInputStream(new byte[0]));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning true after handing the link off keeps the WebView from loading it
                // itself.
                if (HOST.equals(u.getHost())) return false;
                try {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, u)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) { Core.log("open: " + e); }
                return true;
            }
        });
        return w;
    }
}
