/*
 * Tests how Home's market cards respond to taps. card logs in and launches Home on first use
 * within a test, then returns the container child that holds a TextView with the given name. find
 * searches a view tree depth first for an exact text match. tap clicks a view and runs pending
 * animations before expecting a given activity to have started.
 */
package com.solralia.games;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MarketCardTest extends AppTestBase {

    /**
     * Shared by card, tap and chartDialog; it stays null until the first card lookup.
     */
    private HomeActivity home;

    private View card(String name) {
        if (home == null) {
            loginSeedUser();
            home = launch(HomeActivity.class);
            waitFor("market cards", () -> texts(home).contains("EARLY BIRD"));
        }
        ViewGroup list = home.findViewById(R.id.llMarketsContainer);
        // Returns the whole card rather than the matching TextView, so callers can click it or
        // search inside it.
        for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), name) != null) return list.getChildAt(i);
        throw new AssertionError("no card " + name);
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private Intent tap(View v, Class<? extends android.app.Activity> expected) {
        v.performClick();
        runAnimations();
        return nextStarted(home, expected);
    }

    @Test // An open market's card and its Play button open GameModesActivity with the market
    public void openMarketCardAndPlayOpenGameModes() {
        Intent i = tap(card("MOONLIGHT"), GameModesActivity.class);
        assertEquals(1, i.getIntExtra("market_id", 0));
        assertEquals("MOONLIGHT", i.getStringExtra("market_name"));
        assertEquals("11:00 AM", i.getStringExtra("open_time"));
        assertEquals("06:00 PM", i.getStringExtra("close_time"));
        // The click goes to the parent of the "Play\nGame" label, the button container. SUNRISE
        // DAY's extras must carry market 3 and its 05:00 PM close.
        i = tap((View) find(card("SUNRISE DAY"), "Play\nGame").getParent(), GameModesActivity.class);
        assertEquals(3, i.getIntExtra("market_id", 0));
        assertEquals("SUNRISE DAY", i.getStringExtra("market_name"));
        assertEquals("05:00 PM", i.getStringExtra("close_time"));
    }

    @Test // A closed market's card opens ClosedMarketActivity, which says so; OK finishes it
    public void closedMarketCardOpensClosedScreen() {
        // The intent Home sent for the tapped card is passed to launch, so ClosedMarketActivity
        // runs with those exact extras.
        ClosedMarketActivity closed = launch(ClosedMarketActivity.class, tap(card("EARLY BIRD"), ClosedMarketActivity.class)).get();
        assertTrue(texts(closed).contains("Sorry!\nBetting on this market is closed for today."));
        click(closed, R.id.btnOk);
        assertTrue(closed.isFinishing());
    }

    @Test // Chart button dialog: Jodi / Panel browser links, View All opens ChartsActivity with the market selected
    public void chartButtonDialogOpensChartLinksAndChartsList() {
        String[] types = {"jodi", "panel"};
        // The dialog is reopened for each item. Items 0 and 1 each open an ACTION_VIEW link whose
        // URL holds type=jodi or type=panel and the market name.
        for (int k = 0; k < 2; k++) {
            AlertDialog d = chartDialog();
            assertEquals(3, shadowOf(d).getItems().length);
            shadowOf(d).clickOnItem(k);
            Intent i = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertTrue(i.getDataString(), i.getDataString().contains("type=" + types[k]) && i.getDataString().contains("MOONLIGHT"));
        }
        shadowOf(chartDialog()).clickOnItem(2);
        Intent i = nextStarted(home, ChartsActivity.class);
        assertEquals("MOONLIGHT", i.getStringExtra("market_name"));
        // Reading through get and String.valueOf lets the check pass whether market_id was put as
        // an int or as a string.
        assertEquals("1", String.valueOf(i.getExtras().get("market_id")));
        ViewGroup list = launch(ChartsActivity.class, i).get().findViewById(R.id.llChartsContainer);
        // Chart cards load from the server, so the test waits for all three. The chosen market
        // must come first and be marked SELECTED.
        waitFor("chart cards", () -> list.getChildCount() == 3);
        assertNotNull(find(list.getChildAt(0), "MOONLIGHT"));
        assertNotNull(find(list.getChildAt(0), "SELECTED"));
    }

    private AlertDialog chartDialog() {
        ((View) find(card("MOONLIGHT"), "Chart").getParent()).performClick();
        runAnimations();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no chart dialog", d);
        return d;
    }
}
