/*
 * Drives MainActivity's chat under Robolectric through its views. launch() finds the Send view and
 * the input, and each test types, clicks or attaches files, then checks the intro, the Send
 * button's enabled state, the chat text or the picker intent.
 */
package com.app.nexus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Launch, text only and attach, through MainActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class ChatControllerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity act;
    private View root, send;
    private EditText input;

    @Before
    public void launch() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = act.getWindow().getDecorView();
        send = Start.find(root, View.class, "Send");
        input = (EditText) Start.find(root, EditText.class, null);
    }

    @Test
    public void launchShowsTheIntroAndKeepsSendOffUntilThereIsText() {
        assertEquals(View.VISIBLE, act.findViewById(R.id.slideIntro).getVisibility());
        assertFalse(send.isEnabled());
        input.setText("   ");
        // Whitespace alone keeps Send disabled; text with surrounding spaces enables it.
        assertFalse(send.isEnabled());
        input.setText(" hi ");
        assertTrue(send.isEnabled());
    }

    @Test
    public void textWithoutAFileGetsTheGuidanceLine() {
        input.setText("  is my bill fine?  ");
        send.performClick();
        assertEquals(View.GONE, act.findViewById(R.id.slideIntro).getVisibility());
        // The typed text is echoed trimmed, and a message with no file gets the guidance line; the
        // intro is hidden once the chat starts.
        assertEquals("You: is my bill fine?\nNexus: Attach a bill (PDF or photo) with the + button"
                + " and I\u2019ll verify its CGHS claims.\n", Start.chat(act));
        // Send is disabled again once the text has been sent.
        assertFalse(send.isEnabled());
    }

    @Test
    public void attachShowsAChipPerFileAndItsCrossRemovesIt() throws Exception {
        Start.tap(act, "Attach bill");
        Intent pick = shadowOf(act).peekNextStartedActivityForResult().intent;
        // The + button opens the system document picker for PDFs and images, allowing several
        // files at once.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertArrayEquals(new String[] {"application/pdf", "image/*"},
                pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Start.attach(act, tmp.newFile("bill.pdf"), tmp.newFile("photo.jpg"));
        assertEquals(1, withText(root, "bill.pdf").size());
        assertEquals(1, withText(root, "photo.jpg").size());
        assertTrue(send.isEnabled());
        // Each chip has a ✕; the first removes bill.pdf only, and Send stays on while any file
        // remains.
        withText(root, "\u2715").get(0).performClick();
        assertEquals(0, withText(root, "bill.pdf").size());
        assertEquals(1, withText(root, "photo.jpg").size());
        assertTrue(send.isEnabled());
        withText(root, "\u2715").get(0).performClick();
        assertFalse(send.isEnabled());
    }

    private static List<View> withText(View v, String text) {
        List<View> found = new ArrayList<>();
        // contentEquals compares the CharSequence from getText without converting it; the walk
        // recurses into every ViewGroup child.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(withText(((ViewGroup) v).getChildAt(i), text));
        return found;
    }
}
