/*
 * Runs whole bills through MainActivity under Robolectric, where ShadowExtractWebView plays the
 * extract page, and checks the checklist rows and summary lines in the chat text. It also calls
 * BillAnalyzer.ceiling and check directly with a one-code rate table, tracing each factor and each
 * early return. The end-to-end expectations all follow from the PDF that bill() writes.
 */
package com.app.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BillAnalyzerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A NABH hospital in Nagpur (Tier II) with a semi-private ward and three coded items; both
     * end-to-end bill tests rely on these lines.
     */
    private File bill(String name) throws Exception {
        return Bills.pdf(tmp.getRoot(), name,
                "Sunrise Multispeciality Hospital",
                "12 Civil Lines, Nagpur, Maharashtra 440001",
                "NABH accredited",
                "Final Bill",
                "Patient: Ravi Kumar",
                "Ward: Semi-Private",
                "Code Description Qty Rate Amount",
                "LAB101 Complete blood count 1 120.00 120.00",
                "RAD301 X-ray chest PA view 1 200.00 200.00",
                "CON01 Consultation 2 300.00 600.00");
    }

    /**
     * Attaches the file, taps Send, waits for the reply and returns the whole chat as text.
     */
    private static String send(MainActivity act, File file) throws Exception {
        Start.attach(act, file);
        Start.tap(act, "Send");
        Start.waitForReply(act, 120);
        return Start.chat(act);
    }

    @Test
    public void verifiesAPdfBillAgainstCghsRates() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        String chat = send(act, bill("bill.pdf"));
        assertTrue(chat, chat.contains("\u2713 Reading the bill"));
        assertTrue(chat, chat.contains("\u2713 City tier \u2014 Nagpur, Tier II\n"));
        assertTrue(chat, chat.contains("\u2713 Hospital type and ward \u2014 NABH, semi-private ward\n"));
        assertTrue(chat, chat.contains("\u2713 CGHS codes \u2014 3 billed: LAB101, RAD301, CON01\n"));
        // Only RAD301 is over: its ceiling is ₹72, so ₹200 − ₹72 = ₹128 is the whole excess, while
        // LAB101 at ₹120 stays under its ₹121.50.
        assertTrue(chat, chat.contains("! CGHS rates \u2014 \u20b9128 over CGHS rates\n"));
        assertTrue(chat, chat.contains("LAB101 Complete blood count: \u20b9120, within the CGHS \u20b9121.50\n"));
        assertTrue(chat, chat.contains("RAD301 X-ray chest PA view: \u20b9200, \u20b9128 over the CGHS \u20b972\n"));
        assertTrue(chat, chat.contains("Billed over CGHS rates: \u20b9128\n"));
    }

    @Test
    public void aSecondBillWhileOneIsCheckedIsTurnedAway() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.attach(act, bill("first.pdf"));
        Start.tap(act, "Send");
        Start.attach(act, bill("second.pdf"));
        Start.tap(act, "Send");
        assertTrue(Start.chat(act).endsWith("Nexus: I\u2019m still checking the previous bill"
                + " \u2014 please send this one in a moment.\n"));
        // Polls for up to 2400 × 50 ms, idling the main looper each time so the Bridge calls
        // posted with runOnUiThread get to run.
        for (int i = 0; i < 2400 && !Start.chat(act).contains("Billed over"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The first bill still finishes, with the same ₹128 excess as the single-bill test.
        assertTrue(Start.chat(act).contains("Billed over CGHS rates: \u20b9128"));
    }

    @Test
    public void aBillWithNoTextSaysSo() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A PDF with no lines is a blank page, so no text is found and no file reports a failure,
        // which gives the "no text found" detail.
        String chat = send(act, Bills.pdf(tmp.getRoot(), "blank.pdf"));
        assertTrue(chat, chat.contains("\u2715 Reading the bill \u2014 no text found\n"));
        assertTrue(chat, chat.endsWith("Nexus: I couldn\u2019t read any text in this bill."
                + " Please send a clearer photo or a PDF.\n"));
    }

    private static BillParser.Parsed parsed(String hospitalClass, String tier, String ward) {
        BillParser.Parsed p = new BillParser.Parsed();
        p.hospitalClass = hospitalClass;
        p.tier = tier;
        p.ward = ward;
        return p;
    }

    @Test
    public void theCeilingFollowsClassTierAndWard() throws Exception {
        JSONObject rate = new JSONObject("{\"name\": \"Test\", \"nabh\": 100, \"non_nabh\": 80}");
        assertEquals(100, BillAnalyzer.ceiling(rate, parsed("NABH", "Tier I", "semi")), 1e-9);
        // An empty ward is priced as semi-private, factor 1.0.
        assertEquals(100, BillAnalyzer.ceiling(rate, parsed("NABH", "Tier I", "")), 1e-9);
        // Non-NABH Tier II general is 80 × 0.9 × 0.9 = 64.8; super-speciality starts from 100 ×
        // 1.15 = 115 before the Tier III and private factors.
        assertEquals(80 * 0.9 * 0.9, BillAnalyzer.ceiling(rate, parsed("NON_NABH", "Tier II", "general")), 1e-9);
        assertEquals(115 * 0.8 * 1.15, BillAnalyzer.ceiling(rate, parsed("SUPER", "Tier III", "private")), 1e-9);
    }

    private static BillParser.Item item(String code, double qty, double rate, boolean guess, int occurrence) {
        BillParser.Item it = new BillParser.Item();
        it.code = code;
        it.qty = qty;
        it.rate = rate;
        it.rateGuess = guess;
        it.occurrence = occurrence;
        return it;
    }

    @Test
    public void eachItemIsCheckedOrSaysWhyItCannotBe() throws Exception {
        JSONObject rates = new JSONObject("{\"LAB1\": {\"name\": \"Test\", \"nabh\": 100, \"non_nabh\": 80}}");
        BillParser.Parsed p = parsed("NABH", "Tier I", "semi");
        double[] excess = {0};
        assertEquals("XY9: not on the CGHS rate list", BillAnalyzer.check(item("XY9", 1, 500, false, 0), p, rates, excess));
        assertEquals("LAB1 Test: no amount found", BillAnalyzer.check(item("LAB1", 1, -1, false, 0), p, rates, excess));
        assertEquals("LAB1 Test: amount unclear (\u20b9500?), please check it",
                BillAnalyzer.check(item("LAB1", 1, 500, true, 0), p, rates, excess));
        assertEquals("LAB1 Test: billed again at \u20b9500, check for a duplicate",
                BillAnalyzer.check(item("LAB1", 1, 500, false, 1), p, rates, excess));
        // 100.90 is 0.90 over, within the ₹1 allowance, so excess stays 0.
        assertEquals("LAB1 Test: \u20b9100.90, within the CGHS \u20b9100",
                BillAnalyzer.check(item("LAB1", 1, 100.9, false, 0), p, rates, excess));
        assertEquals(0, excess[0], 1e-9);
        // 150 is 50 over per unit, times quantity 2, so ₹100 is reported and added to excess.
        assertEquals("LAB1 Test: \u20b9150 \u00d7 2, \u20b9100 over the CGHS \u20b9100",
                BillAnalyzer.check(item("LAB1", 2, 150, false, 0), p, rates, excess));
        assertEquals(100, excess[0], 1e-9);
    }
}
