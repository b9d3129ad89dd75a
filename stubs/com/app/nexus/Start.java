// The start: runs the app in Robolectric from MainActivity and does the user's part, no more.
package com.app.nexus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * mvn -q test -Dtest=Start -Dbills=bill.pdf[,photo.jpg] [-Dmessage="text"]: taps "+", answers the
 * picker with the bills, types the message, taps send, waits for the reply and prints the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String bills = System.getProperty("bills", "");
        String message = System.getProperty("message", "");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<File> files = new ArrayList<>();
        for (String path : bills.split(",")) if (!path.trim().isEmpty()) files.add(new File(path.trim()));
        if (!files.isEmpty()) attach(act, files.toArray(new File[0]));
        ((EditText) find(act.getWindow().getDecorView(), EditText.class, null)).setText(message);
        tap(act, "Send");
        waitForReply(act, 600);
        System.out.println(chat(act));
    }

    /** Taps "+" and answers the picker with the files, served by {@link BillFilesProvider}. */
    static void attach(Activity act, File... files) {
        Robolectric.setupContentProvider(BillFilesProvider.class, BillFilesProvider.AUTHORITY);
        tap(act, "Attach bill");
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("bills", BillFilesProvider.uriFor(files[0]));
        for (int i = 1; i < files.length; i++)
            clip.addItem(new ClipData.Item(BillFilesProvider.uriFor(files[i])));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, result);
    }

    static void tap(Activity act, String description) {
        find(act.getWindow().getDecorView(), View.class, description).performClick();
    }

    /** Runs the UI thread until the chat's last message is an answer, or the seconds run out. */
    static void waitForReply(Activity act, int seconds) throws InterruptedException {
        ViewGroup messages = messages(act);
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = messages.getChildCount();
            if (n > 0 && messages.getChildAt(n - 1) instanceof TextView) return;
            Thread.sleep(20);
        }
    }

    /** Every message, the user's after "You:" and the app's after "Nexus:", a checklist row a line. */
    static String chat(Activity act) {
        ViewGroup messages = messages(act);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.getChildCount(); i++) {
            View m = messages.getChildAt(i);
            boolean mine = ((LinearLayout.LayoutParams) m.getLayoutParams()).gravity == Gravity.RIGHT;
            sb.append(mine ? "You: " : "Nexus: ").append(text(m).replace("\n", "\n  ")).append('\n');
        }
        return sb.toString();
    }

    private static ViewGroup messages(Activity act) {
        ScrollView scroll = (ScrollView) find(act.getWindow().getDecorView(), ScrollView.class, null);
        return (ViewGroup) scroll.getChildAt(0);
    }

    /** The shown text of a view: a row's parts on one line, other groups' parts a line each. */
    private static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (!(v instanceof ViewGroup)) return "";
        ViewGroup g = (ViewGroup) v;
        boolean row = g instanceof LinearLayout
                && ((LinearLayout) g).getOrientation() == LinearLayout.HORIZONTAL;
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            String t = text(g.getChildAt(i));
            if (!t.isEmpty()) parts.add(row ? t.replace("\n", " \u2014 ") : t);
        }
        return String.join(row ? " " : "\n", parts);
    }

    static View find(View v, Class<?> type, String description) {
        if (type.isInstance(v) && (description == null
                || description.contentEquals(String.valueOf(v.getContentDescription())))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type, description);
                if (found != null) return found;
            }
        }
        return null;
    }
}
