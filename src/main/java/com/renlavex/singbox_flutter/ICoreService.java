/*
 * Defines a Binder interface for a core service: clients register or unregister an ICoreCallback,
 * read a state Bundle, and send one-way invoke requests that carry a transaction id, a method
 * name, a JSON string and an optional file descriptor. Stub.asInterface hands back the local
 * object when the binder lives in the same process, and otherwise wraps the binder in Proxy. Proxy
 * writes each call into a Parcel under a numbered transaction code, and Stub.onTransact on the
 * receiving side reads the same fields in the same order and dispatches to the implementation.
 * _Parcel encodes nullable Parcelables behind an int flag, and Default does nothing.
 */
package com.renlavex.singbox_flutter;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ICoreService extends IInterface {

    Bundle getState() throws RemoteException;

    /**
     * Not declared to throw RemoteException, so Proxy rethrows failures unchecked; the call is
     * one-way and returns nothing to the caller directly.
     */
    void invoke(ICoreCallback cb, long txn, String method, String jsonData,
                ParcelFileDescriptor fd);

    void registerCallback(ICoreCallback cb) throws RemoteException;

    void unregisterCallback(ICoreCallback cb);

    abstract class Stub extends Binder implements ICoreService {

        /**
         * Codes count up from FIRST_CALL_TRANSACTION, and Proxy and onTransact must use the same
         * numbers, so renumbering breaks calls to a peer that still uses the old numbers.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_invoke = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICoreService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // In the same process the object itself is returned, so calls are plain Java calls
            // with no parceling.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface instanceof ICoreService) {
                return (ICoreService) localInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Checks the token that Proxy writes with writeInterfaceToken, and rejects calls made
            // for another interface.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // Answers the descriptor query so a caller can ask which interface this binder
            // implements.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerCallback:
                    registerCallback(ICoreCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(ICoreCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getState:
                    Bundle state = getState();
                    reply.writeNoException();
                    // Written after writeNoException, in the order Proxy.getState reads it back:
                    // first readException, then the flagged nullable Bundle.
                    _Parcel.writeNullableTyped(reply, state, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                case TRANSACTION_invoke:
                    // Arguments are read in exactly the order Proxy.invoke writes them: callback
                    // binder, txn, method, jsonData, then the flagged fd. No reply is written
                    // because the call arrives one-way.
                    invoke(ICoreCallback.Stub.asInterface(data.readStrongBinder()), data.readLong(),
                            data.readString(),
                            data.readString(),
                            _Parcel.readNullableTyped(data, ParcelFileDescriptor.CREATOR));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements ICoreService {

            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public Bundle getState() throws RemoteException {
                // Parcels come from a shared pool and are recycled in finally even when transact
                // throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getState, data, reply, 0);
                    // Rethrows any exception the service wrote in place of writeNoException.
                    reply.readException();
                    return _Parcel.readNullableTyped(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void invoke(ICoreCallback callback, long txn, String method, String jsonData, ParcelFileDescriptor fd) {
                try {
                    // The outer catch sends RemoteException from transact, which this method does
                    // not declare, through rethrow unchanged.
                    Parcel data = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeStrongInterface(callback);
                        data.writeLong(txn);
                        data.writeString(method);
                        data.writeString(jsonData);
                        // Writes 1 followed by the descriptor, or just 0 when fd is null.
                        _Parcel.writeNullableTyped(data, fd, 0);
                        // FLAG_ONEWAY returns without waiting, so service-side exceptions never
                        // reach the caller.
                        this.mRemote.transact(TRANSACTION_invoke, data, null, FLAG_ONEWAY);
                    } finally {
                        data.recycle();
                    }
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            }

            @Override
            public void registerCallback(ICoreCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(callback);
                    this.mRemote.transact(TRANSACTION_registerCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(ICoreCallback callback) {
                // Wrapped for the same reason as invoke: the signature declares no
                // RemoteException.
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        data.writeStrongInterface(callback);
                        this.mRemote.transact(TRANSACTION_unregisterCallback, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            }

            // Rethrows a checked exception without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // T is inferred as an unchecked type at the call site and the cast is erased, so
                // the original throwable propagates as is; the RuntimeException return type only
                // lets callers write throw rethrow(t).
                throw (T) thrown;
            }
        }
    }

    // Parcel typed helpers
    class _Parcel {

        public static <T> T readNullableTyped(Parcel src, Parcelable.Creator<T> creator) {
            return readTypedObject(src, creator);
        }

        public static <T extends Parcelable> void writeNullableTyped(Parcel dst, T value, int parcelableFlags) {
            writeTypedObject(dst, value, parcelableFlags);
        }

        private static <T> T readTypedObject(Parcel src, Parcelable.Creator<T> creator) {
            // Reads the flag written by writeTypedObject. A nonzero flag means an object body
            // follows; 0 yields null and consumes nothing more.
            if (src.readInt() != 0) {
                return creator.createFromParcel(src);
            }
            return null;
        }

        private static <T extends Parcelable> void writeTypedObject(Parcel dst, T value, int parcelableFlags) {
            if (value != null) {
                dst.writeInt(1);
                value.writeToParcel(dst, parcelableFlags);
            } else {
                dst.writeInt(0);
            }
        }
    }

    /**
     * Returns null from asBinder and getState and ignores the other three calls.
     */
    class Default implements ICoreService {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public Bundle getState() {
            return null;
        }

        @Override
        public void invoke(ICoreCallback callback, long txn, String method, String jsonData, ParcelFileDescriptor fd) {
        }

        @Override
        public void registerCallback(ICoreCallback callback) {
        }

        @Override
        public void unregisterCallback(ICoreCallback callback) {
        }
    }

    /**
     * Both sides check this token. Changing it makes enforceInterface reject calls and asInterface
     * stop finding local objects.
     */
    final String DESCRIPTOR = "com.renlavex.singbox_flutter.ICoreService";
}
