/*
 * Loads font files from the app's assets with a per-name cache, and applies the two app-wide
 * typefaces to every text view under a layout. getFont serves fonts by name. findAllTexts walks a
 * view tree and reads defaultAppFont and defaultAppFontBold, so those two must be set before it is
 * called.
 */
package br.com.fenvofen.fenvofen;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Hashtable;

public class FontsController {
    public static Typeface defaultAppFont;
    public static Typeface defaultAppFontBold;
    /**
     * Shared by all callers. getFont holds its lock across the check and the put, so two threads
     * never load the same name twice.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();
    private static final String TAG = "Typefaces";

    public static Typeface getFont(Context c, String name) {
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(),"fonts/" + name + ".ttf");
                    cache.put(name, t);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + name + "' because " + e.getMessage());
                    return null;
                }
            }
            return cache.get(name);
        }
    }

    public static void findAllTexts(ViewGroup v) {
        final int childCount = v.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View vChild = v.getChildAt(i);
            // Nested groups are walked depth-first. TextView subclasses such as Button and
            // EditText also match.
            if (vChild instanceof ViewGroup) {
                findAllTexts((ViewGroup) vChild);
            } else if (vChild instanceof TextView) {
                TextView tv = (TextView) vChild;
                if(tv.getTypeface() != null) {
                    // Only style NORMAL keeps the regular font; bold, italic and bold-italic all
                    // get the bold one.
                    if(tv.getTypeface().getStyle() == Typeface.NORMAL) {
                        tv.setTypeface(FontsController.defaultAppFont);
                    } else {
                        tv.setTypeface(FontsController.defaultAppFontBold);
                    }
                } else {
                    tv.setTypeface(FontsController.defaultAppFont);
                }
            }
        }
    }
}
