/*
 * Base for objects exposed to page JavaScript: init stores the WebView and then calls startup,
 * dispose clears it and then calls shutdown. runJs sends code to the stored WebView and does
 * nothing before init or after dispose.
 */
package it.ap.webview.j2j;

import android.annotation.SuppressLint;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public abstract class JSInterface {

    /**
     * Shared callback that discards the result of evaluated code.
     */
    private static final ValueCallback<String> EMPTYCB = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String value) {}
    };
    private WebView webview;
    
    /**
     * To be overriden
     */
    protected void startup() {}
    
    /**
     * To be overriden
     */
    protected void shutdown() {}
    
    /**
     * To be called to cleanup the interface
     */
    public final void dispose() {
        synchronized (this) {
            webview = null;
        }
        // Runs after the field is cleared, so runJs called from shutdown does nothing.
        shutdown();
    }
    
    /**
     * To be called to initialize the interface
     */
    public final void init(WebView webview) {
        synchronized (this) {
            this.webview = webview;
        }
        startup();
    }
    
    @SuppressLint("NewApi")
    protected void runJs(String code) {
        if (code == null) {
            return;
        }
        WebView locWv;
        // Copying the field under the lock means a concurrent dispose cannot clear it between the
        // null check and the call.
        synchronized (this) {
            locWv = webview;
        }
        if (locWv != null) {
            // evaluateJavascript exists from KitKat on; older versions run the code through a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                locWv.evaluateJavascript(code, EMPTYCB);
            } else {
                locWv.loadUrl("javascript:" + code); 
            }
        }
    }

}
