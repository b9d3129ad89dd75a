package com.app.nexus;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * App-wide Crimson Text. Loads the regular and semibold faces from assets
 * and swaps every text view's typeface while walking the layout.
 */
final class Fonts {
    private static Typeface regular, bold;

    /**
     * Synchronized so concurrent first calls load the faces once. Any later call returns
     * immediately.
     */
    static synchronized void init(Context c) {
        if (regular != null) return;
        AssetManager am = c.getAssets();
        regular = load(am, "fonts/CrimsonText-Regular.ttf");
        bold = load(am, "fonts/CrimsonText-SemiBold.ttf");
    }

    private static Typeface load(AssetManager am, String path) {
        try {
            return Typeface.createFromAsset(am, path);
        } catch (Exception e) { // missing asset falls back to the system serif
            return Typeface.SERIF;
        }
    }

    /**
     * Both stay null until init() has run. A missing asset yields Typeface.SERIF, never null.
     */
    static Typeface regular() { return regular; }
    static Typeface bold() { return bold; }

    /** Re-type every TextView under root (preserving bold-ness) and scale
     *  sizes by scale in the same pass. */
    static void apply(View root, float scale) {
        if (root instanceof TextView) {
            TextView t = (TextView) root;
            Typeface tf = t.getTypeface();
            // Views already set to our faces are skipped, so running apply() again over the same
            // tree scales no view twice.
            if (tf != regular && tf != bold) { // skip already-applied views
                // A null typeface counts as not bold.
                boolean b = tf != null && tf.isBold();
                // Scaling the current pixel size keeps the unit, so scale 1.25 turns 40px into 50px.
                if (scale != 1f) t.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        t.getTextSize() * scale);
                t.setTypeface(b ? bold : regular);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++)
                apply(vg.getChildAt(i), scale);
        }
    }
}
