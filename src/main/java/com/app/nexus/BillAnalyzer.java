/*
 * Checks a sent bill in stages on the UI thread. start() adds the checklist card, starts a
 * LocalServer that serves the page's files from assets and each attachment under bill/<index>, and
 * loads that page in a WebView with a Bridge named Nexus. The page answers once per file through
 * the Bridge, and answer() records each reply on the UI thread. When every file has answered,
 * read() releases the server and WebView, joins the texts and runs check(). check() parses the
 * text with BillParser, fills the TIER, WARD, CODES and RATES rows in turn, and prices each item
 * against cghs_rates.json with the static ceiling() and check().
 */
package com.app.nexus;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Verifies one sent bill: reads the text of its files through a hidden WebView page, parses it
 * with {@link BillParser} and checks every billed item against CGHS rates, showing each step in a
 * {@link ChecklistView} card and ending with a summary message.
 */
final class BillAnalyzer {
    /** The checklist rows, in order. */
    static final int READ = 0, TIER = 1, WARD = 2, CODES = 3, RATES = 4;

    private final ChatController c;
    private final List<ChatController.Attachment> files;
    private final ChecklistView card;
    /** Each file's text; a file that could not be read has "". */
    private final String[] texts;
    /**
     * Per-file reasons from the page, each as "name: why"; they become the READ row's detail
     * whenever any file failed.
     */
    private final List<String> failures = new ArrayList<>();
    /**
     * Count of files that have answered; read() runs when it reaches texts.length.
     */
    private int answered;
    /**
     * The row being worked on, so an exception from check(String) marks that row FAIL rather than
     * always READ.
     */
    private int step = READ;
    private LocalServer server;
    private WebView web;

    BillAnalyzer(ChatController c, List<ChatController.Attachment> files) {
        this.c = c;
        this.files = files;
        texts = new String[files.size()];
        card = new ChecklistView(c, "Checking your bill", new String[] {
                "Reading the bill", "City tier", "Hospital type and ward", "CGHS codes",
                "CGHS rates"});
    }

    void start() {
        c.addAssistantView(card.root);
        // The READ row is set running before the server starts, so a start failure can turn this
        // same row to FAIL.
        card.set(READ, ChecklistView.RUNNING, null);
        // bill/<i> is the i-th sent file; every other path is a file of the page, from assets web/.
        server = new LocalServer(new LocalServer.Provider() {
            public InputStream open(String path, String[] ct) throws IOException {
                if (!path.startsWith("bill/")) return c.act.getAssets().open("web/" + path);
                // substring(5) drops "bill/", so "bill/2" opens the third attachment.
                ChatController.Attachment a = files.get(Integer.parseInt(path.substring(5)));
                // ct[0] is the content-type out-parameter, written only when the attachment has a
                // MIME type.
                if (a.mime != null) ct[0] = a.mime;
                return c.act.getContentResolver().openInputStream(a.uri);
            }
        });
        int port;
        try {
            port = server.start();
        } catch (IOException e) {
            fail(null, "I couldn\u2019t start the bill reader: " + e.getMessage());
            return;
        }
        web = new WebView(c.act);
        web.getSettings().setJavaScriptEnabled(true);
        // The bridge is added before loadUrl so the page can call Nexus.text and Nexus.fail as
        // soon as it runs.
        web.addJavascriptInterface(new Bridge(), "Nexus");
        // The count after "#" tells the page how many bill/<i> files to fetch; the token must lead
        // the path, since LocalServerTest shows requests without it get 404.
        web.loadUrl("http://127.0.0.1:" + port + "/" + server.token + "/extract.html#"
                + files.size());
    }

    /** The page's calls come on a background thread; each is handed to the UI thread. */
    final class Bridge {
        @JavascriptInterface
        public void text(final int i, final String text) {
            answer(i, text, null);
        }

        @JavascriptInterface
        public void fail(final int i, final String why) {
            answer(i, null, why);
        }
    }

