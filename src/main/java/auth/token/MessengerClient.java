package auth.token;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Sends messages to the bound service through the Messenger its binder stands for.
 */
final class MessengerClient {
    private static final String MESSENGER_DESCRIPTOR = "android.os.IMessenger";

    private final Messenger messenger;

    /**
     * Throws when the binder is not a Messenger, so the connection fails instead of sending
     * messages that the service cannot read.
     */
    MessengerClient(IBinder binder) throws RemoteException {
        String descriptor = binder.getInterfaceDescriptor();
        if (!MESSENGER_DESCRIPTOR.equals(descriptor)) {
            throw new RemoteException("Invalid interface descriptor: " + descriptor);
        }
        this.messenger = new Messenger(binder);
    }

    void send(Message message) throws RemoteException {
        messenger.send(message);
    }
}
