package xyz.bradatix.gemmacreations;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Keeps the push token and shows push messages as notifications that open their route. */
final class PushSupport {
    private static final String CHANNEL = "alex_push";

    /** A plain page name with an optional simple query stays under the base; anything else opens index.php. */
    static String target(String route) {
        return route.matches("[\\w-]+\\.\\w+(\\?[\\w=&-]*)?") ? route : "index.php";
    }

    static void updateToken(Context c, String token) {
        c.getSharedPreferences("alex_push_v1", Context.MODE_PRIVATE).edit().putString("token", token).apply();
    }

    static void display(Context c, String route, String body, String eventId) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Alex-Studio", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(c, MainActivity.class).setData(Uri.parse(AppSettings.route(c, route)));
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(AppSettings.welcome(c))
                .setContentText(body)
                .setContentIntent(PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        nm.notify(eventId, 1, n);
    }
}
