/*
 * Client side of a Binder interface. A subclass gets a Parcel from newParcelWithToken, writes its
 * arguments, and sends it with transactAndRead for a two-way call or transactOneway for a call
 * that does not wait. Both send methods recycle the data Parcel, so the caller must not touch it
 * afterwards.
 */
package app.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    protected final void transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply. The reply is then
            // recycled without reading a result.
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    protected final void transactOneway(int code, Parcel data) {
        try {
            try {
                remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets a RemoteException from transact escape even though the method
            // declares none.
            throw sneakyThrow(thrown);
        }
    }

    protected final Parcel newParcelWithToken() {
        Parcel parcel = Parcel.obtain();
        // The token goes first, because StubBinder checks it with enforceInterface before
        // dispatching an ordinary call.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
