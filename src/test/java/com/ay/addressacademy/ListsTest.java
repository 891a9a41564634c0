/*
 * Exercises the bookmark star and its group popup, the bookmarks, history and downloaded-pages
 * dialogs, and the clear-saved-data menu, all through the app's own views. Data is seeded before
 * launch in the formats the app reads. Bookmarks are keyed by URL and hold time###title###group.
 * History entries hold time###title. A page's save time is a long in the cache file, keyed by URL.
 * After search text is typed, steps poll with waitFor rather than a single idle, because the
 * filtered list updates later.
 */
package com.ay.addressacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Bookmarks, visit history, downloaded pages and clearing saved data. */
public class ListsTest extends AppTestSupport {
    /**
     * One day in minutes, the unit that ago takes.
     */
    static final long DAY = 24 * 60;

    static PorterDuffColorFilter tint(int color) {
        // The star's tint is compared against a filter built the same way, with SRC_ATOP.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    String rowTime(ListView list, int position) {
        // The second text line of a history row holds the age text and the downloaded mark.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void starBookmarksThePageAndRemovesIt() {
        launch();
        ImageView star = activity.findViewById(R.id.bookmarkBtn);
        // The first click bookmarks the current page, HOME, in group General; the second removes
        // it and the tint returns to dark gray.
        click(R.id.bookmarkBtn);
        assertTrue(bookmarks.getString(HOME, "").endsWith("###General"));
        assertEquals(tint(Color.parseColor("#FFD700")), star.getColorFilter());
        click(R.id.bookmarkBtn);
        assertFalse(bookmarks.contains(HOME));
        assertEquals(tint(Color.DKGRAY), star.getColorFilter());
    }

    @Test
    public void bookmarkPopupMovesToTypedGroupWhichNextBookmarksUse() {
        launch();
        click(R.id.bookmarkBtn);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ViewGroup content = (ViewGroup) popup.getContentView();
        AutoCompleteTextView input = find(content, AutoCompleteTextView.class);
        Button update = find(content, Button.class);
        // Pressing update with the group field unchanged keeps the popup open and the group
        // General; only after Exams is typed does the bookmark move, the popup close and a toast
        // confirm it.
        update.performClick();
        assertTrue(popup.isShowing());
        assertTrue(bookmarks.getString(HOME, "").endsWith("###General"));

        input.setText("Exams");
        update.performClick();
        assertFalse(popup.isShowing());
        assertTrue(bookmarks.getString(HOME, "").endsWith("###Exams"));
        assertEquals("Moved to Exams", ShadowToast.getTextOfLatestToast());

        // A new page bookmarked afterwards lands in Exams, the group last used.
        client().shouldOverrideUrlLoading(webView, HOME + "lesson/1");
        click(R.id.bookmarkBtn);
        assertTrue(bookmarks.getString(HOME + "lesson/1", "").endsWith("###Exams"));
    }

    @Test
    public void bookmarksDialogListsNewestFirstByGroupAndOpensATap() {
        // Values are time###title###group. Titles sort by that time, descending, so c (3000) is
        // listed first.
        bookmarks.edit().putString(HOME + "a", "1000###Algebra###Math").putString(HOME + "b", "2000###Biology###Science")
                .putString(HOME + "c", "3000###Calculus###Math").apply();
        launch();
        menu("Bookmarks");
        AlertDialog bookmarkDialog = dialog();
        ListView list = find(bookmarkDialog.getWindow().getDecorView(), ListView.class);
        assertEquals(List.of("Calculus", "Biology", "Algebra"), titles(list));
        // The group chips are the children of the scroll view's first child: All, then the groups.
        // Chip 1, Math, filters the list to Calculus and Algebra.
        ViewGroup groups = (ViewGroup) find(bookmarkDialog.getWindow().getDecorView(), HorizontalScrollView.class).getChildAt(0);
        assertEquals(List.of("All", "Math", "Science"), List.of(text(groups, 0), text(groups, 1), text(groups, 2)));
        groups.getChildAt(1).performClick();
        assertEquals(List.of("Calculus", "Algebra"), titles(list));

        // Position 1 in the Math-filtered list is Algebra, so the tap loads HOME + "a" and closes
        // the dialog.
        list.performItemClick(null, 1, 0);
        idle();
        assertEquals(HOME + "a", loadedUrl());
        assertFalse(bookmarkDialog.isShowing());
    }

