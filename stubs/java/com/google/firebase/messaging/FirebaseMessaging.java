// Stand-in for Firebase Messaging: f() is the instance, i() the push token. The token is made on
// the device (a random id kept for the process) since no Firebase project is reachable here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging f() { return instance; }

    public Task<String> i() { return new Task<>(token, null); }
}
