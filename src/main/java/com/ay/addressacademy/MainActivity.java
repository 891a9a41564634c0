/*
 * Shows the learn portal site inside a WebView and picks a WebView cache mode for every page load
 * from a saved Live/Basic switch, the network state and a downloaded list of URLs that are always
 * fetched fresh. State lives in three SharedPreferences files: the page cache file holds settings
 * flags plus one Long save time per page URL, the history file maps each URL to "millis###title",
 * and the bookmark file maps each URL to "millis###title###group". Portal navigation is routed
 * through loadPage. The WebViewClient callbacks record history and save times once a page
 * finishes, and the menu dialogs read the same preferences back to list history, saved pages and
 * bookmarks. onCreate has to look up the views and open the preferences before any setup method or
 * the first loadPage runs.
 */
package com.ay.addressacademy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single-activity browser shell; every helper below reads or writes the fields declared here, and
 * all of them run on the main thread except the body of the dynamic-rules fetch.
 */
public class MainActivity extends AppCompatActivity {

    private WebView myWebView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Mixes two kinds of entry in one file: settings (live_mode, is_first_run,
     * last_bookmark_group, dynamic_links_json, last_json_fetch_time) and one Long per page URL
     * holding the time it was last saved. The cleanup code tells them apart only by value type, so
     * last_json_fetch_time, being a Long, is treated like a page entry there.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Keyed by URL with a "millis###title" value, so each URL keeps only its latest visit.
     */
    private SharedPreferences historyPreferences;
    /**
     * Keyed by URL with a "millis###title###group" value; an entry with only two fields is read as
     * group "General" by the bookmarks dialog.
     */
    private SharedPreferences bookmarkPreferences;

    private TextView cacheTimeText;
    private TextView newInfoBtn;
    private ImageView redownloadBtn;
    private ImageView infoBtn;
    private SwitchMaterial liveModeSwitch;
    private ProgressBar progressBar;
    private ImageView menuBtn;
    private ImageView downloadListBtn;
    private ImageView bookmarkBtn;

    /**
     * Page that the bookmark star, share, open-in-browser and cleanup header act on. loadPage,
     * shouldOverrideUrlLoading, onPageFinished and the new-information button all overwrite it.
     */
    private String currentUrl = "https://learnportal.example/";
    /**
     * Mirrors the "live_mode" preference; changed only by the switch listener.
     */
    private boolean isLiveModeEnabled = false;

    /**
     * Group given to the next bookmark made with the star; persisted as "last_bookmark_group" by
     * saveBookmark.
     */
    private String lastUsedGroup = "General";

    /**
     * Expected to hold a JSON array of objects, each with optional "link_short" and "link_full"
     * string arrays, as read by parseDynamicJson.
     */
    private static final String DYNAMIC_JSON_URL = "https://learnportal.example/app/link/dynamic.json";

    // JSON চেক করার সময়ের ব্যবধান (মিলি-সেকেন্ডে): ৫ ঘণ্টা
    private static final long JSON_CHECK_INTERVAL = 5 * 60 * 60 * 1000;

    // ডাইনামিক লিংক ম্যানেজমেন্ট
    private List<String> shortLinkList = new ArrayList<>();
    /**
     * Exact-match URLs, paired with shortLinkList above for prefix matches. parseDynamicJson
     * refills both, and both are only written and read on the main thread because the background
     * fetch posts its parse back to the main looper.
     */
    private List<String> fullLinkList = new ArrayList<>();

