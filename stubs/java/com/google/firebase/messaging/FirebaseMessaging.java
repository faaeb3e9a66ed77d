// Stand-in for Firebase Messaging: getToken() gives the push token. The token is made on
// the device (a random id kept for the process) since no Firebase project is reachable here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() { return instance; }

    public Task<String> getToken() { return new Task<>(token, null); }
}
