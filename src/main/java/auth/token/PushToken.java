package auth.token;

/**
 * Result of an instance id request (FirebaseInstanceId.getInstanceId()): the push token under
 * which the server reaches this installation.
 */
public interface PushToken {

    String getToken();
}
