package com.ay.addressacademy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Ambil URL dari data payload (data key: "url")
        String targetUrl = "";
        if (remoteMessage.getData().size() > 0) {
            // This is null when the data has no "url" key; the check before putExtra handles that.
            targetUrl = remoteMessage.getData().get("url");
        }

        // Data-only messages have no notification block, so they show nothing here and their "url"
        // is dropped.
        if (remoteMessage.getNotification() != null) {
            showNotification(
                remoteMessage.getNotification().getTitle(),
                remoteMessage.getNotification().getBody(),
                targetUrl
            );
        }
    }

    private void showNotification(String title, String message, String targetUrl) {
        // Intent ini yang membawa URL ke MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Kirim URL ke MainActivity lewat Intent Extra
        if (targetUrl != null && !targetUrl.isEmpty()) {
            intent.putExtra("url", targetUrl);
        }

        // FLAG_IMMUTABLE meets the rule that Android 12 and later require a mutability flag.
        // FLAG_ONE_SHOT lets the tap fire only once. FLAG_UPDATE_CURRENT puts this message's url
        // into a pending intent that an earlier, untapped notification left behind.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String channelId = "address_academy_channel";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later require a channel. Creating an existing channel id again does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Address Academy Notif", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 makes each new message replace the previous notification.
        notificationManager.notify(0, builder.build());
    }
}
