/*
 * Converts dp to whole pixels using the system-wide display density rather than a view's own: at
 * density 1.5, 3 dp gives 4.5 plus 0.5, truncated to 5.
 */
package com.norvinor.googleinstaller.util

import android.content.res.Resources

class DisplayUtils {
    companion object {
        // Rounded to the nearest pixel by the screen's density.
        @JvmStatic
        fun dp2px(dpValue: Float): Int {
            return (dpValue * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
        }
    }
}
