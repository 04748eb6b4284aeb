/*
 * Checks that the time table shows each market's name, open time and close time as consecutive
 * texts, waiting first because the rows come from the server.
 */
package com.solralia.games;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTableActivityTest extends AppTestBase {

    @Test // A row per market with its name, open and close times.
    public void showsRowPerMarketWithTimes() {
        TimeTableActivity a = launch(TimeTableActivity.class);
        waitFor("rows", () -> texts(a).contains("EARLY BIRD"));
        String all = texts(a);
        assertTrue(all, all.contains("SUNRISE DAY\n03:00 PM\n05:00 PM\n"));
        assertTrue(all, all.contains("MOONLIGHT\n11:00 AM\n06:00 PM\n"));
        assertTrue(all, all.contains("EARLY BIRD\n09:00 AM\n10:00 AM\n"));
    }
}
