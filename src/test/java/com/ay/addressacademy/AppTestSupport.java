/*
 * Base class for the app tests, run under Robolectric. It exposes the app's three
 * SharedPreferences files and gives helpers that launch MainActivity, drive its WebViewClient,
 * click views, menus and dialogs, and read back what the WebView loaded. launch must run before
 * any helper that touches activity or webView, since both stay null until then. Most helpers idle
 * the main looper after acting, so posted UI work has run before the test asserts.
 */
package com.ay.addressacademy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launches MainActivity as a device would, after FirebaseApp is initialized. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Portal home URL; tests build page URLs by appending paths, which relies on the trailing
     * slash.
     */
    static final String HOME = "https://learnportal.example/";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The files are opened by name, so tests can seed them before launch and read what the app
     * left in them afterwards.
     */
    final SharedPreferences cache = app.getSharedPreferences("PageCachePrefs", Context.MODE_PRIVATE);
    final SharedPreferences history = app.getSharedPreferences("VisitHistoryPrefs", Context.MODE_PRIVATE);
    final SharedPreferences bookmarks = app.getSharedPreferences("BookmarkPrefs", Context.MODE_PRIVATE);
    MainActivity activity;
    WebView webView;

    /**
     * A null intent gives a plain launch. setup() takes the activity through create, start and
     * resume, so the first page load has been issued on return. Firebase is cleared and
     * initialised again each time so a test can launch twice without the default app already
     * existing.
     */
    MainActivity launch(Intent intent) {
        // What FirebaseInitProvider does on a device before the activity starts.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        return activity;
    }

    MainActivity launch() {
        return launch(null);
    }

    /** No connected active network, as MainActivity judges it. */
    void goOffline() {
        // Null active network info makes ConnectivityManager report no active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for up to 10 s of real time (for background work). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    static long ago(long minutes) {
        // Epoch milliseconds for the given minutes before now; for example, ago(5) is now minus
        // 300000 ms.
        return System.currentTimeMillis() - minutes * 60 * 1000;
    }

    String loadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    int cacheMode() {
        return webView.getSettings().getCacheMode();
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** The page at url finished loading with this title, as the WebView reports it. */
    void finishPage(String url, String title) {
        // The throwaway WebView overrides only getTitle, so the client reads the given title while
        // the real webView's state is untouched.
        client().onPageFinished(new WebView(activity) {
            @Override
            public String getTitle() {
                return title;
            }
        }, url);
    }

    String header() {
        return ((TextView) activity.findViewById(R.id.cacheTimeText)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search: root itself is checked first, then children in index order, and the
        // first match wins; null when nothing matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(ViewGroup group, int index) {
        return ((TextView) group.getChildAt(index)).getText().toString();
    }

    /** The titles that a list dialog shows, in order. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Each row is built fresh through the adapter with no recycled view; a row without
        // android.R.id.text1 is read as a bookmark row from R.id.bookmarkTitle.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(android.R.id.text1);
            titles.add((title != null ? title : (TextView) row.findViewById(R.id.bookmarkTitle)).getText().toString());
        }
        return titles;
    }

    /** Opens the header menu and clicks the item whose text ends with label. */
    void menu(String label) {
        click(R.id.menuBtn);
        // The menu opened by menuBtn is taken to be the latest popup window shown.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        clickText((ViewGroup) popup.getContentView(), label);
    }

    /**
     * Only direct children are searched, and matching on the end lets a label match an item with
     * extra leading text. If no child matches it throws AssertionError, so a missing item fails
     * the test.
     */
    static void clickText(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView && text(group, i).endsWith(label)) {
                group.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }
}
