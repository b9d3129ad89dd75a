/*
 * Turns the plain text of a hospital bill into a Parsed result: the hospital's city and tier, a
 * hospital class, a ward type, and a list of billed item codes with quantity and rate. parse
 * splits the text into lines and masks patient-address lines with patientLines. It flags header,
 * contact and late PIN lines as hospital address, then scores city matches from findCities, first
 * on flagged lines and then on all unmasked lines. If no city scores, it falls back through region
 * names, PIN ranges, landmark-only matches and a default. Class and ward come from regexes over
 * the whole text, and parseItems then scans each line for code candidates, handing the rest of the
 * line to fillAmounts. The only shared state is the city-name list that names() builds once and
 * caches.
 */
package com.app.nexus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BillParser {

    /**
     * toks is the name split on single spaces, matched token by token, and canon is the city name
     * passed to tierOfCity and titleCase.
     */
    private static final class Name { String[] toks; String canon; }
    /**
     * start and end are token indexes on one line with end exclusive, line is the zero-based line
     * index, weak marks a city followed by a landmark word, and score is set only for non-weak
     * matches.
     */
    private static final class Match { String canon; int start; int end; int line; boolean weak; int score; }

    /**
     * rate stays -1 when no amount was found; rateGuess is true only when the rate is the last of
     * several unrelated numbers; occurrence counts earlier items on the bill with the same code,
     * starting at 0.
     */
    public static final class Item {
        public String code;
        public double qty = 1, rate = -1;
        public boolean rateGuess;
        public int occurrence;
        public String line;
        public int lineNo;
    }

    /**
     * tierKnown false marks a tier that is a guess; hospitalClass stays NON_NABH and ward stays
     * empty when the text has no matching cue.
     */
    public static final class Parsed {
        public String city = "", tier = "", tierWhy = "";
        public boolean tierKnown;
        public String hospitalClass = "NON_NABH";
        public String ward = "";
        public List<Item> items = new ArrayList<>();
    }

    /**
     * Entries must be lowercase letters and spaces, since tokens() drops every other character
     * before matching.
     */
    private static final String[] TIER1 = {"delhi", "mumbai", "kolkata", "chennai", "hyderabad", "secunderabad",
        "bengaluru", "ahmedabad", "pune", "noida", "greater noida", "gurugram", "ghaziabad", "faridabad"};
    private static final String[] TIER2 = {"agra", "ajmer", "aligarh", "amravati", "amritsar", "asansol", "aurangabad",
        "chhatrapati sambhajinagar", "bareilly", "belagavi", "bhavnagar", "bhiwandi", "bhopal", "bhubaneswar",
        "bhilai", "bikaner", "bokaro", "chandigarh", "mohali", "panchkula", "coimbatore", "cuttack", "dehradun",
        "dhanbad", "durgapur", "erode", "gorakhpur", "guntur", "guwahati", "gwalior", "hubballi", "dharwad",
        "indore", "jabalpur", "jaipur", "jalandhar", "jammu", "jamnagar", "jamshedpur", "jhansi", "jodhpur",
        "kannur", "kanpur", "kakinada", "kochi", "kolhapur", "kollam", "kota", "kozhikode", "kurnool", "lucknow",
        "ludhiana", "madurai", "malappuram", "mangaluru", "mathura", "meerut", "moradabad", "mysuru", "nagpur",
        "nanded", "nashik", "nellore", "patna", "puducherry", "raipur", "rajkot", "rajahmundry", "ranchi",
        "rourkela", "salem", "sangli", "siliguri", "solapur", "srinagar", "surat", "thiruvananthapuram", "thrissur",
        "tiruchirappalli", "tirunelveli", "tiruppur", "ujjain", "vadodara", "varanasi", "vasai", "virar",
        "vijayawada", "visakhapatnam", "warangal", "thane", "navi mumbai", "kalyan", "dombivli", "prayagraj",
        "kalaburagi", "davangere", "udaipur", "port blair", "shillong", "imphal", "aizawl", "kohima", "itanagar",
        "gangtok", "agartala", "leh", "kargil"};
    /**
     * Each pair is the spelling on the bill followed by the canonical name, and each canonical
     * name here appears in TIER1 or TIER2, so tierOfCity resolves it.
     */
    private static final String[][] ALIAS = {
        {"bombay", "mumbai"}, {"calcutta", "kolkata"}, {"madras", "chennai"}, {"bangalore", "bengaluru"},
        {"gurgaon", "gurugram"}, {"trivandrum", "thiruvananthapuram"}, {"baroda", "vadodara"}, {"vizag", "visakhapatnam"},
        {"poona", "pune"}, {"allahabad", "prayagraj"}, {"belgaum", "belagavi"}, {"mysore", "mysuru"},
        {"mangalore", "mangaluru"}, {"cochin", "kochi"}, {"calicut", "kozhikode"}, {"trichy", "tiruchirappalli"},
        {"pondicherry", "puducherry"}, {"hubli", "hubballi"}, {"gulbarga", "kalaburagi"}, {"bhubaneshwar", "bhubaneswar"},
        {"ernakulam", "kochi"}, {"kalyan dombivli", "kalyan"}, {"vasai virar", "vasai"}, {"new delhi", "delhi"},
        {"navi mumbai", "navi mumbai"}};
    /**
     * Consulted only when no city matched; regions are tried in array order and the first
     * whole-word hit wins.
     */
    private static final String[] TIER2_REGIONS = {"assam", "arunachal", "manipur", "meghalaya", "mizoram", "nagaland",
        "sikkim", "tripura", "jammu & kashmir", "jammu and kashmir", "ladakh", "andaman", "lakshadweep",
        "chandigarh", "puducherry", "daman", "diu", "dadra"};
    /**
     * A state name among the five tokens after a city adds 2 to that city's score.
     */
    private static final String[] STATES = {"andhra pradesh", "arunachal pradesh", "assam", "bihar", "chhattisgarh",
        "goa", "gujarat", "haryana", "himachal pradesh", "jharkhand", "karnataka", "kerala", "madhya pradesh",
        "maharashtra", "manipur", "meghalaya", "mizoram", "nagaland", "odisha", "orissa", "punjab", "rajasthan",
        "sikkim", "tamil nadu", "telangana", "tripura", "uttar pradesh", "uttarakhand", "west bengal",
        "jammu & kashmir", "ladakh", "delhi", "chandigarh", "puducherry"};

    /**
     * Built lazily by names() and read only through it, so the synchronized method guards the
     * single build.
     */
    private static List<Name> NAMES = null;
    // Longest names first so multi-word cities claim their tokens before shorter ones.
    private static synchronized List<Name> names() {
        if (NAMES != null) return NAMES;
        List<Name> l = new ArrayList<>();
        for (String c : TIER1) add(l, c, c);
        for (String c : TIER2) add(l, c, c);
        for (String[] a : ALIAS) add(l, a[0], a[1]);
        // Collections.sort is stable, so names of equal length keep the TIER1, TIER2, ALIAS order;
        // "navi mumbai" is tried before "mumbai" and yields Tier II instead of Tier I.
        Collections.sort(l, new Comparator<Name>() { public int compare(Name x, Name y) { return y.toks.length - x.toks.length; } });
        NAMES = l;
        return l;
    }
    private static void add(List<Name> l, String name, String canon) {
        Name n = new Name(); n.toks = name.split(" "); n.canon = canon; l.add(n);
    }

    /**
     * A city followed by one of these tokens, as in "agra road", becomes a weak match that is used
     * only as a low-priority fallback.
     */
    private static final Set<String> LANDMARK_NEXT = new HashSet<>(Arrays.asList(
        "gate", "darwaza", "darwazah", "road", "rd", "marg", "path", "street", "st", "lane",
        "chowk", "chauraha", "chowraha", "circle", "cross", "crossing", "bypass", "highway",
        "hwy", "expressway", "flyover", "bridge", "bagh", "bazaar", "bazar", "market", "mandi",
        "colony", "enclave", "vihar", "station", "junction", "railway", "fort", "tower", "towers",
        "hospital", "hospitals", "care", "clinic", "clinics", "medical", "nursing", "institute",
        "health", "healthcare", "heart", "cancer", "eye", "dental", "diagnostic", "diagnostics",
        "polyclinic", "pharmacy", "college", "university", "school", "public", "bank", "club",
        "mall", "plaza", "complex", "hotel", "gymkhana", "motors", "sweets", "airport",
        "terminal", "stadium", "park", "garden", "gardens", "chambers", "house", "bhawan",
        "bhavan", "sadan", "mission", "trust", "foundation"));

    /**
     * Matches labels such as "Address:" or "Patient Address -", with at most two words before
     * "address" and a colon, dash or dot after it.
     */
    private static final java.util.regex.Pattern ADDR_LABEL =
        java.util.regex.Pattern.compile("(?i)^\\s*(?:[a-z.]+\\s+){0,2}address\\b\\s*[:\\-.]");
    /**
     * Besides opening a patient-address block, a hit here keeps a late line with a PIN from being
     * flagged as hospital address.
     */
    private static final java.util.regex.Pattern PATIENT_CUE = java.util.regex.Pattern.compile(
        "(?i)\\b(patient|pt\\.?\\s*name|husband|wife|father|mother|guardian|s/o|w/o|d/o|c/o|age\\s*/?\\s*sex|gender|uhid|"
        + "reg(?:istration)?\\.?\\s*no|ipd\\s*no|d\\.o\\.a|admission|beneficiary|attendant)\\b");
    /**
     * The first line among the first 40 that matches this pattern ends the hospital header block
     * in parse.
     */
    private static final java.util.regex.Pattern BILL_CUE = java.util.regex.Pattern.compile(
        "(?i)(tax\\s*invoice|\\binvoice\\b|bill\\s*no|bill\\s*date|\\bpatient\\b|uhid|receipt|\\bipd\\b|\\bopd\\b|"
        + "reg\\.?\\s*no|cash\\s*memo|final\\s*bill|discharge)");
    private static final java.util.regex.Pattern CONTACT_CUE = java.util.regex.Pattern.compile(
        "(?i)(\\bph\\b|\\bphone\\b|\\btel\\b|\\bfax\\b|e-?mail|www\\.|web\\s*[:;?]|@|toll\\s*free|helpline|\\bcin\\s*:|gstin)");
    /**
     * Six digits not starting with 0, with an optional space after the third; a neighbouring
     * digit, a leading dot or comma, or a trailing decimal part rejects it, so "Pune 411 001"
     * gives "411001" but "560037.50" gives nothing.
     */
    private static final java.util.regex.Pattern PIN_RX = java.util.regex.Pattern.compile("(?<![\\d.,])([1-9]\\d{2}\\s?\\d{3})(?![\\d]|\\.\\d)");
    /**
     * Matches when a reference word precedes the candidate with no digit in between, so "Bill No.
     * 411001" is skipped while "Bill No 45, Pune 411001" is kept, because "45" sits between the
     * words and the candidate.
     */
    private static final java.util.regex.Pattern PIN_REF = java.util.regex.Pattern.compile(
        "(?i)\\b(reg|regn|registration|bill|invoice|uhid|ipd|opd|mrn|ref|receipt|token|card|policy|claim|pf|service|gstin|pan|amount|amt|total|rs|inr|no)\\b[^0-9]*$");

    /**
     * Compared with the uppercase letters before a code's first digit, so IDs such as "UHID12" or
     * "PG3" are not itemised.
     */
    private static final Set<String> NOT_CODE_PREFIX = new HashSet<>(Arrays.asList(
        "RS", "INR", "GST", "SGST", "CGST", "IGST", "PAN", "UHID", "IPD", "OPD", "INV", "BILL",
        "REG", "MRN", "ID", "NO", "PIN", "DR", "PF", "ESM", "TID", "HSN", "SAC", "DOB",
        "IP", "OP", "EMG", "UTR", "REF", "TXN", "CIN", "DL", "PAGE", "PAGENO", "PG", "SR", "SL", "SNO", "SRNO", "TEL", "PH"));

    /**
     * Spaced dashes and field punctuation become "|" tokens, so a multi-word name cannot match
     * across a comma and a landmark check sees "|" instead of the next field; digits then vanish,
     * so "Pune - 411001, Maharashtra" gives pune | | maharashtra.
     */
    static List<String> tokens(String line) {
        String s = (" " + line.toLowerCase(Locale.ROOT) + " ").replaceAll("\\s-\\s|[,;|:/()\\[\\]{}]", " | ").replaceAll("[^a-z&| ]", " ");
        List<String> out = new ArrayList<String>();
        for (String t : s.trim().split("\\s+")) if (t.length() > 0) out.add(t);
        return out;
    }

    /**
     * Every position is tried for each name, longest names first, and tokens claimed by one match
     * are unavailable to later names, so "new delhi" yields one match, not an extra "delhi";
     * results are reordered by start token.
     */
    static List<Match> findCities(List<String> toks, int lineNo) {
        List<Match> res = new ArrayList<Match>();
        boolean[] used = new boolean[toks.size()];
        for (Name n : names()) {
            for (int i = 0; i + n.toks.length <= toks.size(); i++) {
                boolean ok = true;
                for (int j = 0; j < n.toks.length; j++) if (used[i + j] || !toks.get(i + j).equals(n.toks[j])) { ok = false; break; }
                if (!ok) continue;
                for (int j = 0; j < n.toks.length; j++) used[i + j] = true;
                Match m = new Match(); m.canon = n.canon; m.line = lineNo; m.start = i; m.end = i + n.toks.length;
                // A city followed by a landmark word is likely part of a road or building name.
                String next = m.end < toks.size() ? toks.get(m.end) : "";
                m.weak = LANDMARK_NEXT.contains(next);
                res.add(m);
            }
        }
        Collections.sort(res, new Comparator<Match>() { public int compare(Match a, Match b) { return a.start - b.start; } });
        return res;
    }

    static boolean in(String[] arr, String s) { for (String a : arr) if (a.equals(s)) return true; return false; }
    /**
     * Any canonical name absent from both lists falls to Tier III.
     */
    static String tierOfCity(String city) { return in(TIER1, city) ? "Tier I" : (in(TIER2, city) ? "Tier II" : "Tier III"); }

    /**
     * Only the first letter of each space-separated word is raised, so "jammu & kashmir" becomes
     * "Jammu & Kashmir"; runs of spaces collapse to one.
     */
    static String titleCase(String s) {
        StringBuilder b = new StringBuilder();
        for (String w : s.split(" ")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    static String tierFromPin(String pin) {
        int p = Integer.parseInt(pin);
        int prefix = p / 1000;
        // Prefix keeps the first three digits, so 560037 gives 560; the full-number range is checked
        // separately. The method returns null when no rule fires, letting the caller fall through
        // to later rules.
        if (prefix == 110 || prefix == 122 || prefix == 201 || prefix == 121) return "Tier I";
        if (p >= 400001 && p <= 400104) return "Tier I";
        if (prefix == 700 || prefix == 600 || prefix == 560 || prefix == 380 || prefix == 411 || prefix == 500) return "Tier I";
        return null;
    }

    // Marks an address label and up to two following lines when a patient cue appears shortly before it.
    static boolean[] patientLines(String[] lines) {
        boolean[] pat = new boolean[lines.length];
        int n = lines.length;
        for (int i = 0; i < n; i++) {
            if (!ADDR_LABEL.matcher(lines[i]).find()) continue;
            boolean seenPatient = false;
            // Only the ten lines before the label are searched for a patient cue.
            for (int j = Math.max(0, i - 10); j < i; j++) if (PATIENT_CUE.matcher(lines[j]).find()) { seenPatient = true; break; }
            if (!seenPatient) continue;
            pat[i] = true;
            for (int j = i + 1; j <= Math.min(n - 1, i + 2); j++) {
                String s = lines[j].trim();
                // A blank line, a line over 80 characters or one with a colon ends the
                // continuation, since it likely starts another field; the label line stays marked
                // either way.
                if (s.length() == 0 || s.length() > 80 || s.indexOf(':') >= 0) break;
                pat[j] = true;
            }
        }
        return pat;
    }

    static String pinOf(String line) {
        java.util.regex.Matcher pm = PIN_RX.matcher(line);
        while (pm.find()) {
            String before = line.substring(0, pm.start());
            // The whole text before the candidate is tested, so a reference word earlier on the
            // line rejects a candidate only if no digit comes between them.
            if (PIN_REF.matcher(before).find()) continue;
            return pm.group(1).replace(" ", "");
        }
        return null;
    }

    public static Parsed parse(String text) {
        Parsed res = new Parsed();
        // Empty text gives a single empty line, which the later loops skip.
        String[] lines = text.split("\\r?\\n");
        int n = lines.length;
        boolean[] pat = patientLines(lines);

        int markerAt = -1;
        for (int i = 0; i < n && i < 40; i++) if (BILL_CUE.matcher(lines[i]).find()) { markerAt = i; break; }
        int hospEnd = markerAt > 0 ? Math.min(markerAt, 14) : Math.min(8, n);
        boolean[] addr = new boolean[n];
        boolean[] head = new boolean[n];
        // Patient lines never count as address, and contact lines count only in the first 30 or
        // last 15 lines.
        for (int i = 0; i < n; i++) {
            if (pat[i]) continue;
            if (i < hospEnd) { addr[i] = true; head[i] = true; }
            else if (CONTACT_CUE.matcher(lines[i]).find() && (i < 30 || i >= n - 15)) addr[i] = true;
            else if (i >= n - 12 && !PATIENT_CUE.matcher(lines[i]).find() && pinOf(lines[i]) != null) addr[i] = true;
        }

        Match best = null;
        String bestPin = null;
        Match weak = null;
        // The second pass scans every non-patient line and runs only when the first pass, over
        // flagged address lines, found no non-weak city; a weak match kept from the first pass is
        // not replaced.
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (int i = 0; i < n; i++) {
                if (pat[i]) continue;
                if (pass == 0 && !addr[i]) continue;
                if (lines[i].trim().length() == 0) continue;
                List<String> toks = tokens(lines[i]);
                String pin = pinOf(lines[i]);
                for (Match m : findCities(toks, i)) {
                    // The first weak match seen is kept as a fallback and never competes for best.
                    if (m.weak) { if (weak == null) weak = m; continue; }
                    m.score = 0;
                    // A PIN on the line adds 4, a following state adds 2 and a header line adds 1,
                    // so "City Hospital, Pune, Maharashtra 411001" in the header scores 7.
                    if (pin != null) m.score += 4;
                    String win = " " + join(toks, m.end, Math.min(toks.size(), m.end + 5)) + " ";
                    for (String st : STATES) if (win.contains(" " + st + " ")) { m.score += 2; break; }
                    if (head[i]) m.score += 1;
                    // Equal scores on different lines keep the earlier line, while on the same
                    // line the rightmost city wins.
                    if (best == null || m.score > best.score
                        || (m.score == best.score && m.line == best.line && m.start > best.start)) { best = m; bestPin = pin; }
                }
            }
        }
        if (bestPin == null) {
            // When the chosen line had no PIN, the first PIN on any unmasked address line, top
            // down, is used.
            for (int i = 0; i < n && bestPin == null; i++) if (!pat[i] && addr[i]) bestPin = pinOf(lines[i]);
        }

        if (best == null) {
            String region = null;
            for (String r : TIER2_REGIONS) {
                StringBuilder kept = new StringBuilder();
                for (int i = 0; i < n; i++) if (!pat[i]) kept.append(lines[i].toLowerCase(Locale.ROOT)).append('\n');
                // Regions are whole words of the non-patient lines, taken in array order, so
                // "sodium" is not read as Diu.
                if (java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(r) + "\\b").matcher(kept).find()) { region = r; break; }
            }
            String pinTier = bestPin != null ? tierFromPin(bestPin) : null;
            if (region != null) { res.city = titleCase(region); res.tier = "Tier II"; res.tierKnown = true; res.tierWhy = "CGHS treats this region like Tier II"; }
            else if (pinTier != null) { res.city = "PIN " + bestPin; res.tier = pinTier; res.tierKnown = true; res.tierWhy = "inferred from the hospital PIN code"; }
            else if (weak != null) { res.city = titleCase(weak.canon); res.tier = tierOfCity(weak.canon); res.tierKnown = false; res.tierWhy = "city name appears only inside a road/landmark name, please confirm"; }
            else if (bestPin != null) { res.city = "PIN " + bestPin; res.tier = "Tier III"; res.tierKnown = true; res.tierWhy = "city not in the Tier I/II lists, so Tier III"; }
            else { res.city = "Not found"; res.tier = "Tier I"; res.tierKnown = false; res.tierWhy = "no hospital address found; using Tier I (highest rates) to avoid false flags"; }
        } else {
            // A scored city decides the tier by name alone, and any PIN is ignored.
            res.city = titleCase(best.canon); res.tier = tierOfCity(best.canon); res.tierKnown = true; res.tierWhy = "hospital address in the bill";
        }

        String low = text.toLowerCase(Locale.ROOT);
        // The negated forms are tested first because "\bnabh\b" also matches inside "non-nabh";
        // super speciality, spelled "speciality", "specialty" or plural, comes next.
        if (low.matches("(?s).*non[\\s-]*nabh.*") || low.matches("(?s).*not\\s+nabh.*")) res.hospitalClass = "NON_NABH";
        else if (low.matches("(?s).*super[\\s-]*speciali?t(y|ies).*")) res.hospitalClass = "SUPER";
        else if (java.util.regex.Pattern.compile("\\bnabh\\b").matcher(low).find()) res.hospitalClass = "NABH";
        // Semi-private is checked first because its text would otherwise match the private-room
        // phrase below.
        if (low.matches("(?s).*semi[\\s-]*private.*")) res.ward = "semi";
        else {
            java.util.regex.Matcher wardField = java.util.regex.Pattern.compile("(?i)\\bward(?:\\s*/\\s*room)?(?:\\s*/\\s*bed)?\\s*[:\\-]?\\s*(private|general|deluxe|single|twin)").matcher(text);
            java.util.regex.Matcher roomPhrase = java.util.regex.Pattern.compile("(?i)\\b(private|deluxe|single)\\s+(ward|room)").matcher(text);
            java.util.regex.Matcher generalWard = java.util.regex.Pattern.compile("(?i)\\bgeneral\\s+ward").matcher(text);
            // A labelled ward field wins over free phrases; deluxe, single, twin and private all
            // map to "private".
            if (wardField.find()) res.ward = wardField.group(1).equalsIgnoreCase("general") ? "general" : "private";
            else if (roomPhrase.find()) res.ward = "private";
            else if (generalWard.find()) res.ward = "general";
        }

        parseItems(lines, res);
        return res;
    }

    static String join(List<String> toks, int a, int b) {
        StringBuilder sb = new StringBuilder();
        // Tokens from a up to but excluding b are joined with single spaces, giving an empty
        // string when a is not below b.
        for (int i = a; i < b; i++) { if (sb.length() > 0) sb.append(' '); sb.append(toks.get(i)); }
        return sb.toString();
    }

    static void parseItems(String[] lines, Parsed res) {
        // Two to eight letters, an optional separator, then one to eight letters or digits, not
        // touching other alphanumerics, as in "LAB-101" or "CT12"; candidates without a digit are
        // dropped below.
        java.util.regex.Pattern CODE = java.util.regex.Pattern.compile("(?<![A-Za-z0-9])([A-Za-z]{2,8}[-_.]?[A-Za-z0-9]{1,8})(?![A-Za-z0-9])");
        // Dots and dashes are stripped from the captured value, and a value with fewer than two
        // leading letters, such as "123", is then dropped by the prefix rule.
        java.util.regex.Pattern LABELED = java.util.regex.Pattern.compile("(?i)(?:cghs|code)\\s*(?:code|no\\.?)?\\s*[:#.\\-]?\\s*([A-Z0-9][A-Z0-9.\\-]{1,11})");
        java.util.regex.Pattern SKIP_DATE = java.util.regex.Pattern.compile("\\b\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}\\b");
        // Accepts grouped forms like "1,25,000.50" as well as plain numbers with up to two
        // decimals; commas are removed before parsing.
        java.util.regex.Pattern AMOUNT = java.util.regex.Pattern.compile("(?<![\\w.])(\\d{1,3}(?:,\\d{2,3})+(?:\\.\\d{1,2})?|\\d+(?:\\.\\d{1,2})?)(?![\\w])");
        // Reads an inline quantity such as "x 2" or "X.3"; the number after the x is taken as the
        // quantity.
        java.util.regex.Pattern QTY = java.util.regex.Pattern.compile("(?i)\\bx\\.?\\s*(\\d{1,3}(?:\\.\\d{1,2})?)\\b");

        // Counts items per code across the whole bill, feeding occurrence.
        Map<String, Integer> seen = new HashMap<String, Integer>();
        for (int ln = 0; ln < lines.length; ln++) {
            // The cap is checked once per line, so the line being processed can still add several
            // items.
            if (res.items.size() >= 200) break;
            String line = lines[ln];
            List<String> codes = new ArrayList<String>();
            java.util.regex.Matcher ml = LABELED.matcher(line);
            while (ml.find()) codes.add(ml.group(1).toUpperCase(Locale.ROOT).replaceAll("[.\\-]+", ""));
            java.util.regex.Matcher mc = CODE.matcher(line);
            while (mc.find()) {
                String raw = mc.group(1);
                if (!raw.matches(".*[0-9].*")) continue;
                String norm = raw.replaceAll("[-_.]", "").toUpperCase(Locale.ROOT);
                String fixed = fixOcr(norm);
                codes.add(norm);
                // Both spellings are kept, so "LABO1" yields "LABO1" and "LAB01", and both pass
                // the filters below as separate items.
                if (!fixed.equals(norm)) codes.add(fixed);
            }
            if (codes.isEmpty()) continue;

            Set<String> done = new HashSet<String>();
            for (String code : codes) {
                if (code.length() < 3 || !code.matches(".*\\d.*") || done.contains(code)) continue;
                // letters is everything before the first digit and digits the digits after it, so
                // "USG12A" gives "USG" and "12".
                String letters = code.replaceAll("[0-9].*$", "");
                String digits = code.substring(letters.length()).replaceAll("[^0-9]", "");
                // More than five digits suggests a bill, phone or registration number rather than
                // an item code.
                if (NOT_CODE_PREFIX.contains(letters) || digits.length() > 5 || letters.length() < 2) continue;
                done.add(code);

                // Strip dates and every code on the line so only amounts remain.
                String tail = SKIP_DATE.matcher(line).replaceAll(" ");
                // Every candidate on the line, OCR variants included, is removed
                // case-insensitively, written with or without separators ("LAB-101"), so digits
                // inside codes are not read as amounts.
                for (String c : codes) tail = tail.replaceAll("(?i)" + c.replaceAll("(?<=.)(?=.)", "[-_.]?"), " ");
                Item it = new Item();
                it.code = code; it.line = line.trim(); it.lineNo = ln;
                fillAmounts(it, tail, AMOUNT);
                // An amount is borrowed from the next line only if it has no CODE match; that
                // pattern is not digit-filtered here, so any word of three or more letters blocks
                // it, leaving lines such as "Rs 500".
                if (it.rate < 0 && ln + 1 < lines.length && !CODE.matcher(lines[ln + 1]).find()) {
                    String next = SKIP_DATE.matcher(lines[ln + 1]).replaceAll(" ");
                    fillAmounts(it, next, AMOUNT);
                }
                java.util.regex.Matcher mq = QTY.matcher(line);
                // An inline quantity wins; otherwise, when a rate exists, the line ends in "x"
                // with two trailing numbers, and the next line reduces to a lone one- or two-digit
                // number, that number becomes the quantity if it lies between 1 and 100.
                if (mq.find()) it.qty = Double.parseDouble(mq.group(1));
                else if (it.rate >= 0 && !line.matches("(?is).*\\bx\\W*(?:\\s+[\\d.,]+)?\\s*$") && ln + 1 < lines.length) {
                    // A longer next line that ends in a value like "2.00" is reduced to that value
                    // before the lone-number test.
                    String n = lines[ln + 1].trim().replaceAll("^.*\\s(\\d{1,2}\\.\\d{2})$", "$1");
                    java.util.regex.Matcher ql = java.util.regex.Pattern.compile("^\\W*(\\d{1,2}(?:\\.\\d{1,2})?)\\s*$").matcher(n);
                    if (line.matches("(?is).*\\bx\\W*(?:\\s+[\\d.,]+)?\\W*\\s+[\\d.,]+\\s*$") && ql.find()) {
                        double q = Double.parseDouble(ql.group(1));
                        if (q >= 1 && q <= 100) it.qty = q;
                    }
                }
                // Out-of-range quantities such as "x 0" fall back to 1.
                if (it.qty < 1 || it.qty > 1000) it.qty = 1;
                Integer occ = seen.get(code);
                it.occurrence = (occ != null ? occ : 0);
                seen.put(code, it.occurrence + 1);
                res.items.add(it);
            }
        }
    }

    // Replaces OCR look-alikes (O, I, L) with digits in the trailing numeric part of a code.
    static String fixOcr(String code) {
        int i = code.length();
        while (i > 0 && "0123456789OIL".indexOf(code.charAt(i - 1)) >= 0) i--;
        String digits = code.substring(i);
        // A tail with no real digit, or one leaving fewer than two leading characters, is returned
        // unchanged.
        if (digits.length() == 0 || i < 2) return code;
        if (!digits.matches(".*[0-9].*")) return code;
        String fd = digits.replace('O', '0').replace('I', '1').replace('L', '1');
        return code.substring(0, i) + fd;
    }

    /**
     * Collects every amount in tail, then picks qty and rate by the first rule that fits: a qty x
     * rate = total triple, a repeated value, a single number, or else the last number flagged as a
     * guess.
     */
    static void fillAmounts(Item it, String tail, java.util.regex.Pattern amount) {
        List<Double> nums = new ArrayList<Double>();
        java.util.regex.Matcher ma = amount.matcher(tail);
        boolean first = true;
        while (ma.find()) {
            String s = ma.group(1);
            // A short leading number is treated as a serial number and skipped.
            if (first && ma.start() <= 2 && s.matches("\\d{1,3}") && nums.isEmpty()) { first = false; continue; }
            first = false;
            try { nums.add(Double.parseDouble(s.replace(",", ""))); } catch (Exception e) { }
        }
        if (nums.isEmpty()) return;
        int c = nums.size();
        // Look for qty x rate = total among the numbers.
        for (int a = 0; a < c; a++) for (int b = a + 1; b < c; b++) for (int d = b + 1; d < c; d++) {
            double q = nums.get(a), r = nums.get(b), t = nums.get(d);
            // Triples are taken in reading order with an integer quantity from 1 to 100 and a
            // product within 1 of the total, so [2, 150, 300] gives qty 2 and rate 150.
            if (q >= 1 && q <= 100 && q == Math.floor(q) && r > 0 && Math.abs(q * r - t) < 1.0) {
                it.qty = q; it.rate = r; it.rateGuess = false; return;
            }
        }
        // Otherwise a repeated value is taken as the rate.
        for (int a = 0; a < c; a++) for (int b = a + 1; b < c; b++) {
            double r = nums.get(a), t = nums.get(b);
            // Two values within 0.5 of each other, such as [500, 500], set the rate and leave qty
            // untouched.
            if (r > 0 && Math.abs(r - t) < 0.5) { it.rate = r; it.rateGuess = false; return; }
        }
        // [12, 450, 900.5] matches no rule above, so the rate becomes 900.5 with rateGuess set.
        if (c == 1) { it.rate = nums.get(0); it.rateGuess = false; }
        else { it.rate = nums.get(c - 1); it.rateGuess = true; }
    }
}
