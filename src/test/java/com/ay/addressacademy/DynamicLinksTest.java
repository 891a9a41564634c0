/*
 * Checks the dynamic-link rules the app fetches from app/link/dynamic.json on the portal. The
 * fetched JSON is stored with its fetch time, and a URL counts as dynamic when navigating to it
 * sets LOAD_NO_CACHE. A fetch less than five hours old is not repeated. The portal is a local
 * server built per test from a temporary directory, and stopPortal shuts it down after each test.
 */
package com.ay.addressacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import learnportal.PortalServer;

import org.junit.After;
import org.junit.Test;

public class DynamicLinksTest extends AppTestSupport {
    /**
     * A single rule. As the assertions below show, link_short entries match as prefixes
     * (app/live/class-7 matches app/live/), and link_full entries match only exactly (app/notice/
     * matches, app/notice/2 does not).
     */
    static final String RULES = "[{\"link_short\":[\"" + HOME + "app/live/\"],\"link_full\":[\"" + HOME + "app/notice/\"]}]";
    HttpsServer portal;

    void startPortal() throws Exception {
        Path root = Files.createTempDirectory("portal");
        Files.createDirectories(root.resolve("app/link"));
        Files.writeString(root.resolve("app/link/dynamic.json"), RULES);
        portal = PortalServer.start(root);
    }

    @After
    public void stopPortal() {
        // Tests that never start the portal leave it null.
        if (portal != null) portal.stop(0);
    }

    boolean isDynamic(String url) {
        // Navigates through the client, then reports whether that navigation chose the no-cache
        // mode.
        client().shouldOverrideUrlLoading(webView, url);
        return cacheMode() == WebSettings.LOAD_NO_CACHE;
    }

    @Test
    public void rulesAreFetchedFromThePortalStoredAndApplied() throws Exception {
        startPortal();
        long before = System.currentTimeMillis();
        launch();
        // The fetch completes in the background, so this polls until the notice page is treated as
        // dynamic.
        waitFor(() -> isDynamic(HOME + "app/notice/"));
        assertEquals(RULES, cache.getString("dynamic_links_json", ""));
        assertTrue(cache.getLong("last_json_fetch_time", 0) >= before);

        assertTrue(isDynamic(HOME + "app/notice/"));
        assertFalse(isDynamic(HOME + "app/notice/2"));
        assertTrue(isDynamic(HOME + "app/live/class-7"));
        assertFalse(isDynamic(HOME + "app/lesson/"));
    }

    @Test
    public void failedFetchStoresNothing() throws Exception {
        // No portal is running, so the fetch fails; the one-second wait gives it time to finish
        // before the store is checked.
        launch();
        Thread.sleep(1000);
        idle();
        assertFalse(cache.contains("dynamic_links_json"));
        assertFalse(cache.contains("last_json_fetch_time"));
    }

    @Test
    public void savedRulesApplyAndAreNotFetchedAgainWithin5Hours() throws Exception {
        startPortal();
        String saved = "[{\"link_full\":[\"" + HOME + "app/saved/\"]}]";
        // Four hours back, inside the five-hour window, so the stored rules and timestamp must
        // stay as seeded even though the portal is up.
        long lastFetch = ago(4 * 60);
        cache.edit().putString("dynamic_links_json", saved).putLong("last_json_fetch_time", lastFetch).apply();
        launch();
        Thread.sleep(1000);
        idle();
        assertEquals(saved, cache.getString("dynamic_links_json", ""));
        assertEquals(lastFetch, cache.getLong("last_json_fetch_time", 0));
        assertTrue(isDynamic(HOME + "app/saved/"));
    }
}
