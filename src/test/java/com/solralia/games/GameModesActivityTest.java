/*
 * Opens GameModesActivity with market extras. It checks the grid of mode cards, the extras a
 * tapped mode passes to GameActivity, and the time rules. setLocalTime moves the clock between
 * taps.
 */
package com.solralia.games;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GameModesActivityTest extends AppTestBase {

    private static GameModesActivity open(int id, String name, String openT, String closeT) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), GameModesActivity.class)
                .putExtra("market_id", id).putExtra("market_name", name)
                .putExtra("open_time", openT).putExtra("close_time", closeT);
        return launch(GameModesActivity.class, i).get();
    }

    /**
     * The title's grandparent is the clickable card, and runAnimations lets the click's animation
     * end before the started intent is read.
     */
    private static void tapMode(GameModesActivity gm, String title) {
        ((View) MarketCardTest.find(gm.findViewById(R.id.llGridContainer), title).getParent().getParent()).performClick();
        runAnimations();
    }

    @Test // 16 mode cards with title and timings; a mode opens GameActivity with market and mode extras
    public void showsModesAndOpensGameWithExtras() {
        GameModesActivity gm = open(1, "MOONLIGHT", "11:00 AM", "06:00 PM");
        ViewGroup grid = gm.findViewById(R.id.llGridContainer);
        // Sixteen modes laid out as 8 rows of 2 cards.
        assertEquals(8, grid.getChildCount());
        for (int r = 0; r < 8; r++) assertEquals(2, ((ViewGroup) grid.getChildAt(r)).getChildCount());
        String shown = texts(gm);
        assertTrue(shown, shown.contains("MOONLIGHT") && shown.contains("Open: 11:00 AM") && shown.contains("Close: 06:00 PM"));
        assertTrue(shown.contains("Single Panna") && shown.contains("Full Sangam"));
        tapMode(gm, "Single");
        Intent i = nextStarted(gm, GameActivity.class);
        assertEquals(1, i.getIntExtra("market_id", 0));
        assertEquals("MOONLIGHT", i.getStringExtra("market_name"));
        assertEquals("11:00 AM", i.getStringExtra("open_time"));
        assertEquals("06:00 PM", i.getStringExtra("close_time"));
        assertEquals("single_digit", i.getStringExtra("game_mode_id"));
        assertEquals("Single", i.getStringExtra("game_mode_title"));
    }

    @Test // Time rules: jodi after open refused, jodi before open allowed, closed market sent to ClosedMarketActivity
    public void timeRulesRefuseOpenModesAndClosedMarkets() {
        // At 12:30 MOONLIGHT's 11:00 AM open has passed, so Jodi is refused with a toast, nothing
        // starts and the screen stays.
        GameModesActivity gm = open(1, "MOONLIGHT", "11:00 AM", "06:00 PM");
        tapMode(gm, "Jodi");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("closed"));
        assertNull(shadowOf(gm).getNextStartedActivity());
        assertFalse(gm.isFinishing());

        // At 10:00, before the open time, Jodi is allowed and starts GameActivity.
        setLocalTime(10, 0);
        tapMode(gm, "Jodi");
        assertEquals("jodi_digit", nextStarted(gm, GameActivity.class).getStringExtra("game_mode_id"));

        // At 18:30, past the 06:00 PM close, a tap sends the user to ClosedMarketActivity and
        // finishes this screen.
        setLocalTime(18, 30);
        tapMode(gm, "Single");
        nextStarted(gm, ClosedMarketActivity.class);
        assertTrue(gm.isFinishing());

        // Back at 12:30, EARLY BIRD closed at 10:00 AM, so the screen redirects as soon as it
        // launches, with no tap needed.
        setLocalTime(12, 30);
        GameModesActivity early = open(2, "EARLY BIRD", "09:00 AM", "10:00 AM");
        nextStarted(early, ClosedMarketActivity.class);
        assertTrue(early.isFinishing());
    }
}
