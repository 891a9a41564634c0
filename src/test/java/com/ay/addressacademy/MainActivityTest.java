/*
 * Covers MainActivity's main screen. The tests check the start page and header, the live-mode
 * switch, and the cache mode each navigation picks or its hand-off to another app. Others check
 * what a finished page records, offline handling, the toolbar buttons, the menu pages and back
 * navigation. Several tests launch twice to check what a second start restores from the preference
 * files. goOffline is always called after launch, so the first load in each test happens online.
 */
package com.ay.addressacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.PopupWindow;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestSupport {
    /**
     * Pages the app must always load without cache, whatever the mode.
     */
    static final String NEW_INFO = HOME + "app/new-information/";
    static final String DOWNLOAD = HOME + "app/download/";

    @Test
    public void startsOnHomePageInBasicModeAndWelcomesFirstRun() {
        launch();
        assertEquals(HOME, loadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // The header's first line names the mode, and the second gives the age of the current
        // page's saved copy, which a fresh install has not got yet.
        assertTrue(header(), header().startsWith("🕒 Basic Mode\nLast download: Not saved yet"));

        // At 1400 ms the first-run flag is still unset; by 1500 ms the welcome popup is showing
        // and is_first_run is false, so both happen in that 100 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertTrue(cache.getBoolean("is_first_run", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PopupWindow welcome = shadowOf(app).getLatestPopupWindow();
        assertTrue(welcome.isShowing());
        assertFalse(cache.getBoolean("is_first_run", true));
    }

    @Test
    public void notificationUrlOpensOnlyPortalPages() {
        // The url extra is loaded only when it points at the portal; another host falls back to
        // HOME.
        launch(new Intent().putExtra("url", HOME + "app/notice/"));
        assertEquals(HOME + "app/notice/", loadedUrl());
        launch(new Intent().putExtra("url", "https://elsewhere.example/app/notice/"));
        assertEquals(HOME, loadedUrl());
    }

    @Test
    public void headerShowsSaveAgeAndOfflineMode() {
        // A home-page save time five minutes old shows as "5 min ago".
        cache.edit().putLong(HOME, ago(5)).apply();
        launch();
        assertTrue(header(), header().endsWith("Last download: 5 min ago"));
        goOffline();
        // The mode line is refreshed when a page starts, so offline mode appears only after
        // onPageStarted.
        client().onPageStarted(webView, HOME, null);
        assertTrue(header(), header().startsWith("🔴 Offline Mode\n"));
    }

    @Test
    public void liveSwitchSavesModeReloadsAndIsRestored() {
        launch();
        // Turning live mode on stores the flag, relabels the switch, shows a toast and a popup,
        // and sets LOAD_DEFAULT. The second launch restores it, and turning it off returns to
        // LOAD_CACHE_ELSE_NETWORK.
        click(R.id.liveModeSwitch);
        SwitchMaterial live = activity.findViewById(R.id.liveModeSwitch);
        assertTrue(cache.getBoolean("live_mode", false));
        assertEquals("Live Mode", live.getText().toString());
        assertEquals("Live Mode ON", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(WebSettings.LOAD_DEFAULT, cacheMode());

        launch();
        live = activity.findViewById(R.id.liveModeSwitch);
        assertTrue(live.isChecked());
        assertTrue(header(), header().startsWith("🟢 Live Mode"));
        click(R.id.liveModeSwitch);
        assertFalse(cache.getBoolean("live_mode", true));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, cacheMode());
    }

    @Test
    public void liveSwitchOfflineReloadsNothing() {
        launch();
        goOffline();
        // Offline, the toggle leaves the WebView on the cache-first mode.
        click(R.id.liveModeSwitch);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, cacheMode());
    }

    @Test
    public void cacheModeFollowsPageKindAndMode() {
        // Rules stamped now, so no fetch is due; link_short makes every page under app/live/
        // dynamic.
        cache.edit().putString("dynamic_links_json", "[{\"link_short\":[\"" + HOME + "app/live/\"]}]")
                .putLong("last_json_fetch_time", System.currentTimeMillis()).apply();
        launch();
        // New-information, download and dynamic pages each load with LOAD_NO_CACHE and the
        // override returns true. Other pages use LOAD_CACHE_ELSE_NETWORK in basic mode and
        // LOAD_DEFAULT in live mode.
        for (String url : new String[] {NEW_INFO, DOWNLOAD, HOME + "app/live/today"}) {
            assertTrue(client().shouldOverrideUrlLoading(webView, url));
            assertEquals(url, loadedUrl());
            assertEquals(url, WebSettings.LOAD_NO_CACHE, cacheMode());
        }
        assertEquals("Updating Data...", ShadowToast.getTextOfLatestToast());
        client().shouldOverrideUrlLoading(webView, HOME + "lesson/1");
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, cacheMode());
        click(R.id.liveModeSwitch);
        client().shouldOverrideUrlLoading(webView, HOME + "lesson/2");
        assertEquals(WebSettings.LOAD_DEFAULT, cacheMode());
    }

    @Test
    public void offlineLoadsOnlySavedPages() {
        cache.edit().putLong(HOME + "lesson/1", ago(60)).apply();
        launch();
        goOffline();
        // Offline, a page with a save time loads from cache. A page without one leaves the WebView
        // where it was, and an "Offline & Not Found" dialog opens the downloaded-pages list from
        // its positive button.
        client().shouldOverrideUrlLoading(webView, HOME + "lesson/1");
        assertEquals(HOME + "lesson/1", loadedUrl());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, cacheMode());

        client().shouldOverrideUrlLoading(webView, HOME + "lesson/2");
        assertEquals(HOME + "lesson/1", loadedUrl());
        AlertDialog offline = dialog();
        assertEquals("Offline & Not Found", shadowOf(offline).getTitle().toString());
        clickButton(offline, AlertDialog.BUTTON_POSITIVE);
        assertEquals("📂 Downloaded Pages", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void pageFinishedRecordsHistorySaveTimeAndInjectsScripts() {
        launch();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // Refreshing is turned on first, so the test can see a finished page turn it off.
        swipe.setRefreshing(true);
        client().onPageStarted(webView, HOME + "lesson/1", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        finishPage(HOME + "lesson/1", "Lesson One");

        assertTrue(history.getString(HOME + "lesson/1", "").endsWith("###Lesson One"));
        assertTrue(cache.getLong(HOME + "lesson/1", 0) > ago(1));
        assertTrue(header(), header().endsWith("Last download: Just now"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertFalse(swipe.isRefreshing());
        // The last load is a javascript: URL calling Android.copyToClipboard, so a finished page
        // is followed by script injection.
        assertTrue(loadedUrl().startsWith("javascript:") && loadedUrl().contains("Android.copyToClipboard"));
    }

    @Test
    public void saveTimeIsWrittenOnFirstVisitOrAlwaysInLiveModeAndForDynamicPages() {
        String page = HOME + "lesson/1";
        String dynamic = HOME + "app/notice/";
        long old = ago(600);
        // Page and notice were both saved 10 hours ago. A basic-mode revisit keeps the page's old
        // time but renews the dynamic notice's. Live mode renews every page, and offline nothing
        // new is stored.
        cache.edit().putLong(page, old).putLong(dynamic, old)
                .putString("dynamic_links_json", "[{\"link_full\":[\"" + dynamic + "\"]}]")
                .putLong("last_json_fetch_time", System.currentTimeMillis()).apply();
        launch();
        finishPage(page, "");
        assertEquals(old, cache.getLong(page, 0));
        // With an empty title, nothing is added to history either.
        assertFalse(history.contains(page));
        finishPage(dynamic, "Notice");
        assertTrue(cache.getLong(dynamic, 0) > old);

        click(R.id.liveModeSwitch);
        finishPage(page, "Lesson");
        assertTrue(cache.getLong(page, 0) > old);

        goOffline();
        finishPage(HOME + "lesson/2", "Lesson Two");
        assertFalse(cache.contains(HOME + "lesson/2"));
    }

    @Test
    public void linksOpenInsideOrInOutsideApps() {
        launch();
        assertTrue(client().shouldOverrideUrlLoading(webView, HOME + "lesson/1"));
        assertEquals(HOME + "lesson/1", loadedUrl());

        // Other hosts and non-web schemes go out as ACTION_VIEW intents, and the WebView stays on
        // the last portal page.
        for (String url : new String[] {"https://elsewhere.example/page", "tel:123456"}) {
            assertTrue(client().shouldOverrideUrlLoading(webView, url));
            Intent outside = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(Uri.parse(url), outside.getData());
        }
        assertEquals(HOME + "lesson/1", loadedUrl());

        // With activity checking on, an intent no installed app resolves fails, and the app
        // reports that with a toast.
        shadowOf(app).checkActivities(true);
        client().shouldOverrideUrlLoading(webView, "unknown-scheme:x");
        assertEquals("App not installed for this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newInformationButtonLoadsWithoutCacheOnlyOnline() {
        launch();
        // Online, the button loads NEW_INFO without cache; offline, the second launch stays on
        // HOME and a toast reports the failure.
        click(R.id.newInfoBtn);
        assertEquals(NEW_INFO, loadedUrl());
        assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode());

        launch();
        goOffline();
        click(R.id.newInfoBtn);
        assertEquals(HOME, loadedUrl());
        assertEquals("Update Check Failed: No Internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshButtonAndSwipeReloadOnlyOnline() throws Exception {
        launch();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection, so a swipe can be fired without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener swiped = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        click(R.id.redownloadBtn);
        swiped.onRefresh();
        // Online, the button and the swipe each reload once; offline, neither reloads, each shows
        // its own toast, and the swipe's indicator is turned off.
        assertEquals(2, shadowOf(webView).getReloadInvocations());

        goOffline();
        click(R.id.redownloadBtn);
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        swipe.setRefreshing(true);
        swiped.onRefresh();
        assertFalse(swipe.isRefreshing());
        assertEquals("No Internet", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void helpButtonExplainsBothModes() {
        launch();
        click(R.id.infoBtn);
        String help = shadowOf(dialog()).getMessage().toString();
        assertTrue(help.contains("Basic Mode") && help.contains("Live Mode"));
    }

    @Test
    public void historyOlderThan90DaysIsDroppedAtStart() {
        // Entries 91 and 89 days old, on either side of the 90-day limit applied at start.
        history.edit().putString(HOME + "old", ago(91L * 24 * 60) + "###Old")
                .putString(HOME + "recent", ago(89L * 24 * 60) + "###Recent").apply();
        launch();
        assertFalse(history.contains(HOME + "old"));
        assertTrue(history.contains(HOME + "recent"));
    }

    @Test
    public void menuPagesLoadTheirPortalUrls() {
        launch();
        // Menu labels, matched by suffix, each paired with the URL it must load.
        String[][] pages = {{"About App", HOME + "app/about/"}, {"New Version Download", DOWNLOAD},
            {"more", HOME + "app/more/"}, {"Home Page", HOME}};
        for (String[] page : pages) {
            menu(page[0]);
            assertEquals(page[1], loadedUrl());
        }
    }

    @Test
    public void backGoesBackInPageHistoryThenLeaves() {
        launch();
        // With page history, back goes back once and the activity stays; without it, the activity
        // finishes.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
