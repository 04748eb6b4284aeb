/*
 * Checks the notice board's ordering and its empty state. The empty test copies stubs/data.json
 * with an empty notifications array into a temp file and starts a second StubServer on port 0 over
 * it. It then points api.base.url at that server so the activity reads the empty list; the server
 * is stopped in finally.
 */
package com.solralia.games;

import static org.junit.Assert.assertTrue;

import com.solralia.games.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NoticeBoardActivityTest extends AppTestBase {

    @Test // Notices listed newest first, a newly added one on top.
    public void listsNoticesNewestFirst() {
        loginSeedUser();
        call("admin/notification", "title=Holiday&message=" + enc("No draw on Friday"));
        NoticeBoardActivity a = launch(NoticeBoardActivity.class);
        waitFor("notices", () -> texts(a).contains("Welcome"));
        String all = texts(a);
        // A notice added just before launch must precede both seed notices, with Withdrawals ahead
        // of Welcome.
        assertTrue(all, all.indexOf("Holiday\nNo draw on Friday") < all.indexOf("Withdrawals")
                && all.indexOf("Withdrawals") < all.indexOf("Welcome"));
    }

    @Test // An empty list says so.
    public void emptyListSaysSo() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8"));
        File file = File.createTempFile("notices", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.put("notifications", new JSONArray()).toString().getBytes("UTF-8"));
        StubServer other = StubServer.start(0, file);
        try {
            System.setProperty("api.base.url", other.baseUrl());
            NoticeBoardActivity a = launch(NoticeBoardActivity.class);
            waitFor("empty message", () -> texts(a).contains("No notices yet."));
        } finally {
            other.stop();
        }
    }
}
