/*
 * Checks HomeActivity's static rules for result formatting, time parsing, and the open and close
 * betting windows. The window tests set the static bettingOffMinutes cutoff and the local clock
 * through setLocalTime. Because the cutoff is shared static state, it is reset to 0 after each
 * test.
 */
package com.solralia.games;

import static com.solralia.games.HomeActivity.formatMatkaResult;
import static com.solralia.games.HomeActivity.isCloseBettingActive;
import static com.solralia.games.HomeActivity.isOpenBettingActive;
import static com.solralia.games.HomeActivity.parseTimeToMinutes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class HomeRulesTest extends AppTestBase {

    @After
    public void resetCutoff() {
        HomeActivity.bettingOffMinutes = 0;
    }

    @Test // Rule: results are normalised for display.
    public void formatMatkaResultNormalises() {
        assertEquals("***-**-***", formatMatkaResult(null));
        assertEquals("***-**-***", formatMatkaResult("  "));
        assertEquals("***-**-***", formatMatkaResult(" NULL "));
        // Digits of a split middle part are joined, so 456-3-9-789 becomes 456-39-789. A missing
        // jodi digit and close panel are filled with stars, as with 456-3.
        assertEquals("456-39-789", formatMatkaResult("456-3-9-789"));
        assertEquals("123-68-990", formatMatkaResult("123-68-990"));
        assertEquals("456-3*-***", formatMatkaResult("456-3"));
        // A lone panel is trimmed but not masked.
        assertEquals("123", formatMatkaResult(" 123 "));
    }

    @Test // Rule: "hh:mm a" times parse to minutes, anything else to 9999.
    public void parseTimeToMinutesParsesOrFlags() {
        assertEquals(30, parseTimeToMinutes("12:30 AM"));
        // Times become minutes since midnight, with AM/PM in any case: 01:15 PM is 13*60+15 = 795,
        // and 12:30 AM is 30.
        assertEquals(795, parseTimeToMinutes("01:15 PM"));
        assertEquals(600, parseTimeToMinutes("10:00 am"));
        assertEquals(9999, parseTimeToMinutes(" "));
        assertEquals(9999, parseTimeToMinutes("soon"));
    }

    @Test // Rule: open betting stops at open minus cutoff and is always off 00:00-00:59.
    public void openBettingWindow() {
        HomeActivity.bettingOffMinutes = 10;
        assertTrue(isOpenBettingActive("01:00 PM"));
        // With a 1 PM open and a 10-minute cutoff the window ends at 12:50, and 12:50 itself is
        // already off.
        setLocalTime(12, 50);
        assertFalse(isOpenBettingActive("01:00 PM"));
        setLocalTime(14, 0);
        assertFalse(isOpenBettingActive("01:00 PM"));
        setLocalTime(0, 30);
        assertFalse(isOpenBettingActive("11:00 PM"));
        // An unparseable open time still counts as open, even at 00:30, where the 11:00 PM market
        // just above is refused.
        assertTrue(isOpenBettingActive("garbage"));
    }

    @Test // Rule: close betting for same-day and midnight-crossing markets.
    public void closeBettingWindow() {
        HomeActivity.bettingOffMinutes = 10;
        setLocalTime(17, 40);
        assertTrue(isCloseBettingActive("11:00 AM", "06:00 PM"));
        setLocalTime(18, 30);
        assertFalse(isCloseBettingActive("11:00 AM", "06:00 PM"));
        setLocalTime(0, 30);
        assertFalse(isCloseBettingActive("11:00 AM", "06:00 PM"));
        // When close is earlier than open, close betting runs from the evening open through
        // midnight to close minus cutoff. So 00:30 and 21:00 are on, 02:55 is past 02:50 and off,
        // and 12:30 is before the open.
        assertTrue(isCloseBettingActive("08:00 PM", "03:00 AM"));
        setLocalTime(21, 0);
        assertTrue(isCloseBettingActive("08:00 PM", "03:00 AM"));
        setLocalTime(2, 55);
        assertFalse(isCloseBettingActive("08:00 PM", "03:00 AM"));
        setLocalTime(12, 30);
        assertFalse(isCloseBettingActive("08:00 PM", "03:00 AM"));
        // Close 12:05 AM with cutoff 10: off from 11:55 PM until the 8:00 PM open.
        assertFalse(isCloseBettingActive("08:00 PM", "12:05 AM"));
        setLocalTime(0, 2);
        assertFalse(isCloseBettingActive("08:00 PM", "12:05 AM"));
        setLocalTime(23, 57);
        assertFalse(isCloseBettingActive("08:00 PM", "12:05 AM"));
        setLocalTime(21, 0);
        assertTrue(isCloseBettingActive("08:00 PM", "12:05 AM"));
    }
}
