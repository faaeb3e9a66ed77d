/*
 * Handles Firebase Cloud Messaging callbacks. For each incoming message it logs a summary, then
 * handleDataMessage acknowledges the message and may request a settings update, and only after
 * that the same data map goes to the core event buffer and the superclass. A refreshed
 * registration token is stored in the core's cloudNotifyIdPref preference.
 */
package com.alsaro;

import com.alsaro.net.BaseNetwork;
import com.alsaro.util.AppUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.Map;

public class BaseNotify
    extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Map<String, String> dataMap = null;
        try {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            dataMap = remoteMessage.getData();

            String type = remoteMessage.getMessageType();
            String messageId = remoteMessage.getMessageId();

            String notifyText = type + "; " + messageId;
            if (notification != null) {
                notifyText += "; " + notification.a();
            }
            notifyText += "; " + dataMap.toString();

            AppLog.infoFor(this, "Received message: " + notifyText);
        } catch (Exception e) {
            // if the log statement itself fails, at least log the id
            AppLog.infoFor(this, "Received message: " + remoteMessage.getMessageId());
        }

        // Log the remaining message fields
        AppLog.debugFor(this, "Message: " + remoteMessage.C());
        AppLog.debugFor(this, "Message: " + remoteMessage.B());
        AppLog.debugFor(this, "Message: " + remoteMessage.z());
        AppLog.debugFor(this, "Message: " + remoteMessage.v());
        AppLog.debugFor(this, "Message: " + remoteMessage.D());

        // Handle the data payload and pass it on to the event buffer
        handleDataMessage(remoteMessage.getData());
        // Runs after handleDataMessage, so the acknowledgement and any settings request are issued
        // before the event buffer sees the data.
        AppCore.getInstance().eventBuffer.sendEvents(remoteMessage.getData());

        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token)
    {
        // Indicate we received a new Instance ID token
        super.onNewToken(token);
        AppLog.infoFor(this, "id token received");

        // Each new token overwrites the stored one, so the preference holds the most recent token
        // received here.
        AppCore.getInstance().cloudNotifyIdPref.setValue(token);
    }

    public void handleDataMessage(Map<String, String> dataMap)
    {
        // A missing type becomes an empty string because switching on a null String throws
        // NullPointerException; the empty type then falls to the default branch.
        String type = AppUtils.nullToEmpty(dataMap.get("type"));
        String subject = dataMap.get("subject");
        String msgid = dataMap.get("msgid");

        // Acknowledge all messages that include a msgid
        if (AppUtils.isNotEmpty(msgid)) {
            // The acknowledgement is sent before the type is checked, so even unknown types are
            // acknowledged when they carry a msgid.
            BaseNetwork.sendMessageReceived(msgid, new Date(), null);
        }

        switch (type) {
        case "notify":
        case "status":
        case "probe":
            // Example: type probe with msgid m1 is acknowledged and triggers updateSettings; type
            // status without a msgid only logs this error.
            if (AppUtils.isEmpty(msgid)) {
                AppLog.errorFor(this, "Status message is missing msgid");
                break;
            }
            // request full settings update
            BaseNetwork.updateSettings(null);
            break;
        default:
            // Log any other messages
            AppLog.debugFor(this, "Unknown cloud message type: " + type);
            break;
        }
    }
}
