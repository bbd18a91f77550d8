/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId), which is not
 * served here. Only the members the app calls: getInstance() and getInstanceId(), which returns a
 * real gms Task whose result is the app's auth.token.PushToken. There is no Firebase backend to
 * issue a token, so the instance makes its own: a random id, made once per process, and a token
 * derived from it, the same for every call.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.UUID;

import auth.token.PushToken;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String id;
    private final String token;

    private FirebaseInstanceId() {
        id = UUID.randomUUID().toString();
        byte[] secret = new byte[24];
        new SecureRandom().nextBytes(secret);
        StringBuilder hex = new StringBuilder();
        for (byte b : secret) {
            hex.append(String.format("%02x", b));
        }
        token = id + ":" + hex;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The task is already complete; listeners added to it run on the main thread.
     */
    public Task<PushToken> getInstanceId() {
        TaskCompletionSource<PushToken> source = new TaskCompletionSource<>();
        source.setResult(new InstanceIdResult(token));
        return source.getTask();
    }

    private static final class InstanceIdResult implements PushToken {
        private final String token;

        InstanceIdResult(String token) {
            this.token = token;
        }

        @Override
        public String getToken() {
            return token;
        }
    }
}
