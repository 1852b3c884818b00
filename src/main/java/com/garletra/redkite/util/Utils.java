/*
 * Static helpers: percent-encoding that matches JavaScript's encodeURIComponent, built on
 * URLEncoder; taking the first word of a name; and converting dp to pixels and reading the screen
 * size from a Context's display metrics and window manager.
 */
package com.garletra.redkite.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {

    /**
     * As JavaScript's encodeURIComponent: UTF-8, space as %20, and A-Z a-z 0-9 - _ . ! ~ * ' ( )
     * left as they are.
     */
    public static String encodeURIComponent(String s) {
        try {
            // URLEncoder uses form encoding, so a space becomes + and ! ' ( ) ~ are escaped; the
            // replaces undo that. For example, "a b(1)" encodes to "a+b%281%29" and ends as
            // "a%20b(1)". A literal + in the input is already %2B, so only spaces are affected by
            // the first replace.
            return URLEncoder.encode(s, "UTF-8")
                    .replace("+", "%20")
                    .replace("%21", "!")
                    .replace("%27", "'")
                    .replace("%28", "(")
                    .replace("%29", ")")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * "Anna Marie" gives "Anna"; a null name gives "".
     */
    public static String getFirstWord(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        // Only a space splits the name, so a tab leaves the whole trimmed text; "  Anna  " trims
        // to "Anna" and has no space, so it is returned whole.
        int space = trimmed.indexOf(' ');
        return space < 0 ? trimmed : trimmed.substring(0, space);
    }

    public static float dpToPx(Context context, int dp) {
        // For example, 16 dp at density 2.0 gives 32.0 px.
        return dp * getScreenDensity(context);
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
