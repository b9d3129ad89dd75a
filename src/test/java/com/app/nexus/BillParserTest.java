/*
 * Checks BillParser.parse on short texts built line by line: where the city and tier come from and
 * when the tier counts as known, how hospital class and ward are read, and how item lines yield
 * code, quantity, rate, a guessed rate and a repeat count.
 */
package com.app.nexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BillParserTest {

    private static BillParser.Parsed parse(String... lines) {
        // Joins lines with "\n", as BillAnalyzer joins file texts.
        return BillParser.parse(String.join("\n", lines));
    }

    @Test
    public void cityAndTierComeFromTheHospitalAddressOrItsPin() {
        BillParser.Parsed p = parse("Sunrise Hospital", "12 Civil Lines, Nagpur, Maharashtra 440001", "Final Bill");
        assertEquals("Nagpur", p.city);
        assertEquals("Tier II", p.tier);
        assertTrue(p.tierKnown);
        assertEquals("Tier I", parse("City Hospital", "MG Road, Bangalore 560001", "Final Bill").tier);

        // With no city name in the address, the city becomes the PIN, and tierWhy says the tier
        // was inferred from it.
        p = parse("Sunrise Hospital", "Plot 4, Sector 18, 122015", "Final Bill");
        assertEquals("PIN 122015", p.city);
        assertEquals("Tier I", p.tier);
        assertEquals("inferred from the hospital PIN code", p.tierWhy);

        p = parse("Sunrise Hospital", "Plot 4, Main Bazar, 333001", "Final Bill", "Sodium chloride 0.9% 500ml");
        assertEquals("PIN 333001", p.city);
        assertEquals("Tier III", p.tier);

        // No address at all still gives Tier I, but tierKnown is false.
        p = parse("Sunrise Hospital", "Final Bill");
        assertEquals("Tier I", p.tier);
        assertFalse(p.tierKnown);
    }

    @Test
    public void thePatientsAddressAndLandmarksAreNotTheHospitalsCity() {
        // The patient's Mumbai address must not replace the hospital's Nagpur line.
        BillParser.Parsed p = parse("Sunrise Hospital", "Civil Lines, Nagpur", "Final Bill",
                "Patient Name: Ravi Kumar", "Address: 45 Park Street, Mumbai 400001");
        assertEquals("Nagpur", p.city);

        // A city named only in a landmark is taken as the city, yet the tier is marked as not
        // known.
        p = parse("Sunrise Hospital", "Near Delhi Gate, Civil Lines", "Final Bill");
        assertEquals("Delhi", p.city);
        assertEquals("Tier I", p.tier);
        assertFalse(p.tierKnown);
    }

    @Test
    public void hospitalClassAndWard() {
        assertEquals("NON_NABH", parse("Non-NABH hospital").hospitalClass);
        assertEquals("SUPER", parse("Sunrise Super Speciality Hospital, NABH").hospitalClass);
        assertEquals("NABH", parse("NABH accredited").hospitalClass);
        // No accreditation mentioned means NON_NABH; an unmentioned ward is "".
        assertEquals("NON_NABH", parse("Sunrise Hospital").hospitalClass);

        assertEquals("semi", parse("Ward: Semi-Private").ward);
        assertEquals("private", parse("Ward: Deluxe").ward);
        assertEquals("private", parse("Stay in private room").ward);
        assertEquals("general", parse("Admitted to general ward").ward);
        assertEquals("", parse("Sunrise Hospital").ward);
    }

    @Test
    public void itemsTakeQuantityRateAndRepeats() {
        // The lipid line's rate 250 is marked a guess, unlike the X-ray's 450; the consultation
        // has no amount (−1); the second LAB101 gets occurrence 1; and "RAD-410" loses its hyphen.
        BillParser.Parsed p = parse("Final Bill",
                "1 LAB101 Complete blood count 2 150.00 300.00",
                "2 RAD301 X-ray chest 450 450.00",
                "3 LAB205 Lipid profile 100 250",
                "4 CON01 Consultation",
                "5 LAB101 Complete blood count 1 150.00 150.00",
                "6 CGHS Code: RAD-410 Ultrasound abdomen 600.00");
        assertEquals(6, p.items.size());
        BillParser.Item cbc = p.items.get(0), xray = p.items.get(1), lipid = p.items.get(2);
        assertEquals("LAB101", cbc.code);
        assertEquals(2, cbc.qty, 0);
        assertEquals(150, cbc.rate, 0);
        assertEquals(450, xray.rate, 0);
        assertFalse(xray.rateGuess);
        assertEquals(250, lipid.rate, 0);
        assertTrue(lipid.rateGuess);
        assertEquals(-1, p.items.get(3).rate, 0);
        assertEquals(0, cbc.occurrence);
        assertEquals(1, p.items.get(4).occurrence);
        assertEquals("RAD410", p.items.get(5).code);
        assertEquals(600, p.items.get(5).rate, 0);
        assertFalse(p.items.get(5).rateGuess);
    }
}
