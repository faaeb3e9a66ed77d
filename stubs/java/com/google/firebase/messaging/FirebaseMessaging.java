// Stand-in for Firebase Messaging: f() is the instance, i() the push token. The token is made on
// the device (a random id kept for the process) since no Firebase project is reachable here.
package com.google.firebase.messaging;

import java.util.UUID;

import tasks.ResultTask;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging f() { return instance; }

    public ResultTask<String> i() { return new ResultTask<>(token); }
}
