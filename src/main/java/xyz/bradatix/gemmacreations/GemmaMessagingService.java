/*
 * Receives Firebase Cloud Messaging callbacks and hands new registration tokens and routed data
 * messages to PushSupport.
 */
package xyz.bradatix.gemmacreations;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GemmaMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushSupport.updateToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String route = message.getData().get("route");
        // Messages without a route data field are dropped, even when they carry a notification.
        if (route == null) return;

        // Fallback text used when the notification part or its body is absent.
        String body = "There is new activity in Alex-Studio.";
        if (message.getNotification() != null && message.getNotification().getBody() != null)
            body = message.getNotification().getBody();
        PushSupport.display(this, route, body, message.getData().get("event_id"));
    }
}
