/*
 * Opens ChartsActivity for MOONLIGHT and checks that one card is shown per market. The selected
 * market must come first and carry the only SELECTED mark. Its Jodi Chart button must start a VIEW
 * intent whose URL names the market and chart type.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.junit.Test;

public class ChartsActivityTest extends AppTestBase {

    @Test // A card per market, the selected one first and marked; its Jodi Chart opens a browser.
    public void listsMarketsWithSelectedFirstAndOpensJodiChart() {
        ChartsActivity a = launch(ChartsActivity.class,
                new Intent().putExtra("market_name", "MOONLIGHT")).get();
        ViewGroup list = a.findViewById(R.id.llChartsContainer);
        waitFor("three cards", () -> list.getChildCount() == 3);
        String all = texts(a);
        for (String name : new String[]{"SUNRISE DAY", "MOONLIGHT", "EARLY BIRD"}) assertTrue(all.contains(name));
        View first = list.getChildAt(0);
        assertEquals(1, find(first, "MOONLIGHT").size());
        assertEquals(1, find(first, "SELECTED").size());
        // Searching the whole list finds SELECTED once, so no other card is marked.
        assertEquals(1, find(list, "SELECTED").size());

        find(first, "📊 Jodi Chart").get(0).performClick();
        // Advancing the clock lets the click's animation finish before the started intent is read.
        runAnimations();
        Intent browse = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.getDataString().contains("market=MOONLIGHT&type=jodi"));
    }

    /**
     * Collects every view under root whose text contains the given text, so a count shows how
     * often a label appears.
     */
    private static ArrayList<View> find(View root, String text) {
        ArrayList<View> out = new ArrayList<>();
        root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        return out;
    }
}
