/*
 * Checks actions that carry the page outside the WebView or act on its content. These are sharing,
 * opening in an external browser, text copied through the JavaScript bridge named Android, and the
 * download listener for both HTTP files and data: image URLs. Results are read from Robolectric
 * shadows: started intents, the clipboard, queued download requests, completed-download counts and
 * the latest toast.
 */
package com.ay.addressacademy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Share, open in browser, the page's copy-link bridge and downloads from the page. */
public class PageActionsTest extends AppTestSupport {

    @Test
    public void shareSendsTitleAndUrl() {
        launch();
        menu("Share Page");
        // The share intent is wrapped in a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is the WebView title, a blank line, then the current URL.
        assertEquals(webView.getTitle() + "\n\n" + HOME, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openInBrowserViewsThePageOrSaysNothingCan() {
        launch();
        menu("Open in Browser");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(HOME), view.getData());

        // With activity checking on, nothing resolves the view intent, so a toast replaces the
        // launch.
        shadowOf(app).checkActivities(true);
        menu("Open in Browser");
        assertEquals("No web browser found to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageCopyLinkPutsTextOnClipboard() {
        launch();
        // The bridge is taken as registered on the WebView and called directly, the way page
        // script would call it.
        MainActivity.WebAppInterface bridge = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        bridge.copyToClipboard(HOME + "quiz/7");
        // Idling lets the posted clipboard and toast work run before they are read.
        idle();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(HOME + "quiz/7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("📋 Copied to Clipboard!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpDownloadIsEnqueuedWithCookieAndUserAgent() {
        launch();
        // The cookie set for the page's URL must go out as a "cookie" header, next to the user
        // agent the listener received.
        CookieManager.getInstance().setCookie(HOME, "sid=42");
        shadowOf(webView).getDownloadListener().onDownloadStart(HOME + "files/notes.pdf", "TestAgent",
                "attachment; filename=notes.pdf", "application/pdf", 100);
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(Uri.parse(HOME + "files/notes.pdf"), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("cookie", "sid=42")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertEquals("Download Started...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataImagesAreWrittenToDownloadsAndBadOnesFail() throws Exception {
        launch();
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        // Seven arbitrary bytes, base64-encoded and sent once as image/png and once as image/jpeg.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        String base64 = Base64.getEncoder().encodeToString(image);
        listener.onDownloadStart("data:image/png;base64," + base64, "TestAgent", "", "image/png", 0);
        listener.onDownloadStart("data:image/jpeg;base64," + base64, "TestAgent", "", "image/jpeg", 0);

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Each image must land in the public Downloads directory as LearnPortal_, digits, then an
        // extension taken from the MIME type, and both are registered as completed downloads.
        File[] png = dir.listFiles((d, name) -> name.matches("LearnPortal_\\d+\\.png"));
        File[] jpg = dir.listFiles((d, name) -> name.matches("LearnPortal_\\d+\\.jpg"));
        assertEquals(1, png.length);
        assertEquals(1, jpg.length);
        assertArrayEquals(image, Files.readAllBytes(png[0].toPath()));
        assertEquals(2, shadowOf(app.getSystemService(DownloadManager.class)).getCompletedDownloadsCount());

        // A payload of just "=" cannot be decoded, so this download fails with a toast.
        listener.onDownloadStart("data:image/png;base64,=", "TestAgent", "", "image/png", 0);
        assertEquals("Data URL Download Failed", ShadowToast.getTextOfLatestToast());
    }
}