    private void answer(final int i, final String text, final String why) {
        c.act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed file stores "" so the later join still has one entry per file.
                texts[i] = text != null ? text : "";
                if (why != null) failures.add(files.get(i).name + ": " + why);
                // texts, failures and answered are only changed inside this UI-thread runnable, so
                // no locking is needed; read() runs after the last of the texts.length answers.
                if (++answered == texts.length) read();
            }
        });
    }

    /** Every file has answered: the page is done, and the joined text is checked. */
    private void read() {
        // The page and its server are not needed once every file has answered, so both are
        // released before parsing.
        server.stop();
        web.destroy();
        String text = TextUtils.join("\n", texts);
        String problems = TextUtils.join("; ", failures);
        // trim() also catches files that all gave "": two empty texts join to "\n", which is
        // blank. The detail is "no text found" only when no file reported a reason.
        if (text.trim().isEmpty()) {
            fail(failures.isEmpty() ? "no text found" : problems,
                    "I couldn\u2019t read any text in this bill. Please send a clearer photo or a PDF.");
            return;
        }
        try {
            // READ is DONE with the character count when every file was read, else WARN with the
            // joined reasons; checking goes on either way.
            if (failures.isEmpty()) card.set(READ, ChecklistView.DONE, text.length() + " characters read");
            else card.set(READ, ChecklistView.WARN, problems);
            check(text);
        } catch (Exception e) {
            // step names the row that was running when the exception came; String.valueOf turns a
            // null message into "null".
            card.set(step, ChecklistView.FAIL, String.valueOf(e.getMessage()));
            c.addAssistantText("I couldn\u2019t finish checking this bill: " + e.getMessage());
        } finally {
            // Runs on every outcome of check, including its early return when no codes are found,
            // so busy is cleared whenever reading ends.
            c.busy = false;
        }
    }

    /**
     * Ends a check before parsing: the READ row fails with detail, the message goes to the chat
     * and busy is cleared. Used when the server cannot start and when no text was read.
     */
    private void fail(String detail, String message) {
        card.set(READ, ChecklistView.FAIL, detail);
        c.addAssistantText(message);
        c.busy = false;
    }

    private void check(String text) throws IOException, JSONException {
        step = TIER;
        card.set(TIER, ChecklistView.RUNNING, null);
        BillParser.Parsed p = BillParser.parse(text);
        String where = p.city + ", " + p.tier;
        // The tier row warns with tierWhy when BillParser did not find the tier, but still shows
        // the tier used for pricing.
        if (p.tierKnown) card.set(TIER, ChecklistView.DONE, where);
        else card.set(TIER, ChecklistView.WARN, where + " (" + p.tierWhy + ")");

        step = WARD;
        card.set(WARD, ChecklistView.RUNNING, null);
        String hospital = className(p.hospitalClass) + ", " + wardName(p.ward);
        // A missing ward is only a warning: wardName says semi-private rates are used, and
        // ceiling() applies factor 1.0 for an empty ward.
        if (p.ward.isEmpty()) card.set(WARD, ChecklistView.WARN, hospital);
        else card.set(WARD, ChecklistView.DONE, hospital);

        step = CODES;
        card.set(CODES, ChecklistView.RUNNING, null);
        if (p.items.isEmpty()) {
            card.set(CODES, ChecklistView.FAIL, "no CGHS codes found");
            c.addAssistantText("I couldn\u2019t find any CGHS codes in this bill, so there is"
                    + " nothing to check against CGHS rates.");
            return;
        }
        StringBuilder codes = new StringBuilder();
        // Adds the ", " separator only after the first code.
        for (BillParser.Item it : p.items) codes.append(codes.length() > 0 ? ", " : "").append(it.code);
        card.set(CODES, ChecklistView.DONE, p.items.size() + " billed: " + codes);

        step = RATES;
        card.set(RATES, ChecklistView.RUNNING, null);
        JSONObject rates = new JSONObject(asset("cghs_rates.json"));
        // One-element holder so the static check(Item, ...) can add each item's excess to a shared
        // total.
        double[] excess = {0};
        StringBuilder summary = new StringBuilder("Bill checked at CGHS rates for " + where + ", "
                + hospital + ":");
        for (BillParser.Item it : p.items) summary.append("\n\u2022 ").append(check(it, p, rates, excess));
        summary.append("\nBilled over CGHS rates: ").append(rupees(excess[0]));
        // RATES warns only when some item was priced over its ceiling; items skipped for missing,
        // unclear or repeated amounts never raise it.
        if (excess[0] > 0) card.set(RATES, ChecklistView.WARN, rupees(excess[0]) + " over CGHS rates");
        else card.set(RATES, ChecklistView.DONE, "no item over its CGHS rate");
        c.addAssistantText(summary.toString());
    }

    /**
     * The most CGHS allows for one unit of a code: the Tier I semi-private rate of the hospital's
     * class (a super-speciality hospital gets the NABH rate + 15%), scaled by tier and ward.
     */
    static double ceiling(JSONObject rate, BillParser.Parsed p) throws JSONException {
        // Example from BillAnalyzerTest: a Nagpur (Tier II) NABH semi-private bill with a nabh
        // rate of 80 gives 80 × 1.0 × 0.9 × 1.0 = 72. Any class but NON_NABH or SUPER, null
        // included, is priced as NABH.
        double base = "NON_NABH".equals(p.hospitalClass) ? rate.getDouble("non_nabh")
                : rate.getDouble("nabh") * ("SUPER".equals(p.hospitalClass) ? 1.15 : 1.0);
        // Any other tier, such as Tier I, keeps factor 1.0; likewise any ward but general or
        // private, "" included.
        double tier = "Tier II".equals(p.tier) ? 0.9 : "Tier III".equals(p.tier) ? 0.8 : 1.0;
        double ward = "general".equals(p.ward) ? 0.9 : "private".equals(p.ward) ? 1.15 : 1.0;
        return base * tier * ward;
    }

    /** One summary line for a billed item; what it is billed over its ceiling is added to excess[0]. */
    static String check(BillParser.Item it, BillParser.Parsed p, JSONObject rates, double[] excess)
            throws JSONException {
        // optJSONObject gives null when the code is not a key, so an unknown code is reported
        // instead of thrown.
        JSONObject rate = rates.optJSONObject(it.code);
        if (rate == null) return it.code + ": not on the CGHS rate list";
        String name = it.code + " " + rate.getString("name");
        // These returns run in order and none adds to excess: a negative rate means no amount was
        // found, a guessed rate is only shown, and a repeated code (occurrence above 0) is flagged
        // instead of priced again.
        if (it.rate < 0) return name + ": no amount found";
        if (it.rateGuess) return name + ": amount unclear (" + rupees(it.rate) + "?), please check it";
        if (it.occurrence > 0) return name + ": billed again at " + rupees(it.rate) + ", check for a duplicate";
        double ceiling = ceiling(rate, p);
        double over = it.rate - ceiling;
        // over is per unit; up to ₹1 over still counts as within, so 100.90 against 100 passes.
        // Beyond that, over × qty is added: 150 × 2 against 100 adds 100.
        if (over <= 1) return name + ": " + rupees(it.rate) + ", within the CGHS " + rupees(ceiling);
        excess[0] += over * it.qty;
        return name + ": " + rupees(it.rate) + (it.qty != 1 ? " \u00d7 " + number(it.qty) : "")
                + ", " + rupees(over * it.qty) + " over the CGHS " + rupees(ceiling);
    }

    static String className(String hospitalClass) {
        if ("SUPER".equals(hospitalClass)) return "super-speciality (NABH + 15%)";
        return "NABH".equals(hospitalClass) ? "NABH" : "non-NABH";
    }

    static String wardName(String ward) {
        if (ward.isEmpty()) return "ward not found, semi-private rates used";
        return ("semi".equals(ward) ? "semi-private" : ward) + " ward";
    }

    static String rupees(double v) {
        return "\u20b9" + number(v);
    }

    /**
     * Whole values print with no decimals, others with two, in Locale.ROOT so the separator is
     * always '.': 128.0 gives "128", 121.5 gives "121.50".
     */
    private static String number(double v) {
        return v == Math.rint(v) ? String.format(Locale.ROOT, "%.0f", v)
                : String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Reads the whole asset as UTF-8 text in 8 KB chunks; the stream is closed in finally even
     * when reading fails.
     */
    private String asset(String path) throws IOException {
        InputStream in = c.act.getAssets().open(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
