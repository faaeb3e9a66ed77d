// Stand-in for a Firebase push message: its type and id; C(), B(), z(), v(), D() are the other
// header fields, under the shrunk names the app calls and only logs.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    public static class Notification {
        private final String text;

        public Notification(String text) { this.text = text; }

        public String a() { return text; }
    }

    private final String type, messageId, from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String type, String messageId, String from, Map<String, String> data, Notification notification) {
        this.type = type;
        this.messageId = messageId;
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public String getMessageType() { return type; }

    public String getMessageId() { return messageId; }

    public String C() { return from; }

    public String B() { return null; }

    public String z() { return null; }

    public long v() { return 0L; }

    public int D() { return 0; }
}
