/*
 * Static screen helpers: one classifies the screen size from the resource configuration, and the
 * other uses that result to pin smaller screens to portrait.
 */
package normeNo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class CCX300Utils {

    /**
     * Screen is a large or X-Large style screen
     * @param context Application context
     * @return true if screen is a large or X-Large style screen
     */
    public static boolean isScreenXLarge(Context context) {
        // The masked size bits are compared with >= because the size constants rise from small
        // through normal and large to xlarge, so an xlarge screen passes too.
        if((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }
        return false;
    }

    /**
     * Set Activity orientation to be always portrait except for large or X-Large style screens
     * @param activity Activity to set orientation for
     */
    public static void setProtraitOrientationEnabled(Activity activity) {
        if (!isScreenXLarge(activity))
        {
            // Large screens get no call at all, so they keep whatever orientation was already
            // requested.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

}