    @Test
    public void bookmarkSearchFiltersByTitleAndDeleteAsksThenRemoves() throws Exception {
        bookmarks.edit().putString(HOME + "a", "1000###Algebra###Math").putString(HOME + "b", "2000###Biology###Science")
                .putString(HOME + "c", "3000###Botany###Science").apply();
        launch();
        menu("Bookmarks");
        ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
        // Row 0 is Botany (time 3000). Its delete button asks first, and the positive button
        // removes it from both the preferences and the open list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteBookmarkBtn).performClick();
        idle();
        AlertDialog confirm = dialog();
        assertEquals("Remove this bookmark?", shadowOf(confirm).getMessage().toString());
        clickButton(confirm, AlertDialog.BUTTON_POSITIVE);
        assertFalse(bookmarks.contains(HOME + "c"));
        assertEquals(List.of("Biology", "Algebra"), titles(list));

        EditText search = find(list.getRootView(), EditText.class);
        // Search text and the chosen group chip filter together. With "Bio" typed, chip 1 shows
        // nothing and All shows Biology alone.
        search.setText("Bio");
        waitFor(() -> list.getAdapter().getCount() == 1);
        ViewGroup groups = (ViewGroup) find(list.getRootView(), HorizontalScrollView.class).getChildAt(0);
        groups.getChildAt(1).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(List.of(), titles(list));
        groups.getChildAt(0).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteBookmarkBtn).performClick();
        idle();
        clickButton(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(List.of(), titles(list));
        // Clearing the search shows what is left after both deletions: Algebra alone.
        search.setText("");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("Algebra"), titles(list));
    }

    @Test
    public void emptyListsSaySo() {
        launch();
        menu("Bookmarks");
        // With nothing stored, each dialog shows a message instead of a list.
        assertEquals("No bookmarks yet.", shadowOf(dialog()).getMessage().toString());
        click(R.id.downloadListBtn);
        assertEquals("No downloaded pages found.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void historyDialogSortsMarksDownloadsSearchesAndOpens() throws Exception {
        // Visits 30, 20 and 10 minutes ago, listed newest first. Only a has a save time in the
        // cache file, so only its row carries the Downloaded mark.
        history.edit().putString(HOME + "z", ago(30) + "###Zoology").putString(HOME + "a", ago(20) + "###Algebra")
                .putString(HOME + "m", ago(10) + "###Math").apply();
        cache.edit().putLong(HOME + "a", ago(20)).apply();
        launch();
        menu("Visit & Download History");
        AlertDialog historyDialog = dialog();
        ListView list = find(historyDialog.getWindow().getDecorView(), ListView.class);
        assertEquals(List.of("Math", "Algebra", "Zoology"), titles(list));
        assertEquals("10 min ago", rowTime(list, 0));
        assertEquals("20 min ago  ✅ Downloaded", rowTime(list, 1));

        // The neutral button opens a sort chooser. Options 2, 1 and 0 must give the orders in
        // matching rows: title A–Z, oldest first, and newest first. The history dialog stays open
        // after each pick.
        String[][] orders = {{"Algebra", "Math", "Zoology"}, {"Zoology", "Algebra", "Math"}, {"Math", "Algebra", "Zoology"}};
        int[] options = {2, 1, 0};
        for (int i = 0; i < options.length; i++) {
            clickButton(historyDialog, AlertDialog.BUTTON_NEUTRAL);
            shadowOf(dialog()).clickOnItem(options[i]);
            List<String> order = List.of(orders[i]);
            waitFor(() -> titles(list).equals(order));
            assertTrue(historyDialog.isShowing());
            assertEquals(order, titles(list));
        }

        find(list.getRootView(), EditText.class).setText("Zoo");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("Zoology"), titles(list));
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(HOME + "z", loadedUrl());
    }

    @Test
    public void downloadedPagesListSavedHistoryBySaveTimeAndOpen() throws Exception {
        // Only a and c have save times, so only they are listed. They are ordered by save time,
        // newest first: a, saved 60 minutes ago, comes before c, saved 120 minutes ago, though c
        // was visited later.
        history.edit().putString(HOME + "a", ago(5) + "###Algebra").putString(HOME + "b", ago(4) + "###Biology")
                .putString(HOME + "c", ago(3) + "###Chemistry").apply();
        cache.edit().putLong(HOME + "a", ago(60)).putLong(HOME + "c", ago(120)).apply();
        launch();
        click(R.id.downloadListBtn);
        ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
        assertEquals(List.of("Algebra", "Chemistry"), titles(list));

        find(list.getRootView(), EditText.class).setText("Chem");
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(HOME + "c", loadedUrl());
    }

    @Test
    public void clearSavedDataByAgeThenAllKeepsLiveMode() throws Exception {
        // Pages saved 11 and 9 days ago. Option 0 must remove only the older entry and the cache
        // file dated 11 days back, which puts its cutoff between the two ages. live_mode and
        // last_bookmark_group are seeded to see which settings outlive a full clear.
        cache.edit().putLong(HOME + "old", ago(11 * DAY)).putLong(HOME + "new", ago(9 * DAY)).putBoolean("live_mode", true)
                .putString("last_bookmark_group", "Math").apply();
        launch();
        File oldFile = new File(activity.getCacheDir(), "old.bin");
        File newFile = new File(activity.getCacheDir(), "new.bin");
        Files.write(oldFile.toPath(), new byte[1]);
        Files.write(newFile.toPath(), new byte[1]);
        assertTrue(oldFile.setLastModified(ago(11 * DAY)));
        menu("Clear Saved Data");
        shadowOf(dialog()).clickOnItem(0);
        assertFalse(cache.contains(HOME + "old"));
        assertTrue(cache.contains(HOME + "new"));
        assertEquals("Deleted old data (1 pages removed)", ShadowToast.getTextOfLatestToast());
        assertFalse(oldFile.exists());
        assertTrue(newFile.exists());

        menu("Clear Saved Data");
        // Option 4 clears everything except live_mode, including last_bookmark_group, and also
        // clears the WebView's cache.
        shadowOf(dialog()).clickOnItem(4);
        assertEquals(Map.of("live_mode", true), cache.getAll());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
    }
}
