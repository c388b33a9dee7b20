/*
 * Full-screen alert window that shows over the lock screen and renders alert.html in a WebView.
 * AlertService builds its launch Intent through intent, and the static current field lets the
 * service close it or ask the page to refresh from any thread. The page reads alert data, theme
 * and playback state through the Bridge and calls back to close or mute; those calls are moved
 * onto the main thread before touching the service.
 */
package sa.melravex.adhan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;

import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Json;

public class AlertActivity extends Activity {
    /**
     * Latest created instance; set in onCreate and cleared in onDestroy only by the same instance.
     */
    private static AlertActivity current;

    private WebView web;
    /**
     * JSON text of the alert map; replaced on each show.
     */
    private String data = "{}";

    static Intent intent(Context context, Map<String, Object> info) {
        return new Intent(context, AlertActivity.class)
                .putExtra("info", Json.write(info))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    }

    static void closeCurrent() {
        AlertActivity instance = current;
        // Callers may be on any thread, so the finish is posted to the UI thread.
        if (instance != null) instance.runOnUiThread(instance::finishAndRemoveTask);
    }

    static void refresh() {
        AlertActivity instance = current;
        if (instance != null) instance.runOnUiThread(() -> {
            instance.keepOn();
            // Calls the page's refresh only when the page defined it.
            instance.web.evaluateJavascript("window.refresh && refresh()", null);
        });
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // API 27 added these methods; older versions use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        current = this;
        web = Web.create(this, new Bridge());
        setContentView(web);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent);
    }

    private void show(Intent intent) {
        data = intent.getStringExtra("info");
        // An intent without the extra has nothing to show, so the window closes.
        if (data == null) {
            finish();
            return;
        }
        // Light theme uses white bars with a pale navigation color and dark icons; any other theme
        // value uses the dark pair.
        Bars.set(this, Core.s().theme.equals("light") ? "#FFFFFF" : "#193356",
                Core.s().theme.equals("light") ? "#E7EEF8" : "#0B1524",
                Core.s().theme.equals("light"));
        web.loadUrl(Web.ROOT + "alert.html");
        keepOn();
    }

    /**
     * Screen stays lit only while sound plays; re-evaluated on each refresh.
     */
    private void keepOn() {
        if (Player.playing()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Stops the whole alert (sound, note, service), not just this window.
     */
    private void close() {
        AlertService.dismiss(getApplicationContext());
        finishAndRemoveTask();
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // While sound plays, either volume key mutes and is consumed so the volume is unchanged;
        // it never unmutes.
        if ((code == KeyEvent.KEYCODE_VOLUME_DOWN || code == KeyEvent.KEYCODE_VOLUME_UP)
                && Player.playing()) {
            if (!Player.muted()) AlertService.toggleMute(getApplicationContext());
            return true;
        }
        return super.onKeyDown(code, event);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already be current, so only this one's own entry is cleared.
        if (current == this) current = null;
        web.destroy();
        super.onDestroy();
    }

    private class Bridge {
        /**
         * JavaScript interface methods run on a WebView thread, not the main thread.
         */
        @JavascriptInterface
        public String info() {
            // Adds live state to a copy of the stored alert data on each call.
            Map<String, Object> info = Json.map(Json.parse(data));
            info.put("theme", Core.s().theme);
            info.put("playing", Player.playing());
            info.put("muted", Player.muted());
            return Json.write(info);
        }

        @JavascriptInterface
        public void close() {
            App.ui.post(AlertActivity.this::close);
        }

        @JavascriptInterface
        public void mute() {
            App.ui.post(() -> AlertService.toggleMute(getApplicationContext()));
        }
    }
}
