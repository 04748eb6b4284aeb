/*
 * Checks that ApiClient reports a failed request through onError on the main looper and never
 * through onSuccess. The StubServer that AppTestBase starts is stopped before the request is sent.
 */
package com.solralia.games;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

public class ApiClientTest extends AppTestBase {

    /** ApiClient: an unreachable server ends in onError on the main looper, never onSuccess. */
    @Test
    public void unreachableServerCallsOnErrorOnMainLooper() {
        server.stop();
        // seen[0] marks onSuccess, seen[1] marks onError, and seen[2] records whether onError ran
        // on the main looper. An array lets the anonymous callback write them.
        boolean[] seen = new boolean[3];
        ApiClient.get("stores", null, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                seen[0] = true;
            }

            @Override
            public void onError(String message) {
                seen[1] = true;
                seen[2] = Looper.myLooper() == Looper.getMainLooper();
            }
        });
        // The wait also ends on onSuccess, so a wrong callback fails the assertion below instead
        // of timing out.
        waitFor("onError", () -> seen[1] || seen[0]);
        assertFalse(seen[0]);
        assertTrue(seen[2]);
    }
}
