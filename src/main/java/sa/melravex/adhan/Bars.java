/*
 * Sets status and navigation bar colors for an activity, with dark icons when light is true. Any
 * error, such as a malformed color string, is logged and the bars stay as they were.
 */
package sa.melravex.adhan;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

import sa.melravex.adhan.core.Core;

final class Bars {
    private Bars() {
    }

    static void set(Activity activity, String bars, String gesture, boolean light) {
        try {
            Window window = activity.getWindow();
            window.setStatusBarColor(Color.parseColor(bars));
            window.setNavigationBarColor(Color.parseColor(gesture));
            View decor = window.getDecorView();
            // Both light flags are cleared first so a switch from a light to a dark theme removes
            // them.
            int flags = decor.getSystemUiVisibility()
                    & ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            // Example: light theme passes "#FFFFFF", "#E7EEF8" and true, so both bars get dark
            // icons.
            if (light) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decor.setSystemUiVisibility(flags);
        } catch (Exception error) {
            Core.log("bars: " + error);
        }
    }
}