    /**
     * Order matters here: the saved link rules are loaded before the first loadPage so
     * isDynamicUrl already sees them, while the network fetch is asynchronous, so the very first
     * page may still be classified with the older saved rules.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        myWebView = findViewById(R.id.webview);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        progressBar = findViewById(R.id.progressBar);
        cacheTimeText = findViewById(R.id.cacheTimeText);
        newInfoBtn = findViewById(R.id.newInfoBtn);
        redownloadBtn = findViewById(R.id.redownloadBtn);
        infoBtn = findViewById(R.id.infoBtn);
        menuBtn = findViewById(R.id.menuBtn);
        bookmarkBtn = findViewById(R.id.bookmarkBtn);
        downloadListBtn = findViewById(R.id.downloadListBtn);
        liveModeSwitch = findViewById(R.id.liveModeSwitch);

        // Three separate files keep page save times, visit history and bookmarks apart, so
        // clearing page data leaves history and bookmarks untouched.
        sharedPreferences = getSharedPreferences("PageCachePrefs", MODE_PRIVATE);
        historyPreferences = getSharedPreferences("VisitHistoryPrefs", MODE_PRIVATE);
        bookmarkPreferences = getSharedPreferences("BookmarkPrefs", MODE_PRIVATE);

        lastUsedGroup = sharedPreferences.getString("last_bookmark_group", "General");

        // The switch is set before setupHeaderLogic attaches its checked-change listener, so
        // restoring the state here shows no popup and triggers no reload.
        isLiveModeEnabled = sharedPreferences.getBoolean("live_mode", false);
        liveModeSwitch.setChecked(isLiveModeEnabled);

        // setupWebSettings sets the starting cache mode; setupPrintSystem installs the
        // WebViewClient and the "Android" JavaScript bridge that injectScripts depends on.
        setupWebSettings();
        setupPrintSystem();
        setupSwipeRefresh();
        setupHeaderLogic();
        setupDownloadManager();

        // ✅ ডাইনামিক লিংকের নিয়ম লোড করা
        loadSavedDynamicRules();
        checkAndFetchDynamicRules(); // সময় হলে নতুন ডাটা আনবে

        // Puts the Firebase Messaging token in a cookie for the portal domain with Max-Age
        // 31536000 seconds, which is 365 days, so it travels with later requests to the portal.
        // flush writes the cookie store to disk. If the task fails, no cookie is set. The callback
        // is asynchronous, so the first page request may leave before the cookie exists.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    String token = task.getResult();
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    String cookie = "fcm_token=" + token + "; path=/; domain=learnportal.example; Max-Age=31536000";
                    cookieManager.setCookie("https://learnportal.example", cookie);
                    cookieManager.flush();
                });

        String startUrl = currentUrl;

        // A notification can pass a "url" extra; it replaces the home page only if it is non-empty
        // and isPortalUrl accepts it, otherwise the app opens at currentUrl.
        if (getIntent().getExtras() != null) {
            String notificationUrl = getIntent().getExtras().getString("url");
            if (notificationUrl != null && !notificationUrl.isEmpty() && isPortalUrl(notificationUrl)) {
                startUrl = notificationUrl;
            }
        }

        // History older than 90 days is pruned once per launch, before any new visit is recorded.
        cleanOldHistory();

        // On first launch the welcome popup is posted 1500 ms later so the window is laid out
        // before showAtLocation runs. The flag is written inside the runnable, after the popup
        // call returns.
        if (sharedPreferences.getBoolean("is_first_run", true)) {
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                String title = "স্বাগতম!";
                String msg = "ডিফল্টভাবে 'Basic Mode' চালু আছে। এটি পেজগুলো অফলাইনে পড়ার জন্য সেভ করে রাখে। লাইভ আপডেটের জন্য সুইচটি অন করুন।";

                showModeDescriptionPopup(title, msg);

                sharedPreferences.edit().putBoolean("is_first_run", false).apply();
            }, 1500);
        }

        // The chosen start page goes through loadPage so it gets the same cache-mode decision as
        // any other navigation.
        loadPage(startUrl);
    }

    private boolean isPortalUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) return false;
        host = host.toLowerCase(java.util.Locale.ROOT);
        return host.equals("learnportal.example") || host.endsWith(".learnportal.example");
    }

    // ====================================================
    // ✅ ডাইনামিক লিংক লোডার
    // ====================================================

    // ১. অ্যাপ ওপেন হলে সেভ করা পুরনো নিয়মগুলো লোড করবে
    private void loadSavedDynamicRules() {
        // An empty default means nothing was saved yet, so both link lists stay empty and
        // isDynamicUrl returns false for every URL.
        String savedJson = sharedPreferences.getString("dynamic_links_json", "");
        if (!savedJson.isEmpty()) {
            parseDynamicJson(savedJson);
        }
    }

    // ২. নিয়ম চেক করবে: ৫ ঘণ্টা পার হলে ইন্টারনেট থেকে নতুন ডাটা আনবে
    private void checkAndFetchDynamicRules() {
        // A missing fetch time defaults to 0, so the first online launch always fetches. The
        // interval is 18,000,000 ms: fetched at time T, a launch at T plus 4 hours skips, while
        // one at T plus 5 hours and 1 ms fetches.
        long lastFetch = sharedPreferences.getLong("last_json_fetch_time", 0);
        long currentTime = System.currentTimeMillis();

        // যদি ইন্টারনেট থাকে এবং ৫ ঘণ্টার বেশি সময় আগে চেক করা হয়ে থাকে
        if (isNetworkAvailable() && (currentTime - lastFetch > JSON_CHECK_INTERVAL)) {

            // The network read runs off the main thread. currentTime is stored only when the body
            // is non-empty, so a failed fetch is retried on the next launch.
            new Thread(() -> {
                // ইন্টারনেট থেকে JSON টেক্সট ফাইল ডাউনলোড করা
                String jsonData = fetchJsonFromUrl(DYNAMIC_JSON_URL);

                if (jsonData != null && !jsonData.isEmpty()) {
                    // ফাইল পাওয়া গেলে সেভ করা
                    sharedPreferences.edit()
                            .putString("dynamic_links_json", jsonData)
                            .putLong("last_json_fetch_time", currentTime)
                            .apply();

                    // মেইন থ্রেডে ফিরে এসে নতুন নিয়ম প্রয়োগ করা
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                        // Parsing on the main looper keeps the list writes on the same thread that
                        // reads them in loadPage and onPageFinished.
                        parseDynamicJson(jsonData);
                    });
                }
            }).start();
        }
    }

    // JSON ফাইল ডাউনলোড করার ফাংশন
    private String fetchJsonFromUrl(String urlString) {
        // Returns the whole response body or null. getInputStream throws for error responses and
        // timeouts, which land in the catch and give null. readLine drops line breaks, so lines
        // are joined directly; JSON between tokens does not need them.
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(10000); // ১০ সেকেন্ড টাইমআউট
            urlConnection.setReadTimeout(10000);

            // try-with-resources closes the reader, and the finally disconnects even when reading
            // throws.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                return result.toString();
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // JSON থেকে ডাটা পড়ার ফাংশন
    private void parseDynamicJson(String jsonString) {
        try {
            shortLinkList.clear();
            fullLinkList.clear();

            JSONArray rootArray = new JSONArray(jsonString);

            for (int i = 0; i < rootArray.length(); i++) {
                JSONObject item = rootArray.getJSONObject(i);

                // Short Links লোড করা
                if (item.has("link_short")) {
                    JSONArray shorts = item.getJSONArray("link_short");
                    for (int j = 0; j < shorts.length(); j++) {
                        shortLinkList.add(shorts.getString(j));
                    }
                }

                // Full Links লোড করা
                if (item.has("link_full")) {
                    JSONArray fulls = item.getJSONArray("link_full");
                    for (int j = 0; j < fulls.length(); j++) {
                        fullLinkList.add(fulls.getString(j));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ====================================================
    // ✅ ডাইনামিক লিংক চেকার
    // ====================================================
    private boolean isDynamicUrl(String url) {
        if (url == null) return false;

        // ১. ফুল লিংকের সাথে মিলিয়ে দেখা (Exact Match)
        for (String fullLink : fullLinkList) {
            if (url.equals(fullLink)) {
                return true;
            }
        }

        // ২. শর্ট লিংকের সাথে মিলিয়ে দেখা (Start With)
        for (String shortLink : shortLinkList) {
            if (url.startsWith(shortLink)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Colours the header icons and wires every header control; runs once from onCreate after the
     * views exist.
     */
    private void setupHeaderLogic() {
        redownloadBtn.setImageTintList(android.content.res.ColorStateList.valueOf(Color.BLUE));
        infoBtn.setImageTintList(android.content.res.ColorStateList.valueOf(Color.DKGRAY));
        menuBtn.setImageTintList(android.content.res.ColorStateList.valueOf(Color.BLACK));
        downloadListBtn.setImageTintList(android.content.res.ColorStateList.valueOf(Color.parseColor("#006400")));
        bookmarkBtn.setColorFilter(Color.DKGRAY);

        // Makes the label match the state restored in onCreate.
        updateSwitchText(isLiveModeEnabled);

        // Bypasses loadPage and sets LOAD_NO_CACHE directly. That mode stays in force for reloads
        // until the next loadPage picks another. The header and star are updated later by
        // onPageStarted and onPageFinished.
        newInfoBtn.setOnClickListener(v -> {
            if (isNetworkAvailable()) {
                Toast.makeText(MainActivity.this, "Loading Latest Updates...", Toast.LENGTH_SHORT).show();
                currentUrl = "https://learnportal.example/app/new-information/";
                myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                myWebView.loadUrl(currentUrl);
            } else {
                Toast.makeText(MainActivity.this, "Update Check Failed: No Internet", Toast.LENGTH_SHORT).show();
            }
        });

        downloadListBtn.setVisibility(View.VISIBLE);
        downloadListBtn.setOnClickListener(v -> showDownloadsDialog());

        // Persists the new mode first so a relaunch keeps it. Live reloads the page only when
        // online. Basic always calls loadPage, which offline shows the saved copy or the not-found
        // dialog.
        liveModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isLiveModeEnabled = isChecked;
            sharedPreferences.edit().putBoolean("live_mode", isChecked).apply();
            updateSwitchText(isChecked);

            if (isLiveModeEnabled) {
                String title = "Live Mode Enabled";
                String msg = "এখন অ্যাপটি সরাসরি সার্ভার থেকে নতুন ডাটা লোড করবে।";

                showModeDescriptionPopup(title, msg);
                Toast.makeText(MainActivity.this, "Live Mode ON", Toast.LENGTH_SHORT).show();

                if (isNetworkAvailable()) {
                    loadPage(currentUrl);
                }
            } else {
                String title = "Basic Mode Enabled";
                String msg = "এখন অ্যাপটি আগের সেভ করা ডাটা দেখাবে (অফলাইন)। নতুন পেজ ভিজিট করলে তা সেভ হবে।";

                showModeDescriptionPopup(title, msg);
                Toast.makeText(MainActivity.this, "Basic Mode ON (Saved Data)", Toast.LENGTH_SHORT).show();
                loadPage(currentUrl);
            }
        });

        // Reload keeps whatever cache mode the last loadPage or button set.
        redownloadBtn.setOnClickListener(v -> {
            if (isNetworkAvailable()) {
                Toast.makeText(MainActivity.this, "Refreshing...", Toast.LENGTH_SHORT).show();
                myWebView.reload();
            } else {
                Toast.makeText(MainActivity.this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            }
        });

        infoBtn.setOnClickListener(v -> showHelpDialog());
        menuBtn.setOnClickListener(v -> showCustomPopupMenu(v));

        // Toggles by currentUrl. An existing entry is removed; otherwise the page is saved into
        // lastUsedGroup right away, and the popup only offers to move it to another group.
        bookmarkBtn.setOnClickListener(v -> {
            if (bookmarkPreferences.contains(currentUrl)) {
                bookmarkPreferences.edit().remove(currentUrl).apply();
                updateBookmarkIcon(currentUrl);
                Toast.makeText(MainActivity.this, "Bookmark Removed", Toast.LENGTH_SHORT).show();
            } else {
                saveBookmark(currentUrl, myWebView.getTitle(), lastUsedGroup);
                updateBookmarkIcon(currentUrl);
                showAutoSavePopup(bookmarkBtn);
            }
        });
    }

    /**
     * The guard matters because this also runs from the delayed first-run runnable, when the
     * activity may already be finishing.
     */
    private void showModeDescriptionPopup(String title, String message) {
        if (isFinishing()) return;

        LinearLayout layout = new LinearLayout(MainActivity.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.parseColor("#E0F7FA"));
        layout.setPadding(30, 20, 30, 20);

        LinearLayout headerLayout = new LinearLayout(MainActivity.this);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);

        TextView tvTitle = new TextView(MainActivity.this);
        tvTitle.setText(title);
        tvTitle.setTextSize(16);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextColor(Color.parseColor("#006064"));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tvTitle.setLayoutParams(titleParams);

        ImageView btnClose = new ImageView(MainActivity.this);
        btnClose.setImageResource(android.R.drawable.ic_delete);
        btnClose.setColorFilter(Color.GRAY);
        btnClose.setPadding(10, 10, 10, 10);

        headerLayout.addView(tvTitle);
        headerLayout.addView(btnClose);
        layout.addView(headerLayout);

        TextView tvMsg = new TextView(MainActivity.this);
        tvMsg.setText(message);
        tvMsg.setTextSize(14);
        tvMsg.setTextColor(Color.BLACK);
        tvMsg.setPadding(0, 10, 0, 0);
        layout.addView(tvMsg);

        // Focusable together with outside-touchable and a non-null background lets a touch outside
        // the popup dismiss it.
        PopupWindow popupWindow = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);

        // Shown 180 px below the top of the content view, which also supplies the window token.
        popupWindow.showAtLocation(getWindow().getDecorView().<View>findViewById(android.R.id.content), android.view.Gravity.TOP, 0, 180);

        // Auto-dismiss after 5 s; the close button cancels the pending runnable before dismissing.
        final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable dismissRunnable = () -> {
            if (popupWindow.isShowing()) popupWindow.dismiss();
        };
        handler.postDelayed(dismissRunnable, 5000);

        btnClose.setOnClickListener(v -> {
            handler.removeCallbacks(dismissRunnable);
            popupWindow.dismiss();
        });
    }

    /**
     * Builds "millis###title###group" and overwrites any earlier entry for the same URL, so
     * re-saving moves the bookmark and refreshes its time. Example: a page titled "Algebra" saved
     * into "Math" becomes "<now>###Algebra###Math". A null WebView title is stored as "Page". The
     * group also becomes the default for the next bookmark.
     */
    private void saveBookmark(String url, String title, String groupName) {
        if (title == null) title = "Page";
        String data = System.currentTimeMillis() + "###" + title + "###" + groupName;
        bookmarkPreferences.edit().putString(url, data).apply();

        lastUsedGroup = groupName;
        sharedPreferences.edit().putString("last_bookmark_group", groupName).apply();
    }

    /**
     * Called only after saveBookmark has already stored the page, so dismissing the popup leaves
     * it in lastUsedGroup.
     */
    private void showAutoSavePopup(View anchor) {
        LinearLayout layout = new LinearLayout(MainActivity.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.parseColor("#333333"));
        layout.setPadding(30, 20, 30, 20);

        TextView infoText = new TextView(MainActivity.this);
        infoText.setText("Saved to: " + lastUsedGroup);
        infoText.setTextColor(Color.WHITE);
        infoText.setTextSize(14);
        layout.addView(infoText);

        // Suggestions come from getAllGroups; threshold 1 shows them after a single typed
        // character.
        List<String> allGroups = getAllGroups();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, allGroups);

        AutoCompleteTextView input = new AutoCompleteTextView(MainActivity.this);
        input.setHint("Type to change group...");
        input.setHintTextColor(Color.LTGRAY);
        input.setTextColor(Color.WHITE);
        input.setTextSize(14);
        input.setAdapter(adapter);
        input.setThreshold(1);
        input.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.WHITE));
        layout.addView(input);

        Button btnChange = new Button(MainActivity.this);
        btnChange.setText("Update Group");
        btnChange.setTextSize(12);
        btnChange.setBackgroundColor(Color.parseColor("#FF8C00"));
        btnChange.setTextColor(Color.WHITE);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 80);
        params.topMargin = 10;
        params.gravity = android.view.Gravity.END;

        btnChange.setLayoutParams(params);
        layout.addView(btnChange);

        // Fixed 600 px width, shifted 300 px left of the star so it stays on screen near the right
        // edge.
        PopupWindow popupWindow = new PopupWindow(layout, 600, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor, -300, 20);

        // Dismissed after 5.5 s unless the input gains focus, which cancels the timer so typing is
        // not cut off.
        final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        final Runnable dismissRunnable = () -> {
            if (popupWindow.isShowing()) popupWindow.dismiss();
        };
        handler.postDelayed(dismissRunnable, 5500);

        // Blank input is ignored. Otherwise the bookmark for currentUrl at click time is rewritten
        // with the new group and a fresh timestamp, and that group becomes lastUsedGroup.
        btnChange.setOnClickListener(v -> {
            String newGroup = input.getText().toString().trim();
            if (!newGroup.isEmpty()) {
                saveBookmark(currentUrl, myWebView.getTitle(), newGroup);
                Toast.makeText(MainActivity.this, "Moved to " + newGroup, Toast.LENGTH_SHORT).show();
                popupWindow.dismiss();
            }
        });

        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) handler.removeCallbacks(dismissRunnable);
        });
    }

    /**
     * "General" is always offered even with no bookmarks. Entries with fewer than three fields add
     * no group. A HashSet removes duplicates, so the returned order is not defined.
     */
    private List<String> getAllGroups() {
        Map<String, ?> all = bookmarkPreferences.getAll();
        Set<String> groups = new HashSet<>();
        groups.add("General");

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String val = entry.getValue().toString();
            String[] parts = val.split("###");
            if (parts.length >= 3) {
                groups.add(parts[2]);
            }
        }
        return new ArrayList<>(groups);
    }

    /**
     * Gold when the exact URL string is a bookmark key, dark grey otherwise.
     */
    private void updateBookmarkIcon(String url) {
        if (bookmarkPreferences.contains(url)) {
            bookmarkBtn.setColorFilter(Color.parseColor("#FFD700"));
        } else {
            bookmarkBtn.setColorFilter(Color.DKGRAY);
        }
    }

    /**
     * A new popup is built on every tap. Entries whose target starts with ACTION_ run local
     * actions; the others are portal URLs passed to loadPage.
     */
    private void showCustomPopupMenu(View anchorView) {
        LinearLayout layout = new LinearLayout(MainActivity.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(20, 20, 20, 20);
        layout.setElevation(10);

        addMenuItem(layout, "🏠 Home Page", "https://learnportal.example/");
        addMenuItem(layout, "⭐ Bookmarks", "ACTION_BOOKMARKS");
        addMenuItem(layout, "🕒 Visit & Download History", "ACTION_HISTORY");
        addMenuItem(layout, "ℹ️ About App", "https://learnportal.example/app/about/");
        addMenuItem(layout, "📥 New Version Download", "https://learnportal.example/app/download/");
        addMenuItem(layout, "more", "https://learnportal.example/app/more/");
        addMenuItem(layout, "📤 Share Page", "ACTION_SHARE");
        addMenuItem(layout, "🖨 Print Page", "ACTION_PRINT");
        addMenuItem(layout, "🗑 Clear Saved Data", "ACTION_CLEAR_DATA");
        addMenuItem(layout, "🌐 Open in Browser", "ACTION_OPEN_IN_BROWSER");

        TextView versionView = new TextView(MainActivity.this);
        versionView.setText("App Version : 1.1");
        versionView.setGravity(android.view.Gravity.CENTER);
        versionView.setTextColor(Color.GRAY);
        versionView.setPadding(0, 20, 0, 20);
        layout.addView(versionView);

        PopupWindow popupWindow = new PopupWindow(layout, 550, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setElevation(10);
        popupWindow.showAsDropDown(anchorView, -200, 0);
    }

    /**
     * The url argument doubles as an action token, checked against the ACTION_ strings before it
     * is treated as a page address. Each item is followed by a 1 px grey divider.
     */
    private void addMenuItem(LinearLayout parentLayout, String title, String url) {
        TextView tv = new TextView(MainActivity.this);
        tv.setText(title);
        tv.setTextSize(16);
        tv.setTextColor(Color.BLACK);
        tv.setPadding(20, 30, 20, 30);
        tv.setBackgroundResource(android.R.drawable.list_selector_background);

        tv.setOnClickListener(v -> {
            if (url.equals("ACTION_CLEAR_DATA")) {
                showClearCacheDialog();
            } else if (url.equals("ACTION_HISTORY")) {
                showHistoryDialog();
            } else if (url.equals("ACTION_BOOKMARKS")) {
                showBookmarksDialog();
            } else if (url.equals("ACTION_PRINT")) {
                performPrint();
            } else if (url.equals("ACTION_SHARE")) {
                performShare();
            } else if (url.equals("ACTION_OPEN_IN_BROWSER")) {
                performOpenInBrowser();
            } else {
                loadPage(url);
            }
        });

        parentLayout.addView(tv);
        View line = new View(MainActivity.this);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        line.setBackgroundColor(Color.LTGRAY);
        parentLayout.addView(line);
    }

    /**
     * Static text describing the two modes; it reads no state.
     */
    private void showHelpDialog() {
        new AlertDialog.Builder(this)
                .setTitle("মোড সম্পর্কে তথ্য")
                .setMessage("🔹 বেসিক মোড (Basic Mode):\nএই মোডে ইন্টারনেট থাকলেও অ্যাপটি আগের সেভ করা পেজগুলো দেখাবে।\n\n🔸 লাইভ মোড (Live Mode):\nএই মোডে অ্যাপটি সর্বদা সার্ভার থেকে নতুন তথ্য লোড করবে।")
                .setPositiveButton("বুঝেছি", (dialog, which) -> dialog.dismiss())
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Label and colour follow the boolean passed in, not the switch's own state.
     */
    private void updateSwitchText(boolean isLive) {
        if (isLive) {
            liveModeSwitch.setText("Live Mode");
            liveModeSwitch.setTextColor(Color.parseColor("#008000"));
        } else {
            liveModeSwitch.setText("Basic Mode");
            liveModeSwitch.setTextColor(Color.parseColor("#555555"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ====================================================
    // ✅ LOAD PAGE LOGIC
    // ====================================================
    private void loadPage(String url) {
        // Cache-mode table: online with the new-information page, the download page or a dynamic
        // URL gives LOAD_NO_CACHE; online with any other page gives LOAD_DEFAULT in Live mode and
        // LOAD_CACHE_ELSE_NETWORK in Basic mode; offline with a recorded save time gives
        // LOAD_CACHE_ELSE_NETWORK; offline without one gives the dialog and no load. The mode is a
        // WebView-wide setting, so it also governs later reloads. currentUrl is updated even when
        // nothing loads.
        currentUrl = url;
        WebSettings settings = myWebView.getSettings();

        if (isNetworkAvailable()) {

            boolean isDynamic = isDynamicUrl(url);

            // ১. শর্ত চেক:
            // যদি পেজটি 'নিউ ইনফরমেশন' না হয়,
            // যদি 'ডাউনলোড' পেজ না হয়,
            // যদি JSON এর ডাইনামিক লিংক না হয়,
            // তবেই শুধুমাত্র এটি Live Mode এ চালু হবে।

            if (url.equals("https://learnportal.example/app/new-information/") ||
                    url.equals("https://learnportal.example/app/download/") ||
                    isDynamic) {

                // এই পেজগুলো সবসময় ক্যাশ ছাড়া সার্ভার থেকে লোড হবে
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

                if(isDynamic) {
                    Toast.makeText(MainActivity.this, "Updating Data...", Toast.LENGTH_SHORT).show();
                }

            } else {

                // ✅ শুধুমাত্র সাধারণ পেজগুলোর জন্য এই লাইনটি কাজ করবে:

                if (isLiveModeEnabled) {
                    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                } else {
                    settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }

            }

            myWebView.loadUrl(url);

        } else {
            // A key here exists only if onPageFinished ran online for this exact URL string, so
            // "…/page" and "…/page/" count as different pages.
            if (sharedPreferences.contains(url)) {
                settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                myWebView.loadUrl(url);
            } else {
                showOfflineErrorDialog();
            }
        }

        // Runs on every path, including the offline dialog, so the header and star always describe
        // the requested URL.
        updateCacheHeader(url);
        updateBookmarkIcon(url);
    }

    /**
     * Not cancelable, so the user must pick a button; the positive one lists pages that have a
     * saved copy.
     */
    private void showOfflineErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Offline & Not Found")
                .setMessage("আপনি এই পেজটি অনলাইনে থাকা অবস্থায় ভিজিট করেননি অথবা ডাউনলোড করেননি।\n\nঅনুগ্রহ করে অনলাইনে গিয়ে পেজটি ভিজিট করুন অথবা 'Go to Download Folder' এ ক্লিক করে সেভ করা পেজগুলো দেখুন।")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Go to Download Folder", (dialog, which) -> {
                    dialog.dismiss();
                    showDownloadsDialog();
                })
                .setNegativeButton("Close", (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show();
    }

    /**
     * Builds a two-line label, a coloured bold status line and a smaller grey age line. Example:
     * online in Basic mode with a copy saved 3 minutes ago gives "🕒 Basic Mode\nLast download: 3
     * min ago". The second spans start at statusTitle.length() + 1 to skip the newline; lengths
     * count UTF-16 units, so emoji stay aligned with fullString.
     */
    private void updateCacheHeader(String url) {
        long lastTime = sharedPreferences.getLong(url, 0);
        String timeText = (lastTime == 0) ? "Not saved yet" : getTimeAgo(lastTime);
        String statusTitle;
        String subTitle;
        int color;

        if (isNetworkAvailable()) {
            if (isLiveModeEnabled) {
                statusTitle = "🟢 Live Mode";
                subTitle = "Last download: " + timeText;
                color = Color.parseColor("#008000");
            } else {
                statusTitle = "🕒 Basic Mode";
                subTitle = "Last download: " + timeText;
                color = Color.parseColor("#FF8C00");
            }
        } else {
            statusTitle = "🔴 Offline Mode";
            subTitle = "Last download: " + timeText;
            color = Color.RED;
        }

        String fullString = statusTitle + "\n" + subTitle;
        SpannableString ss = new SpannableString(fullString);

        ss.setSpan(new ForegroundColorSpan(color), 0, statusTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, statusTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.6f), statusTitle.length() + 1, fullString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.DKGRAY), statusTitle.length() + 1, fullString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        cacheTimeText.setText(ss);
    }

    /**
     * Integer division truncates. Examples: 150,000 ms gives "2 min ago", 7,200,000 ms gives "2 hr
     * ago", 90,000,000 ms gives "1 days ago". A time in the future gives a negative diff and "Just
     * now".
     */
    private String getTimeAgo(long time) {
        long diff = System.currentTimeMillis() - time;
        if (diff < 60 * 1000) return "Just now";
        else if (diff < 60 * 60 * 1000) return (diff / (60 * 1000)) + " min ago";
        else if (diff < 24 * 60 * 60 * 1000) return (diff / (60 * 60 * 1000)) + " hr ago";
        else return (diff / (24 * 60 * 60 * 1000)) + " days ago";
    }

    /**
     * JavaScript must be on for injectScripts and the "Android" bridge. LOAD_CACHE_ELSE_NETWORK is
     * only the starting mode; loadPage replaces it on every navigation. Mixed content is never
     * allowed, so http subresources on https pages are blocked.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebSettings() {
        WebSettings settings = myWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        myWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Handles two kinds of download. data: URLs are decoded in-process and written to the public
     * Downloads folder. All other URLs go to the system DownloadManager.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupDownloadManager() {
        myWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // The Base64 payload is everything after the first comma. The extension is ".png" only
            // when the MIME type contains "png"; any other type is named ".jpg".
            // addCompletedDownload registers the written file so it appears among system downloads
            // with a notification.
            if (url.startsWith("data:")) {
                try {
                    String base64String = url.substring(url.indexOf(",") + 1);
                    String extension = mimeType.contains("png") ? ".png" : ".jpg";
                    String fileName = "LearnPortal_" + System.currentTimeMillis() + extension;
                    byte[] data = android.util.Base64.decode(base64String, android.util.Base64.DEFAULT);
                    File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(downloadDir, fileName);
                    try (java.io.FileOutputStream os = new java.io.FileOutputStream(file)) {
                        os.write(data);
                    }
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.addCompletedDownload(fileName, "Image downloaded", true, mimeType, file.getAbsolutePath(), file.length(), true);
                    Toast.makeText(getApplicationContext(), "Image Downloaded", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Data URL Download Failed", Toast.LENGTH_SHORT).show();
                }
            } else {
                try {
                    // The WebView's cookies and user agent are copied onto the request so the
                    // server sees the same session that requested the file.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Downloading file...");
                    // The name is taken from Content-Disposition, the URL or the MIME type, and
                    // the same name is used for the title and the destination file.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    request.setTitle(fileName);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Download Started...", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Download Failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Offline, the spinner is stopped at once. Online, onPageFinished stops it when the reload
     * completes.
     */
    private void setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (isNetworkAvailable()) {
                myWebView.reload();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(MainActivity.this, "No Internet", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reports only whether an active network is connected, not whether the portal answers; every
     * offline branch in this class depends on it.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Despite its name, this also installs the navigation and progress clients; the "Android" name
     * must match the calls made by the injected scripts.
     */
    private void setupPrintSystem() {
        myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Non-http schemes such as tel: or mailto: go to other apps, and a missing handler
                // shows a toast. Off-portal web links open externally. Portal links go through
                // loadPage so each navigation gets its own cache mode. Returning true in every
                // case stops the WebView's own load, because loadPage issues loadUrl itself.
                if (url == null) return false;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "App not installed for this link", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                if (!isPortalUrl(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception ignored) {}
                    return true;
                }

                currentUrl = url;
                loadPage(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
                updateCacheHeader(url);
                updateBookmarkIcon(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                injectScripts();
                currentUrl = url;

                String title = view.getTitle();
                if (title != null && !title.isEmpty()) {
                    saveToHistory(url, title);
                }

                // The save time is written when online and the mode is Live, the URL is dynamic,
                // or no time is stored yet. In Basic mode, revisiting an already saved page keeps
                // its first time, so the header age keeps growing. Offline, nothing is written.
                if (isNetworkAvailable()) {
                    boolean isDynamic = isDynamicUrl(url);

                    boolean isAlreadyCached = sharedPreferences.contains(url);
                    if (isLiveModeEnabled || isDynamic || !isAlreadyCached) {
                        sharedPreferences.edit().putLong(url, System.currentTimeMillis()).apply();
                    }
                }
                updateCacheHeader(url);
                updateBookmarkIcon(url);
            }
        });

        // Progress 100 hides the bar; any lower value shows it again.
        myWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * One row type for the history, saved pages and bookmark lists. toString returns the title
     * because ArrayAdapter's filter matches against toString, so searches match titles only.
     */
    private static class HistoryItem {
        String url, title, group;
        long timestamp;

        HistoryItem(String u, String t, long time, String g) {
            url = u;
            title = t;
            timestamp = time;
            group = g;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Overwrites the URL's entry, so history keeps one row per URL with its latest visit time.
     */
    private void saveToHistory(String url, String title) {
        String data = System.currentTimeMillis() + "###" + title;
        historyPreferences.edit().putString(url, data).apply();
    }

    /**
     * 90 days is 7,776,000,000 ms, beyond the int range, which is why the literal is 90L. Every
     * entry whose first field is older than the cutoff is removed in one batched edit.
     */
    private void cleanOldHistory() {
        long cutoff = System.currentTimeMillis() - (90L * 24 * 60 * 60 * 1000);
        Map<String, ?> all = historyPreferences.getAll();
        SharedPreferences.Editor editor = historyPreferences.edit();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String val = entry.getValue().toString();
            String[] parts = val.split("###");
            if (parts.length >= 1) {
                if (Long.parseLong(parts[0]) < cutoff) {
                    editor.remove(entry.getKey());
                }
            }
        }
        editor.apply();
    }

    /**
     * A saved page is a history entry whose URL also has a save time in the page cache file. The
     * row shows that save time, with the visit time as the getLong fallback. With none found, only
     * a message is shown.
     */
    private void showDownloadsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("📂 Downloaded Pages");
        Map<String, ?> all = historyPreferences.getAll();
        List<HistoryItem> downloadedList = new ArrayList<>();

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String url = entry.getKey();
            String val = entry.getValue().toString();
            if (sharedPreferences.contains(url)) {
                String[] parts = val.split("###");
                if (parts.length >= 2) {
                    long visitTime = Long.parseLong(parts[0]);
                    long actualTime = sharedPreferences.getLong(url, visitTime);
                    String title = parts[1];
                    downloadedList.add(new HistoryItem(url, title, actualTime, ""));
                }
            }
        }

        if (downloadedList.isEmpty()) {
            builder.setMessage("No downloaded pages found.");
            builder.setPositiveButton("Close", null);
            builder.show();
            return;
        }

        // Newest save time first; the adapter is built after sorting, so the filter's unfiltered
        // copy keeps this order.
        Collections.sort(downloadedList, (o1, o2) -> Long.compare(o2.timestamp, o1.timestamp));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        final EditText searchInput = new EditText(this);
        searchInput.setHint("Search downloads...");
        layout.addView(searchInput);
        final ListView listView = new ListView(this);
        layout.addView(listView);
        builder.setView(layout);
        // simple_list_item_2 is paired with text1 as the field id so the base getView can bind;
        // the override then sets both lines itself.
        final ArrayAdapter<HistoryItem> adapter = new ArrayAdapter<HistoryItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, downloadedList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = view.findViewById(android.R.id.text1);
                TextView text2 = view.findViewById(android.R.id.text2);
                HistoryItem item = getItem(position);
                text1.setText(item.title);
                text1.setTypeface(null, Typeface.BOLD);
                String timeAgo = getTimeAgo(item.timestamp);
                text2.setText(timeAgo + "  ✅ Saved Offline");
                text2.setTextColor(Color.parseColor("#F5FFFA"));
                return view;
            }
        };
        listView.setAdapter(adapter);

        // Each keystroke re-runs the adapter filter with the whole current text.
        searchInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}
        });
        builder.setNegativeButton("Close", null);
        final AlertDialog dialog = builder.create();

        // getItem reads the filtered list, so the position matches the row the user tapped.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            HistoryItem selected = adapter.getItem(position);
            loadPage(Objects.requireNonNull(selected).url);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Lists every history entry, newest visit first, marking rows whose URL also has a save time.
     * With no history the dialog shows an empty list.
     */
    private void showHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Visit & Download History");
        Map<String, ?> all = historyPreferences.getAll();
        List<HistoryItem> historyList = new ArrayList<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String url = entry.getKey();
            String val = entry.getValue().toString();
            String[] parts = val.split("###");
            if (parts.length >= 2) {
                long time = Long.parseLong(parts[0]);
                String title = parts[1];
                historyList.add(new HistoryItem(url, title, time, ""));
            }
        }
        Collections.sort(historyList, (o1, o2) -> Long.compare(o2.timestamp, o1.timestamp));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);
        final EditText searchInput = new EditText(this);
        searchInput.setHint("Search history...");
        layout.addView(searchInput);
        final ListView listView = new ListView(this);
        layout.addView(listView);
        builder.setView(layout);

        // The row check reads the page cache file each time a row is bound, so the mark reflects
        // the current state rather than the state when the dialog opened.
        final ArrayAdapter<HistoryItem> adapter = new ArrayAdapter<HistoryItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, historyList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text1 = view.findViewById(android.R.id.text1);
                TextView text2 = view.findViewById(android.R.id.text2);
                HistoryItem item = getItem(position);
                text1.setText(item.title);
                text1.setTypeface(null, Typeface.BOLD);
                String timeAgo = getTimeAgo(item.timestamp);
                if (sharedPreferences.contains(item.url)) {
                    text2.setText(timeAgo + "  ✅ Downloaded");
                } else {
                    text2.setText(timeAgo);
                }
                text2.setTextColor(Color.GREEN);
                return view;
            }
        };
        listView.setAdapter(adapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}
        });
        // Sorting goes through the adapter, which sorts its unfiltered list; applying the search
        // again shows the new order.
        builder.setNeutralButton("Filter", null);
        builder.setNegativeButton("Close", null);
        final AlertDialog dialog = builder.create();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            HistoryItem selected = adapter.getItem(position);
            loadPage(Objects.requireNonNull(selected).url);
            dialog.dismiss();
        });
        dialog.show();
        // Set after show(): a builder's button listener closes the dialog, hiding the new order.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> showFilterOptions(searchInput.getText(), adapter));
    }

    /**
     * Sorts through the adapter and then re-applies the current search text. Option 2 compares
     * titles ignoring case, so "algebra" comes before "Biology".
     */
    private void showFilterOptions(CharSequence query, ArrayAdapter<HistoryItem> adapter) {
        String[] options = {"Sort by Time (Newest)", "Sort by Time (Oldest)", "Sort by Name (A-Z)"};
        new AlertDialog.Builder(this)
                .setTitle("Filter History")
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            adapter.sort((o1, o2) -> Long.compare(o2.timestamp, o1.timestamp));
                            break;
                        case 1:
                            adapter.sort((o1, o2) -> Long.compare(o1.timestamp, o2.timestamp));
                            break;
                        case 2:
                            adapter.sort((o1, o2) -> o1.title.compareToIgnoreCase(o2.title));
                            break;
                    }
                    adapter.getFilter().filter(query);
                }).show();
    }

    /**
     * Reads every bookmark into an unfiltered master list and collects its groups; a two-field
     * value gets group "General".
     */
    private void showBookmarksDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("🔖 Bookmarked Pages");
        Map<String, ?> all = bookmarkPreferences.getAll();
        List<HistoryItem> fullBookmarkList = new ArrayList<>();
        Set<String> groups = new HashSet<>();
        groups.add("All");

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String url = entry.getKey();
            String val = entry.getValue().toString();
            String[] parts = val.split("###");
            if (parts.length >= 2) {
                long time = Long.parseLong(parts[0]);
                String title = parts[1];
                String group = (parts.length >= 3) ? parts[2] : "General";
                fullBookmarkList.add(new HistoryItem(url, title, time, group));
                groups.add(group);
            }
        }

        // Natural String order can place a group before "All", for example "Algebra" sorts ahead
        // of it, so "All" is removed and put back at index 0. Uppercase names also sort before
        // lowercase ones.
        List<String> groupList = new ArrayList<>(groups);
        Collections.sort(groupList);
        groupList.remove("All");
        groupList.add(0, "All");

        // Checked after the groups are gathered; with no bookmarks only an OK message appears.
        if (fullBookmarkList.isEmpty()) {
            builder.setMessage("No bookmarks yet.");
            builder.setPositiveButton("OK", null);
            builder.show();
            return;
        }
        Collections.sort(fullBookmarkList, (o1, o2) -> Long.compare(o2.timestamp, o1.timestamp));

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setPadding(20, 20, 20, 20);
        final EditText searchInput = new EditText(this);
        searchInput.setHint("Search bookmarks...");
        rootLayout.addView(searchInput);

        HorizontalScrollView groupScroll = new HorizontalScrollView(this);
        LinearLayout groupLayout = new LinearLayout(this);
        groupLayout.setOrientation(LinearLayout.HORIZONTAL);
        groupLayout.setPadding(0, 15, 0, 15);
        groupScroll.addView(groupLayout);
        rootLayout.addView(groupScroll);

        final ListView listView = new ListView(this);
        // Zero height with weight 1 lets the list take the space left between the group bar and
        // the close button.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        listView.setLayoutParams(listParams);
        rootLayout.addView(listView);

        Button btnClose = new Button(this);
        btnClose.setText("Close");
        btnClose.setBackgroundColor(Color.BLACK);
        rootLayout.addView(btnClose);

        builder.setView(rootLayout);
        final AlertDialog dialog = builder.create();

        btnClose.setOnClickListener(v -> dialog.dismiss());

        // currentList backs the adapter until the first search, after which the adapter's filter
        // keeps its own copy; so changes go through the adapter and the search is applied again.
        // fullBookmarkList is the unfiltered master that the group buttons rebuild the list from.
        final List<HistoryItem> currentList = new ArrayList<>(fullBookmarkList);
        // Resource id 0 is passed because getView inflates item_bookmark itself and reuses
        // convertView when given one.
        final ArrayAdapter<HistoryItem> adapter = new ArrayAdapter<HistoryItem>(this, 0, currentList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bookmark, parent, false);
                }
                TextView title = convertView.findViewById(R.id.bookmarkTitle);
                TextView time = convertView.findViewById(R.id.bookmarkTime);
                TextView grp = convertView.findViewById(R.id.bookmarkGroup);
                ImageView deleteBtn = convertView.findViewById(R.id.deleteBookmarkBtn);
                HistoryItem item = getItem(position);

                if (item != null) {
                    title.setText(item.title);
                    grp.setText("📂 " + item.group);
                    String tAgo = getTimeAgo(item.timestamp);
                    if (sharedPreferences.contains(item.url)) {
                        time.setText(tAgo + "  ✅ Downloaded");
                    } else {
                        time.setText(tAgo);
                    }
                    time.setTextColor(Color.GREEN);

                    // The listener is set again on each bind, so a recycled row always deletes the
                    // item it currently shows.
                    deleteBtn.setOnClickListener(v -> new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Delete Bookmark")
                            .setMessage("Remove this bookmark?")
                            .setPositiveButton("Yes", (d, w) -> {
                                // The entry leaves the preferences, the master list and the adapter,
                                // so switching groups cannot bring it back. The star is refreshed
                                // in case the current page was the one deleted.
                                bookmarkPreferences.edit().remove(item.url).apply();
                                fullBookmarkList.remove(item);
                                remove(item);
                                getFilter().filter(searchInput.getText());
                                updateBookmarkIcon(currentUrl);
                                Toast.makeText(MainActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                            })
                            .setNegativeButton("No", null)
                            .show());
                }
                return convertView;
            }
        };
        listView.setAdapter(adapter);

        // Each button highlights itself, rebuilds the adapter from the master list for its group
        // or for all, then re-applies the search text so the filter works on the new contents.
        for (String groupName : groupList) {
            Button btn = new Button(this);
            btn.setText(groupName);
            btn.setPadding(20, 0, 20, 0);
            btn.setTextSize(12);
            btn.setTextColor(Color.WHITE);
            btn.setBackgroundColor(groupName.equals("All") ? Color.parseColor("#FF8C00") : Color.LTGRAY);
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 80);
            btnParams.setMargins(5, 0, 5, 0);
            btn.setLayoutParams(btnParams);

            btn.setOnClickListener(v -> {
                for (int i = 0; i < groupLayout.getChildCount(); i++) {
                    groupLayout.getChildAt(i).setBackgroundColor(Color.LTGRAY);
                }
                v.setBackgroundColor(Color.parseColor("#FF8C00"));
                adapter.clear();
                if (groupName.equals("All")) {
                    adapter.addAll(fullBookmarkList);
                } else {
                    for (HistoryItem b : fullBookmarkList) {
                        if (b.group.equals(groupName)) {
                            adapter.add(b);
                        }
                    }
                }
                adapter.getFilter().filter(searchInput.getText());
            });
            groupLayout.addView(btn);
        }

        searchInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void afterTextChanged(Editable s) {}
        });

        // The tapped page opens through loadPage and the dialog closes.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            HistoryItem selected = adapter.getItem(position);
            loadPage(Objects.requireNonNull(selected).url);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Runs two snippets in the loaded page. The first replaces window.print so page print buttons
     * call the native print flow. The second, if an element with id copy-link-btn exists, copies
     * the text of the first .quiz-link-text element, or else the page URL, through the bridge on
     * click.
     */
    private void injectScripts() {
        myWebView.loadUrl("javascript:(function() { " + "window.print = function() { Android.printPage(); }; " + "})()");
        myWebView.loadUrl("javascript:(function() { " + " var copyBtn = document.getElementById('copy-link-btn'); " + " if (copyBtn) { " + "   copyBtn.addEventListener('click', function(e) { " + "     var textToCopy = 'https://learnportal.example'; " + "      " + "     if(document.querySelector('.quiz-link-text')) { " + "        textToCopy = document.querySelector('.quiz-link-text').innerText; " + "     } else if (window.location.href) { " + "        textToCopy = window.location.href; " + "     } " + "     Android.copyToClipboard(textToCopy); " + "   }); " + " } " + "})()");
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void printPage() {
            runOnUiThread(() -> performPrint());
        }

        @JavascriptInterface
        public void copyToClipboard(String text) {
            runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext, "📋 Copied to Clipboard!", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Falls back to a fixed title when the page has none and to the portal address when currentUrl
     * is empty, then lets the user pick the target app.
     */
    private void performShare() {
        String title = myWebView.getTitle();
        String url = currentUrl;
        if (title == null || title.isEmpty()) {
            title = "Learn Portal Page";
        }
        String shareText = title + "\n\n" + (url == null || url.isEmpty() ? "https://learnportal.example" : url);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * startActivity is called whatever resolveActivity returns; with no handler, the thrown
     * exception ends in the toast.
     */
    private void performOpenInBrowser() {
        try {
            Uri webpage = Uri.parse(currentUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(this, "No web browser found to open this link.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The document is named after the page title or else the app name; any exception ends the
     * attempt without a message.
     */
    private void performPrint() {
        try {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            if (printManager != null) {
                String docName = myWebView.getTitle();
                if (docName == null || docName.isEmpty()) {
                    docName = getString(R.string.app_name) + " Document";
                }
                PrintDocumentAdapter printAdapter = myWebView.createPrintDocumentAdapter(docName);
                printManager.print(docName, printAdapter, new PrintAttributes.Builder().build());
            }
        } catch (Exception e) {}
    }

    /**
     * Cutoffs in ms: 10 days is 864,000,000 and 60 days is 5,184,000,000, which exceeds the int
     * maximum of 2,147,483,647, so the L suffix makes each product long. The last option passes
     * cutoff 0 with clearAll true.
     */
    private void showClearCacheDialog() {
        String[] options = {"Older than 10 days", "Older than 15 days", "Older than 30 days", "Older than 60 days", "Clear All Cache"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete Saved Data");
        builder.setItems(options, (dialog, which) -> {
            long now = System.currentTimeMillis();
            long cutoff = now;
            switch (which) {
                case 0:
                    cutoff = now - (10 * 24 * 60 * 60 * 1000L);
                    break;
                case 1:
                    cutoff = now - (15 * 24 * 60 * 60 * 1000L);
                    break;
                case 2:
                    cutoff = now - (30 * 24 * 60 * 60 * 1000L);
                    break;
                case 3:
                    cutoff = now - (60 * 24 * 60 * 60 * 1000L);
                    break;
                case 4:
                    cutoff = 0;
                    break;
            }
            performCacheCleanup(cutoff, which == 4);
        });
        builder.show();
    }

    /**
     * Clear all empties the WebView cache and the whole page cache file, including the dynamic
     * rules, fetch time, first-run flag and last group, then writes live_mode back. The age option
     * removes only Long entries older than the cutoff and cache files by modification time.
     * History and bookmarks are never touched.
     */
    private void performCacheCleanup(long cutoffTime, boolean clearAll) {
        if (clearAll) {
            myWebView.clearCache(true);
            sharedPreferences.edit().clear().apply();
            sharedPreferences.edit().putBoolean("live_mode", isLiveModeEnabled).apply();
            Toast.makeText(this, "All cache deleted!", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, ?> allEntries = sharedPreferences.getAll();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            int deletedCount = 0;
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                Object v = entry.getValue();
                // Page save times are the Longs here, but last_json_fetch_time is one too, so an
                // old fetch time is removed and the next launch fetches the rules again.
                if (v instanceof Long) {
                    if ((Long) v < cutoffTime) {
                        editor.remove(entry.getKey());
                        deletedCount++;
                    }
                }
            }
            editor.apply();
            deleteFilesOlderThan(getCacheDir(), cutoffTime);
            deleteFilesOlderThan(getExternalCacheDir(), cutoffTime);
            Toast.makeText(this, "Deleted old data (" + deletedCount + " pages removed)", Toast.LENGTH_SHORT).show();
        }
        // The header for the current page is redrawn, so it shows "Not saved yet" once its time is
        // removed.
        updateCacheHeader(currentUrl);
    }

    /**
     * Recurses into subfolders and deletes only files; folders themselves stay. A null directory,
     * such as an unavailable external cache, returns at once.
     */
    private void deleteFilesOlderThan(File dir, long cutoffTime) {
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFilesOlderThan(file, cutoffTime);
                } else {
                    if (file.lastModified() < cutoffTime) file.delete();
                }
            }
        }
    }

    /**
     * Back steps through the WebView's history first and leaves the activity only when there is
     * nothing to go back to.
     */
    @Override
    public void onBackPressed() {
        if (myWebView.canGoBack()) myWebView.goBack();
        else super.onBackPressed();
    }
}
