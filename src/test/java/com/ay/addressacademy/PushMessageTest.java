/*
 * Checks that push messages given to MyFirebaseMessagingService post a notification on the
 * expected channel whose tap opens MainActivity at the message's url, and that data-only messages
 * post nothing. Each test passes hand-built RemoteMessage objects to one Robolectric-created
 * service, reads the posted notifications back through the NotificationManager shadow, then
 * launches the saved tap intent.
 */
package com.ay.addressacademy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushMessageTest extends AppTestSupport {
    final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    static RemoteMessage message(boolean notification, String url) {
        Bundle bundle = new Bundle();
        // These gcm.n keys give the message a title and body; without them it is data-only, which
        // the second test relies on to see no notification.
        if (notification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "New class");
            bundle.putString("gcm.n.body", "Starts at eight");
        }
        // A null url leaves the key out entirely, so the service sees no url instead of an empty
        // one.
        if (url != null) bundle.putString("url", url);
        return new RemoteMessage(bundle);
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    Intent tap(Notification notification) {
        // The saved intent is what a tap would fire, so tests can inspect and launch it without
        // any UI.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void notificationOpensTheMessagesPage() {
        service.onMessageReceived(message(true, HOME + "app/exam/"));
        service.onMessageReceived(message(true, HOME + "app/notice/"));
        // Index 0 must open the second message's url, so the later message has to be what the
        // first notification in the shadow's list carries.
        Notification shown = notifications().get(0);
        assertEquals("address_academy_channel", shown.getChannelId());
        assertEquals("New class", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts at eight", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), tap(shown).getComponent().getClassName());
        launch(tap(shown));
        assertEquals(HOME + "app/notice/", loadedUrl());
    }

    @Test
    public void dataOnlyMessageShowsNothingAndNoUrlOpensHome() {
        service.onMessageReceived(message(false, HOME + "app/notice/"));
        assertEquals(0, notifications().size());
        // This message has a notification part but no url, so tapping it must still open a page:
        // HOME.
        service.onMessageReceived(message(true, null));
        launch(tap(notifications().get(0)));
        assertEquals(HOME, loadedUrl());
    }
}
