/*
 * Checks the push service under Robolectric. It verifies that a new token replaces the old one and
 * that a routed message posts a notification whose tap opens MainActivity at that route under
 * DEFAULT_BASE. It also checks that a message without a route posts nothing and that routes able
 * to leave the base open index.php instead. Finally, it checks that a repeated event id replaces
 * its notification. Most checks go through receive, which builds a RemoteMessage and reads back
 * the active notifications.
 */
package xyz.bradatix.gemmacreations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GemmaMessagingServiceTest {
    private final GemmaMessagingService service = Robolectric.buildService(GemmaMessagingService.class).create().get();
    private final NotificationManager notifications = service.getSystemService(NotificationManager.class);

    /** Receives a message of data pairs; gives the text, title and intent of the notifications showing. */
    private String receive(String... pairs) {
        Bundle b = new Bundle();
        // Arguments alternate key and value, so an odd count indexes past the end.
        for (int i = 0; i < pairs.length; i += 2) b.putString(pairs[i], pairs[i + 1]);
        service.onMessageReceived(new RemoteMessage(b));
        // Each notification appends text|title|intent URI with no separator between notifications,
        // so an empty result means nothing was posted.
        String shown = "";
        for (StatusBarNotification s : notifications.getActiveNotifications())
            shown += s.getNotification().extras.get(Notification.EXTRA_TEXT) + "|" + s.getNotification().extras.get(Notification.EXTRA_TITLE)
                    + "|" + shadowOf(s.getNotification().contentIntent).getSavedIntent().toUri(0);
        return shown;
    }

    @Test
    public void newTokenIsKept() {
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        assertEquals("token-2", service.getSharedPreferences("alex_push_v1", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void messageWithRouteShowsNotificationThatOpensItsPage() {
        // The expected title is the default welcome; the intent URI joins the route to
        // DEFAULT_BASE and names MainActivity as its component.
        assertEquals("New pieces|Alex-Studio|" + AppSettings.DEFAULT_BASE
                        + "catalog.php?id=7#Intent;component=xyz.bradatix.gemmacreations/.MainActivity;end",
                receive("route", "catalog.php?id=7", "gcm.n.e", "1", "gcm.n.body", "New pieces"));
        // Clearing first makes the next receive read only its own notification.
        notifications.cancelAll();
        // A message with no body is expected to get a generic text.
        assertEquals("There is new activity in Alex-Studio.", receive("route", "x.php").split("\\|")[0]);
    }

    @Test
    public void messageWithoutRouteShowsNothing() {
        assertEquals("", receive("gcm.n.e", "1", "gcm.n.body", "New pieces"));
    }

    @Test
    public void routeLeavingTheBaseOpensIndex() {
        // These routes try to leave the base through a scheme and host, a leading slash, dot
        // segments, a backslash, encoded dots, and an encoded slash in the query.
        for (String route : new String[]{"https://evil.example/x.php", "/x.php", "a/../x.php", "..\\x.php", "%2e%2e/x.php", "x.php?a=%2f"}) {
            notifications.cancelAll();
            // Splitting on | and ; puts the intent's data at index 2, which ends with #Intent.
            assertEquals(route, AppSettings.DEFAULT_BASE + "index.php#Intent", receive("route", route).split("[|;]")[2]);
        }
    }

    @Test
    public void sameEventReplacesItsNotification() {
        receive("route", "x.php", "event_id", "e1");
        receive("route", "y.php", "event_id", "e1");
        receive("route", "y.php", "event_id", "e2");
        // The two e1 messages share one notification, so three messages leave 2.
        assertEquals(2, notifications.getActiveNotifications().length);
    }
}
