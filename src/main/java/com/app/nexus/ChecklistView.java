/*
 * Builds a dark rounded card with a gold header and one row per title, each row showing a status
 * marker, the title and an optional detail line beneath it. The caller adds root to its own layout
 * and then drives the card only through set, detail and setHeader, passing the row index used at
 * construction. ChatController c supplies the activity context, dp conversion, the background
 * shape and the gold colour. Each row starts out in the PENDING look because the constructor calls
 * set on it.
 */
package com.app.nexus;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A checklist card with per-row spinner/✓/!/✕ and detail. */
final class ChecklistView {
    /**
     * Container for the header and every row; it is the only view the caller needs to attach.
     */
    final LinearLayout root;
    private final ChatController c;
    private final TextView header;
    /**
     * Parallel arrays, all sized from titles.length, so index i in each of them belongs to the
     * same row.
     */
    private final TextView[] glyph, title, detail;
    private final ProgressBar[] spin;

    /**
     * Row states accepted by set; any other int falls into its default branch and renders exactly
     * like PENDING.
     */
    static final int PENDING = 0, RUNNING = 1, DONE = 2, WARN = 3, FAIL = 4;

    ChecklistView(ChatController chat, String headerTxt, String[] titles) {
        c = chat;
        root = new LinearLayout(c.act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(c.shape(Color.parseColor("#1C1C1E"),
                Color.parseColor("#3B3B3B"), 16));
        root.setPadding(c.dp(14), c.dp(12), c.dp(14), c.dp(10));

        header = new TextView(c.act);
        header.setText(headerTxt);
        header.setTextColor(c.gold);
        header.setTextSize(14f);
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(0, 0, 0, c.dp(8));
        root.addView(header);

        int n = titles.length;
        glyph = new TextView[n];
        spin = new ProgressBar[n];
        title = new TextView[n];
        detail = new TextView[n];
        for (int i = 0; i < n; i++) {
            LinearLayout row = new LinearLayout(c.act);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, c.dp(4), 0, c.dp(4));

            // Glyph and spinner are stacked in one fixed 24dp frame, so switching between them
            // never shifts the title column sideways.
            FrameLayout marker = new FrameLayout(c.act);
            glyph[i] = new TextView(c.act);
            glyph[i].setGravity(Gravity.CENTER);
            glyph[i].setTextSize(15f);
            marker.addView(glyph[i], new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            spin[i] = new ProgressBar(c.act, null,
                    android.R.attr.progressBarStyleSmall);
            spin[i].setIndeterminate(true);
            // The spinner drawable is tinted with the same gold as the header.
            spin[i].getIndeterminateDrawable().setColorFilter(c.gold,
                    PorterDuff.Mode.SRC_IN);
            spin[i].setVisibility(View.GONE);
            marker.addView(spin[i], new FrameLayout.LayoutParams(
                    c.dp(18), c.dp(18), Gravity.CENTER));
            row.addView(marker, new LinearLayout.LayoutParams(
                    c.dp(24), c.dp(24)));

            LinearLayout col = new LinearLayout(c.act);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(c.dp(10), 0, 0, 0);
            title[i] = new TextView(c.act);
            title[i].setText(titles[i]);
            title[i].setTextSize(14f);
            col.addView(title[i]);
            detail[i] = new TextView(c.act);
            detail[i].setTextSize(12f);
            detail[i].setTextColor(Color.parseColor("#8E8E93"));
            detail[i].setVisibility(View.GONE);
            col.addView(detail[i]);
            // Width 0 with weight 1 lets the text column take all the row width left after the
            // 24dp marker.
            row.addView(col, new LinearLayout.LayoutParams(
                    0, WRAP_CONTENT, 1f));
            root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            set(i, PENDING, null);
        }
    }

    void setHeader(String s) {
        header.setText(s);
    }

    /**
     * Switches row i to a state and optionally sets its detail; i must be a valid row index.
     */
    void set(int i, int state, String det) {
        int gray = Color.parseColor("#6B6B70");
        spin[i].setVisibility(state == RUNNING ? View.VISIBLE : View.GONE);
        // While RUNNING the spinner replaces the glyph, which goes INVISIBLE and keeps its
        // previous symbol until another state sets a new one.
        glyph[i].setVisibility(state == RUNNING ? View.INVISIBLE : View.VISIBLE);
        switch (state) {
            case RUNNING:
                title[i].setTextColor(Color.WHITE);
                break;
            case DONE:
                glyph[i].setText("✓");
                glyph[i].setTextColor(Color.parseColor("#4CAF50"));
                title[i].setTextColor(Color.WHITE);
                break;
            case WARN:
                glyph[i].setText("!");
                glyph[i].setTextColor(Color.parseColor("#FFB300"));
                title[i].setTextColor(Color.WHITE);
                break;
            case FAIL:
                glyph[i].setText("✕");
                glyph[i].setTextColor(Color.parseColor("#FF5252"));
                title[i].setTextColor(Color.WHITE);
                break;
            default:
                glyph[i].setText("○");
                glyph[i].setTextColor(gray);
                title[i].setTextColor(gray);
        }
        // A non-empty det is always shown. A null or empty det hides the line only for PENDING, so
        // set(i, DONE, null) after set(i, RUNNING, "3 files") still shows "3 files".
        if (det != null && det.length() > 0) {
            detail[i].setText(det);
            detail[i].setVisibility(View.VISIBLE);
        } else if (state == PENDING) {
            detail[i].setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the detail text, never the state, and shows the line even when det is empty.
     */
    void detail(int i, String det) {
        detail[i].setText(det);
        detail[i].setVisibility(View.VISIBLE);
    }
}
