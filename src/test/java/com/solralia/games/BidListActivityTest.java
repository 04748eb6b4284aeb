/*
 * Places bids straight through the server with call and posts a result. It then opens
 * BidListActivity from a BidsActivity card and reads the rendered cards and texts. It checks ten
 * cards per page, newest first, the win and loss notes, the winning filter, and that repeated
 * refreshes do not duplicate cards.
 */
package com.solralia.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;

public class BidListActivityTest extends AppTestBase {

    /**
     * mode is sent as both game_mode_id and game_type, the bids JSON is URL-encoded, and the reply
     * must report success.
     */
    private void place(String mode, String bidsJson) {
        assertTrue(call("place-bid", "token=" + token() + "&market_id=1&market_name=MOONLIGHT&session=OPEN&game_mode_id="
                + mode + "&game_type=" + mode + "&bids=" + enc(bidsJson)).optBoolean("success"));
    }

    private static BidListActivity open(int card) {
        BidsActivity bids = launch(BidsActivity.class);
        click(bids, card);
        BidListActivity list = follow(bids, BidListActivity.class);
        // The list fills in only after the server replies, so it waits for the first card.
        waitFor("bid cards", () -> cards(list) > 0);
        return list;
    }

    private static int cards(BidListActivity list) {
        return ((ViewGroup) list.findViewById(R.id.llBidsList)).getChildCount();
    }

    // Ten a page newest first with page numbers; WINNING keeps won bids only.
    @Test
    public void pagesTenNewestFirstAndWinningKeepsWonBids() throws Exception {
        loginSeedUser();
        StringBuilder first = new StringBuilder("[");
        // Builds eleven single-digit bids of ten points each. d % 10 makes the digits 0 to 9 and
        // then 0 again (d=10 gives "0").
        for (int d = 0; d < 11; d++) first.append(d == 0 ? "" : ",").append("{\"digits\":\"").append(d % 10).append("\",\"points\":10}");
        place("single_digit", first.append("]").toString());
        // Sleeping past a second gives the panna slip a later created_at, so it sorts first as the
        // newest bid.
        Thread.sleep(1100);
        place("single_panna", "[{\"digits\":\"123\",\"points\":10}]");
        // The posted result is what makes digit 6 and panna 123 the won bids checked further down.
        assertTrue(call("admin/result", "market_id=1&result=123-68-990").optBoolean("success"));

        BidListActivity all = open(R.id.cardBidHistory);
        String page1 = texts(all);
        // Twelve bids in all, eleven plus one, split as 10 on page one and 2 on page two.
        assertEquals(10, cards(all));
        assertTrue(page1, page1.contains("PREV\n1\n2\nNEXT"));
        assertTrue(page1, page1.contains("SINGLE_PANNA\nDigit\n123"));
        assertTrue(page1, page1.contains("Better luck next time"));
        click(all, R.id.btnNextPage);
        assertEquals(2, cards(all));
        // The first slip's ids 1-11 share one created_at: page 2 holds ids 2 then 1 (digits 1, 0).
        String page2 = texts(all);
        assertFalse(page2.contains("123"));
        assertTrue(page2, page2.indexOf("Digit\n1\n") >= 0 && page2.indexOf("Digit\n1\n") < page2.indexOf("Digit\n0\n"));

        BidListActivity won = open(R.id.cardWinningHistory);
        String shown = texts(won);
        // Exactly the two won bids appear: digit 6 from the first slip and panna 123.
        assertEquals(2, cards(won));
        assertTrue(shown, shown.contains("Digit\n6\n") && shown.contains("Digit\n123\n") && shown.contains("Congratulations"));
        assertFalse(shown, shown.contains("Better luck next time"));

        // Two Refresh taps in a row: both replies arrive, and each bid is still shown once.
        click(won, R.id.btnRefreshBids);
        click(won, R.id.btnRefreshBids);
        // The sleep lets both refresh replies arrive before counting, so a late second reply
        // cannot add cards after the check.
        Thread.sleep(500);
        waitFor("refreshed cards", () -> cards(won) > 0);
        assertEquals(2, cards(won));
    }
}
