/*
 * Checks that the Game Rates screen, opened from the home drawer, lists 16 game-mode rows, reading
 * each row's label and rate cells through a helper.
 */
package com.solralia.games;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class GameRatesActivityTest extends AppTestBase {

    /**
     * Joins the first two children of row i as "label = rate". It assumes each row is a ViewGroup
     * whose cells 0 and 1 are TextViews; any other row layout fails with a ClassCastException.
     */
    private static String row(ViewGroup list, int i) {
        ViewGroup r = (ViewGroup) list.getChildAt(i);
        return ((TextView) r.getChildAt(0)).getText() + " = " + ((TextView) r.getChildAt(1)).getText();
    }

    @Test // The drawer's Game Rates lists every game mode with its rate
    public void drawerOpensRatesForEveryMode() {
        loginSeedUser();
        HomeActivity home = launch(HomeActivity.class);
        click(home, R.id.btnMenu);
        click(home, R.id.menuGameRates);
        ViewGroup list = follow(home, GameRatesActivity.class).findViewById(R.id.llRatesContainer);
        assertEquals(16, list.getChildCount());
        assertEquals("Single = 1 : 10", row(list, 0));
        assertEquals("Jodi = 1 : 100", row(list, 1));
        assertEquals("Half Sangam = 1 : 1400", row(list, 14));
        assertEquals("Full Sangam = 1 : 15000", row(list, 15));
    }
}
