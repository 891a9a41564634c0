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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launches MainActivity as a device would, after FirebaseApp is initialized. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    static final String HOME = "https://learnportal.example/";

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences cache = app.getSharedPreferences("PageCachePrefs", Context.MODE_PRIVATE);
    final SharedPreferences history = app.getSharedPreferences("VisitHistoryPrefs", Context.MODE_PRIVATE);
    final SharedPreferences bookmarks = app.getSharedPreferences("BookmarkPrefs", Context.MODE_PRIVATE);
    MainActivity activity;
    WebView webView;

    MainActivity launch(Intent intent) {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
        return activity;
    }

    MainActivity launch() {
        return launch(null);
    }

    static void setOnline(boolean online) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (!online) shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Opens the header menu and clicks the item whose text ends with label. */
    void menu(String label) {
        click(R.id.menuBtn);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        clickText((ViewGroup) popup.getContentView(), label);
    }

    static void clickText(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().endsWith(label)) {
                child.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }
}
